/*
 * Reads a file or stream fully into a byte array, writes an array to a file, and deletes a
 * directory tree.
 */
package com.m2.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ファイルの読み書き。
 */
public final class FileUtil {

    private FileUtil() {
    }

    public static byte[] read(File file) throws IOException {
        return read(new FileInputStream(file));
    }

    /**
     * Closes the stream it is given, so callers such as LocalFileUtil.read hand it over; it reads
     * 8192 bytes at a time until read returns -1.
     */
    static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    public static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * ディレクトリを中身ごと削除します。
     */
    public static void deleteRecursive(File file) {
        // listFiles is null for a plain file, which ends the recursion; children go first because
        // a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
