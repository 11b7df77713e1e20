package com.vallanor.arabicinstrumental;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Reads the status page /7.html of a SHOUTcast v1 server
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

	public interface Listener {
		void onResultAvailable(StreamMetadata result);
	}

	// A Listener that is also told about failures, before the (empty) result
	public interface Callback extends Listener {
		void onMetadata(StreamMetadata metadata);
		void onFailure(String contents, int htmlErr);

		@Override
		default void onResultAvailable(StreamMetadata result) {
			onMetadata(result);
		}
	}

	final Listener listener;
	String location;
	// 0, or -1 not a status line, -2 network error, -3 a field is not a number
	int error;

	public MetadataFetchTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... params) {
		location = params[0];
		String page;
		try {
			page = read(location.endsWith("/") ? location + "7.html" : location + "/7.html");
		} catch (IOException e) {
			error = -2;
			return StreamMetadata.empty();
		}
		// current listeners, status, peak, max, unique listeners, bitrate, song title (may hold commas)
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length != 7) {
			error = -1;
			return StreamMetadata.empty();
		}
		try {
			return new StreamMetadata(Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			error = -3;
			return StreamMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata result) {
		if (error != 0 && listener instanceof Callback) {
			((Callback) listener).onFailure(location, error);
		}
		listener.onResultAvailable(result);
	}

	private static String read(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// v1 servers send the status page to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			StringBuilder page = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					page.append(line);
				}
			}
			return page.toString();
		} finally {
			connection.disconnect();
		}
	}
}
