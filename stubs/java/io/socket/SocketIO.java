// Stand-in for the Gottox socket.io-java-client's io.socket.SocketIO (not served by any registry).
// It speaks the stand-in server's plain event channel over HTTP instead of socket.io:
//   POST {url}/connect                 -> {"sid":"..."}
//   GET  {url}/poll?sid=SID            -> [{"name":"offer:12","args":[...]}, ...] (long poll)
//   POST {url}/emit?sid=SID            <- {"name":event,"args":[...]}
//   POST {url}/disconnect?sid=SID
// Requests run on the connection's own threads, never the caller's; events reach IOCallback.on with
// their arguments as org.json values.
package io.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketIO {
	private static final int IDLE = 0, CONNECTING = 1, CONNECTED = 2, CLOSED = 3;

	private final String mUrl;
	private volatile int mState = IDLE;
	private volatile String mSid;
	private IOCallback mCallback;
	/** Runs connect, emits and disconnect one at a time in the order they were asked for. */
	private final Executor mSender = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
			r -> daemon(r, "SocketIO-send"));

	public SocketIO(String url) throws MalformedURLException {
		new URL(url);
		mUrl = url;
	}

	public void connect(IOCallback callback) {
		mCallback = callback;
		mState = CONNECTING;
		mSender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String sid = new JSONObject(request("POST", "/connect", "")).getString("sid");
					if (mState != CONNECTING) {
						return;
					}
					mSid = sid;
					mState = CONNECTED;
					mCallback.onConnect();
					daemon(new Runnable() {
						@Override
						public void run() {
							poll();
						}
					}, "SocketIO-poll").start();
				} catch (Exception e) {
					fail(e);
				}
			}
		});
	}

	private void poll() {
		while (mState == CONNECTED) {
			try {
				JSONArray events = new JSONArray(request("GET", "/poll?sid=" + mSid, null));
				for (int i = 0; i < events.length() && mState == CONNECTED; i++) {
					JSONObject event = events.getJSONObject(i);
					JSONArray json = event.optJSONArray("args");
					Object[] args = new Object[json == null ? 0 : json.length()];
					for (int j = 0; j < args.length; j++) {
						args[j] = json.isNull(j) ? null : json.get(j);
					}
					mCallback.on(event.getString("name"), null, args);
				}
			} catch (Exception e) {
				fail(e);
			}
		}
	}

	public void emit(final String event, final Object... args) {
		mSender.execute(new Runnable() {
			@Override
			public void run() {
				// An emit that finds no open connection is dropped; the Gottox client buffers
				// output until the connection is ready.
				if (mState != CONNECTED) {
					return;
				}
				try {
					JSONArray json = new JSONArray();
					for (Object arg : args) {
						json.put(arg == null ? JSONObject.NULL : arg);
					}
					request("POST", "/emit?sid=" + mSid, new JSONObject().put("name", event).put("args", json).toString());
				} catch (Exception e) {
					fail(e);
				}
			}
		});
	}

	public void disconnect() {
		if (mState == IDLE || !close()) {
			return;
		}
		final String sid = mSid;
		mSender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (sid != null) {
						request("POST", "/disconnect?sid=" + sid, "");
					}
				} catch (Exception e) {
					// the server drops the session on its own
				}
			}
		});
		mCallback.onDisconnect();
	}

	public boolean isConnected() {
		return mState == CONNECTED;
	}

	public boolean isConnecting() {
		return mState == CONNECTING;
	}

	/** A failure while the connection is open closes it and reports the error once. */
	private void fail(Exception e) {
		// Any failure closes the connection for good; the Gottox client tries to reconnect after a
		// dropped transport.
		if (close()) {
			mCallback.onError(new SocketIOException(String.valueOf(e.getMessage()), e));
		}
	}

	/** Moves to CLOSED; false when it was closed already. */
	private synchronized boolean close() {
		boolean open = mState != CLOSED;
		mState = CLOSED;
		return open;
	}

	private String request(String method, String path, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl + path).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			if (status / 100 != 2) {
				throw new IOException(method + " " + path + " answered " + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static Thread daemon(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}
}
