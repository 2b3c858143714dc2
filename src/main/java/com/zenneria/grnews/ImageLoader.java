/*
 * Puts a web image into an ImageView. A bitmap already in the memory map is shown at once.
 * Otherwise the stub drawable goes up, and one of three pool threads does the rest: it finds the
 * URL's file in the cache folder, downloading it first when absent, decodes it, keeps it in memory
 * and posts it to the main thread. The view-to-URL map is written before any lookup, so that
 * posted step can drop a bitmap whose view has since been given another URL. A failed load is
 * logged and leaves the placeholder.
 */
package com.zenneria.grnews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from the web: a placeholder at once, then the image,
 * fetched in the background and kept in a memory and a file cache
 */
public class ImageLoader {

	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	// the last url given for each view, as list rows are reused
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executorService = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());
	private File cacheDir;

	public ImageLoader(Context context) {
		this(context, "images");
	}

	public ImageLoader(Context context, String folder) {
		cacheDir = new File(context.getCacheDir(), folder);
		cacheDir.mkdirs();
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.stub);
		executorService.submit(new Runnable() {
			public void run() {
				final Bitmap bmp = getBitmap(url);
				if (bmp == null) {
					return;
				}
				memoryCache.put(url, bmp);
				handler.post(new Runnable() {
					public void run() {
						// If the row was reused for another URL meanwhile, this check fails and
						// the bitmap is not set, though it stays in the memory cache for later
						// calls.
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		try {
			// The cache file is named by the URL's String hashCode, which is fixed for a given
			// string, so the same URL finds its file again on later runs.
			File f = new File(cacheDir, String.valueOf(url.hashCode()));
			if (!f.exists()) {
				try (InputStream is = new URL(url).openStream()) {
					Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return BitmapFactory.decodeFile(f.getPath());
		} catch (Exception e) {
			Log.e("ImageLoader", url + ": " + e);
			return null;
		}
	}
}
