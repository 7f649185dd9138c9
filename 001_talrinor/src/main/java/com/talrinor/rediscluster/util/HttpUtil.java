package com.talrinor.rediscluster.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Minimal HTTP client for the config center: a JSON POST that hands back status and body.
 */
public class HttpUtil {
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int READ_TIMEOUT = 5000;

	/**
	 * POSTs body to url as JSON. An error status comes back as a result, not as an exception; only
	 * I/O failures throw.
	 */
	public static HttpResult sendPost(String body, String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			try {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			} finally {
				os.close();
			}
			int code = conn.getResponseCode();
			InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String data = null;
			if (is != null) {
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = is.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					data = new String(out.toByteArray(), StandardCharsets.UTF_8);
				} finally {
					is.close();
				}
			}
			return new HttpResult(new HttpStatus(code), data);
		} finally {
			conn.disconnect();
		}
	}

	public static class HttpResult {
		private final HttpStatus status;
		private final String data;

		public HttpResult(HttpStatus status, String data) {
			this.status = status;
			this.data = data;
		}

		public HttpStatus getStatus() {
			return status;
		}

		public String getData() {
			return data;
		}
	}

	public static class HttpStatus {
		private final int value;

		public HttpStatus(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}

		/**
		 * True for 4xx and 5xx.
		 */
		public boolean isError() {
			return value >= 400 && value < 600;
		}
	}
}
