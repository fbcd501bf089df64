package com.example.arduinometeo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {
	// Sends a GET to url and returns the answer's body; throws when the request fails or times out.
	// The widget's service waits for both addresses on the main thread, so 2 x (3 + 6) s stays
	// under the 20 s a service gets before Android reports it as not responding.
	public static String Request(String url) throws Exception {
		// The body is always decoded as UTF-8, whatever charset the response declares.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(6000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// For a non-empty buffer, read blocks until at least one byte arrives, so it never
			// returns 0 here; the loop ends at -1 (end of stream).
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			return body.toString("UTF-8");
		} finally {
			// This runs even when connecting or reading throws, so a failed request also releases
			// its connection.
			conn.disconnect();
		}
	}
}
