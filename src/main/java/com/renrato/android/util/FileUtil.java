/*
 * Supports inline emoticons. initSmiley loads assets/smiley.txt once per process and writes each
 * bracketed name with its drawable id into the emotion SharedPreferences and the static images
 * list. strToImage scans text for tokens such as [smile], and replaceImage attaches an ImageSpan
 * for each token found there. Tokens not found stay plain text.
 */
package com.renrato.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.renrato.android.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtil {
	public static final String IMAGE_NAME = "name";
	public static final String IMAGE_RESOURCE = "imageRes";
	public static List<Map<String,String>> images=null;
	/**
	 * Doubles as the loaded flag: initSmiley does nothing once this is non-null, even if loading
	 * failed.
	 */
	public static AssetManager assetManager=null;
	/**
	 * 读取List asset下文件
	 */
	public static final List<Map<String,String>> getImageList(InputStream in) throws Exception{
		List<Map<String,String>> images =new ArrayList<Map<String,String>>();
		BufferedReader bufferin=new BufferedReader(new InputStreamReader(in, "utf-8"));
		String line;
		while((line=bufferin.readLine())!=null){
			// Each kept line must be name=file.ext, e.g. smile=smile.png maps [smile] to
			// R.drawable.smile; a line without = or . throws and aborts the whole list.
			if(line.trim().length()>4){
				Map<String,String> map =new HashMap<String, String>();
				String[] items =line.trim().split("=");
				map.put(IMAGE_NAME, "["+items[0]+"]");
				Class drawable = R.drawable.class;
				Field field = drawable.getDeclaredField(items[1].substring(0,items[1].indexOf(".")));
				int resourceId = field.getInt(R.drawable.class);
				map.put(IMAGE_RESOURCE, resourceId+"");
				images.add(map);
			}
		}
		in.close();
		return images;
	}
	
	public static final SpannableString strToImage(String src, Context context){
		if(src ==null){
			src ="";
		}
		SpannableString  ss =new SpannableString(src);
		int starts=0;
		int end=0;
		String key="";
		Pattern pattern=Pattern.compile("\\[[^\\]]+\\]");
		Matcher matcher=pattern.matcher(src);

		while(matcher.find()){
			// starts tracks the offset in the original text while src is cut after each token: for
			// a[x]b[y] the first match gives 1 to 3, then b[y] matches at 1, so starts is 1 + 3 +
			// 1 = 5 and end 7.
			starts+=(key.length()+matcher.start());
			end=starts+matcher.group().length()-1;
			key =matcher.group();

			replaceImage(context, matcher.group(), ss, starts, end);
			src = src.substring(src.indexOf(matcher.group())+matcher.group().length());
			matcher = pattern.matcher(src);
		}
		return ss;
	}
	
	public static final void replaceImage(Context context,String key,SpannableString src,int starts,int end ){
		SharedPreferences sprefs =context.getSharedPreferences("emotion", 0);
		int resourceId =sprefs.getInt(key, 0);
		if(resourceId!=0){
			try{
				Drawable d = context.getResources().getDrawable(resourceId);
				if(d !=null){
					d.setBounds(0,0,d.getIntrinsicWidth(), d.getIntrinsicHeight());
					ImageSpan image =new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
					// end is inclusive, hence end + 1; an id of 0 or a failed lookup leaves the
					// token as text.
					src.setSpan(image, starts, end+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public final static void initSmiley(Context context){
		if(assetManager==null){
			try{
				assetManager =context.getAssets();
				InputStream in = assetManager.open("smiley.txt");
				images =getImageList(in);
				in.close();
				SharedPreferences sprefs =context.getSharedPreferences("emotion", 0);
				// Cleared first so names removed from the asset file keep no stale ids.
				sprefs.edit().clear().commit();
				SharedPreferences.Editor editor=sprefs.edit();
				for(int i=0;i<images.size();i++){
					Map<String,String> map =images.get(i);
					editor.putInt(map.get(IMAGE_NAME), Integer.parseInt(map.get(IMAGE_RESOURCE)));
				}
				editor.commit();
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public static final List<Map<String, String>> getSmilyImages(){
		return images;
	}
}
