/*
 * Keeps one instance, made by init, whose application context and ad_images folder under the cache
 * dir all static methods use; before init they report nothing cached and load returns null. Files
 * are named from the URL's hash and last path segment. Downloads go to a .part file that is
 * renamed once complete, so a half-written download does not count as cached.
 */
package com.vellano.ad.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The own ads' images, cached in the app's cache folder and fetched over HTTP when not there.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    public static ImageLoader instance;
    final Context context;
    private final File dir;

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
        this.dir = new File(this.context.getCacheDir(), "ad_images");
        dir.mkdirs();
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
    }

    static File cacheFile(String url) {
        // Example: for a URL ending in "/a.png" the name is the URL's hashCode in hex, an
        // underscore, then "a.png"; the hash keeps equal last segments from different URLs apart.
        return new File(instance.dir, Integer.toHexString(url.hashCode()) + "_" + url.substring(url.lastIndexOf('/') + 1));
    }

    public static boolean isCached(String url) {
        return instance != null && url != null && cacheFile(url).exists();
    }

    /**
     * The image at url, from the cache or fetched into it; null when it cannot be had.
     */
    public static Bitmap load(String url) {
        if (instance == null || url == null) {
            return null;
        }
        File file = cacheFile(url);
        // A cached file is decoded without network access; only a miss downloads, synchronously on
        // the calling thread.
        if (!file.exists()) {
            File part = new File(file.getPath() + ".part");
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != 200) {
                    Logger.error(TAG, "fetch " + url + ": HTTP " + conn.getResponseCode());
                    return null;
                }
                try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
                part.renameTo(file);
                Logger.debug(TAG, "cached " + url);
            } catch (Exception e) {
                // Drops the partial file so the next call starts over.
                part.delete();
                Logger.error(TAG, "fetch " + url + ": " + e);
                return null;
            }
        }
        // decodeFile yields null when the cached bytes are not an image.
        return BitmapFactory.decodeFile(file.getPath());
    }
}
