package com.avocent.lib.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers: SHA-1 hashes written as upper-case hex.
 */
public class StringUtilities {

    /**
     * @return the SHA-1 hash of the string's UTF-8 bytes, as 40 upper-case hex digits
     */
    public static String getShaHashAsHexString(String value) {
        return getShaHashAsHexStringFromByteArray(org.apache.commons.codec.binary.StringUtils.getBytesUtf8(value));
    }

    /**
     * @return the SHA-1 hash of the bytes, as 40 upper-case hex digits
     */
    public static String getShaHashAsHexStringFromByteArray(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                hex.append(Integer.toHexString((digest[i] & 0xff) + 0x100).substring(1));
            }
            return hex.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
