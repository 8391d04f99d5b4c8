/*
 * Loads assets/config.properties into one shared Properties object and looks values up by key.
 */
package com.m2.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * アプリ設定。assets の config.properties を読み込みます。
 */
public final class AppConfig {

    /** 設定ファイル名 */
    private static final String FILE_NAME = "config.properties";

    private static final Properties PROPERTIES = new Properties();

    private AppConfig() {
    }

    /**
     * Repeated calls merge into the same object, with later values winning; get returns null for a
     * key not read yet.
     */
    public static void load(Context context) throws IOException {
        InputStream in = context.getAssets().open(FILE_NAME);
        try {
            PROPERTIES.load(in);
        } finally {
            in.close();
        }
    }

    public static String get(String key) {
        return PROPERTIES.getProperty(key);
    }
}
