/*
 * Stand-in for the simulator host's SNI I/O exception; the real one comes with the host and hands
 * the error code to the native side, which this stand-in has not.
 */
package ej.sni;

import java.io.IOException;

/**
 * Reports a native I/O failure to the host with an error code.
 */
public class NativeIOException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a native I/O exception.
	 *
	 * @param errorCode
	 * 		the error code given to the native side.
	 * @param message
	 * 		the message, or {@code null}.
	 * @param cause
	 * 		the cause, or {@code null}.
	 */
	public NativeIOException(final int errorCode, final String message, final Throwable cause) {
		super(message, cause);
	}
}
