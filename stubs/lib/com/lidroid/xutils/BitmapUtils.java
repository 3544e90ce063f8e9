/*
 * Stand-in for the xUtils 2 library's BitmapUtils, written for this project from its callers
 * (ActiveActivity, FoundActivity): shows the default loading image, downloads the url on a
 * background thread, decodes it, keeps it in a memory cache and in the given cache folder, and
 * sets it on the ImageView on the main thread if the view still wants that url; the default
 * failure image on error or for an empty url.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BitmapUtils {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "BitmapUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final String diskCachePath;
	private final LruCache<String, Bitmap> memoryCache;
	/** The url each view waits for; touched on the main thread only. The view's own tag stays the app's. */
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	private int loadingImage;
	private int loadFailedImage;

	/** The context is not touched here: callers build this in a field initializer, before the activity is attached. */
	public BitmapUtils(Context context, String diskCachePath) {
		this.diskCachePath = diskCachePath;
		memoryCache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public void configDefaultLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		loadFailedImage = resId;
	}

	public void display(final ImageView container, final String uri) {
		if (uri == null || uri.length() == 0) {
			wanted.remove(container);
			container.setImageResource(loadFailedImage);
			return;
		}
		Bitmap cached = memoryCache.get(uri);
		if (cached != null) {
			wanted.remove(container);
			container.setImageBitmap(cached);
			return;
		}
		wanted.put(container, uri);
		container.setImageResource(loadingImage);
		final int failedImage = loadFailedImage;
		final Handler handler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(uri);
				if (bitmap != null) {
					memoryCache.put(uri, bitmap);
				}
				handler.post(new Runnable() {
					public void run() {
						if (uri.equals(wanted.get(container))) {
							wanted.remove(container);
							if (bitmap != null) {
								container.setImageBitmap(bitmap);
							} else {
								container.setImageResource(failedImage);
							}
						}
					}
				});
			}
		});
	}

	/** Reads the url from the disk cache or the network, and decodes it; null on any failure. */
	private Bitmap load(String uri) {
		try {
			File file = new File(diskCachePath, md5(uri));
			byte[] data;
			if (file.exists()) {
				data = readAll(new FileInputStream(file));
			} else {
				HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				try {
					if (conn.getResponseCode() >= 300) {
						return null;
					}
					data = readAll(conn.getInputStream());
				} finally {
					conn.disconnect();
				}
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				file.delete();
			} else if (!file.exists()) {
				saveToDisk(file, data);
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/** A cache folder that cannot be written only costs a download next time. */
	private static void saveToDisk(File file, byte[] data) {
		try {
			file.getParentFile().mkdirs();
			File temp = new File(file.getPath() + ".tmp");
			FileOutputStream out = new FileOutputStream(temp);
			out.write(data);
			out.close();
			temp.renameTo(file);
		} catch (IOException e) {
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String md5(String text) throws Exception {
		StringBuilder name = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			name.append(String.format("%02x", b & 0xff));
		}
		return name.toString();
	}
}
