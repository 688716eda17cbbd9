package com.synjones.multireaderlib;

/**
 * Stand-in for the reader SDK's transport interface, which no registry serves.
 */
public interface DataTransInterface {
	void sendData(byte[] data, int datalen);

	int recvData(byte[] recvbuf, int buflen);

	void clear();
}
