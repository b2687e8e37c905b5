// Stand-in for the Gottox socket.io-java-client's io.socket.IOAcknowledge (not served by any
// registry): the reply hook of an event (the stand-in never asks for replies, so it passes null).
package io.socket;

public interface IOAcknowledge {
	void ack(Object... args);
}
