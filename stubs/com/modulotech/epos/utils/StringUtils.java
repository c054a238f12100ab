/* Stand-in for the cloud SDK's StringUtils (random identifiers). */
package com.modulotech.epos.utils;

import java.security.SecureRandom;

public class StringUtils {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** length letters and digits, picked at random. */
    public static String randomString(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) text.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return text.toString();
    }
}
