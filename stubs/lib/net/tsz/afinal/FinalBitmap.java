/*
 * Stand-in for the afinal library's FinalBitmap, written for this project from its callers:
 * shows the loading image, downloads the url on a background thread, decodes it (sampled down
 * to about w x h for the sized display), keeps it in a memory cache and in the app's cache dir,
 * and sets it on the ImageView on the main thread if the view still wants that url; the failure
 * image on error or for an empty url.
 */
package net.tsz.afinal;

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

public class FinalBitmap {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "FinalBitmap");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Context context;
	private final LruCache<String, Bitmap> memoryCache;
	/** The key each view waits for; touched on the main thread only. The view's own tag stays the app's. */
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	private Bitmap loadingImage;
	private Bitmap loadfailImage;

	private FinalBitmap(Context context) {
		this.context = context;
		memoryCache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	public void configLoadingImage(Bitmap bitmap) {
		loadingImage = bitmap;
	}

	public void configLoadfailImage(Bitmap bitmap) {
		loadfailImage = bitmap;
	}

	public void display(ImageView imageView, String uri) {
		display(imageView, uri, 0, 0, loadingImage, loadfailImage);
	}

	public void display(ImageView imageView, String uri, Bitmap loadingBitmap, Bitmap loadfailBitmap) {
		display(imageView, uri, 0, 0, loadingBitmap, loadfailBitmap);
	}

	public void display(ImageView imageView, String uri, int imageWidth, int imageHeight) {
		display(imageView, uri, imageWidth, imageHeight, loadingImage, loadfailImage);
	}

	private void display(final ImageView imageView, final String uri, final int width, final int height,
			Bitmap loading, final Bitmap failed) {
		if (uri == null || uri.length() == 0) {
			wanted.remove(imageView);
			imageView.setImageBitmap(failed);
			return;
		}
		final String key = uri + "#" + width + "x" + height;
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			wanted.remove(imageView);
			imageView.setImageBitmap(cached);
			return;
		}
		wanted.put(imageView, key);
		imageView.setImageBitmap(loading);
		final Handler handler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(uri, width, height);
				if (bitmap != null) {
					memoryCache.put(key, bitmap);
				}
				handler.post(new Runnable() {
					public void run() {
						if (key.equals(wanted.get(imageView))) {
							wanted.remove(imageView);
							imageView.setImageBitmap(bitmap != null ? bitmap : failed);
						}
					}
				});
			}
		});
	}

	/** Reads the url from the disk cache or the network, and decodes it; null on any failure. */
	private Bitmap load(String uri, int width, int height) {
		try {
			File file = new File(new File(context.getCacheDir(), "finalbitmap"), md5(uri));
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
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (width > 0 && height > 0) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				int sample = 1;
				while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
					sample *= 2;
				}
				options.inSampleSize = sample;
				options.inJustDecodeBounds = false;
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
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

	/** A disk cache that cannot be written only costs a download next time. */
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
