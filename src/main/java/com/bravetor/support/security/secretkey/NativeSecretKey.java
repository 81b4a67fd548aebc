package com.bravetor.support.security.secretkey;

import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;
import com.fenreren.support.security.hil.resource.SecretKeyResource;

import ej.sni.SNI;

import javax.crypto.spec.SecretKeySpec;

/**
 * Implements a proxy between the native layer and the J2SE SecretKey
 * implementation.
 */
public class NativeSecretKey {

	/**
	 * This function returns the maximum amount of bytes written on a call by the
	 * native layer to the {@code nativeGetEncoded()} function on the object
	 * specified by the {@code resourceId} argument.
	 *
	 * @param nativeId The native identifier of the {@link JavaObject}.
	 * @return The amount of bytes required to get the encoded key by a call to
	 * the {@code nativeGetEncoded()} function.
	 */
	public static int nativeGetEncodedMaxSize(final int nativeId) {
		// Encodes the key just to measure it. The native side uses this size for the buffer it
		// passes to nativeGetEncoded.
		final SecretKeyResource res = ((SecretKeyResource) HIL.getInstance().getNativeResource(nativeId).getResource());
		return res.instance.getEncoded().length;
	}

	/**
	 * This function returns an encoded value of the object specified by the
	 * {@code resourceId} argument.
	 * <p>
	 * The encoded key is written at the start of the {@code encoded} array.
	 * <p>
	 * @param nativeId
	 *      The native identifier of the {@link JavaObject}.
	 * @param encoded
	 *      A non-null pointer to a {@code byte} array located by the
	 *      SNI implementation defined as follows:
	 *      <pre>{@code jbyte encoded[nativeGetEncodedMaxSize()];
	 *      }</pre>
	 * @param encodedLength
	 *      The length of the {@code encoded} array.
	 * @return
	 *      The amount of bytes written.
	 * @see #nativeGetEncodedMaxSize(int)
	 */
	public static int nativeGetEncoded(final int nativeId, final byte[] encoded, final int encodedLength) {
		final SecretKeyResource res = ((SecretKeyResource) HIL.getInstance().getNativeResource(nativeId).getResource());
		final byte[] result = res.instance.getEncoded();
		// The copy length comes from the key, not from encodedLength, so encoded must hold at
		// least nativeGetEncodedMaxSize bytes or arraycopy throws.
		System.arraycopy(result, 0, encoded, 0, result.length);
		HIL.getInstance().flushContent(encoded);
		return result.length;
	}

	/**
	 * Creates a secret key of the algorithm specified by the {@code name}
	 * argument, containing the data present in the {@code data} buffer.
	 *
	 * @param data
	 * 		Data used to create the key.
	 * @param dataLength
	 * 		Length of the key data at the start of the data buffer.
	 * @param name
	 * 		Algorithm name of the secret key.
	 * @return
	 * 		Native Resource ID of the created key.
	 */
	public static int nativeCreate(final byte[] data, final int dataLength, final byte[] name) {
		final NativeInterface ni = HIL.getInstance();
		// The first dataLength bytes of data become the key material, and name is a C string
		// converted to a Java string. SecretKeySpec rejects an empty key.
		final SecretKeySpec secKey = new SecretKeySpec(data, 0, dataLength, SNI.toJavaString(name));

		// Register the secret key
		return ni.registerNativeResource(new SecretKeyResource(secKey)).getResourceId();
	}

	/**
	 * Return the native close id.
	 *
	 * @return
	 * 		Native close id.
	 */
	public static int nativeGetCloseId() {
		// Returns the same HIL close function ID that cipher resources use.
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}
}
