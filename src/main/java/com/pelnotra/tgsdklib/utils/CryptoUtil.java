package com.pelnotra.tgsdklib.utils;

// SKELETON: to be written for real (issue 3)
public class CryptoUtil {
    public static String hash(String text) {
        return text;
    }

    public static String encrypt(String text, String key) {
        return text;
    }

    public static String decrypt(String text, String key) {
        return text;
    }
}
