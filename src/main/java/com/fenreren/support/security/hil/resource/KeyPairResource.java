package com.fenreren.support.security.hil.resource;

import java.io.Closeable;
import java.security.KeyPair;

/**
 * Native resource holding a key pair.
 */
public class KeyPairResource implements Closeable {

	/**
	 * The wrapped key pair.
	 */
	public final KeyPair instance;

	/**
	 * Wraps a key pair.
	 *
	 * @param instance
	 * 		The key pair to register as a native resource.
	 */
	public KeyPairResource(final KeyPair instance) {
		this.instance = instance;
	}

	/**
	 * Releases nothing: the key pair is left to the garbage collector once unregistered.
	 */
	@Override
	public void close() {
	}
}
