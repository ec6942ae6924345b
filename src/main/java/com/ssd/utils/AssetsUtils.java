/*
 * Opens or fully reads a named asset through the context's AssetManager; getAllFileData builds on
 * getFileInputStream.
 */
package com.ssd.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads files from the app's assets.
 */
public final class AssetsUtils {

    private AssetsUtils() {
    }

    public static InputStream getFileInputStream(Context context, String fileName) throws IOException {
        return context.getAssets().open(fileName);
    }

    /**
     * The whole file as UTF-8 text.
     */
    public static String getAllFileData(Context context, String fileName) throws IOException {
        // try-with-resources closes the stream even when a read throws.
        try (InputStream in = getFileInputStream(context, fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Only read bytes are copied, since a chunk may be shorter than the buffer, e.g. a
                // 5,000-byte file can arrive as 4,096 and then 904.
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }
}
