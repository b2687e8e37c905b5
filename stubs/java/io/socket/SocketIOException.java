// Stand-in for the Gottox socket.io-java-client's io.socket.SocketIOException (not served by any
// registry): a failure of the connection.
package io.socket;

public class SocketIOException extends Exception {
	private static final long serialVersionUID = 1L;

	public SocketIOException(String message, Exception cause) {
		super(message, cause);
	}
}
