/*
 * Loads admin.properties from the classpath once, when the class is first initialized, and hands
 * out its values by key. Callers pass one of the String constants below to get, which throws a
 * RuntimeException when the loaded file lacks that key rather than returning null. The static
 * block fills the shared Properties table before get can be called from outside, and if loading
 * fails the class's initialization itself fails.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.util.FileUtil;

import java.io.InputStream;
import java.util.Properties;

/**
 * Every member is static and the class keeps no per-instance state, so the loaded table is shared
 * by all callers in the JVM.
 */
public class AdminProperties {

    //------- Constants defined in the admin.properties --------

    // name of the admin prop file
    public static final String ADMIN_PROP_FILE = "admin.properties";
    /**
     * Each constant's value is the same text as its name and serves as a lookup key for get. For
     * example, get(DEFAULT_HTTP_PORT) returns the text of the DEFAULT_HTTP_PORT entry in the
     * loaded file as a String that the caller must parse.
     */
    public static final String DEFAULT_HTTP_PORT = "DEFAULT_HTTP_PORT";
    public static final String DEFAULT_HTTPS_PORT = "DEFAULT_HTTPS_PORT";
    public static final String DEFAULT_CLUSTER_NAME = "DEFAULT_CLUSTER_NAME";
    public static final String GERONIMO_VERSION = "GERONIMO_VERSION";

    // timeouts for various important operations
    public static final String MAX_APPSERVER_START_TIME_MINS = "MAX_APPSERVER_START_TIME_MINS";
    public static final String MAX_APPSERVER_STOP_TIME_MINS = "MAX_APPSERVER_STOP_TIME_MINS";
    public static final String MAX_LOCK_WAIT_TIME_MINS = "MAX_LOCK_WAIT_TIME_MINS";
    public static final String MAX_SERVICE_START_TIME_MINS = "MAX_SERVICE_START_TIME_MINS";
    public static final String MAX_SERVICE_STOP_TIME_MINS = "MAX_SERVICE_STOP_TIME_MINS";
    public static final String MAX_PER_SERVICE_STOP_TIME_MINS = "MAX_PER_SERVICE_STOP_TIME_MINS";
    public static final String MAX_PER_SERVICE_START_TIME_MINS = "MAX_PER_SERVICE_START_TIME_MINS";
    public static final String MAX_SERVICE_GET_STAT_TIME_MINS = "MAX_SERVICE_GET_STAT_TIME_MINS";
    public static final String MAX_REGISTER_SOE_TIME_MINS = "MAX_REGISTER_SOE_TIME_MINS";
    public static final String MAX_UNREGISTER_SOE_TIME_MINS = "MAX_UNREGISTER_SOE_TIME_MINS";
    public static final String MAX_IDENTITY_STORE_UPDATE_TIME_MINS = "MAX_IDENTITY_STORE_UPDATE_TIME_MINS";
    
    // administrative app server user
    public static final String APPSERVER_USER = "APPSERVER_USER";

    // LDAP attributes
    public static final String DC_USERNAME_ATTRIBUTE = "DC_USERNAME_ATTRIBUTE";
    public static final String DC_USERS_CLASS_FILTER = "DC_USERS_CLASS_FILTER";

    public static final String DC_ROLENAME_ATTRIBUTE = "DC_ROLENAME_ATTRIBUTE";
    public static final String DC_GROUPS_CLASS_FILTER = "DC_GROUPS_CLASS_FILTER";

    public static final String DC_MEMBER_ATTRIBUTE_IN_ROLES = "DC_MEMBER_ATTRIBUTE_IN_ROLES";

    public static final String DC_MEMBER_OF_ATTRIBUTE_IN_ROLES = "DC_MEMBER_OF_ATTRIBUTE_IN_ROLES";  // Note: AD group nesting
    public static final String DC_MEMBER_OF_ATTRIBUTE_IN_USERS = "DC_MEMBER_OF_ATTRIBUTE_IN_USERS";  // Note: AD group nesting

    // Site
    public static final String DEFAULT_ARCGIS_MESSAGE_VERSION = "DEFAULT_ARCGIS_MESSAGE_VERSION";
    public static final String CURRENT_STORE_VERSION = "CURRENT_STORE_VERSION";

    // Security
    public static final String DEFAULT_SHORT_TOKEN_TIMEOUT = "DEFAULT_SHORT_TOKEN_TIMEOUT";
    public static final String DEFAULT_LONG_TOKEN_TIMEOUT = "DEFAULT_LONG_TOKEN_TIMEOUT";

    // Files
    public static final String DEFAULT_UPLOAD_FILE_EXTS_EXLUDE_LIST = "DEFAULT_UPLOAD_FILE_EXTS_EXLUDE_LIST";
    public static final String DEFAULT_UPLOAD_FILE_EXTS_INCLUDE_LIST = "DEFAULT_UPLOAD_FILE_EXTS_INCLUDE_LIST";
    public static final String DEFAULT_UPLOAD_ITEMINFO_WHITELIST = "DEFAULT_UPLOAD_ITEMINFO_WHITELIST";

    // Job Scheduling
    public static final String SCHEDULER_POLL_INTERVAL = "SCHEDULER_POLL_INTERVAL";
    public static final String SCHEDULER_SCAN_INTERVAL = "SCHEDULER_SCAN_INTERVAL";

    public static final String OUTPUT_DIR_PROPERTY_NAMES = "OUTPUT_DIR_PROPERTY_NAMES";
    public static final String VIRTUAL_OUTPUT_DIR_PROPERTY_NAMES = "VIRTUAL_OUTPUT_DIR_PROPERTY_NAMES";

    // App server interop
    public static final String SYNC_GERONIMO_CONFIG_XML = "SYNC_GERONIMO_CONFIG_XML";

    // user logon lockout
    public static final String MAX_CONSECUTIVE_LOGON_FAILURE_ATTEMPTS = "MAX_CONSECUTIVE_LOGON_FAILURE_ATTEMPTS";
    public static final String FAILED_ATTEMPTS_SPAN_TIME_IN_MIN = "FAILED_ATTEMPTS_SPAN_TIME_IN_MIN";
    public static final String LOCKOUT_DURATION_TIME_IN_MIN = "LOCKOUT_DURATION_TIME_IN_MIN";
    public static final String USER_ACCOUNT_LOCKOUT_ENABLED = "USER_ACCOUNT_LOCKOUT_ENABLED";

    // Trust only trusted CA certs 
    public static final String ACCEPT_ONLY_TRUSTED_CA_CERTS_LDAP = "ACCEPT_ONLY_TRUSTED_CA_CERTS_LDAP";

    // Support nested groups
    public static final String DC_SUPPORT_NESTED_GROUPS = "DC_SUPPORT_NESTED_GROUPS";

    // AD Partitions
    public static final String AD_BAD_IP_LIST_TIMEOUT_MINS = "AD_BAD_IP_LIST_TIMEOUT_MINS";
    public static final String AD_LDAP_CONNECTION_TIMEOUT_MILLS = "AD_LDAP_CONNECTION_TIMEOUT_MILLS";
    public static final String LDAP_CONNECTION_CACHE_TIMEOUT = "LDAP_CONNECTION_CACHE_TIMEOUT";

    // Service Cache
    public static final String USE_SERVICES_CACHE = "USE_SERVICES_CACHE";

    // Lock and read-only modes
    public static final String GLOBAL_LOCK_MODE = "GLOBAL_LOCK_MODE";
    public static final String READ_ONLY_MODE_COPY_CONFIG_LOCAL = "READ_ONLY_MODE_COPY_CONFIG_LOCAL";
    public static final String READ_ONLY_MODE_RESTART_SERVICES = "READ_ONLY_MODE_RESTART_SERVICES";
    
    //Http protocol support
    public static final String ALLOWED_HTTPS_PROTOCOLS = "ALLOWED_HTTPS_PROTOCOLS";
    public static final String ALLOWED_CIPHER_SUITES = "ALLOWED_CIPHER_SUITES";
    public static final String DEFAULT_HTTPS_PROTOCOLS = "DEFAULT_HTTPS_PROTOCOLS";
    public static final String DEFAULT_CIPHER_SUITES = "DEFAULT_CIPHER_SUITES";

    //Users Roles Cache
    public static final String USERS_ROLES_CACHE_EXPIRATION_IN_MINUTES = "USERS_ROLES_CACHE_EXPIRATION_IN_MINUTES";

    public static final String DEFAULT_DISK_THRESHOLD_MB_FOR_WARNING_MSG = "DEFAULT_DISK_THRESHOLD_MB_FOR_WARNING_MSG";
    public static final String DEFAULT_DISK_THRESHOLD_MB_FOR_SEVERE_MSG = "DEFAULT_DISK_THRESHOLD_MB_FOR_SEVERE_MSG";

    /**
     * This is built from the same decode arguments as the resource lookup in the static block, so
     * the not-found message names the same resource that was requested.
     */
    private static final String propFileName = decode("", new int[] { 65, 10, 95, 35, 31 });
    /**
     * This stays null until the static block succeeds. If loading throws, class initialization
     * fails, and later uses of the class raise NoClassDefFoundError instead of reaching get with a
     * null table.
     */
    private static Properties properties = null;

    static {
        // Try-with-resources closes the stream after load, whether load succeeds or throws.
        try (InputStream is = FileUtil.getFileResourceAsStream(AdminProperties.class,
                    decode("", new int[] { 65, 10, 95, 35, 31 }))) {
            // A null stream means the resource was not found. The Exception thrown here is caught
            // below and wrapped like any load failure.
            if (is == null)
                throw new Exception(AgsadminLogCode.ADMIN_PROP_FILE_NOT_FOUND.params(propFileName).message());
            properties = new Properties();
            // This parses the standard key=value properties format. A duplicate key keeps the
            // value that appears last in the file.
            properties.load(is);
        }
        catch (Exception e) {
            // The checked failure is wrapped unchecked because a static initializer cannot throw
            // checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes an obfuscated string literal by XOR-ing each char with the key, cycling over five key values
     */
    private static String decode(String encoded, int[] key) {
        // Each char is XORed with key[i % 5], so i = 7 uses key[2]. Every key array passed here
        // has exactly five entries, so every index is in range.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        // Interning returns the canonical pooled instance, so equal results share one object.
        return new String(chars).intern();
    }

    /**
     * Gets the value for the specified property from the properties list
     */
    public static String get(final String propName) throws RuntimeException {
        try {
            // This check separates an absent key from a present one whose value is empty.
            // getProperty alone would return null for the absent case, while a present key with an
            // empty value returns "".
            if (!properties.containsKey(propName))
                throw new RuntimeException(AgsadminLogCode.ADMIN_MISSING_KEY_PROP.params(propName).message());
            return properties.getProperty(propName);
        }
        catch (RuntimeException e) {
            throw e;
        }
    }
}
