/*
 * Holds the settings for reaching a configuration store and moves them between three forms. The
 * settings are its type, connection string, encrypted secret, implementation class name, site
 * stamp, status, lock type and local repository path. The three forms are an XML properties file
 * (read by the String constructor, written by writeToFile through toProperties), a JSONObject
 * (toJSON) and a JSON string (fromJSONString). setConnectionSecret stores the encrypted secret,
 * and getConnectionSecret decrypts it through one static Cryptographer shared by every instance.
 * The key names for these forms come from a static string table that the static initializer fills
 * before any instance is built. equals and isSameLocation compare two connections by type and
 * location.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfigStoreConnection {
    public static final String TYPE = "";
    public static final String CLASS = "";
    public static final String CONNECTION_STRING = "";
    public static final String CONNECTION_SECRET = "";
    public static final String SITE_STAMP = "";
    public static final String STATUS = "";
    public static final String LOCAL_REPOSITORY_PATH = "";
    public static final String LOCK_TYPE = "";

    private ConfigStoreType type = null;
    private String connectionString = null;
    private String connectionSecret = null;
    private String configStoreClass = null;
    private String siteStamp = null;
    private String status = null;
    /**
     * Defaults to the platform's local repository directory, so the file and JSON readers only
     * replace it when their input carries the matching key.
     */
    private String localRepositoryPath = PathFinder.getDefaultLocalRepositoryDir(false);
    private String lockType = null;
    /**
     * Shared by all instances and created once in the static initializer, after the string table.
     */
    private static Cryptographer cryptographer;
    /**
     * Fifty-nine entries filled by strings() at class load; every property key, JSON key and path
     * piece below is looked up here by index.
     */
    private static final String[] strings;

    public String getLocalRepositoryPath() {
        return localRepositoryPath;
    }

    public void setLocalRepositoryPath(String localRepositoryPath) {
        this.localRepositoryPath = localRepositoryPath;
    }

    /**
     * Each of these four paths is built from the current local repository path plus a separator
     * and one fixed table entry, so calling setLocalRepositoryPath moves all of them at once; for
     * a repository path "/data/repo" this one returns "/data/repo" + separator + entry 33.
     */
    public String getLocalConfigStorePath() {
        return getLocalRepositoryPath() + File.separator + strings[33];
    }

    public String getLocalInputDirPath() {
        return getLocalRepositoryPath() + File.separator + strings[43];
    }

    public String getLocalServerDirPath() {
        return getLocalRepositoryPath() + File.separator + strings[41];
    }

    public String getLocalTempDirPath() {
        return getLocalRepositoryPath() + File.separator + strings[24];
    }

    public String getLockType() {
        return lockType;
    }

    public void setLockType(String lockType) {
        this.lockType = lockType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ConfigStoreType getType() {
        return type;
    }

    public String getConnectionString() {
        return connectionString;
    }

    /**
     * Args.checkForNull rejects a null name, and the catch passes that IllegalArgumentException on
     * unchanged. The FSConfigStore class name is replaced by the FSConfigPersistence name and any
     * other name is stored as given, which lets the FILESYSTEM branch of equals match connections
     * configured either way.
     */
    public void setConfigStoreClass(String className) {
        try {
            Args.checkForNull(new Object[]{className});
            if (className.equals(FSConfigStore.class.getName())) {
                configStoreClass = FSConfigPersistence.class.getName();
            } else {
                configStoreClass = className;
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    /**
     * A null string is rejected before the field changes, so a failed call keeps the previous
     * value.
     */
    public void setConnectionString(String connString) {
        Args.checkForNull(new Object[]{connString});
        connectionString = connString;
    }

    /**
     * Returns the plaintext secret, or an empty string both when nothing is stored and when
     * decryption throws. The result is therefore never null, and callers cannot tell a missing
     * secret from one that failed to decrypt.
     */
    public String getConnectionSecret() {
        try {
            try {
                if (connectionSecret == null || connectionSecret.isEmpty()) {
                    return "";
                }
                return cryptographer.decrypt(connectionSecret);
            } catch (Exception ex) {
                throw ex;
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * An empty secret returns early and leaves any previously stored secret in place. If
     * encryption throws, the exception is dropped and the old value also stays, so the field only
     * ever holds output of the Cryptographer or a value loaded from file.
     */
    public void setConnectionSecret(String connectionSecret) {
        try {
            Args.checkForNull(new Object[]{connectionSecret});
            if (connectionSecret.isEmpty()) {
                return;
            }
            try {
                this.connectionSecret = cryptographer.encrypt(connectionSecret);
            } catch (Exception ex) {
            }
            return;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public void setSiteStamp(String siteStamp) {
        this.siteStamp = siteStamp;
    }

    public String getSiteStamp() {
        return siteStamp;
    }

    public String getConfigStoreClass() {
        return configStoreClass;
    }

    /**
     * The type is required; all other fields start null except the local repository path, which
     * has its default.
     */
    public ConfigStoreConnection(ConfigStoreType type) {
        Args.checkForNull(new Object[]{type});
        this.type = type;
    }

    /**
     * Always writes the type, connection string and local repository path, and writes the class
     * name, secret, status and lock type only when they are non-null. Because Properties rejects
     * null values, connectionString and localRepositoryPath must be set before this is called, or
     * writeToFile will fail.
     */
    public Properties toProperties() {
        Properties p = new Properties();
        try {
            p.setProperty(strings[35], type.toString());
            if (configStoreClass != null) {
                p.setProperty(strings[34], configStoreClass);
            }
            p.setProperty(strings[38], connectionString);
            if (connectionSecret != null) {
                // The stored ciphertext is written, not the decrypted text, so the file
                // constructor can load it straight back into the field.
                p.setProperty(strings[40], connectionSecret);
            }
            try {
                p.setProperty(strings[36], localRepositoryPath);
                if (status != null) {
                    p.setProperty(strings[39], status);
                }
                try {
                    if (lockType != null) {
                        p.setProperty(strings[37], lockType);
                    }
                    return p;
                } catch (IllegalArgumentException ex) {
                    throw ex;
                }
            } catch (IllegalArgumentException ex) {
                throw ex;
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    /**
     * Loads an XML properties file written by writeToFile. Two keys must be present or an
     * IllegalArgumentException carrying the KEY_MISSING_IN_CONN_FILE message is thrown. A missing
     * file becomes an InvalidSiteException that wraps the FileNotFoundException, and any other
     * failure propagates as is.
     */
    public ConfigStoreConnection(String connFilePath) throws Exception {
        Args.checkForNull(new Object[]{connFilePath});
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(connFilePath);
            Properties props = new Properties();
            try {
                props.loadFromXML(fis);
                if (!props.containsKey(strings[52])) {
                    throw new IllegalArgumentException(AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(strings[50]).message());
                }
            } catch (Exception ex) {
                throw ex;
            }
            try {
                if (!props.containsKey(strings[54])) {
                    throw new IllegalArgumentException(AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(strings[55]).message());
                }
            } catch (Exception ex) {
                throw ex;
            }
            try {
                // The stored type name is upper-cased before the enum lookup, so "filesystem"
                // resolves to FILESYSTEM. A name matching no constant throws
                // IllegalArgumentException, and a missing value throws NullPointerException from
                // toUpperCase.
                type = ConfigStoreType.valueOf(props.getProperty(strings[57]).toUpperCase());
                // Goes through the setter so the FSConfigStore-to-FSConfigPersistence mapping also
                // applies to loaded files; a missing class property makes the setter throw.
                setConfigStoreClass(props.getProperty(strings[44]));
                connectionString = props.getProperty(strings[49]);
                if (props.containsKey(strings[53])) {
                    // Assigned directly rather than through setConnectionSecret, because the file
                    // already holds the encrypted form and the setter would encrypt it a second
                    // time.
                    connectionSecret = props.getProperty(strings[56]);
                }
            } catch (Exception ex) {
                throw ex;
            }
            try {
                status = props.getProperty(strings[47]);
                if (props.containsKey(strings[46])) {
                    // Replaces the default path only when the file names one.
                    localRepositoryPath = props.getProperty(strings[51]);
                }
            } catch (Exception ex) {
                throw ex;
            }
            try {
                if (props.containsKey(strings[48])) {
                    lockType = props.getProperty(strings[45]);
                }
            } catch (Exception ex) {
                throw ex;
            }
        } catch (FileNotFoundException ex) {
            throw new InvalidSiteException(AgsadminLogCode.CONNECTION_FILE_MISSING.message(), ex);
        } finally {
            // Closing is attempted even after a failure, and any error from close is ignored so
            // that it cannot hide the original exception.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Overwrites rather than appends to the target file, and uses table entry 58 as the XML
     * comment. Errors from opening the file or from toProperties propagate to the caller, while
     * errors from the second flush and close in the finally block are swallowed.
     */
    public void writeToFile(String connFilePath) throws IOException {
        Args.checkForNull(new Object[]{connFilePath});
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(connFilePath, false);
            toProperties().storeToXML(fos, strings[58]);
            fos.flush();
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Fills all 59 slots of the table by passing each index to decode in order; the array is built
     * once from the static initializer.
     */
    private static String[] strings() {
        String[] strings = new String[59];
        decode("", strings, 0);
        decode("", strings, 1);
        decode("", strings, 2);
        decode("", strings, 3);
        decode("", strings, 4);
        decode("", strings, 5);
        decode("", strings, 6);
        decode("", strings, 7);
        decode("", strings, 8);
        decode("", strings, 9);
        decode("", strings, 10);
        decode("", strings, 11);
        decode("", strings, 12);
        decode("", strings, 13);
        decode("", strings, 14);
        decode("", strings, 15);
        decode("", strings, 16);
        decode("", strings, 17);
        decode("", strings, 18);
        decode("", strings, 19);
        decode("", strings, 20);
        decode("", strings, 21);
        decode("", strings, 22);
        decode("", strings, 23);
        decode("", strings, 24);
        decode("", strings, 25);
        decode("", strings, 26);
        decode("", strings, 27);
        decode("", strings, 28);
        decode("", strings, 29);
        decode("", strings, 30);
        decode("", strings, 31);
        decode("", strings, 32);
        decode("", strings, 33);
        decode("", strings, 34);
        decode("", strings, 35);
        decode("", strings, 36);
        decode("", strings, 37);
        decode("", strings, 38);
        decode("", strings, 39);
        decode("", strings, 40);
        decode("", strings, 41);
        decode("", strings, 42);
        decode("", strings, 43);
        decode("", strings, 44);
        decode("", strings, 45);
        decode("", strings, 46);
        decode("", strings, 47);
        decode("", strings, 48);
        decode("", strings, 49);
        decode("", strings, 50);
        decode("", strings, 51);
        decode("", strings, 52);
        decode("", strings, 53);
        decode("", strings, 54);
        decode("", strings, 55);
        decode("", strings, 56);
        decode("", strings, 57);
        decode("", strings, 58);
        return strings;
    }

    /**
     * Leaves out the secret and includes the class name.
     */
    public static JSONObject toJSON(ConfigStoreConnection storeConn)
    {
        return toJSON(storeConn, false);
    }

    /**
     * Includes the class name and lets the caller choose whether the secret goes in.
     */
    public static JSONObject toJSON(ConfigStoreConnection storeConn, boolean includeConnectionSecret)
    {
        return toJSON(storeConn, includeConnectionSecret, true);
    }

    /**
     * Always puts the type and connection string, and the class name unless the caller turns it
     * off. The other fields are added only when they are non-null.
     */
    public static JSONObject toJSON(ConfigStoreConnection storeConn, boolean includeConnectionSecret, boolean includeClassName)
    {
        Args.checkForNull(new Object[]{storeConn});

        JSONObject jo = new JSONObject();

        jo.put(strings[28], storeConn.getType());
        jo.put(strings[32], storeConn.getConnectionString());

        // getConnectionSecret never returns null, so when the secret is requested its key is
        // always written, holding the decrypted text or an empty string; the caller must treat
        // this JSON as carrying plaintext.
        if ((includeConnectionSecret) && (storeConn.getConnectionSecret() != null)) {
            jo.put(strings[29], storeConn.getConnectionSecret());
        }
        if (includeClassName) {
            jo.put(strings[27], storeConn.getConfigStoreClass());
        }
        if (storeConn.getLocalRepositoryPath() != null) {
            jo.put(strings[25], storeConn.getLocalRepositoryPath());
        }
        if (storeConn.getSiteStamp() != null) {
            jo.put(strings[30], storeConn.getSiteStamp());
        }
        if (storeConn.getStatus() != null) {
            jo.put(strings[26], storeConn.getStatus());
        }
        if (storeConn.getLockType() != null) {
            jo.put(strings[31], storeConn.getLockType());
        }
        return jo;
    }

    /**
     * Parses a JSON connection description and requires a type key and a connection-string key,
     * throwing an Exception with the JSON_OBJ_MISSING_PARAM message when one is missing. Optional
     * keys are applied through the setters, so an incoming secret is encrypted and the
     * FSConfigStore class name is mapped the same way as for direct calls.
     */
    public static ConfigStoreConnection fromJSONString(String jsonStoreConn) throws Exception
    {
        boolean flag = ConfigStoreFactory.loaded;
        Args.checkForNull(new Object[]{jsonStoreConn});

        JSONObject csJO = new JSONObject(jsonStoreConn);
        String objInfo = "";
        String jsonParam;
        if (csJO.has(strings[8]))
        {
            String storeType = csJO.getString(strings[10]);
            if (!flag)
            {
                objInfo = "";
                if (csJO.has(strings[3]))
                {
                    jsonParam = csJO.getString(strings[17]);
                    if (!flag)
                    {
                        ConfigStoreType type = null;
                        try
                        {
                            // Unlike the file constructor, the name is not upper-cased here, so
                            // "FILESYSTEM" matches and "filesystem" fails.
                            type = ConfigStoreType.valueOf(storeType);
                        }
                        catch (Exception ex)
                        {
                            String validTypes = "";
                            // Builds the list of accepted names for the error message by adding
                            // table entry 4 after each enum constant.
                            for (ConfigStoreType csType : ConfigStoreType.values())
                            {
                                validTypes = validTypes + csType + strings[4];
                                if (flag) {

                                    break;
                                }
                            }
                            throw new Exception(AgsadminLogCode.INVALID_CONFIG_STORE_TYPE.params(strings[7], validTypes).message());
                        }

                        ConfigStoreConnection storeConn = new ConfigStoreConnection(type);
                        try
                        {
                            storeConn.setConnectionString(jsonParam);
                            if (csJO.has(strings[0]))
                            {
                                jsonParam = csJO.getString(strings[19]);
                                // The setter encrypts the value; an empty secret in the JSON
                                // leaves the connection without one.
                                storeConn.setConnectionSecret(jsonParam);
                            }
                        }
                        catch (Exception ex)
                        {
                            throw ex;
                        }
                        try
                        {
                            if (csJO.has(strings[18]))
                            {
                                jsonParam = csJO.getString(strings[11]);
                                storeConn.setLockType(jsonParam);
                            }
                        }
                        catch (Exception ex)
                        {
                            throw ex;
                        }
                        try
                        {
                            if (csJO.has(strings[16]))
                            {
                                jsonParam = csJO.getString(strings[1]);
                                // The setter maps FSConfigStore to FSConfigPersistence; when this
                                // key is absent the class name stays null.
                                storeConn.setConfigStoreClass(jsonParam);
                            }
                        }
                        catch (Exception ex)
                        {
                            throw ex;
                        }
                        try
                        {
                            if (csJO.has(strings[9]))
                            {
                                jsonParam = csJO.getString(strings[6]);
                                storeConn.setSiteStamp(jsonParam);
                            }
                        }
                        catch (Exception ex)
                        {
                            throw ex;
                        }
                        try
                        {
                            if (csJO.has(strings[15]))
                            {
                                jsonParam = csJO.getString(strings[13]);
                                storeConn.setStatus(jsonParam);
                            }
                        }
                        catch (Exception ex)
                        {
                            throw ex;
                        }
                        try
                        {
                            if (csJO.has(strings[12]))
                            {
                                jsonParam = csJO.getString(strings[2]);
                                storeConn.setLocalRepositoryPath(jsonParam);
                            }
                        }
                        catch (Exception ex)
                        {
                            throw ex;
                        }
                        return storeConn;
                    }
                }
                throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(strings[14]).message());
            }
        }
        throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(strings[5]).message());
    }

    /**
     * For AMAZON the connection string gets table entry 42 put in front of it; every other type
     * returns the connection string unchanged.
     */
    public String getLocationString()
    {
        String retStr = getConnectionString();
        if (type.equals(ConfigStoreType.AMAZON)) {
            retStr = strings[42] + getConnectionString();
        }
        return retStr;
    }

    /**
     * Two connections must have the same class name, ignoring case, and the same type. For a
     * FILESYSTEM store using FSConfigPersistence with a site stamp, the result comes only from
     * whether a stamp file exists under each side's connection string. Every other case compares
     * the connection strings, ignoring case. other must have a non-null class name, or
     * equalsIgnoreCase throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        try {
            if (!(obj instanceof ConfigStoreConnection)) {
                return false;
            }
        }
        catch (IllegalArgumentException ex) {
            throw ex;
        }

        ConfigStoreConnection other = (ConfigStoreConnection)obj;
        try {
            if (!other.getConfigStoreClass().equalsIgnoreCase(configStoreClass)) {
                return false;
            }
            try {
                if (getType() == other.getType()) {
                    switch (getType())
                    {
                        case FILESYSTEM:
                            try
                            {
                                if (getConfigStoreClass().equals(FSConfigPersistence.class.getName())) {
                                    if (getConfigStoreClass().equals(other.getConfigStoreClass())) {
                                        if (getSiteStamp() != null) {
                                            // The stamp path is the connection string, a
                                            // separator, a table entry, a separator, this side's
                                            // site stamp and a trailing table entry. The second
                                            // check uses this side's stamp too, so both stores
                                            // must hold the same stamp file for the result to be
                                            // true.
                                            if (!new File(getConnectionString() + File.separator + strings[22] + File.separator + getSiteStamp() + strings[20]).exists()) {
                                                return false;
                                            }
                                            if (!new File(other.getConnectionString() + File.separator + strings[21] + File.separator + getSiteStamp() + strings[23]).exists()) {
                                                return false;
                                            }
                                            return true;
                                        }
                                    }
                                }
                            } catch (IllegalArgumentException ex) {
                                throw ex;
                            } break;
                    }
                    // Reached for every non-FILESYSTEM type and for FILESYSTEM connections that do
                    // not meet the stamp-file conditions above.
                    if (!other.getConnectionString().equalsIgnoreCase(connectionString)) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
            catch (IllegalArgumentException ex)
            {
                throw ex;
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    /**
     * The types must match first. AMAZON and AZURE need the same connection string and the same
     * decrypted secret, both ignoring case. Because a missing secret reads as an empty string, two
     * such connections without secrets match on the string alone. FILESYSTEM uses
     * FileUtil.isSameDirectory, so two differently written paths can still count as one location,
     * and any other type returns false.
     */
    public boolean isSameLocation(ConfigStoreConnection other) throws Exception {
        try {
            if (type != other.getType()) {
                return false;
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        try {
            switch (getType())
            {
                case AMAZON:
                case AZURE:
                    try {
                        if (!other.getConnectionString().equalsIgnoreCase(connectionString)) {
                            return false;
                        }
                        if (!other.getConnectionSecret().equalsIgnoreCase(getConnectionSecret())) {
                            return false;
                        }
                        return true;
                    }
                    catch (Exception ex)
                    {
                        throw ex;
                    }
                case FILESYSTEM:
                    return FileUtil.isSameDirectory(connectionString, other.getConnectionString());
            }
            return false;
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Rebuilds one table entry by XOR-ing each character with a key chosen by its position modulo
     * 5, then interns the result and stores it at the given index. For example, position 7 uses
     * keyAt(2) and position 10 uses keyAt(0).
     */
    private static void decode(String string, String[] strings, int index) {
        char[] chars = string.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char) (chars[i] ^ keyAt(i % 5));
            i++;
        }
        strings[index] = new String(chars).intern();
    }

    /**
     * Positions 0 to 3 return their own values; every other position, which with the modulo in
     * decode can only be 4, falls to the default.
     */
    private static int keyAt(int position) {
        switch (position) {
            case 0:
                return 37;
            case 1:
                return 52;
            case 2:
                return 104;
            case 3:
                return 21;
            default:
                return 31;
        }
    }

    /**
     * The string table is filled before the Cryptographer is created, and both exist before any
     * constructor or static method of this class can run.
     */
    static
    {
        strings = strings();
        cryptographer = new Cryptographer();
    }
}
