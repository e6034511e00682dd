/*
 * Creates HttpOnly servlet cookies whose secure flag follows the site's configured protocol. The
 * static initializer fills the four-entry protocolNames table, then looks up the site security
 * manager once, leaving it null if SiteManager throws AdminException. Every factory method reads
 * the protocol from that shared manager on each call. The overloads differ in how they set max age
 * and in which protocolNames entry they compare against. addCookieToResponse also adds the
 * finished cookie to the given response.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Class with cookie related operations.
 * 
 */
public class CookieFactory {
  /**
   * Set once during class initialization; each method below calls through it without a null check,
   * so they need the lookup to have succeeded.
   */
  private static SiteSecurityManager securityManager = null;
  /**
   * The overloads compare against different entries: two-argument uses slot 2, boolean uses slot
   * 0, int uses slot 3, and addCookieToResponse uses slot 1.
   */
  private static String[] protocolNames;

  static {
    String[] decoded = new String[4];
    String[] target = decoded;
    int index = 0;
    String encoded = "";
    // State -1 writes slot 0, and states 0 to 2 write slots 1 to 3.
    int state = -1;
    decode: while (true) {
      int currentState = state;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int position = 0;
      int limit = length;
      char[] buffer = chars;
      int mode;
      if (length == 1) {
        mode = 0;
      } else {
        mode = 1;
      }
      while (true) {
        if (mode == 0) {
          char[] current = buffer;
          int offset = position;
          while (true) {
            char ch = current[offset];
            int key;
            // Each character is XORed with a key chosen by its position modulo 5.
            switch (position % 5) {
              case 0:
                key = 70;
                break;
              case 1:
                key = 122;
                break;
              case 2:
                key = 50;
                break;
              case 3:
                key = 51;
                break;
              default:
                key = 70;
                break;
            }
            current[offset] = (char) (ch ^ key);
            position++;
            if ((limit = limit) != 0) {
              break;
            }
            current = buffer;
            offset = limit;
          }
          mode = 1;
          continue;
        }
        if ((limit = limit) <= position) {
          String value = new String(buffer).intern();
          int remaining = limit;
          switch (currentState) {
            case 0:
              target[index] = value;
              target = decoded;
              index = 2;
              encoded = "";
              state = 1;
              continue decode;
            case 1:
              target[index] = value;
              target = decoded;
              index = 3;
              encoded = "";
              state = 2;
              continue decode;
            case 2:
              target[index] = value;
              protocolNames = decoded;
              // The security manager is looked up only after protocolNames is assigned; an
              // AdminException leaves it null instead of failing class initialization.
              securityManager = null;
              try {
                securityManager = SiteManager.getInstance().getSecurityManager();
              } catch (AdminException ae) {
                securityManager = null;
              }
              break decode;
            default:
              target[index] = value;
              target = decoded;
              index = 1;
              encoded = "";
              state = 0;
              continue decode;
          }
        }
        mode = 0;
      }
    }
  }

  /**
   * Creates a new cookie.
   * @param cookieName
   * @param cookieValue
   * @return Cookie object.
   * @throws AdminException
   */
  public static Cookie createNewCookie(String cookieName, String cookieValue) throws AdminException{
    // The servlet Cookie constructor throws IllegalArgumentException for a name it considers
    // invalid.
    Cookie cookie = new Cookie(cookieName, cookieValue);

    try{
      cookie.setHttpOnly(true);
      // 3600 seconds, so the cookie expires after one hour.
      cookie.setMaxAge(3600);

      //Set the secure flag depending on the configured protocol
      String protocol = securityManager.getSecurityConfig().getProtocol();
      // Only an exact, case-sensitive match with protocolNames[2] sets Secure; any other protocol
      // leaves the cookie non-secure.
      if(protocol.equals(protocolNames[2])){
        cookie.setSecure(true);
      }

    } catch(AdminException ae){
      // Rethrown unchanged, so the caller gets no cookie when the security configuration cannot be
      // read.
      throw ae;
    }

    return cookie;
  }

  /**
   * Creates a new cookie.
   * @param cookieName
   * @param cookieValue
   * @param setMaxAgeRequired
   * @return Cookie object.
   * @throws AdminException
   */
  public static Cookie createNewCookie(String cookieName, String cookieValue, boolean setMaxAgeRequired) throws AdminException{
    Cookie cookie = new Cookie(cookieName, cookieValue);

    cookie.setHttpOnly(true);
    // When false, the servlet default max age of -1 remains, making it a session cookie that is
    // dropped when the browser closes.
    if(setMaxAgeRequired){
      cookie.setMaxAge(3600);
    }

    try{
      //Set the secure flag depending on the configured protocol
      String protocol = securityManager.getSecurityConfig().getProtocol();
      // This overload compares against protocolNames[0].
      if(protocol.equals(protocolNames[0])){
        cookie.setSecure(true);
      }
    }catch(AdminException ae){
      throw ae;
    }


    return cookie;
  }

  /**
   * Creates a new cookie.
   * @param cookieName
   * @param cookieValue
   * @param expirationTime
   * @return Cookie object.
   * @throws AdminException
   */
  public static Cookie createNewCookie(String cookieName, String cookieValue, int expirationTime) throws AdminException{
    Cookie cookie = new Cookie(cookieName, cookieValue);

    try{
      cookie.setHttpOnly(true);
      // expirationTime is in seconds; under servlet rules 0 tells the browser to delete the cookie
      // and a negative value makes it a session cookie.
      cookie.setMaxAge(expirationTime);

      //Set the secure flag depending on the configured protocol
      String protocol = securityManager.getSecurityConfig().getProtocol();
      // This overload compares against protocolNames[3].
      if(protocol.equals(protocolNames[3])){
        cookie.setSecure(true);
      }

    } catch(AdminException ae){
      throw ae;
    }

    return cookie;
  }


  /**
   * Creates a new cookie and adds it to response.
   * @param cookieName
   * @param cookieValue
   * @param expirationTime
   * @param response
   * @throws AdminException
   */
  public static void addCookieToResponse(String cookieName, String cookieValue, int expirationTime,
                                         HttpServletResponse response) throws AdminException{

    Cookie cookie = new Cookie(cookieName, cookieValue);
    try{
      cookie.setMaxAge(expirationTime);
      cookie.setHttpOnly(true);
      // Compared against protocolNames[1] below.
      String protocol = securityManager.getSecurityConfig().getProtocol();
      //Set the secure flag depending on the configured protocol
      if(protocol.equals(protocolNames[1])){
        cookie.setSecure(true);
      }

    }catch(AdminException ae){
      throw ae;
    }
    // Reached only if reading the protocol succeeded; an AdminException leaves the response
    // without the cookie.
    response.addCookie(cookie);

  }
}
