package com.avocent.lib.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * String helpers: SHA-1 hashes written as upper-case hex.
 */
public class StringUtilities {

    /**
     * @return the SHA-1 hash of the string's UTF-8 bytes, as 40 upper-case hex digits
     */
    public static String getShaHashAsHexString(String value) {
        // DigestUtils writes lower-case hex, so this upper-casing is what gives the documented 40
        // upper-case digits.
        return DigestUtils.sha1Hex(value).toUpperCase();
    }

    /**
     * @return the SHA-1 hash of the bytes, as 40 upper-case hex digits
     */
    public static String getShaHashAsHexStringFromByteArray(byte[] data) {
        return DigestUtils.sha1Hex(data).toUpperCase();
    }
}
