package com.galvalin.hawaiimag.imagedownloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Lazy image loading for list rows. An image is looked up in memory, then in the "images" folder
 * of the context's cache dir, then downloaded on a background thread. Both caches are shared by
 * every instance, so clearCache on a new instance empties them too.
 */
public class ImageLoader {

	// An eighth of the heap, counted in kilobytes.
	private static final LruCache<String, Bitmap> memoryCache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount() / 1024;
		}
	};

	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	/**
	 * Shows the image of url in imageView. The caller sets the view's tag to url first; a loaded
	 * image is set on the main thread only if the tag still names url, so a recycled row keeps
	 * the image of its new item. A null url shows nothing.
	 */
	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		if (url == null) {
			return;
		}

		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}

		new Thread(new Runnable() {
			public void run() {
				final Bitmap loaded = loadBitmap(url);
				if (loaded == null) {
					return;
				}
				memoryCache.put(url, loaded);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		}, "ImageLoader").start();
	}

	/**
	 * Reads the cached file of url, downloading it first when there is none. Null when the url
	 * cannot be read or is not an image.
	 */
	private Bitmap loadBitmap(String url) {
		// Files are named after the url's hash code.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		if (!file.exists()) {
			File tmp = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				// Written under a temporary name and renamed when complete, so a second download
				// of the same url never reads half a file.
				tmp = File.createTempFile("img", null, cacheDir);
				in = new URL(url).openStream();
				out = new FileOutputStream(tmp);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				out.close();
				out = null;
				tmp.renameTo(file);
			} catch (IOException e) {
				return null;
			} finally {
				close(in);
				close(out);
				if (tmp != null) {
					tmp.delete();
				}
			}
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Empties the memory cache and deletes the cached files.
	 */
	public void clearCache() {
		memoryCache.evictAll();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
