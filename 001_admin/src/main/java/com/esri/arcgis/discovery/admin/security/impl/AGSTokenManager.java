/*
 * Issues and checks encrypted, time-limited access tokens. The constructor reads default and
 * maximum lifetimes from AdminProperties; initialize then reads the key and lifetime overrides
 * from a property map and builds the AES cryptographer that all later calls use, so initialize
 * must run before generateToken, validateToken, encrypt or decrypt. generateToken passes request
 * fields through the inner TokenBuilder, which turns a lifetime in minutes into an absolute
 * epoch-millisecond expiry, joins the fields into one plain string and encrypts it. validateToken
 * reverses this: it decrypts, splits the string back into fields, rejects expired tokens and
 * checks any client id against the caller's address or referrer.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.ExpiredTokenException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

public class AGSTokenManager implements TokenManager {
    /**
     * Set in initialize to the stored key and then replaced by Cryptographer's decryption of it;
     * its only use is building the AES cryptographer.
     */
    private String encryptionKey = null;
    /**
     * Lifetime in minutes for tokens requested without an expiry, and also the limit above which
     * TokenBuilder demands a client id; AdminProperties can override it, and initialize's props
     * can override it again.
     */
    private int defaultExpireMinutes = 60;
    /**
     * Ceiling in minutes: longer requested lifetimes are cut down to it, so the default 1440 caps
     * a token at one day.
     */
    private int maxExpireMinutes = 1440;
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder
            .getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder
            .getDefaultStatsDir());
    /**
     * Null until initialize succeeds; generateToken, validateToken, encrypt and decrypt all depend
     * on it.
     */
    private AESCryptographer cryptographer = null;

    // Masked strings used by the token manager.
    private static final String[] tokenStrings = decodeStrings(new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "" },
            new int[] { 87, 126, 67, 49, 11 });

    // Masked strings used by the token builder.
    private static final String[] builderStrings = decodeStrings(new String[] {
            "", "", "", "", "", "", "" },
            new int[] { 95, 75, 100, 125, 44 });

    /**
     * Unmasks strings stored XOR-ed with a repeating key.
     */
    private static String[] decodeStrings(String[] masked, int[] key) {
        // Each character is XOR-ed with the key entry at its index modulo the key length, so a
        // five-int key repeats every five characters; XOR applied twice restores the input, so one
        // routine both masks and unmasks.
        String[] decoded = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            char[] chars = masked[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            // Interned so equal unmasked strings share one instance.
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    public AGSTokenManager() {
        // Properties override the field defaults; a non-numeric value lets parseInt's
        // NumberFormatException escape the constructor.
        String tokenExpireMinutesStr = AdminProperties
                .get(tokenStrings[1]);
        try {
            if (tokenExpireMinutesStr != null) {
                defaultExpireMinutes = Integer
                        .parseInt(tokenExpireMinutesStr);
            }
        } catch (SecurityException e) {
            throw e;
        }
        String tokenMaxExpireMinutesStr = AdminProperties
                .get(tokenStrings[0]);
        try {
            if (tokenMaxExpireMinutesStr != null) {
                maxExpireMinutes = Integer
                        .parseInt(tokenMaxExpireMinutesStr);
            }
        } catch (SecurityException e) {
            throw e;
        }
    }

    /* 
     * Initializes token manager parameters.
     */
    @Override
    public void initialize(Map<String, String> props,
            UserStore userStore, RoleStore roleStore)
            throws AGSSecurityException {
        // Check whether prop file has key
        try {
            try{
                // A missing key entry aborts start-up; the plain Exception lands in the outer
                // catch, which logs it and rethrows it as AGSSecurityException.
                if (!props.containsKey(tokenStrings[2])) {
                    throw new Exception(AgsadminLogCode.CONFIG_PROP_MISSING.params(tokenStrings[5]).message());
                }
            }  catch (SecurityException e) {
                throw e;
            }
            String storedKey = props.get(tokenStrings[6]);
            try{
                // The raw stored value is assigned first, so if decryption throws
                // SecurityException the raw value remains the key.
                this.encryptionKey = storedKey;
                this.encryptionKey = new Cryptographer().decrypt(storedKey);
            }  catch (SecurityException e) {
            }
            try{
                // A failure here or a non-numeric lifetime below ends in the outer catch, leaving
                // the cryptographer unusable for later calls.
                this.cryptographer = new AESCryptographer(encryptionKey);
                // Maximum expiration minutes
                if (props.containsKey(tokenStrings[4])) {
                    // The props value wins over whatever the constructor read from
                    // AdminProperties.
                    this.maxExpireMinutes = Integer.parseInt(props.get(tokenStrings[3]));
                }
            }  catch (SecurityException e) {
                throw e;
            }
            // Default expiration minutes
            try{
               if (props.containsKey(tokenStrings[8])) {
                    // Same precedence as the maximum: props override AdminProperties.
                    this.defaultExpireMinutes = Integer.parseInt(props.get(tokenStrings[7]));
                }
            }  catch (SecurityException e) {
                throw e;
            }
        } catch (Exception e) {
            // Every start-up failure, checked or unchecked, is logged at SEVERE and wrapped so
            // callers see one exception type.
            logger.log(Level.SEVERE,
                    AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, e);
            throw new AGSSecurityException(
                    AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, e);
        }
    }

    /* 
     * Creates the encrypted token from the given parameters. 
     */
    @Override
    public Token generateToken(TokenParams tokenParams)
            throws AGSSecurityException {
        String username = tokenParams.getUsername();
        String client = tokenParams.getClient();
        String id = tokenParams.getId();
        String expires = tokenParams.getExpires();
        String info = tokenParams.getInfo();
        try {
            TokenBuilder tokenBuilder = new TokenBuilder();
            tokenBuilder.setUsername(username).setClient(client).setId(id)
                    .setInfo(info);
            // setExpires runs after setId because computeExpiration reads id to decide whether a
            // lifetime above the default is allowed.
            tokenBuilder.setExpires(expires);
            // Returns the encrypted string together with the absolute expiry; any builder failure,
            // including an unrecognized client type, is logged as a warning and wrapped.
            return tokenBuilder.buildAndEncrypt(this.cryptographer);
        } catch (Exception e) {
            logger.log(Level.WARNING, AgsadminLogCode.TOKEN_GEN_FAILED, e);
            throw new AGSSecurityException(AgsadminLogCode.TOKEN_GEN_FAILED, e);
        }
    }

    /*
     * Get the token string and set to respective variables.
     */
    @Override
    public TokenParams validateToken(String encryptedTokenString, RequestParams requestParams)
            throws InvalidTokenException, AGSSecurityException {

        // Decrypt token
        String plainTokenString;
        try {
            // Any decryption failure, including a null cryptographer before initialize, is
            // reported as InvalidTokenException.
            plainTokenString = this.cryptographer.decrypt(encryptedTokenString);
        } catch (Exception e) {
            throw new InvalidTokenException(AgsadminLogCode.TOKEN_DECRYPTION_FAIL.message());
        }
        // split into at most 4 parts: username, expires, info and client id
        String[] tokenStringArr = plainTokenString.split("", 4);
        String username = null;
        String expires = null;
        String info = null;
        String cid = null;

        try{
            // With the limit of 4, four parts fill every field; two or three fill only username
            // and expiry, leaving info and client id null; fewer leave expires null, which
            // isNotExpired rejects.
            if(tokenStringArr != null && tokenStringArr.length >= 4){
                username = tokenStringArr[0];
                expires = tokenStringArr[1];
                info = (tokenStringArr[2] != null) ? tokenStringArr[2].trim() : null;
                cid = (tokenStringArr[3] != null) ? tokenStringArr[3].trim() : null;
            }
            else if(tokenStringArr != null && tokenStringArr.length >= 2){
                username = tokenStringArr[0];
                expires = tokenStringArr[1];
            }
        }catch (Exception e) {
            throw e;
        }
        // Expiration datetime check
        try{
            try{
                // A null or non-numeric expiry makes isNotExpired throw AGSSecurityException,
                // which the outer catch reports as INVALID_TOKEN instead of its own message.
                if (!isNotExpired(expires)) {
                    throw new ExpiredTokenException(AgsadminLogCode.TOKEN_EXPIRED.message());
                }
            }catch (InvalidTokenException e) {
                throw e;
            }
        }catch (AGSSecurityException e) {
            throw new InvalidTokenException(AgsadminLogCode.INVALID_TOKEN.message());
        }
        // Check token origination host
        try{
            // Tokens without a client id skip the origin check; a mismatch or any other failure
            // there is wrapped as InvalidTokenException.
            if (cid != null) {
                checkOrigin(cid, requestParams);
            }
        }catch (Exception e) {
            throw new InvalidTokenException(e);
        }
        TokenParams tokenParams = new TokenParams();
        tokenParams.setUsername(username);
        tokenParams.setExpires(expires);
        tokenParams.setInfo(info);
        tokenParams.setId(cid);
        // The decrypted plain string is stored as the token, not the encrypted form.
        tokenParams.setToken(plainTokenString);
        return tokenParams;
    }

    /* 
     * Return the encrypted string. 
     */
    @Override
    public String encrypt(String data) {
        try {
            // Wrapping in an unchecked exception keeps the checked encoding exception out of the
            // method signature; initialize must have set cryptographer first.
            return cryptographer.encrypt(data);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /* 
     * Return the decrypted string. 
     */
    @Override
    public String decrypt(String encryptedString) {
        try {
            return cryptographer.decrypt(encryptedString);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compare token expiration date with current date for validity.
     * @param expiryDate
     * @return boolean
     * @throws AGSSecurityException 
     */
    private boolean isNotExpired(String expiryDate)
            throws AGSSecurityException {
        try{
            if (expiryDate == null) {
                throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION.message());
            }
        }catch (NumberFormatException e) {
            throw e;
        }
        Calendar cal = new GregorianCalendar();
        try {
            // The expiry is read as epoch milliseconds, the form computeExpiration writes; for
            // example, a value one minute ahead of now passes.
            cal.setTimeInMillis(Long.parseLong(expiryDate));
        } catch (NumberFormatException e) {
            throw new AGSSecurityException(AgsadminLogCode.TOKEN_DATE_PARSE_FAIL.params(e.getMessage()).message());
        }
        long tokenExpirationTime = cal.getTimeInMillis();
        long currentTime = (new GregorianCalendar()).getTimeInMillis();

        try{
            // Strict comparison: a token whose expiry equals the current millisecond counts as
            // expired.
            if (currentTime < tokenExpirationTime) {
                return true;
            } else {
                return false;
            }
        }catch (NumberFormatException e) {
            throw e;
        }
    }

    /**
     * Validates the client origination based on token client input.
     * @param clientId
     * @param requestParams
     * @return boolean
     * @throws AGSSecurityException 
     */
    private boolean checkOrigin(String clientId, RequestParams requestParams)
            throws AGSSecurityException {
        // Returns true only on a match and false when either argument is null; every other path,
        // including a client id with neither known prefix, ends in the mismatch exception.
        if (requestParams != null && clientId != null) {
            // Match against the request's remote address.
            if (clientId.startsWith(tokenStrings[9])) {
                String remoteIPAddress = requestParams.getRemoteIPAddr();
                // Containment, not equality: the client id only has to contain the remote address
                // somewhere.
                if (remoteIPAddress != null && clientId.indexOf(remoteIPAddress) != -1) {
                    return true;
                }
            } else if (clientId.startsWith(tokenStrings[10])) {
                String referrerUrl = requestParams.getReferer();
                // The first tokenStrings[11].length() characters of the client id are dropped, and
                // the rest must appear somewhere in the referrer.
                if (referrerUrl != null
                        && referrerUrl
                                .indexOf(clientId
                                        .substring(tokenStrings[11]
                                                .length())) != -1) {
                    return true;
                }
            }
        } else {
            return false;
        }
        throw new AGSSecurityException(AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH.message());
    }
    
    /**
     * Token builder for generating the token string based on user inputs.
     */
    private class TokenBuilder {
        String username = null;
        /**
         * Starts empty rather than null; setExpires replaces it with epoch milliseconds.
         */
        String expires = "";
        String info = null;
        String client = null;
        String id = null;

        public TokenBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public TokenBuilder setExpires(String expires)
                throws AGSSecurityException {
            this.expires = computeExpiration(expires);
            return this;
        }

        public TokenBuilder setInfo(String info) {
            this.info = info;
            return this;
        }

        public TokenBuilder setClient(String client) {
            this.client = client;
            return this;
        }

        public TokenBuilder setId(String id) {
            this.id = id;
            return this;
        }

        // builds token and encrypts with key
        public Token buildAndEncrypt(AESCryptographer cryptographer)
                throws Exception {
            String encryptedTokenStr = cryptographer
                    .encrypt(buildPlainToken());
            // The Token carries the same expires string that was embedded in the plain text.
            return new Token(encryptedTokenStr, expires);
        }

        /**
         * Computes and updates the token expiration date based on current system date and token inputs.
         * @param expires
         * @return String
         * @throws AGSSecurityException 
         */
        private String computeExpiration(String expires)
                throws AGSSecurityException {
            // Example with the defaults 60 and 1440: a request of 2000 is cut to 1440 and then
            // needs an id, 30 adds thirty minutes to now, 0 or a negative value is rejected, and
            // null uses 60.
            int expirationMins;
            Calendar cal = new GregorianCalendar();
            try{
                if (expires != null) {
                    try {
                        expirationMins = Integer.parseInt(expires);
                    } catch (NumberFormatException e) {
                        throw new AGSSecurityException(
                                AgsadminLogCode.INVALID_EXPIRATION_TIME.message());
                    }
                    // Clamping runs before the checks below, so an over-long request is shortened
                    // rather than refused.
                    if (expirationMins > maxExpireMinutes) {
                        expirationMins = maxExpireMinutes;
                    }

                    try{
                        // A token longer than the default is issued only with a client id, which
                        // is embedded in the token and later matched by checkOrigin.
                        if (expirationMins > defaultExpireMinutes
                                && this.id == null) {
                            throw new AGSSecurityException(AgsadminLogCode.CLIENT_ID_MISSING_FOR_TOKEN.message());
                        }
                    }catch (NumberFormatException e) {
                        throw e;
                    }

                    try{
                        if (expirationMins <= 0) {
                            throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION_TIME.message());
                        }
                    }catch (NumberFormatException e) {
                        throw e;
                    }
                    try{
                        // with current minutes and expiration computation.
                        cal.add(cal.MINUTE, expirationMins);
                    }catch (NumberFormatException e) {
                        throw e;
                    }
                } else {
                    try{
                        // default minutes and date computation.
                        cal.add(cal.MINUTE, defaultExpireMinutes);
                    }catch (NumberFormatException e) {
                        throw e;
                    }
                }
                // Returned as decimal epoch milliseconds, the form isNotExpired parses back.
                return String.valueOf(cal.getTimeInMillis());
            }catch (NumberFormatException e) {
                throw e;
            }
        }

        // build the plain token string from the builder fields.
        private String buildPlainToken() {
            // The client type selects a prefix for the id; an id with an unrecognized client type
            // throws RuntimeException, which generateToken reports as TOKEN_GEN_FAILED, while a
            // null client or id leaves the id unprefixed.
            String idStr = id;
            try{
                if (client != null && this.id != null) {
                    if (client.equalsIgnoreCase(builderStrings[3])
                            || client.equalsIgnoreCase(builderStrings[5])) {
                        idStr = builderStrings[6] + idStr;
                    } else if (client.equalsIgnoreCase(builderStrings[2])
                            || client.equalsIgnoreCase(builderStrings[4])) {
                        idStr = builderStrings[0] + idStr;
                    } else {
                        throw new RuntimeException();
                    }
                }
            }catch (NumberFormatException e) {
                throw e;
            }
            // Fields are joined in the order username, expiry, info, id, the order validateToken
            // splits them back into; a missing info is replaced by builderStrings[1] and a missing
            // id adds nothing.
            return new StringBuilder().append(username).append("")
                    .append(expires)
                    .append((info != null && info.length() > 0) ? ("" + info)
                            : builderStrings[1])
                    .append(((idStr != null && idStr.length() > 0) ? ("" + idStr)
                            : "")).toString();
        }
    }
}
