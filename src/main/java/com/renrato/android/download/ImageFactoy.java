/*
 * Shows images in ImageViews through a process-wide in-memory map from local file path to Bitmap.
 * On a miss it decodes the local file and, where a URL is given, first downloads it into the path
 * FileCache derives for that URL. Slow work runs in AsyncTask instances made by the inner
 * CacheImage, which fill a shared bitmap field in the background and apply it to the view on the
 * UI thread. The map is synchronized per call, and both background tasks drop one entry once it
 * holds 20. Other URL loads go to the app's FinalBitmap.
 */
package com.renrato.android.download;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImageFactoy {

	private static ImageFactoy factoy = new ImageFactoy();
	/**
	 * Keyed by local file path and shared by all callers and background tasks; emptied by clear()
	 * or, one entry at a time, by the eviction in CacheImage.
	 */
	private Map<String, Bitmap> cacheBitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	private ImageFactoy() {
	}

	public static ImageFactoy getInstance() {
		return factoy;
	}

	public void clear() {
		cacheBitmaps.clear();
	}

	/**
	 * 缓存小图
	 * 
	 * @param imageView
	 * @param path
	 */
	public void geSmalltBitmap(ImageView imageView, String path) {

		// Here path is a local file path, decoded at 60 by 60 on a miss.
		Bitmap bm = cacheBitmaps.get(path);

		if (bm == null) {
			CacheImage cacheImage = new CacheImage(imageView, path);
			cacheImage.startCacheLoading();
		} else if (bm != null && !bm.isRecycled()) {
			imageView.setBackgroundDrawable(new BitmapDrawable(bm));
		}
	}

	public void getPhotoByUrl(ImageView view, String url, int width, int height) {
		MingxinpianApp.getFinalBitmap().display(view, url, width, height);
	}

	public void getPhotoByUrl(ImageView view, String url) {
		MingxinpianApp.getFinalBitmap().display(view, url);
	}

	public void getPreviewPhotoByUrl(ImageView view, String url, CallBack callBack) {
		// The URL is mapped to its FileCache image path, so a copy already on disk is reused and a
		// fresh download lands where later lookups look.
		getPhotoByUrl(view, FileCache.getInstance().getLocalFile(url, FileCache.FileEnum.IMAGE), url, 300, 300, callBack);
	}

	/**
	 * Returns true only when a bitmap was set on the view, from memory or from the file on disk;
	 * it never downloads.
	 */
	public boolean getPhotoBitmapFormLocal(ImageView view, String url) {
		String localPath = FileCache.getInstance().getLocalFile(url, FileCache.FileEnum.IMAGE);
		Bitmap bm = cacheBitmaps.get(localPath);
		if (bm == null) {

			if (new File(localPath).exists()) {
				bm = PictureUtil.getSmallBitmap(localPath, 300, 300);
				cacheBitmaps.put(localPath, bm);
				view.setImageBitmap(bm);
				return true;
			}
		} else if (bm != null && !bm.isRecycled()) {
			view.setImageBitmap(bm);
			return true;
		}
		return false;
	}

	public void getPhotoByUrl(ImageView view, String localPath, String url, int width, int height, CallBack callBack) {
		Bitmap bm = cacheBitmaps.get(localPath);
		if (bm == null) {
			if (new File(localPath).exists()) {
				// Decoded synchronously on the caller's thread, then cached under the local path
				// so later calls hit memory.
				bm = PictureUtil.getSmallBitmap(localPath, width, height);
				view.setImageBitmap(bm);
				if (callBack != null)
					callBack.initEnd();
				cacheBitmaps.put(localPath, bm);
			} else {
				CacheImage cacheImage = new CacheImage(view, url, callBack);
				// The background task downloads url to localPath, and the callback runs only if
				// that yields a usable bitmap.
				cacheImage.LoadPhotoUrl(localPath);
			}
		} else if (bm != null && !bm.isRecycled()) {
			view.setImageBitmap(bm);
			if (callBack != null)
				callBack.initEnd();
		}
	}

	public void downloadUrl(String url,String localPath) throws BaseException {
		/* http请求对象 */
		HomeHttpClient client = new HomeHttpClient();

		File f = new File(localPath);

		OutputStream outputStream = null;

		try {

			// Parent folders are created first because the target folder may not exist yet.
			if (!f.exists()) {
				 /* 创建一个文件 */
				f.getParentFile().mkdirs();
				f.createNewFile();
			}

			outputStream = new FileOutputStream(f);

		    /* 从请求到的数据流中读取输入流 */
			InputStream inio = client.getContent(url).getStream();

	        /* 然后从输入流中读取一些字节，存储到数组中 */
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = inio.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}

			outputStream.flush();
			outputStream.close();
			// Nulling the stream keeps the finally block from closing it a second time.
			outputStream = null;
			inio.close();
		} catch (Exception e) {
			/* 抛出异常，删除之前下载的文件 */
			f.delete();
			// A failed transfer removes the partial file, so a later existence check cannot take
			// it for a finished download.
			e.printStackTrace();
			throw new BaseException(e);
		}finally {
			if (outputStream != null){
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called on the UI thread after an image has been set on the view.
	 */
	public interface CallBack {
		public void initEnd();
	}

	/**
	 * bitmap is written in doInBackground and read in onPostExecute; AsyncTask runs these in
	 * order, so the UI step sees the background result.
	 */
	private class CacheImage {
		private ImageView imageView;
		private String path;
		private Bitmap bitmap;
		private CallBack callBack;

		public CacheImage(ImageView imageView, String path) {
			this.imageView = imageView;
			this.path = path;
		}

		public CacheImage(ImageView imageView, String path, CallBack callBack) {
			this(imageView, path);
			this.callBack = callBack;
		}

		public void startCacheLoading() {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					// Shows a white placeholder while the small image is decoded.
					imageView.setBackgroundResource(R.color.white);
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Void result) {
					if (bitmap != null && !bitmap.isRecycled())
						imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));

					super.onPostExecute(result);
				}

				@Override
				protected Void doInBackground(Void... params) {
					// Checked again in the background because another task may have cached this
					// path since the caller's lookup.
					bitmap = cacheBitmaps.get(path);
					if (bitmap == null) {
						bitmap = PictureUtil.getSmallBitmap(path, 60, 60);
						cacheBitmaps.put(path, bitmap);
					}

					// At 20 or more entries one bitmap is removed, leaving it to the garbage
					// collector. It is the first one in HashMap order, so it is arbitrary, not the
					// oldest. The break limits this to one entry per load.
					synchronized (cacheBitmaps) {
					if (cacheBitmaps.size() >= 20) {
						Collection<Bitmap> values = cacheBitmaps.values();
						for (Iterator<Bitmap> iterator = values.iterator(); iterator.hasNext();) {
							iterator.next();
							iterator.remove();
							break;
						}
					}
					}

					return null;
				}

			}.execute();
		}

		public void LoadPhotoUrl(String localPath) {
			new AsyncTask<String, Void, Void>() {

				@Override
				protected void onPreExecute() {

				}

				@Override
				protected void onPostExecute(Void result) {
					if (bitmap != null && !bitmap.isRecycled()) {
						imageView.setImageBitmap(bitmap);
						if (callBack != null)
							callBack.initEnd();
					}

				}

				@Override
				protected Void doInBackground(String... params) {
					// params[0] is the local path used as cache key and download target, while the
					// path field holds the URL to fetch.
					bitmap = cacheBitmaps.get(params[0]);

					if (bitmap == null) {
						/* http请求对象 */
						HomeHttpClient client = new HomeHttpClient();

						File f = new File(params[0]);

						OutputStream outputStream = null;

						try {

							if (!f.exists()) {
								 /* 创建一个文件 */
								f.getParentFile().mkdirs();
								f.createNewFile();
							}

							outputStream = new FileOutputStream(f);

						    /* 从请求到的数据流中读取输入流 */
							InputStream inio = client.getContent(path).getStream();

					        /* 然后从输入流中读取一些字节，存储到数组中 */
							byte[] buf = new byte[1024];
							int len = 0;
							while ((len = inio.read(buf)) != -1) {
								outputStream.write(buf, 0, len);
							}

							outputStream.flush();
							outputStream.close();
							outputStream = null;
							inio.close();

							// Always decoded at 300 by 300, whatever size the caller passed to
							// getPhotoByUrl.
							bitmap = PictureUtil.getSmallBitmap(params[0], 300, 300);
							cacheBitmaps.put(params[0], bitmap);
						} catch (Exception e) {
							/* 删除之前下载的文件 */
							f.delete();
							// On failure bitmap stays null, so onPostExecute sets nothing and the
							// callback is not called.
							e.printStackTrace();
						}finally {
							if (outputStream != null){
								try {
									outputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

					}

					// Same eviction as for small images: one arbitrary entry is dropped once the
					// map holds 20.
					synchronized (cacheBitmaps) {
					if (cacheBitmaps.size() >= 20) {
						Collection<Bitmap> values = cacheBitmaps.values();
						for (Iterator<Bitmap> iterator = values.iterator(); iterator.hasNext();) {
							iterator.next();
							iterator.remove();
							break;
						}
					}
					}

					return null;
				}
			}.execute(localPath);
		}
	}

}
