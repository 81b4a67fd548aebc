package com.fenreren.support.security.hil.resource;

import java.io.Closeable;

/**
 * Native resource holding an encoded certificate.
 */
public class CertificateResource implements Closeable {

	private final byte[] encoded;

	/**
	 * Wraps an encoded certificate.
	 *
	 * @param encoded
	 * 		The certificate's encoded bytes.
	 */
	public CertificateResource(final byte[] encoded) {
		this.encoded = encoded;
	}

	/**
	 * Gets the encoded certificate.
	 *
	 * @return The certificate's encoded bytes.
	 */
	public byte[] getEncoded() {
		return this.encoded;
	}

	/**
	 * Releases nothing: the bytes are left to the garbage collector once unregistered.
	 */
	@Override
	public void close() {
	}
}
