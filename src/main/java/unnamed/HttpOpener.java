/*
 * Opens an HTTP read connection to a path under baseUrl in one of two modes. Mode 1 or below
 * connects directly to baseUrl. Mode 2 connects to a fixed host and names baseUrl in the
 * X-Online-Host header. Config.connectionMode at 0 or below means autodetect: after one failure
 * the other mode is tried, and a mode that works is saved back. The response then gets two extra
 * checks: a one-time reload when the first response is a WML page, and a single followed HTTP
 * redirect.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import multime.MultiME;
import multime.io.FakeConnector;

public final class HttpOpener {

	private HttpOpener() {}

	public static HttpConnection openWithFallback(String url, final String baseUrl) throws IOException {
		// Try connection method as defined in config
		int connectionMode = Config.connectionMode;
		HttpConnection connection = null;
		String contentType = null;
		String location = null;
		boolean opened = false;
		// Autodetect: 0 or -1 tries a direct connection first and falls back to -2 (the fixed
		// host); -2 falls back to -1. If the second attempt also fails, its exception leaves the
		// method.
		if (connectionMode <= 0) {
			// autodetect method
			try {
				connection = openWithMode(url, baseUrl, connectionMode);
				contentType = connection.getHeaderField("Content-Type");
				opened = true;
			} catch (final Exception e) {
				if (connection != null) connection.close();
				connectionMode = (connectionMode == -2) ? -1 : -2;
				Logger.log("Try next Net mode: " + connectionMode, false);
			}
		}
		if (!opened) {
			connection = openWithMode(url, baseUrl, connectionMode);
			contentType = connection.getHeaderField("Content-Type");
		}
		// handle WAP style redirections
		if (wapRedirectPending && contentType != null && contentType.indexOf("text/vnd.wap.wml")!=-1) {
			// try loading page again from start URL
			wapRedirectPending = false;
			connection.close();
			connection = openWithMode(url,baseUrl,connectionMode);
			connection.getHeaderField("Content-Type");
		}
		// handle HTTP style redirections
		final int statusCode;
		// On a failed status read the connection is closed before the exception is rethrown.
		try {
			statusCode = connection.getResponseCode();
		} catch (IOException e) {
			connection.close();
			throw e;
		}
		if ((statusCode == HttpConnection.HTTP_TEMP_REDIRECT || statusCode == HttpConnection.HTTP_MOVED_TEMP || statusCode == HttpConnection.HTTP_MOVED_PERM)) {
			location = connection.getHeaderField("Location");
			connection.close();
			// load page from redirected location
			if (location != null) {
				if (location.toLowerCase().startsWith("http://")) {
					// Absolute address: keep only the path
					location = location.substring(8);
					final int end = location.indexOf('/');
					if (end>=0) location = location.substring(end + 1);
				} else {
					// Relative address within the same folder
					final int end = url.lastIndexOf('/');
					if (end>=0) url = url.substring(0, end + 1);
					location = url + location;
				}
				connection = openWithMode(location, baseUrl, connectionMode);
			}
		}
		// Saved only when autodetect moved to the other mode, so the next call tries that mode
		// first.
		if (Config.connectionMode <= 0 && Config.connectionMode != connectionMode) {
			// autodetection was successful.  save successful method in config
			Config.connectionMode = connectionMode;
		}
		return connection;
	}

	private static HttpConnection openWithMode(final String url, final String baseUrl, int mode) throws IOException {
		HttpConnection connection = null;
		// The sign only marks autodetect; a mode above 2 returns null.
		mode = Math.abs(mode);
		if (mode <= 1) {
			connection = (HttpConnection)FakeConnector.open("http://" + baseUrl + "/" + url, Connector.READ, true);
		} else if (mode == 2) {
			connection = (HttpConnection)FakeConnector.open("http://10.0.0.172:80/" + url, Connector.READ, true);
			connection.setRequestProperty("X-Online-Host", baseUrl);
			connection.setRequestProperty("Accept", "*/*");
		}
		return connection;
	}

	private static boolean wapRedirectPending;

	static {
		MultiME.classLoaded("bo");
		wapRedirectPending = true;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bo");
		wapRedirectPending = true;
	}

	public static void staticSuperCleaningRoutine() {
		wapRedirectPending = false;
	}
}
