/*
 * Opens a stream on any URL Java can open, rejecting http replies whose status is not 200.
 */
package com.velrotor.reader.model.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens http and file URLs.
 */
public final class URLHelper {

	private URLHelper() {}

	/** An http answer other than 200 is an IOException. */
	public static InputStream getInputStream(String url) throws IOException {
		final URLConnection connection = new URL(url).openConnection();
		if (connection instanceof HttpURLConnection) {
			// Reading the status sends the request; a 404, for example, becomes an IOException
			// with "HTTP 404: " and the URL, and no stream is opened.
			final int code = ((HttpURLConnection) connection).getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + ": " + url);
			}
		}
		return connection.getInputStream();
	}
}
