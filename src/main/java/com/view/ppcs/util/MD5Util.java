/*
 * Turns a string into the lower-case hex MD5 digest of its UTF-8 bytes, building two hex digits
 * for each of the 16 digest bytes.
 */
package com.view.ppcs.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hex MD5 of a string's UTF-8 bytes (32 characters), used as a file name.
 */
public class MD5Util {

    public static String MD5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff turns a byte such as -1 into the int 255, printed as "ff"; %02x pads
                // values below 16, e.g. 10 as "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
