/*
 * Base for tracking HTTP requests. The constructor seeds params with the SDK version, event and
 * app id, and createResult collects DeviceInfo2 data, failing the result if that state is invalid
 * or collection throws. Subclasses then call sendGet or sendPost. Both build the URL through
 * buildUrl, skip the network when Tracker is offline, and return true only on status 200 or 204.
 */
package ru.pelraro.android.mytracker.async.tasks.requests;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import ru.pelraro.android.mytracker.MyTrackerLog;
import ru.pelraro.android.mytracker.Tracker;
import ru.pelraro.android.mytracker.TrackerSettings;
import ru.pelraro.android.mytracker.async.tasks.ContextTask;
import ru.pelraro.android.mytracker.async.tasks.TaskResult;
import ru.pelraro.android.mytracker.data.DeviceInfo2;
import ru.pelraro.android.mytracker.data.ParamsProvider;

public abstract class TrackingRequest extends ContextTask {
	protected String baseUrl;
	/**
	 * Request-specific query parameters that subclasses add before sending; buildUrl merges them
	 * over the device parameters.
	 */
	protected Map<String, String> params = new HashMap<String, String>();
	protected ParamsProvider dataProvider;
	protected TrackerSettings settings;

	public TrackingRequest(String baseUrl, String event, String token, Context context,
			TrackerSettings settings) {
		super(context);
		this.baseUrl = baseUrl;
		this.settings = settings;
		if (settings != null) {
			dataProvider = settings.getDataProvider();
		}

		// Every request carries the SDK version, but event and app id are added only when
		// non-null, and InstallReferrerRequest passes a null token.
		params.put("mytracker_ver", "1.0.13");
		if (event != null) {
			params.put("event", event);
		}
		if (token != null) {
			params.put("app_id", token);
		}
	}

	@Override
	protected TaskResult createResult() {
		TaskResult result = super.createResult();
		if (result.isSuccess()) {
			try {
				DeviceInfo2.getInstance().collect(context);
				if (!DeviceInfo2.getInstance().getState().isValid()) {
					result.setSuccess(false);
				}
			} catch (Throwable ex) {
				MyTrackerLog.debug("Error collecting data: " + ex);
				result.setSuccess(false);
			}
		}
		return result;
	}

	protected boolean sendPost(String body) {
		HttpURLConnection connection = null;
		try {
			String url = buildUrl();
			MyTrackerLog.debug("send request: " + url);
			// In offline mode the URL is still built and logged, but nothing is sent and the call
			// counts as a success.
			if (Tracker.isOffline()) {
				return true;
			}
			URL postUrl = new URL(url);
			connection = (HttpURLConnection) postUrl.openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("connection", "close");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Content-Encoding", "gzip");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			// The body is gzip-compressed to match the Content-Encoding header, and closing the
			// gzip stream writes its trailer and closes the connection's output stream.
			BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
			GZIPOutputStream out = new GZIPOutputStream(bos);
			out.write(body.getBytes());
			out.flush();
			out.close();
			int respCode = connection.getResponseCode();
			connection.disconnect();
			return respCode == 200 || respCode == 204;
		} catch (Throwable e) {
			MyTrackerLog.debug("Error: " + e);
			if (connection != null) {
				connection.disconnect();
			}
		}

		return false;
	}

	protected boolean sendGet() {
		HttpURLConnection connection = null;
		try {
			String url = buildUrl();
			MyTrackerLog.debug("send request: " + url);
			if (Tracker.isOffline()) {
				return true;
			}
			URL getUrl = new URL(url);
			connection = (HttpURLConnection) getUrl.openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			connection.setRequestProperty("connection", "close");
			connection.setInstanceFollowRedirects(true);
			connection.connect();
			int respCode = connection.getResponseCode();
			connection.disconnect();
			return respCode == 200 || respCode == 204;
		} catch (Throwable e) {
			MyTrackerLog.debug("Error: " + e);
			if (connection != null) {
				connection.disconnect();
			}
		}

		return false;
	}

	protected String buildUrl() {
		// Merge order sets precedence: device parameters go in first, request params overwrite
		// matching keys, and the data provider's putParams runs last on the merged map.
		Map<String, String> keyMap = new HashMap<String, String>();
		DeviceInfo2.getInstance().putParams(keyMap);
		keyMap.putAll(params);

		if (dataProvider != null) {
			dataProvider.putParams(keyMap);
		}

		String url = baseUrl;
		boolean first = true;
		// HashMap iteration order is unspecified, so parameter order in the URL may vary. Only
		// values are encoded, keys are added as they are, and null values are skipped.
		Iterator<Map.Entry<String, String>> iter = keyMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String val = entry.getValue();
			if (val != null) {
				String key = entry.getKey();

				try {
					// Encoding turns spaces into plus signs and escapes reserved characters, so
					// the value a b&c becomes a+b%26c.
					val = URLEncoder.encode(val, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					MyTrackerLog.debug(e.getMessage());
				}
				// The first included pair opens the query with a question mark and later pairs use
				// an ampersand, so base B with event install and referrer x becomes
				// B?event=install&referrer=x, with the pairs in either order.
				if (first) {
					url += "?" + key + "=" + val;
					first = false;
				} else {
					url += "&" + key + "=" + val;
				}
			}
		}

		return url;
	}
}
