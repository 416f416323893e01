/*
 * Stands in for Universal Image Loader's older URLConnectionImageDownloader, which no served
 * version holds: an ImageDownloader of the served 1.8.4 that opens the image URI
 * (http, https, file...) through URLConnection.
 */
package com.nostra13.universalimageloader.core.download;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class URLConnectionImageDownloader implements ImageDownloader {

	private static final int CONNECT_TIMEOUT = 5 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;

	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException {
		URLConnection conn = new URL(imageUri).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return new BufferedInputStream(conn.getInputStream());
	}
}
