package com.velderix.Readerlib;

/**
 * Converts the text stored on IC cards to and from its hex form.
 */
public class Coding {

	/**
	 * 字符串转换为十六进制字符串，每个字节两个字符
	 * 
	 * @param str
	 * @return
	 */
	public static String bin2hex(String str) {
		StringBuilder stringBuilder = new StringBuilder();
		for (byte b : str.getBytes()) {
			stringBuilder.append(String.format("%02X", b & 0xFF));
		}
		return stringBuilder.toString();
	}

	/**
	 * 读取到的字节转换为字符串，到第一个0字节为止
	 * 
	 * @param data
	 * @return
	 */
	public static String hex2bin(byte[] data) {
		int len = 0;
		while (len < data.length && data[len] != 0) {
			len++;
		}
		return new String(data, 0, len);
	}
}
