package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.security.cert.Certificate;

/**
 * Native resource holding a certificate chain.
 */
public class CertificateChainResource implements Closeable {

	private final Certificate[] chain;

	/**
	 * Wraps a certificate chain.
	 *
	 * @param chain
	 * 		The certificates, from the entry's own to the root's.
	 */
	public CertificateChainResource(final Certificate[] chain) {
		this.chain = chain;
	}

	/**
	 * Gets the chain length.
	 *
	 * @return The number of certificates in the chain.
	 */
	public int getSize() {
		return this.chain.length;
	}

	/**
	 * Gets a certificate of the chain.
	 *
	 * @param index
	 * 		The certificate's position, from 0.
	 * @return The certificate.
	 */
	public Certificate getCertificate(final int index) {
		return this.chain[index];
	}

	/**
	 * Releases nothing: the chain is left to the garbage collector once unregistered.
	 */
	@Override
	public void close() {
	}
}
