/*
 * Emptiness tests that accept null, and right padding of a string up to a minimum length.
 */
package com.m2.util;

/**
 * 文字列の判定と整形。
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * length 文字になるまで右を c で埋めます。長い文字列はそのままです。
     */
    public static String padding(String str, int length, char c) {
        // A null str throws here; for example, padding("7", 3, '0') gives "700".
        StringBuilder sb = new StringBuilder(str);
        while (sb.length() < length) {
            sb.append(c);
        }
        return sb.toString();
    }
}
