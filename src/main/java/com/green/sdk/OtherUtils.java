package com.green.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.StringEntity;

public class OtherUtils {

	/**
	 * POSTs the entity with its content type to the url. A 200 answer hands its body to onSuccess;
	 * any other status, or the exception that stopped the request, goes to onFailure.
	 */
	public static void HttpPostData(String url, StringEntity se, HttpCallBackInterface callBack) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", se.getContentType().getValue());
			OutputStream out = conn.getOutputStream();
			se.writeTo(out);
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				callBack.onFailure(String.valueOf(code));
				return;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			callBack.onSuccess(body.toString("UTF-8"));
		} catch (Exception e) {
			callBack.onFailure(e.toString());
		}
	}
}
