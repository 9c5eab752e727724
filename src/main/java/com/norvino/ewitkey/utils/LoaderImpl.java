/*
 * Looks a picture up in three tiers in order: the soft-reference memory map, a file in the cache
 * folder named from the URL, then an HTTP GET through one shared OkHttp client. Network bytes go
 * to a file only when file caching is on, and any decoded picture goes to memory when the caller
 * asks. Exceptions are logged and end in whatever bitmap was decoded so far, often null.
 */
package com.norvino.ewitkey.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Fetches a picture by URL, from the memory cache, the file cache or the network. */
public class LoaderImpl {

    /**
     * One client for every loader, so connections and threads are pooled across them.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Supplied by the owner; soft references let the garbage collector drop pictures under memory
     * pressure, so a key can remain after its bitmap is gone.
     */
    private final Map<String, SoftReference<Bitmap>> imageCache;
    private boolean cache2File = false;
    /**
     * Null turns the file tier off for both reading and writing.
     */
    private String cachedDir;

    public LoaderImpl(Map<String, SoftReference<Bitmap>> imageCache) {
        this.imageCache = imageCache;
    }

    public void setCache2File(boolean flag) {
        cache2File = flag;
    }

    public void setCachedDir(String dir) {
        cachedDir = dir;
    }

    private File getCacheFile(String url) {
        // The name is Util.getMD5Str of the full URL, so the same URL maps to the same file across
        // runs.
        return new File(cachedDir, Util.getMD5Str(url));
    }

    /** Blocking; run it off the main thread. Null when the picture can't be had. */
    public Bitmap getBitmapFromUrl(String url, boolean cache2Memory) {
        SoftReference<Bitmap> ref = imageCache.get(url);
        // A cleared reference counts as a miss, and the load goes on to the file and network
        // tiers.
        if (ref != null && ref.get() != null) {
            return ref.get();
        }
        Bitmap bitmap = null;
        try {
            File file = cachedDir == null ? null : getCacheFile(url);
            if (file != null && file.exists()) {
                bitmap = android.graphics.BitmapFactory.decodeFile(file.getPath());
            }
            // A cache file that fails to decode also leaves bitmap null, so the picture is fetched
            // again from the network.
            if (bitmap == null) {
                Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                byte[] bytes = response.body().bytes();
                // The body is read fully before closing, so the bytes stay usable after close.
                response.close();
                // A non-success status gives null even though its body was read.
                if (!response.isSuccessful()) {
                    return null;
                }
                bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // The downloaded bytes are saved only after they decoded to a picture, so bytes
                // that don't decode are not stored.
                if (bitmap != null && cache2File && file != null) {
                    file.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(bytes);
                    fos.close();
                }
            }
            // Also filled for pictures that came from the file tier, not only from the network.
            if (bitmap != null && cache2Memory) {
                imageCache.put(url, new SoftReference<Bitmap>(bitmap));
            }
        } catch (Exception e) {
            // If writing the file fails after decoding, the decoded bitmap is still returned but
            // is not put into the memory cache.
            e.printStackTrace();
        }
        return bitmap;
    }
}
