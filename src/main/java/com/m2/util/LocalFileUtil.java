/*
 * Reads and writes named files in the app's private storage, reading through FileUtil.read, which
 * closes the stream.
 */
package com.m2.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * アプリ専用領域のファイルの読み書き。ファイルが無い場合は FileNotFoundException になります。
 */
public final class LocalFileUtil {

    private LocalFileUtil() {
    }

    public static byte[] read(Context context, String name) throws IOException {
        return FileUtil.read(context.openFileInput(name));
    }

    /**
     * mode is passed to openFileOutput, for example MODE_PRIVATE to replace the file or
     * MODE_APPEND to add to it.
     */
    public static void write(Context context, String name, byte[] data, int mode) throws IOException {
        FileOutputStream out = context.openFileOutput(name, mode);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
