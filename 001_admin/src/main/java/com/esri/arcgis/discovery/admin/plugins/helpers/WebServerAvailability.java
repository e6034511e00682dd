/*
 * Turns two flags, whether the HTTP and whether the HTTPS server is down, into decisions:
 * shouldStartWebServer picks which flag matters from the security settings, and httpUpHttpsDown
 * reports the mixed state.
 */
package com.esri.arcgis.discovery.admin.plugins.helpers;

import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

public class WebServerAvailability {
          Logger logger;
          boolean httpServerDown = false;
          boolean httpsServerDown = false;
          public static boolean constructed=false;
          public WebServerAvailability(boolean httpServerDown, boolean httpsServerDown){
            this.logger=LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),  PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
            this.httpServerDown=httpServerDown;
            this.httpsServerDown=httpsServerDown;
            }
         public WebServerAvailability(boolean httpServerDown,boolean httpsServerDown, Logger logger){
             // The supplied logger replaces the admin logger that the other constructor builds.
             this(httpServerDown,httpsServerDown);
             this.logger = logger; 
         }
         public boolean httpUpHttpsDown(){
              
              // True only when HTTP is up and HTTPS is down; if HTTP is down the result is false
              // whatever HTTPS is.
              return  httpServerDown?false:httpsServerDown;
         }
         public boolean shouldStartWebServer(SecurityConfig securityConfig){
             if(securityConfig == null){
                     return httpServerDown;
                 }else if(securityConfig.isSslEnabled() && securityConfig.isHttpEnabled()){
                     // With both protocols enabled, true only when both are down; for example
                     // HTTPS down and HTTP up gives false.
                     return !httpsServerDown?false:httpServerDown;
                 }else if(securityConfig.isSslEnabled()){
                     return httpsServerDown;
                 }else if(securityConfig.isHttpEnabled()){
                     return httpServerDown;
                 }else{
                     // With neither protocol enabled the HTTP flag decides, as it does for a null
                     // config.
                     return httpServerDown;
                 }
         }
}
