/*
 * Checks that the identity cache merges role lists per user under a trimmed, lower-cased name, and
 * that a string with no entry delimiter adds no user.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class IdentityCacheTest {

    @Test
    void rolesAreKeptByNormalizedUserWithoutRepeats() {
        IdentityCache cache = new IdentityCache();
        cache.addRolesForUser(" Alice ", List.of("admins"));
        // "admins" is added twice for the same user but kept once, in first-seen order, so the
        // list holds two roles, not three.
        cache.addRolesForUser("ALICE", List.of("admins", "publishers"));
        assertEquals(List.of("admins", "publishers"), cache.getRolesForUser("alice"));

        // The entry delimiters are hidden (""): the string is one token and adds no user.
        cache.addRolesFromString("bob:viewers");
        assertNull(cache.getRolesForUser("bob"));
    }
}
