// Stands in for xUtils 2's RequestParams: form fields, file parts (one per name) or a JSON body.
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

	private final Map<String, Object> body = new LinkedHashMap<String, Object>();
	private String json;

	public void addBodyParameter(String name, String value) {
		// A second value under one name replaces the first, string or file, where xUtils keeps
		// every string pair.
		body.put(name, value);
	}

	public void addBodyParameter(String name, File file) {
		body.put(name, file);
	}

	/**
	 * Takes the JSON text, where xUtils takes an HttpEntity; once set, only it is sent.
	 */
	public void setBodyEntity(String json) {
		this.json = json;
	}

	/** Writes the body (JSON, multipart when a file is set, else url-encoded) to the connection. */
	public void writeTo(HttpURLConnection conn) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String type;
		if (json != null) {
			type = "application/json;charset=UTF-8";
			out.write(json.getBytes("UTF-8"));
		} else if (hasFile()) {
			String boundary = "----" + Long.toHexString(System.nanoTime());
			type = "multipart/form-data; boundary=" + boundary;
			for (Map.Entry<String, Object> e : body.entrySet()) {
				Object v = e.getValue();
				if (v == null) {
					continue;
				}
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"";
				if (v instanceof File) {
					out.write((head + "; filename=\"" + ((File) v).getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					out.write(Files.readAllBytes(((File) v).toPath()));
				} else {
					out.write((head + "\r\n\r\n" + v).getBytes("UTF-8"));
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} else {
			type = "application/x-www-form-urlencoded;charset=UTF-8";
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Object> e : body.entrySet()) {
				if (e.getValue() != null) {
					sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
				}
			}
			out.write(sb.toString().getBytes("UTF-8"));
		}
		conn.setRequestProperty("Content-Type", type);
		conn.setDoOutput(true);
		OutputStream os = conn.getOutputStream();
		out.writeTo(os);
		os.close();
	}

	private boolean hasFile() {
		for (Object v : body.values()) {
			if (v instanceof File) {
				return true;
			}
		}
		return false;
	}
}
