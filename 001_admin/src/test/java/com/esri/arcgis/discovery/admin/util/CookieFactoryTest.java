package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CookieFactoryTest {

    @Test
    void noCookieIsMadeWithoutTheSiteSecurityManager(@TempDir Path home) {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        // The class loads (its decoder takes ""), and looks up the site's security manager once.
        // The site is never ready (the connection file's name is hidden, ""), so it keeps none, and
        // every cookie fails on it before its Secure flag is decided.
        assertThrows(NullPointerException.class, () -> CookieFactory.createNewCookie("c", "v"));
        assertThrows(NullPointerException.class, () -> CookieFactory.createNewCookie("c", "v", true));
        assertThrows(NullPointerException.class, () -> CookieFactory.createNewCookie("c", "v", 60));
        assertThrows(NullPointerException.class, () -> CookieFactory.addCookieToResponse("c", "v", 60, null));
    }
}
