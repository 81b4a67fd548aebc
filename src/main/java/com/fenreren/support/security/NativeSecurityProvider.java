package com.fenreren.support.security;

import ej.sni.NativeException;

/**
 * Provides initialization for SecurityProvider.
 */
public class NativeSecurityProvider {

	/**
	 * Initializes the {@code NativeSecurityProvider}.
	 * <p>
	 * Nothing needs to be initialized in this implementation.
	 * 
	 * @throws NativeException
	 * 			when the library cannot be initialized.
	 */
	public static void initializeNative() throws NativeException{
	}

	/**
	 * Private constructor: the class only exposes a static entry point and is never instantiated.
	 */
	private NativeSecurityProvider() { }
}
