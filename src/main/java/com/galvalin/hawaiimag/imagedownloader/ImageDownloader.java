package com.galvalin.hawaiimag.imagedownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image on a background thread and sets it on an ImageView on the main thread.
 * Bitmaps are kept in memory, shared by every instance, so a url is fetched once while it stays
 * cached.
 */
public class ImageDownloader {

	/**
	 * CORRECT: the view's tag names the url it was last asked to show, and a download that ends
	 * after the view was given another url is not set on it. With no mode set, every finished
	 * download is set.
	 */
	public enum Mode {
		CORRECT
	}

	// An eighth of the heap, counted in kilobytes.
	private static final LruCache<String, Bitmap> cache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount() / 1024;
		}
	};

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Mode mode;

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Shows the image of url in imageView. The progress bar, when one is given, is shown while
	 * the image downloads.
	 */
	public void download(final String url, final ImageView imageView, final ProgressBar progressBar) {
		imageView.setTag(url);

		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}

		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		new Thread(new Runnable() {
			public void run() {
				final Bitmap downloaded = downloadBitmap(url);
				if (downloaded != null) {
					cache.put(url, downloaded);
				}
				handler.post(new Runnable() {
					public void run() {
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
						if (downloaded != null
								&& (mode != Mode.CORRECT || url.equals(imageView.getTag()))) {
							imageView.setImageBitmap(downloaded);
						}
					}
				});
			}
		}, "ImageDownloader").start();
	}

	/**
	 * Null when the url cannot be read or is not an image.
	 */
	private static Bitmap downloadBitmap(String url) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
