/*
 * Keeps decoded bitmaps in one process-wide synchronized map keyed by file path, so an image
 * already decoded is shown again without another decode. Callers use the singleton: loadLocalPhoto
 * and getPhotoBitmapUrl check the map or disk, and on a miss hand the work to a CacheImage. The
 * CacheImage's AsyncTask decodes, or downloads and then decodes, on a worker thread and sets the
 * image in onPostExecute. Both tasks write the shared map and trim it at 20 entries, and clear()
 * recycles the cached bitmaps, which is why each setter checks isRecycled first.
 */
package com.renrato.android.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.application.StaticFeild;
import com.renrato.android.download.FileCache;
import com.renrato.android.download.FileCache.FileEnum;
import com.renrato.android.download.HomeHttpClient;
import com.renrato.android.download.HomeHttpClient.UrlEnd;
import com.renrato.android.download.HttpContent;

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

/*
 *	bitmap的制造工厂，防止相同的图片多次重加载
 */
public class ImageFactoy 
{
	/**
	 * Created eagerly at class load, and getInstance returns this same object, so every caller
	 * shares the cache below.
	 */
	private static ImageFactoy factoy=new ImageFactoy();
	public static ImageFactoy getInstance()
	{
		return factoy;
	}
	
	/**
	 * Values may be null when a decode returned null, and a lookup treats that the same as a miss.
	 * Single get and put calls are atomic, but iteration needs the explicit locks used below.
	 */
	private Map<String, Bitmap> cacheBitmaps=Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private ImageFactoy(){};
	
	/*
	 * 清除所有的信息 
	 */
	public void clear()
	{
		// Locks the map itself because iterating values() of a synchronizedMap is not atomic, so
		// puts from the background tasks wait until the map is emptied.
		synchronized(cacheBitmaps)
		{
		for(Bitmap bitmap:cacheBitmaps.values())
		{
			if(bitmap!=null)
			{
				if(!bitmap.isRecycled())
					bitmap.recycle();
			}
		}
		
		cacheBitmaps.clear();
		}
	}
	
	/*
	 * 加载本地的图片， 
	 */
	public void loadLocalPhoto(ImageView imageView,String path)
	{
		// A cache hit is set as the image bitmap at once. A miss is decoded at 60x60 and later set as
		// the image bitmap.
		Bitmap bitmap=cacheBitmaps.get(path);
		if(bitmap==null)
		{
			CacheImage cacheImage=new CacheImage(imageView, null, path);
			cacheImage.loadLocalPhoto();
		}
		else
		{
			if(bitmap!=null&&!bitmap.isRecycled())
				imageView.setImageBitmap(bitmap);
		}
	}
	
	/*
	 * 线程加载，
	 */
	public void getPhotoBitmapUrl(ImageView imageView,ProgressBar progressBar,String url)
	{
		if(imageView!=null)
			imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.appshareimage_icon);
		// A non-null result is taken to mean an image for this url is already saved on disk.
		String smallPath = FileCache.getInstance().getLocalFileByUrl(url, FileEnum.IMAGE);
		
		if(smallPath != null){
			// Decodes within a square whose sides are the screen width converted to dip. This
			// bitmap is shown but never put in the cache.
			Bitmap bitmap=ImageUtil.getSmallBitmap(smallPath, 
					DensityUtil.px2dip(MingxinpianApp.getInstance(),StaticFeild.width),DensityUtil.px2dip(MingxinpianApp.getInstance(),StaticFeild.width));
			if(bitmap != null){
				if(progressBar!=null)
					progressBar.setVisibility(View.GONE);
				imageView.setImageBitmap(bitmap);
			}else{
				// An undecodable file is deleted because LoadPhotoUrl downloads only when the file
				// is missing, so a bad file left in place would be tried again and fail again.
				File f = new File(smallPath);
				f.delete();
				CacheImage cacheImage=new CacheImage(imageView, progressBar, url);
				// getLocalFile supplies the path to save to, which becomes the task's cache key,
				// while the url stays in the path field for the download.
				cacheImage.LoadPhotoUrl(FileCache.getInstance().getLocalFile(url, FileEnum.IMAGE));
			}
		}else{
			CacheImage cacheImage=new CacheImage(imageView, progressBar, url);
			cacheImage.LoadPhotoUrl(FileCache.getInstance().getLocalFile(url, FileEnum.IMAGE));
		}
	}
	
	/*
	 * 加载bitmap
	 */
	public void getPhotoBitmapLocal(ImageView imageView,ProgressBar progressBar,Bitmap bitmap)
	{
		if(imageView!=null)
			imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.appshareimage_icon);
		if(bitmap!=null&&!bitmap.isRecycled())
			imageView.setImageBitmap(bitmap);
		if(progressBar!=null)
			progressBar.setVisibility(View.GONE);
	}
	
	public interface CallBack
	{
		void initEnd();
	}
	
	/**
	 * One load request. It holds the target view, an optional progress bar and callback, and the
	 * bitmap that the worker thread writes and onPostExecute later reads on the UI thread.
	 */
	public class CacheImage
	{
		private ImageView imageView;
		private String path;
		private CallBack callBack;
		private Bitmap bitmap;
		private ProgressBar progressBar;

		public CacheImage(ImageView imageView,ProgressBar progressBar,String path)
		{
			this.imageView=imageView;
			this.progressBar=progressBar;
			this.path=path;
		}
		
		/**
		 * Only LoadPhotoUrl calls initEnd, and only after a usable bitmap has been set.
		 */
		public CacheImage(ImageView imageView,String path,CallBack callBack)
		{
			this(imageView,null,path);
			this.callBack=callBack;
		}
		
		public void loadLocalPhoto()
		{
			new AsyncTask<Void, Integer, Void>() 
			{
				@Override
				protected void onPreExecute()
				{}
				
				@Override
				protected void onPostExecute(Void result) 
				{
					// clear() may have recycled this very bitmap, hence the isRecycled
					// check and the placeholder fallback.
					if(bitmap!=null&&!bitmap.isRecycled())
						imageView.setImageBitmap(bitmap);
					else
						imageView.setImageResource(R.drawable.appshareimage_icon);
				}
				
				@Override
				protected Void doInBackground(Void... params) 
				{
					// Checks the cache again on the worker thread, since another task may have
					// filled this path after the caller's check.
					bitmap=cacheBitmaps.get(path);
					if(bitmap==null)
					{
						bitmap=ImageUtil.getSmallBitmap(path,60,60);
						cacheBitmaps.put(path, bitmap);
					}
					
					// Once the cache holds 20 entries, each load removes exactly one, leaving the
					// bitmap to the garbage collector. It is the first in HashMap iteration order, not the oldest.
					synchronized(cacheBitmaps)
					{
					if(cacheBitmaps.size()>=20)
					{
						Collection<Bitmap> collect=cacheBitmaps.values();
						Iterator<Bitmap> iteratores=collect.iterator();
						while(iteratores.hasNext())
						{
							iteratores.next();
							iteratores.remove();
							break;
						}
					}
					}
					
					return null;
				}
			}.execute();
		}

		/*
		 * 后台加载图片，本地文件不存在时从网络下载
		 */
		@SuppressLint("NewApi")
		public void  LoadPhotoUrl(String filePath)
		{

			new AsyncTask<String, Void, Void>()
			{
				@Override
				protected void onPreExecute()
				{}
				
				@Override
				protected void onPostExecute(Void result) 
				{
					if(bitmap!=null&&!bitmap.isRecycled())
					{
						imageView.setImageBitmap(bitmap);
						if(callBack!=null)
							callBack.initEnd();
					}
					else
						imageView.setImageResource(R.drawable.appshareimage_icon);
					
					if(progressBar!=null)
						progressBar.setVisibility(View.GONE);
				}
				
				@Override
				protected Void doInBackground(final String... params) 
				{
					// params[0] is the local file path and serves as the cache key, while the path
					// field holds the url used only for downloading.
					bitmap=cacheBitmaps.get(params[0]);
					if(bitmap==null)
					{
						final File file=new File(params[0]);
						if(file.exists())
						{
							bitmap=ImageUtil.getSmallBitmap(params[0],StaticFeild.width,StaticFeild.height);
							cacheBitmaps.put(params[0], bitmap);
						}
						else
						{
							HomeHttpClient client=new HomeHttpClient();
							// The callback copies the response into the file in 1 KB chunks, then
							// decodes and caches it. Any exception deletes the partial file so
							// that a later call downloads it again.
							client.getContent(path, new UrlEnd() {
								
								@Override                                                                               
								public void connectEnd(HttpContent content) {
									OutputStream fos = null;
									InputStream is = null;
									try {
										if(!file.exists())
										{
											file.getParentFile().mkdirs();
											file.createNewFile();
										}
										fos = new FileOutputStream(file);
										is = content.getStream();
										byte[] temp = new byte[1024];
										int len = 0;
										while ((len = is.read(temp)) != -1) {
											fos.write(temp, 0, len);
										}
										fos.flush();
										is.close();
										bitmap=ImageUtil.getSmallBitmap(params[0],StaticFeild.width,StaticFeild.height);
										cacheBitmaps.put(params[0], bitmap);
									}catch (Exception e) {
										file.delete();
										e.printStackTrace();
									}finally{
										if(is != null){
											try {
												is.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
										if(fos != null){
											try {
												fos.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								}
							});
						}
					}
					
					// Same trim as in loadLocalPhoto: once the map holds 20 or more entries, one
					// entry in iteration order is dropped.
					synchronized(cacheBitmaps)
					{
					if(cacheBitmaps.size()>=20)
					{
						Collection<Bitmap> collect=cacheBitmaps.values();
						Iterator<Bitmap> iteratores=collect.iterator();
						while(iteratores.hasNext())
						{
							iteratores.next();
							iteratores.remove();
							break;
						}
					}
					}
					
					return null;
				}
			}.execute(filePath);
		}
	}
}
