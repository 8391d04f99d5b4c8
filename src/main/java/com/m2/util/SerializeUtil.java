/*
 * Converts objects to and from Java serialization bytes, and bitmaps to and from compressed image
 * bytes; reading objects checks each class in the stream against a list as the class is resolved.
 */
package com.m2.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * オブジェクト、画像とバイト列の変換。
 */
public final class SerializeUtil {

    private SerializeUtil() {
    }

    public static byte[] toByteArray(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(obj);
        // Closing before toByteArray flushes the object stream's buffered data into bos.
        out.close();
        return bos.toByteArray();
    }

    /**
     * Reads a list of the given classes, whose fields are numbers, texts and byte arrays. Any other
     * class in the data is refused before it is made.
     */
    public static Object toObject(byte[] data, Class<?>... classes) throws IOException, ClassNotFoundException {
        // Number is listed with Integer because reading an Integer's class descriptor also
        // resolves its serializable superclass, Number; matching is by exact class, so a subclass
        // of an allowed class is refused.
        final List<Class<?>> allowed = new ArrayList<Class<?>>(Arrays.asList(ArrayList.class, Number.class, Integer.class, byte[].class));
        allowed.addAll(Arrays.asList(classes));
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // The check runs for every class descriptor, including superclasses and array
                // types found anywhere in the object graph.
                Class<?> c = super.resolveClass(desc);
                if (!allowed.contains(c)) {
                    throw new InvalidClassException(desc.getName(), "not data of this app");
                }
                return c;
            }
        };
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * PNG 形式のバイト列にします。
     */
    public static byte[] toByteArray(Bitmap bitmap) {
        // PNG is lossless, so the quality of 100 has no effect on its output.
        return toByteArray(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    public static byte[] toByteArray(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(format, quality, bos);
        return bos.toByteArray();
    }

    public static Bitmap toBitmap(byte[] data) {
        // Returns null when the bytes cannot be decoded as an image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
