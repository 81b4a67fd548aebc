/*
 * Stand-in for the simulator host's SNI helpers; the real ones come with the host.
 */
package ej.sni;

import java.nio.charset.StandardCharsets;

/**
 * Converts between Java strings and C strings held in byte arrays.
 */
public class SNI {

	private SNI() {
	}

	/**
	 * Reads a C string.
	 *
	 * @param cString
	 * 		the bytes of the string, ended by a NUL or by the end of the array.
	 * @return the string.
	 */
	public static String toJavaString(final byte[] cString) {
		int length = 0;
		while (length < cString.length && cString[length] != 0) {
			length++;
		}
		return new String(cString, 0, length, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Writes a string as a C string: its characters' bytes, then a NUL where room remains.
	 *
	 * @param string
	 * 		the string to write.
	 * @param cString
	 * 		the array receiving the C string.
	 */
	public static void toCString(final String string, final byte[] cString) {
		final byte[] bytes = string.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(bytes, 0, cString, 0, bytes.length);
		if (bytes.length < cString.length) {
			cString[bytes.length] = 0;
		}
	}
}
