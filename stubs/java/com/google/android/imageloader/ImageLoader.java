// Replacement for the libs-for-android ImageLoader: bind() fetches an image URL off the main
// thread, decodes it with BitmapFactory, sets it on the ImageView on the main thread and calls
// back. Loaded bitmaps stay in a small in-memory cache shared by all loaders.
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {

    public enum BindResult {
        /** The image was in the cache and is set. */
        OK,
        /** The image is being fetched; the callback follows. */
        LOADING,
        /** The URL cannot be fetched; onImageError follows. */
        ERROR
    }

    /**
     * Told on the main thread how a bind ended.
     */
    public interface Callback {

        void onImageLoaded(ImageView view, String url);

        void onImageError(ImageView view, String url, Throwable error);
    }

    private static final int CACHE_SIZE = 32;

    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_SIZE);
    /**
     * The URL each view was last bound to (main thread only); a late answer to an earlier bind
     * is dropped.
     */
    private static final Map<ImageView, String> bindings = new WeakHashMap<ImageView, String>();
    private static final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ImageLoader");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Binds the image at url to view. Call on the main thread. The callback always comes after
     * bind has returned, also for a cached image.
     */
    public BindResult bind(final ImageView view, final String url, final Callback callback) {
        bindings.put(view, url);
        final URL source;
        try {
            source = new URL(url);
        } catch (MalformedURLException e) {
            deliverError(view, url, callback, e);
            return BindResult.ERROR;
        }
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            deliver(view, url, callback, bitmap);
            return BindResult.OK;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = source.openStream();
                    try {
                        Bitmap loaded = BitmapFactory.decodeStream(in);
                        if (loaded == null) {
                            throw new IOException("Cannot decode the image at " + url);
                        }
                        cache.put(url, loaded);
                        deliver(view, url, callback, loaded);
                    } finally {
                        in.close();
                    }
                } catch (Throwable e) {
                    deliverError(view, url, callback, e);
                }
            }
        });
        return BindResult.LOADING;
    }

    /**
     * Sets the bitmap and calls onImageLoaded on the main thread, unless the view was bound to
     * another URL since.
     */
    private static void deliver(final ImageView view, final String url, final Callback callback,
            final Bitmap bitmap) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Objects.equals(url, bindings.get(view))) {
                    view.setImageBitmap(bitmap);
                    callback.onImageLoaded(view, url);
                }
            }
        });
    }

    private static void deliverError(final ImageView view, final String url, final Callback callback,
            final Throwable error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Objects.equals(url, bindings.get(view))) {
                    callback.onImageError(view, url, error);
                }
            }
        });
    }
}
