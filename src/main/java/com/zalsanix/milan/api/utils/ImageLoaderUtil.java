package com.zalsanix.milan.api.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Loads images off the main thread into ImageViews. Each download is kept as a temp file
 * <files dir>/<getFileNameFromUrl(url)>.jpg, which later loads of the same URL reuse.
 */
public class ImageLoaderUtil {
	private static final String TEMP_IMAGE_EXT = ".jpg";

	/**
	 * The temp file name for a URL, without the extension. Null for a null URL.
	 */
	public static String getFileNameFromUrl(String url) {
		if (url == null)
			return null;
		return Integer.toHexString(url.hashCode());
	}

	public static boolean hasTempFile(Context context, String fileName) {
		return getTempFile(context, fileName).exists();
	}

	/**
	 * Null when the file is missing or cannot be decoded.
	 */
	public static BitmapDrawable getTempImage(Context context, String fileName, int width, int height, int sampleSize) {
		Bitmap bm = decodeFile(getTempFile(context, fileName), width, height, sampleSize);
		return bm != null ? new BitmapDrawable(context.getResources(), bm) : null;
	}

	/**
	 * Deletes every temp image in the files dir.
	 */
	public static void deleteAllTempImages(Context context) {
		File[] files = context.getFilesDir().listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.getName().endsWith(TEMP_IMAGE_EXT))
				file.delete();
		}
	}

	/**
	 * Deletes the temp images of the given names, as made by getFileNameFromUrl.
	 */
	public static void deleteAllTempImages(Context context, ArrayList<String> fileNames) {
		for (String fileName : fileNames)
			getTempFile(context, fileName).delete();
	}

	public static void setImageToImageView(ImageView imageView, ProgressBar progressBar, String url) {
		setImageToImageView(imageView, progressBar, url, 0, 0, 1);
	}

	public static void setImageToImageView(ImageView imageView, ProgressBar progressBar, String url, int sampleSize) {
		setImageToImageView(imageView, progressBar, url, 0, 0, sampleSize);
	}

	public static void setImageToImageView(ImageView imageView, ProgressBar progressBar, String url, int width, int height) {
		setImageToImageView(imageView, progressBar, url, width, height, 1);
	}

	/**
	 * The progress bar (may be null) shows while the image loads and is hidden when it ends. The
	 * image is decoded at 1/sampleSize of its size and, when width and height are above 0, scaled
	 * down to fit within them. On success the ImageView gets the image and is made visible; on
	 * failure it is left as it was. May be called from any thread.
	 */
	public static void setImageToImageView(final ImageView imageView, final ProgressBar progressBar, final String url,
			final int width, final int height, final int sampleSize) {
		final File file = getTempFile(imageView.getContext(), getFileNameFromUrl(url));
		if (progressBar != null) {
			runOnMainThread(new Runnable() {
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
				}
			});
		}
		new Thread(new Runnable() {
			public void run() {
				Bitmap bm = null;
				try {
					if (!file.exists())
						download(url, file);
					bm = decodeFile(file, width, height, sampleSize);
				} catch (Exception e) {
					Log.e("ImageLoaderUtil", e.getMessage() != null ? e.getMessage() : "Could not load " + url);
				}
				final Bitmap bitmap = bm;
				runOnMainThread(new Runnable() {
					public void run() {
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
							imageView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}

	private static File getTempFile(Context context, String fileName) {
		return new File(context.getFilesDir(), fileName + TEMP_IMAGE_EXT);
	}

	/**
	 * Written to a file of its own first and then renamed, so a load of the same URL running at
	 * the same time never reads a half-written image.
	 */
	private static void download(String url, File file) throws Exception {
		InputStream in = new URL(url).openStream();
		File part;
		OutputStream out;
		try {
			part = File.createTempFile(file.getName(), ".part", file.getParentFile());
			out = new FileOutputStream(part);
		} catch (Exception e) {
			in.close();
			throw e;
		}
		boolean complete = false;
		try {
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
			complete = true;
		} finally {
			out.close();
			in.close();
			if (!complete || !part.renameTo(file))
				part.delete();
		}
	}

	private static Bitmap decodeFile(File file, int width, int height, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bm != null && width > 0 && height > 0 && (bm.getWidth() > width || bm.getHeight() > height)) {
			float scale = Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight());
			bm = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)),
					Math.max(1, Math.round(bm.getHeight() * scale)), true);
		}
		return bm;
	}

	private static void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			new Handler(Looper.getMainLooper()).post(runnable);
	}
}
