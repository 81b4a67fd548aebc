/*
 * Encrypts and decrypts one message with AES/GCM, then lists the key store, by calling the natives
 * with NUL-terminated byte strings, byte buffers and integer IDs. The flow is key ID and
 * transformation ID first, then one cipher ID for encryption and a second for decryption, with the
 * same IV and AAD on both sides. Both cipher IDs are closed at the end. The key store listing runs
 * only when the path property is set, since login reads the file from that property.
 */
package com.fenreren.support.security.example;

import com.bravetor.support.security.secretkey.NativeSecretKey;
import com.fenreren.support.security.cipher.NativeCipherSpi;

import ej.crypto.mock.ExternalKeyStore;
import ej.crypto.sni.ExternalKeyStoreNatives;
import ej.sni.SNI;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Plays the simulator host: calls the natives with C strings and byte arrays, as the host does.
 */
public class HostExample {

	/**
	 * GCM tag size in bytes. It is passed to both inits and adds room for the tag at the end of
	 * the cipher text buffer.
	 */
	private static final int TAG_LENGTH = 16;
	/**
	 * Value the key store natives return when an alias has no key, certificate or chain.
	 */
	private static final int NOT_FOUND = -1;

	/**
	 * Encrypts and decrypts a message with AES/GCM and, when the key store property is set, lists
	 * the key store.
	 *
	 * @param args
	 * 		a 16-character key, a message, and the key store password when the property is set.
	 * @throws Exception
	 * 		when a native fails.
	 */
	public static void main(final String[] args) throws Exception {
		// The argument's UTF-8 bytes are the raw AES key, so 16 ASCII characters give a 16-byte
		// key; any non-ASCII character adds bytes.
		final byte[] keyData = args[0].getBytes(StandardCharsets.UTF_8);
		final int keyId = NativeSecretKey.nativeCreate(keyData, keyData.length, cString("AES"));
		// Only the returned ID is used; the 12-byte descriptor the native fills is thrown away.
		final int transformation = NativeCipherSpi.nativeGetTransformationDescription(
				cString("AES/GCM/NoPadding"), new byte[12]);
		final byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		// The AAD is authenticated but not encrypted, so decryption must feed the same bytes or
		// the tag check fails.
		final byte[] aad = "header".getBytes(StandardCharsets.UTF_8);
		final byte[] message = args[1].getBytes(StandardCharsets.UTF_8);

		final int encryptId = NativeCipherSpi.nativeInit(transformation, false, keyId, iv, iv.length, TAG_LENGTH);
		NativeCipherSpi.nativeUpdateAAD(transformation, encryptId, aad, 0, aad.length);
		// Example: a 5-byte message needs 5 + 16 = 21 bytes of cipher text plus tag.
		final byte[] encrypted = new byte[message.length + TAG_LENGTH];
		// The returned length, not the buffer size, bounds the hex dump and the decryption input.
		final int encryptedLength = NativeCipherSpi.nativeEncrypt(transformation, encryptId, message, 0, message.length, encrypted, 0);
		final StringBuilder hex = new StringBuilder();
		for (int i = 0; i < encryptedLength; i++) {
			hex.append(String.format("%02x", Byte.valueOf(encrypted[i])));
		}
		System.out.println("cipher text: " + hex);

		// Decryption reuses the encryption's key, IV and tag length.
		final int decryptId = NativeCipherSpi.nativeInit(transformation, true, keyId, iv, iv.length, TAG_LENGTH);
		NativeCipherSpi.nativeUpdateAAD(transformation, decryptId, aad, 0, aad.length);
		// The output is sized to the input, which is 16 bytes more than the clear text;
		// decryptedLength trims it when the string is built.
		final byte[] decrypted = new byte[encryptedLength];
		final int decryptedLength = NativeCipherSpi.nativeDecrypt(transformation, decryptId, encrypted, 0, encryptedLength, decrypted, 0);
		System.out.println("message: " + new String(decrypted, 0, decryptedLength, StandardCharsets.UTF_8));
		NativeCipherSpi.nativeClose(transformation, encryptId);
		NativeCipherSpi.nativeClose(transformation, decryptId);

		if (System.getProperty(ExternalKeyStore.PATH_PROPERTY) != null) {
			// A third argument is required only on this path.
			final char[] password = args[2].toCharArray();
			ExternalKeyStoreNatives.login(password);
			for (int i = 0; i < ExternalKeyStoreNatives.size(); i++) {
				// getAlias writes a NUL-terminated name here, and SNI.toJavaString reads it back.
				final byte[] alias = new byte[256];
				ExternalKeyStoreNatives.getAlias(i, alias);
				final int aliasKeyId = ExternalKeyStoreNatives.getKeyId(alias, password);
				// Stays "-1" when the alias has no key; otherwise it shows the type and algorithm.
				String key = String.valueOf(NOT_FOUND);
				if (aliasKeyId != NOT_FOUND) {
					final byte[] algorithm = new byte[32];
					ExternalKeyStoreNatives.getKeyAlgorithm(aliasKeyId, algorithm);
					key = "type " + ExternalKeyStoreNatives.getKeyType(aliasKeyId) + " " + SNI.toJavaString(algorithm);
				}
				// Sizes are fetched only for handles that are found, so a missing certificate or
				// chain prints -1 and is never looked up.
				final int certificateId = ExternalKeyStoreNatives.getCertificateHandle(alias);
				final int chainId = ExternalKeyStoreNatives.getCertificateChainHandle(alias);
				System.out.println(SNI.toJavaString(alias) + ": key " + key
						+ ", certificate size " + (certificateId == NOT_FOUND ? NOT_FOUND : ExternalKeyStoreNatives.getCertificateSize(certificateId))
						+ ", chain length " + (chainId == NOT_FOUND ? NOT_FOUND : ExternalKeyStoreNatives.getCertificateChainLength(chainId)));
			}
		}
	}

	/**
	 * Appends a NUL terminator, because the natives take C strings.
	 */
	private static byte[] cString(final String string) {
		return (string + '\0').getBytes(StandardCharsets.UTF_8);
	}
}
