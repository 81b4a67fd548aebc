package com.fenreren.support.security.hil.resource;

import java.io.Closeable;

import javax.crypto.SecretKey;

/**
 * Native resource holding a secret key.
 */
public class SecretKeyResource implements Closeable {

	/**
	 * The wrapped secret key.
	 */
	public final SecretKey instance;

	/**
	 * Wraps a secret key.
	 *
	 * @param instance
	 * 		The secret key to register as a native resource.
	 */
	public SecretKeyResource(final SecretKey instance) {
		this.instance = instance;
	}

	/**
	 * Releases nothing: the secret key is left to the garbage collector once unregistered.
	 */
	@Override
	public void close() {
	}
}
