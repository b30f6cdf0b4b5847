/*
 * Converts between JSON text and Java objects through one shared Gson instance.
 */
package cn.lorlelia.lorlelia.utils;

import com.google.gson.Gson;

/**
 * json与java对象转换
 *
 */
public class JsonUtils {

	private static final Gson gson = new Gson();

	public static <T> T json2Java(Class<T> c, String json) {
		return gson.fromJson(json, c);
	}

	public static String java2Json(Object obj) {
		return gson.toJson(obj);
	}
}
