// Stands in for xUtils 2's HttpUtils: real requests through HttpURLConnection; send() runs on a
// worker thread and calls back on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	private int soTimeout = 15000;

	/** No response is cached, so there is nothing to expire. */
	public void configCurrentHttpCacheExpiry(long expiry) {
	}

	public void configSoTimeout(int timeout) {
		soTimeout = timeout;
	}

	public void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		// A new thread per call and no handler returned, so nothing can be cancelled, unlike
		// xUtils.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = null;
				HttpException error = null;
				try {
					result = request(method, url, params);
				} catch (HttpException e) {
					error = e;
				}
				final String body = result;
				final HttpException failure = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						if (failure == null) {
							callBack.onSuccess(new ResponseInfo<String>(body));
						} else {
							callBack.onFailure(failure, failure.getMessage());
						}
					}
				});
			}
		}).start();
	}

	public ResponseStream sendSync(HttpMethod method, String url, RequestParams params) throws HttpException {
		return new ResponseStream(request(method, url, params));
	}

	private String request(HttpMethod method, String url, RequestParams params) throws HttpException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method.name());
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(soTimeout);
			conn.setUseCaches(false);
			if (params != null && method != HttpMethod.GET) {
				params.writeTo(conn);
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
			conn.disconnect();
			if (status >= 300) {
				// The status appears only in the message text; xUtils' HttpException also holds it
				// as a code.
				throw new HttpException(status + " " + conn.getResponseMessage(), null);
			}
			return body;
		} catch (IOException e) {
			throw new HttpException(e.toString(), e);
		}
	}
}
