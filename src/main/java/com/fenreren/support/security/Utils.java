package com.fenreren.support.security;

/**
 * Helpers for the buffers shared with the native layer.
 */
public class Utils {

	/**
	 * Writes an int in big-endian order.
	 *
	 * @param buffer
	 * 		The buffer receiving the value.
	 * @param offset
	 * 		The position of the first of the four bytes.
	 * @param value
	 * 		The value to write.
	 */
	public static void writeInt(final byte[] buffer, final int offset, final int value) {
		buffer[offset] = (byte) (value >>> 24);
		buffer[offset + 1] = (byte) (value >>> 16);
		buffer[offset + 2] = (byte) (value >>> 8);
		buffer[offset + 3] = (byte) value;
	}

	/**
	 * Private constructor: the class only holds static helpers.
	 */
	private Utils() { }
}
