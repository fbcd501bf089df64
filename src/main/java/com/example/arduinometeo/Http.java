package com.example.arduinometeo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {
	// Sends a GET to url and returns the answer's body; throws when the request fails.
	public static String Request(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
