/*
 * Gson hands each element declared as Object to deserialize, which sorts it by kind. handleArray
 * and handleObject call deserialize again for every nested element, so nesting of any depth comes
 * out as nested List and Map values. Numbers are read as BigDecimal first, so no digits are lost
 * before the narrowest exact type is picked.
 */
package com.renrato.android.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns JSON read as Object into plain Java values: null, Boolean, String, Integer or Long for
 * whole numbers and Double for the others, List for arrays and Map (in key order) for objects.
 */
public class NaturalDeserializer implements JsonDeserializer<Object> {

	@Override
	public Object deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		// A Java null and a JSON null both give null, so a null inside an array stays a null entry
		// and a null inside an object stays a key mapped to null.
		if (json == null || json.isJsonNull()) {
			return null;
		} else if (json.isJsonPrimitive()) {
			return handlePrimitive(json.getAsJsonPrimitive());
		} else if (json.isJsonArray()) {
			return handleArray(json.getAsJsonArray(), context);
		} else {
			return handleObject(json.getAsJsonObject(), context);
		}
	}

	private Object handlePrimitive(JsonPrimitive json) {
		if (json.isBoolean()) {
			return json.getAsBoolean();
		} else if (json.isString()) {
			return json.getAsString();
		} else {
			// For 42, intValueExact gives Integer 42; 2.0 also gives Integer 2, since its fraction
			// is zero. 3000000000 does not fit an int, so it becomes a Long. 1.5 fails both exact
			// reads and becomes Double 1.5, as does a whole number beyond the long range.
			BigDecimal number = json.getAsBigDecimal();
			try {
				return number.intValueExact();
			} catch (ArithmeticException e) {
			}
			try {
				return number.longValueExact();
			} catch (ArithmeticException e) {
			}
			return number.doubleValue();
		}
	}

	private List<Object> handleArray(JsonArray json, JsonDeserializationContext context) {
		List<Object> list = new ArrayList<Object>(json.size());
		for (JsonElement element : json) {
			list.add(deserialize(element, Object.class, context));
		}
		return list;
	}

	private Map<String, Object> handleObject(JsonObject json, JsonDeserializationContext context) {
		// Iteration order follows the order in which the JsonObject yields its entries.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			map.put(entry.getKey(), deserialize(entry.getValue(), Object.class, context));
		}
		return map;
	}
}
