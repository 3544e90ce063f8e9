package com.renrato.android.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.renrato.android.dynamic.req.SpeakChildBean;

import java.util.List;

import org.json.JSONException;

public class JsonUtil {  
	
	/** 
	 * 将对象格式化成json字符串 
	 * @param className 要格式化的对象 
	 */  
	public static String personJson(Object className){  
		// Builds a new Gson on each call, writing Dates in the form DateUtil.getDateFromString reads.
		// Keys come from field names by reflection, so renaming model fields changes the JSON.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
		 return  gson.toJson(className);        
	}  

	public static <T> String personJson(List<Class<T>> classNames){  
		Gson gson = new Gson();
		 return  gson.toJson(classNames);        
	}  
	
	/** 
	 * 将json字符串解析成类对象 
	 * @param jsonString json字符串 
	 * @param classNames 目标类型 
	 */  
	public static<T> T fromJson(String jsonString,Class<T> classNames){ 

		Gson gson = new Gson();
		// Returns null for null or empty input. Malformed JSON throws Gson's unchecked
		// JsonSyntaxException.
		return gson.fromJson(jsonString, classNames);
							
	}  
	/**
	 * 创建按 .NET 日期格式解析的Gson。
	 */
	private static Gson dealDateWithDotNet() {
         GsonBuilder gb = new GsonBuilder();
         // Expects a 'T' between date and time, three millisecond digits and a numeric zone offset
         // such as +0800.
         gb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
         gb.registerTypeAdapter(Object.class, new NaturalDeserializer());
         Gson gson = gb.create();
         return gson;
	}

/**
	 * json串转List<对象>。调用此方法
	 * @param result  (String类型)
	 * @throws JSONException
	 */
	public static List<SpeakChildBean> 
			parseList(String result) throws JSONException {
		Gson gson =dealDateWithDotNet();
		// The TypeToken keeps the element type, so items become SpeakChildBean rather than generic
		// maps.
		List<SpeakChildBean> result0 = gson.fromJson(result, new TypeToken<List<SpeakChildBean>>() {}.getType());
		return result0;
	}
}
