package com.fenreren.support.security.hil.resource;

import java.io.Closeable;

import javax.crypto.Cipher;

/**
 * Native resource holding a cipher.
 */
public class CipherResource implements Closeable {

	/**
	 * The wrapped cipher.
	 */
	public final Cipher instance;

	/**
	 * Wraps a cipher.
	 *
	 * @param instance
	 * 		The cipher to register as a native resource.
	 */
	public CipherResource(final Cipher instance) {
		this.instance = instance;
	}

	/**
	 * Releases nothing: the cipher is left to the garbage collector once unregistered.
	 */
	@Override
	public void close() {
	}
}
