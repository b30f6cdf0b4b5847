/*
 * Sends HTTP requests through xUtils, using a fresh HttpUtils and a fresh parameter set for each
 * call, and opens plain streams for image URLs.
 */
package cn.lorlelia.lorlelia.utils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * http请求
 *
 */
public class JkHttpUtils {

	public static void sendHttpRequest(HttpMethod method, String url, RequestCallBack<String> callBack) {
		new HttpUtils().send(method, url, getSignParameter(), callBack);
	}

	/**
	 * 以json为请求体
	 */
	public static void sendHttpRequest(HttpMethod method, String url, String jsonStr, RequestCallBack<String> callBack) {
		// The JSON string becomes the request body, on top of the parameters from
		// getSignParameter.
		RequestParams params = getSignParameter();
		params.setBodyEntity(jsonStr);
		new HttpUtils().send(method, url, params, callBack);
	}

	/**
	 * 请求参数
	 */
	public static RequestParams getSignParameter() {
		// Returns an empty parameter set. Both sendHttpRequest overloads build on it, so anything
		// added here goes out with every request.
		return new RequestParams();
	}

	public static InputStream getImageStream(String url) throws IOException {
		// The caller owns the returned stream and must close it.
		return new URL(url).openStream();
	}
}
