/*
 * Runs one location request on the calling thread. It fetches url, parses the body into a
 * JHLocation and stores it in JHLocateClient.lastLocation, then posts the listener callbacks to
 * the client's handler. Any failure is only logged, so the listener hears nothing.
 */
package cn.norretia.locate;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 定位请求：请求服务器，把结果交给监听
 */
class LocateRequestRunnable implements Runnable {

	private static final int TIMEOUT = 10000;

	private JHLocateClient locateClient;
	private String url;

	LocateRequestRunnable(JHLocateClient locateClient, String url) {
		this.locateClient = locateClient;
		this.url = url;
	}

	public void run() {
		// A null url ends the run before any request or log.
		if (url == null) {
			return;
		}
		final JHLocation location;
		try {
			location = new JHLocation(get(url));
		} catch (Exception e) {
			// The status code comes from JuheException; any other exception logs -1 before the
			// message.
			int statusCode = e instanceof JuheException ? ((JuheException) e).getStatusCode() : -1;
			Log.e("LocateSdk", statusCode + ": " + e.getMessage());
			return;
		}
		JHLocateClient.lastLocation = location;
		// The callbacks run on the handler's thread. onReceivePoi follows onReceiveLocation only
		// when the location has POIs, and both receive the same instance.
		locateClient.handler.post(new Runnable() {
			public void run() {
				locateClient.listener.onReceiveLocation(location);
				if (location.isHasPoi()) {
					locateClient.listener.onReceivePoi(location);
				}
			}
		});
	}

	/**
	 * GET请求，连接不上服务器时返回""
	 */
	private static String get(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			// Any failure returns an empty body, including an HTTP error status, where
			// getInputStream throws, and a connect or read timeout. The JHLocation constructor in
			// run() has to deal with that body.
			return "";
		}
	}
}
