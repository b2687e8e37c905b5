/*
 * Holds one socket.io connection to a fixed URL and fans incoming events out to registered
 * listeners. initSocketIO opens the connection with a callback that renews the offer subscription
 * through the offer controller on connect. On an error or a disconnect, the callback drops the
 * client and asks the application to destroy this socket client. reconnectIfNeeded opens a new
 * connection when the old one is gone or idle.
 */
package com.welbelor.core;

import com.nullwire.trace.ExceptionHandler;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SocketClient {
	public static final boolean DEBUG = false;

	private static final String TAG = Application.TAG("SocketClient");

    private SocketIO socketIoClient;
	/**
	 * Backed by a ConcurrentHashMap, so listeners can register or unregister while an event is
	 * being delivered without breaking the iteration.
	 */
	private Set<EventListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<EventListener, Boolean>());

    private String url;

    /**
     * True from the connect call until the first connect, error or disconnect callback, so
     * reconnectIfNeeded does not start a second connection in the meantime.
     */
    private boolean connecting;

	static {
		// Turn off the socket.io library logs.
		Logger socketIOLogger = Logger.getLogger("io.socket");

		socketIOLogger.setLevel(Level.OFF);
	}

	public SocketClient(final String url) {
        this.url = url;

        initSocketIO();
    }

    private void initSocketIO() {
        try {
            this.socketIoClient = new SocketIO(url);
    	} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}

        this.connecting = true;

        this.socketIoClient.connect(new IOCallback() {

			@Override
            public void onMessage(JSONObject json, IOAcknowledge ack) {}

			@Override
            public void onMessage(String data, IOAcknowledge ack) {}

			@Override
			public void onError(SocketIOException socketIOException) {
                connecting = false;

				// The finally block runs onDisconnect even if disconnecting or destroying throws,
				// so the client reference is cleared either way.
				try {
                    socketIoClient.disconnect();
                    Application.getContext().destroySocketClient();
				} catch(Throwable t) {
				} finally {
					onDisconnect();
				}
			}

			@Override
            public void onDisconnect() {
                connecting = false;
                // Clearing the reference makes reconnectIfNeeded build a fresh connection.
                socketIoClient = null;

                Application.getContext().destroySocketClient();
            }

			@Override
            public void onConnect() {
                connecting = false;

                Application.getOfferController().watchOffersChanged();
            }

			@Override
			public void on(String event, IOAcknowledge ack, Object... arguments) {
				// Arguments are simple JSON
				JSONObject argument = (JSONObject) arguments[0];

				// Only the first argument is delivered, and a null one is ignored.
				if (argument == null) {
					return;
				}

				for (EventListener listener : listeners) {
					// A listener that throws is reported, and the remaining listeners still
					// receive the event.
					try {
						listener.onEvent(event, argument);
					} catch(Throwable t) {
						ExceptionHandler.postTrace(t);
					}
				}
			}
		});
	}

	public void disconnect() {
        if (this.socketIoClient != null) {
            this.socketIoClient.disconnect();
        }
	}

    public void reconnectIfNeeded() {
        if (this.socketIoClient == null) {
            initSocketIO();
        } else if (!this.connecting && !this.socketIoClient.isConnected() && !this.socketIoClient.isConnecting()) {
            this.socketIoClient = null;

            initSocketIO();
        }
    }

	public void sendEvent(String eventName, JSONObject parameters) {
        this.socketIoClient.emit(eventName, parameters);
	}

	public void register(final EventListener listener) {
		listeners.add(listener);
	}

	public void unregister(final EventListener listener) {
		listeners.remove(listener);
	}

	public static interface EventListener {
		public void onEvent(String event, JSONObject data);
	}

	class Event {
		String name;
		JSONObject json;
		public Event(final String name, final JSONObject json) {
			this.name = name;
			this.json = json;
		}
	}
}
