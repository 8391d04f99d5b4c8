/*
 * Scales bitmaps, either keeping their aspect ratio or to exact pixel sizes, and crops a clamped
 * rectangle or the centred square, all through createScaledBitmap or createBitmap.
 */
package com.m2.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * 画像の拡大縮小と切り出し。
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * 縦横比を保ったまま、dip で指定した幅と高さを覆う大きさにします。
     */
    public static Bitmap resize(Context context, Bitmap image, int widthDip, int heightDip) {
        float density = context.getResources().getDisplayMetrics().density;
        // The larger ratio makes both sides reach the target: 200x100 px into 100x100 dip at
        // density 2 (200x200 px) gives scale 2, so the result is 400x200.
        float scale = Math.max(widthDip * density / image.getWidth(), heightDip * density / image.getHeight());
        return scale(image, scale);
    }

    /**
     * 縦横比を保ったまま、長い辺を size ピクセルにします。
     */
    public static Bitmap resize(Bitmap image, float size) {
        return scale(image, size / Math.max(image.getWidth(), image.getHeight()));
    }

    /**
     * 指定の幅と高さ（ピクセル）にします。
     */
    public static Bitmap resize(Bitmap image, int width, int height) throws IOException {
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * 範囲を切り出します。画像の外にはみ出した部分は除きます。
     */
    public static Bitmap cut(Bitmap image, int left, int top, int right, int bottom) {
        // A range that has no width or height after clamping makes createBitmap throw.
        left = Math.max(left, 0);
        top = Math.max(top, 0);
        right = Math.min(right, image.getWidth());
        bottom = Math.min(bottom, image.getHeight());
        return Bitmap.createBitmap(image, left, top, right - left, bottom - top);
    }

    /**
     * 中央の正方形を切り出します。
     */
    public static Bitmap cutToSquare(Bitmap image) {
        int size = Math.min(image.getWidth(), image.getHeight());
        // Leftovers round down: a 301x200 image gives left 50, which leaves the odd column on the
        // right.
        int left = (image.getWidth() - size) / 2;
        int top = (image.getHeight() - size) / 2;
        return cut(image, left, top, left + size, top + size);
    }

    private static Bitmap scale(Bitmap image, float scale) {
        // Rounding could give zero for a tiny scale, so each side keeps at least one pixel.
        int width = Math.max(1, Math.round(image.getWidth() * scale));
        int height = Math.max(1, Math.round(image.getHeight() * scale));
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}
