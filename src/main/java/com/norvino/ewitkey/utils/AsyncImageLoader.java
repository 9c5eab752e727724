/*
 * Each call runs LoaderImpl on a shared background pool and posts the result, which may be null,
 * back to the main looper for the callback. Each instance owns its own memory cache map, so two
 * loaders don't share pictures in memory. File caching is off until setCache2File(true).
 */
package com.norvino.ewitkey.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads pictures off the main thread (kept in a file under the cache dir when asked) and
 * hands them back on the main thread.
 */
public class AsyncImageLoader {

    /**
     * Shared by all instances: at most three downloads run at once, and the rest wait in the
     * queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private final LoaderImpl impl;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap, String imageUrl);
    }

    public AsyncImageLoader(Context context) {
        impl = new LoaderImpl(new HashMap<String, SoftReference<Bitmap>>());
        impl.setCachedDir(context.getCacheDir().getAbsolutePath() + "/images");
    }

    public void setCache2File(boolean flag) {
        impl.setCache2File(flag);
    }

    public void downloadImage(final String url, final boolean cache2Memory, final ImageCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Blocking work stays off the main thread; the callback must cope with a null
                // bitmap when the load failed.
                final Bitmap bitmap = impl.getBitmapFromUrl(url, cache2Memory);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The url is handed back so the callback can tell which request this
                        // result answers.
                        callback.onImageLoaded(bitmap, url);
                    }
                });
            }
        });
    }
}
