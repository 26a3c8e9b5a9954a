/*
 * Sends a form POST whose body is the caller's param string, sent as-is in UTF-8. It then reads
 * the response to its end and discards it. Connection failures and HTTP error statuses surface as
 * IOException.
 */
package com.sybetro.MushroomWar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdManager {
	public void SendHTTPMessageEncode(String url, String param) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(param.getBytes("UTF-8"));
		out.close();

		InputStream in = conn.getInputStream();
		while(in.read() != -1)
			;
		in.close();
	}
}
