/*
 * Writes Spark configuration files for the site's Spark master. configSparkMaster looks up the
 * master host and port through getSparkMasterUrl and may first write a security settings file that
 * includes key store entries from KeyStoreConfig. It then builds master, environment, defaults,
 * web UI port and logging entries from the static templates and writes them to the defaults file
 * for the current OS. All paths, templates and the web UI port are fixed once, in field order,
 * when the class loads, so every later call reuses them. toXorChars and fromXorChars produce the
 * string constants used throughout.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Holds only static state and static methods, so every value below is shared by all callers in the
 * JVM.
 */
public class SparkConfig {
    // decoded once when the class loads
    private static final String[] encodedStrings = {
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(""))
    };
    /**
     * Also used by the nested KeyStoreConfig, which logs its constructor failures here at debug
     * level.
     */
    static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    /**
     * Built from the runtime directory by two successive replaceFirst calls, and replaceFirst
     * treats its first argument as a regular expression. sparkConfDir and loggingTemplate read
     * this value, so it must be declared before them.
     */
    private static final String sparkDir =
            PathFinder.getRuntimeDir(false)
                    .replaceFirst(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")))
                    .replaceFirst(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
    /**
     * Absolute path made of sparkDir and two child segments; every file configSparkMaster checks
     * for or writes sits directly under it.
     */
    private static final String sparkConfDir =
            Paths.get(sparkDir, fromXorChars(toXorChars("")), fromXorChars(toXorChars(""))).toAbsolutePath().toString();
    /**
     * Built like sparkDir, but from the server library directory; only envTemplate uses it.
     */
    private static final String arcGISDir =
            PathFinder.getArcGISServerLibDir(false)
                    .replaceFirst(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")))
                    .replaceFirst(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
    /**
     * Used three times in envTemplate as the base of library paths.
     */
    private static final String libDir =
            PathFinder.getArcGISLibDir(false)
                    .replaceFirst(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")))
                    .replaceFirst(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
    /**
     * Chosen per OS at load time; names the defaults file that configSparkMaster writes under
     * sparkConfDir.
     */
    private static final String confFileName =
            OSUtil.isWindows() ?
                    fromXorChars(toXorChars("")) :
                    fromXorChars(toXorChars(""));
    private static final String sparkScriptName = fromXorChars(toXorChars(""));
    private static final String libDirName = OSUtil.isWindows() ? "" : "";
    private static final String dirSuffix = OSUtil.isWindows() ? "" : "";
    /**
     * Used as a String.format pattern, with an OS-specific value as the first argument and the
     * master host and port as the second.
     */
    private static final String masterConfigTemplate = new StringBuilder()
            .append(fromXorChars(toXorChars("")))
            .append(dirSuffix)
            .append(fromXorChars(toXorChars("")))
            .append(fromXorChars(toXorChars("")))
            .append(fromXorChars(toXorChars("")))
            .append(dirSuffix).toString();
    /**
     * Three paths under libDir and one under arcGISDir, joined by libDirName. configSparkMaster
     * formats it with a single OS-specific argument.
     */
    private static final String envTemplate = new StringBuilder()
            .append(fromXorChars(toXorChars("")))
            .append(dirSuffix)
            .append(libDir)
            .append(File.separator)
            .append(fromXorChars(toXorChars("")))
            .append(File.separator)
            .append(fromXorChars(toXorChars("")))
            .append(libDirName)
            .append(libDir)
            .append(File.separator)
            .append(fromXorChars(toXorChars("")))
            .append(File.separator)
            .append(fromXorChars(toXorChars("")))
            .append(libDirName)
            .append(libDir)
            .append(File.separator)
            .append(fromXorChars(toXorChars("")))
            .append(File.separator)
            .append(fromXorChars(toXorChars("")))
            .append(libDirName)
            .append(arcGISDir)
            .append(File.separator)
            .append(fromXorChars(toXorChars("")))
            .append(dirSuffix)
            .toString();
    /**
     * Embeds sparkDir, so its value is fixed when the class loads and a later change to the
     * runtime directory is not reflected.
     */
    private static final String loggingTemplate = new StringBuilder()
            .append(fromXorChars(toXorChars("")))
            .append(dirSuffix)
            .append(sparkDir)
            .append(File.separator)
            .append(fromXorChars(toXorChars("")))
            .append(dirSuffix)
            .toString();
    /**
     * Formatted with one OS-specific argument as the defaults entry.
     */
    private static final String defaultsTemplate = new StringBuilder()
            .append(fromXorChars(toXorChars("")))
            .append(dirSuffix)
            .append(fromXorChars(toXorChars("")))
            .append(dirSuffix)
            .toString();
    /**
     * MIN_PORT and MAX_PORT are inclusive bounds, which gives six candidate ports.
     */
    private static final int MIN_PORT = 56540;
    private static final int MAX_PORT = 56545;
    /**
     * nextInt excludes its upper bound, hence MAX_PORT + 1, so the pick lies between 56540 and
     * 56545 inclusive.
     */
    private static int port = ThreadLocalRandom.current().nextInt(MIN_PORT, MAX_PORT + 1);

    static {
        // fall back to the first free port in the range
        if (!IPUtil.isPortAvailable(port)) {
            // Scans upward from MIN_PORT and takes the first free port. If none of the six is
            // free, port keeps the random pick.
            for (int i = MIN_PORT; i <= MAX_PORT; i++) {
                if (IPUtil.isPortAvailable(i)) {
                    port = i;
                    break;
                }
            }
        }
    }

    /**
     * Must stay after the static block, because static initializers run in text order. Moved above
     * the block, it would embed the unchecked random port. The port is fixed into this string once
     * per class load.
     */
    private static final String webUiTemplate =
            new StringBuilder()
                    .append(fromXorChars(toXorChars("")))
                    .append(dirSuffix)
                    .append(port)
                    .append(dirSuffix)
                    .toString();

    /**
     * Gathers the key store path, passwords and protocol when constructed. A fresh instance is
     * built each time the security file is written, so the password source is read again on every
     * such call.
     */
    private static class KeyStoreConfig {
        private String keyPassword;
        private String keyStore;
        private String keyStorePassword;
        private String protocol;
        private boolean initialized = false;

        /**
         * Used only when the keystore pass file is absent.
         */
        private final Cryptographer cryptographer = new Cryptographer();

        /**
         * Entry 13 is appended to the certificate directory to form keyStore, and entry 14 becomes
         * protocol. The rest serve as labels or as System.getProperty names in toString.
         */
        private static final String[] keyStoreStrings = {
                unmaskString(""),
                unmaskString(""),
                unmaskString(""),
                unmaskString(""),
                unmaskString(""),
                unmaskString(""),
                unmaskString(""),
                unmaskString(""),
                unmaskString(""),
                unmaskString(""),
                unmaskString(""),
                unmaskString(""),
                unmaskString(""),
                unmaskString(""),
                unmaskString("")
        };

        KeyStoreConfig() {
            try {
                String localCertPass = null;
                // Takes the pass file's contents when that file exists; otherwise it encrypts the
                // configured super user's password.
                if (new File(CertificateManager.KEYSTORE_PASS_FILE_PATH).exists())
                    localCertPass = FileUtil.readFileAsString(CertificateManager.KEYSTORE_PASS_FILE_PATH);
                else {
                    localCertPass =
                            cryptographer.encrypt(SiteManager.getInstance().getConfigStore()
                                    .getSuperUser().getPassword());
                }

                this.keyStore =
                        new StringBuilder().append(CertificateManager.LOCAL_CERT_DIR_PATH)
                                .append(File.separator).append(keyStoreStrings[13]).toString();
                // The same value serves as both the key password and the key store password.
                this.keyPassword = localCertPass;
                this.keyStorePassword = localCertPass;
                this.protocol = keyStoreStrings[14];
                // Set last, so any exception above leaves it false and toString then emits no key
                // store settings.
                initialized = true;
            } catch (Exception ex) {
                // Failures are only logged, so the caller still gets an instance and the
                // surrounding write goes ahead.
                logger.debug(ex);
            }
        }

        /**
         * XORs each character with a key picked by index mod 5; for example, index 7 gives 7 % 5 =
         * 2 and key 61. XOR undoes itself, so applying this twice restores the input. The result
         * is interned.
         */
        private static String unmaskString(String value) {
            char[] chars = value.toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 69;
                        break;
                    case 1:
                        key = 75;
                        break;
                    case 2:
                        key = 61;
                        break;
                    case 3:
                        key = 82;
                        break;
                    default:
                        key = 121;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
            }
            return new String(chars).intern();
        }

        public String getKeyPassword() {
            return keyPassword;
        }

        public String getKeyStore() {
            return keyStore;
        }

        public String getKeyStorePassword() {
            return keyStorePassword;
        }

        public String getProtocol() {
            return protocol;
        }

        /**
         * Returns the SSL key store settings as configuration text,
         * or an empty string when they could not be read.
         */
        @Override
        public String toString() {
            if (!initialized) return "";
            StringBuilder conf = new StringBuilder();
            // Alternates fixed labels, values and System.getProperty lookups whose names come from
            // keyStoreStrings. An unset property returns null, which StringBuilder.append writes
            // as the text null.
            conf.append(keyStoreStrings[4])
                    .append(System.getProperty(keyStoreStrings[12]))
                    .append(keyStoreStrings[0])
                    .append(System.getProperty(keyStoreStrings[9]))
                    .append(keyStoreStrings[1])
                    .append(keyPassword)
                    .append(System.getProperty(keyStoreStrings[11]))
                    .append(keyStoreStrings[5])
                    .append(keyStore.replace("", keyStoreStrings[6]))
                    .append(System.getProperty(keyStoreStrings[2]))
                    .append(keyStoreStrings[3])
                    .append(keyStorePassword)
                    .append(System.getProperty(keyStoreStrings[10]))
                    .append(keyStoreStrings[8])
                    .append(protocol)
                    .append(System.getProperty(keyStoreStrings[7]));
            return conf.toString();
        }
    }

    /**
     * Scans every platform service and picks the first whose provider matches encodedStrings[26],
     * ignoring case. It returns the fully qualified local host joined with an integer read from a
     * nested JSON object. A match whose toJSON is null is skipped and the scan goes on. With no
     * match it returns null, which configSparkMaster turns into an AdminException.
     */
    private static String getSparkMasterUrl() throws AdminException {
        List<PlatformService> services = SiteManager.getInstance().getConfigStore().getAllPlatformServices();
        for (int i = 0; i < services.size(); i++) {
            PlatformService ps = services.get(i);
            if (ps.getProvider().equalsIgnoreCase(encodedStrings[26])) {
                JSONObject service = ps.toJSON();
                try {
                    if (service != null) {
                        return new StringBuilder()
                                .append(AGSIPUtil.getFQLocalHost())
                                .append("")
                                .append(service.getJSONObject(encodedStrings[27]).getInt(encodedStrings[25]))
                                .toString();
                    }
                } catch (RuntimeException ex) {
                    throw ex;
                }
            }
        }
        return null;
    }

    /**
     * Steps run in a fixed order: resolve the master, build its entry, optionally write the
     * security file, then build and write the defaults file. A missing master throws before any
     * file is written. Failures during writing are logged and wrapped in AdminException.
     */
    public static void configSparkMaster(boolean enableWebUI, boolean preserveSparkConf) throws AdminException {
        // Read once at entry, so the flag flip at the end depends on the value at call time.
        boolean retryToggle = PlatformServicesManager.retryToggle;
        boolean isWindows = OSUtil.isWindows();
        // check master node
        String master = getSparkMasterUrl();
        try {
            if (master == null) {
                throw new AdminException(encodedStrings[10]);
            }
        } catch (Exception ex) {
            throw ex;
        }

        String sparkMaster = null;
        try {
            // Formatted before any file is touched; the first argument depends on the OS.
            sparkMaster = String.format(masterConfigTemplate,
                    (isWindows ? encodedStrings[21] : encodedStrings[20]),
                    master);
        } catch (Exception ex) {
            throw ex;
        }

        StringBuilder sparkConf = new StringBuilder();

        try {
            // Writes the security file when preserveSparkConf is false, or when the file it checks
            // for does not exist. With preserveSparkConf true and that file present, the step is
            // skipped and any existing security settings stay as they are.
            if (!preserveSparkConf || (preserveSparkConf &&
                    !(new File(sparkConfDir + File.separator + encodedStrings[5]).exists()))) {
                // Appending new KeyStoreConfig() invokes its toString, so the key store settings
                // are read at this moment. If they could not be read, no key store entries are
                // added.
                FileUtil.writeStringToFile(
                        sparkConfDir + File.separator + encodedStrings[3],
                        new StringBuilder()
                                .append(encodedStrings[22])
                                .append(System.getProperty(encodedStrings[13]))
                                .append(encodedStrings[7])
                                .append(System.getProperty(encodedStrings[8]))
                                .append(encodedStrings[1])
                                .append(System.getProperty(encodedStrings[9]))
                                .append(encodedStrings[14])
                                .append(System.getProperty(encodedStrings[18]))
                                .append(new KeyStoreConfig())
                                .toString(),
                        true);
            }

            // append master setting
            String sparkDefaultsPath = sparkConfDir + File.separator + confFileName;
            // Each entry is followed by a System.getProperty value whose name comes from
            // encodedStrings, and that value sits between consecutive entries.
            sparkConf.append(sparkMaster)
                    .append(System.getProperty(encodedStrings[2]));

            sparkConf.append(String.format(envTemplate,
                    (isWindows ? encodedStrings[6] : encodedStrings[11])))
                    .append(System.getProperty(encodedStrings[23]));

            sparkConf.append(String.format(defaultsTemplate,
                    isWindows ? encodedStrings[19] : encodedStrings[24]))
                    .append(System.getProperty(encodedStrings[15]));

            // append port setting
            sparkConf.append(String.format(webUiTemplate,
                    (isWindows ? encodedStrings[16] : encodedStrings[17])))
                    .append(System.getProperty(encodedStrings[4]));

            // The logging entry comes last and has no trailing property value.
            sparkConf.append(String.format(loggingTemplate,
                    (isWindows ? encodedStrings[0] : encodedStrings[12])));

            // write the settings file
            FileUtil.writeStringToFile(sparkDefaultsPath, sparkConf.toString(), true);
        } catch (Exception e) {
            logger.debug(e);
            throw new AdminException(e);
        }
        // SiteManager.toggleFlag is inverted only when retryToggle was set at entry. It is reached
        // only after the write succeeded, because failures throw before this point.
        if (retryToggle) {
            SiteManager.toggleFlag = !SiteManager.toggleFlag;
        }
    }

    /**
     * toCharArray returns a new array, so the in-place XOR in fromXorChars leaves the source
     * string unchanged.
     */
    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            // single-character values get their first character pre-masked
            chars[0] ^= 0x55;
        }
        return chars;
    }

    /**
     * Mutates chars in place with a key chosen by index mod 5; for example, index 3 gives key 94,
     * and index 9 gives 9 % 5 = 4 and key 85. It then interns the result. For a one-character
     * input from toXorChars, that character ends up XORed with both 0x55 and 94.
     */
    private static String fromXorChars(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
