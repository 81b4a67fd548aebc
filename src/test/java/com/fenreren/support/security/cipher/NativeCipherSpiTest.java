/*
 * Tests the cipher and secret-key natives through the host's calling form: C strings, byte buffers
 * with explicit lengths, and integer IDs for keys, transformations and ciphers. The helpers build
 * a key of a chosen length and algorithm and resolve a transformation name to its ID. The process
 * helper runs one whole cipher life: init, optional AAD, one encrypt or decrypt call, then close.
 * Failures show up either as negative return codes or as thrown exceptions, and each test checks
 * the form its case produces.
 */
package com.fenreren.support.security.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.bravetor.support.security.secretkey.NativeSecretKey;
import com.fenreren.support.security.NativeSecurityProvider;

import ej.sni.NativeException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * Jobs 1 to 6: the provider, secret keys and ciphers, called as the host calls them.
 */
public class NativeCipherSpiTest {

	/**
	 * 48 ASCII bytes: three 16-byte AES blocks or six 8-byte DESede blocks, so every NoPadding
	 * mode accepts the data whole.
	 */
	private static final byte[] DATA = "Forty-eight bytes of clear text, three blocks..!".getBytes(StandardCharsets.UTF_8);
	/**
	 * Tag size for GCM. The process helper passes it to every init and also uses it to size the
	 * output buffer.
	 */
	private static final int TAG_LENGTH = 16;

	private static byte[] cString(final String string) {
		return (string + '\0').getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Key bytes are all 7; the caller picks the length, such as 16 for AES, 24 for DESede, or 10
	 * to make init fail.
	 */
	private static int createKey(final int length, final String algorithm) {
		final byte[] key = new byte[length];
		Arrays.fill(key, (byte) 7);
		return NativeSecretKey.nativeCreate(key, key.length, cString(algorithm));
	}

	/**
	 * Returns -1 for an unknown name; the descriptor buffer is not read.
	 */
	private static int transformation(final String name) {
		return NativeCipherSpi.nativeGetTransformationDescription(cString(name), new byte[12]);
	}

	/**
	 * The output has TAG_LENGTH spare bytes for GCM encryption; copyOf trims to the returned
	 * length, so other modes return exactly their output. A negative length, such as the -3 of a
	 * failed tag check, gives null.
	 */
	private static byte[] process(final int transformation, final boolean decrypting, final int keyId, final byte[] iv,
			final byte[] aad, final byte[] input) throws NativeException {
		final int cipherId = NativeCipherSpi.nativeInit(transformation, decrypting, keyId, iv, iv.length, TAG_LENGTH);
		if (aad != null) {
			NativeCipherSpi.nativeUpdateAAD(transformation, cipherId, aad, 0, aad.length);
		}
		final byte[] output = new byte[input.length + TAG_LENGTH];
		final int length = decrypting
				? NativeCipherSpi.nativeDecrypt(transformation, cipherId, input, 0, input.length, output, 0)
				: NativeCipherSpi.nativeEncrypt(transformation, cipherId, input, 0, input.length, output, 0);
		NativeCipherSpi.nativeClose(transformation, cipherId);
		return length < 0 ? null : Arrays.copyOf(output, length);
	}

	/**
	 * Job 1: the provider starts.
	 */
	@Test
	public void providerStarts() throws NativeException {
		NativeSecurityProvider.initializeNative();
	}

	/**
	 * Job 2: a known name gives its descriptor, an unknown one -1.
	 */
	@Test
	public void describesTransformations() {
		final byte[] descriptor = new byte[12];
		final int id = NativeCipherSpi.nativeGetTransformationDescription(cString("AES/GCM/NoPadding"), descriptor);
		assertFalse(id < 0);
		// Checks the exact 12 bytes the native writes for this transformation.
		assertArrayEquals(new byte[] { 0, 0, 0, 16, 0, 0, 0, 1, 0, 0, 0, 7 }, descriptor);
		// ECB with PKCS5Padding is not a known transformation, so no ID is returned.
		assertEquals(-1, transformation("AES/ECB/PKCS5Padding"));
	}

	/**
	 * Job 3: a secret key keeps its bytes, and only dataLength of them from a larger buffer.
	 */
	@Test
	public void secretKeyGivesItsEncoding() throws NativeException {
		final byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
		// Copying the key into a 32-byte buffer while passing dataLength 16 shows that only the
		// first 16 bytes are taken: the encoded size must be 16, not 32.
		final int keyId = NativeSecretKey.nativeCreate(Arrays.copyOf(key, 32), key.length, cString("AES"));
		final int size = NativeSecretKey.nativeGetEncodedMaxSize(keyId);
		assertEquals(16, size);
		final byte[] encoded = new byte[size];
		assertEquals(16, NativeSecretKey.nativeGetEncoded(keyId, encoded, size));
		assertArrayEquals(key, encoded);
		// Keys and ciphers report the same close function ID.
		assertEquals(NativeSecretKey.nativeGetCloseId(), NativeCipherSpi.nativeGetCloseId(0));
	}

	/**
	 * Job 4: each transformation round-trips three blocks.
	 */
	@Test
	public void roundTripsEachTransformation() throws NativeException {
		// Each row is a transformation, a key algorithm and an IV length: 12 bytes for GCM, the
		// block size for the other modes.
		final String[][] cases = { { "AES/CBC/NoPadding", "AES", "16" }, { "AES/CTR/NoPadding", "AES", "16" },
				{ "AES/GCM/NoPadding", "AES", "12" }, { "DESede/CBC/NoPadding", "DESede", "8" } };
		for (final String[] c : cases) {
			final int transformation = transformation(c[0]);
			final int keyId = createKey("AES".equals(c[1]) ? 16 : 24, c[1]);
			final byte[] iv = new byte[Integer.parseInt(c[2])];
			final byte[] encrypted = process(transformation, false, keyId, iv, null, DATA);
			// Only the first 48 bytes are compared, because GCM output is 64 bytes with the tag;
			// the cipher text must differ from the clear text.
			assertFalse(c[0], Arrays.equals(DATA, Arrays.copyOf(encrypted, DATA.length)));
			// Decrypting the full output, 64 bytes in GCM's case, must give back the 48 clear
			// bytes.
			assertArrayEquals(c[0], DATA, process(transformation, true, keyId, iv, null, encrypted));
		}
	}

	/**
	 * Job 4: GCM authenticates its AAD and tag; a changed tag byte gives -3.
	 */
	@Test
	public void gcmChecksTheTag() throws NativeException {
		final int transformation = transformation("AES/GCM/NoPadding");
		final int keyId = createKey(16, "AES");
		final byte[] iv = new byte[12];
		final byte[] aad = { 1, 2, 3 };
		final byte[] encrypted = process(transformation, false, keyId, iv, aad, DATA);
		// 48 data bytes plus a 16-byte tag make 64.
		assertEquals(DATA.length + TAG_LENGTH, encrypted.length);
		assertArrayEquals(DATA, process(transformation, true, keyId, iv, aad, encrypted));
		// Flips one bit in the last tag byte.
		encrypted[encrypted.length - 1] ^= 1;
		// The steps are done by hand here, since process would turn the -3 code into null.
		final int cipherId = NativeCipherSpi.nativeInit(transformation, true, keyId, iv, iv.length, TAG_LENGTH);
		NativeCipherSpi.nativeUpdateAAD(transformation, cipherId, aad, 0, aad.length);
		assertEquals(-3, NativeCipherSpi.nativeDecrypt(transformation, cipherId, encrypted, 0, encrypted.length, new byte[encrypted.length], 0));
	}

	/**
	 * Job 4: a wrong key size and a partial block fail with a native exception.
	 */
	@Test
	public void reportsCipherFailures() throws NativeException {
		final int transformation = transformation("AES/CBC/NoPadding");
		final byte[] iv = new byte[16];
		try {
			// A 10-byte key is not an AES key size, so init must throw. Tag length 0 is given
			// because CBC takes no tag.
			NativeCipherSpi.nativeInit(transformation, false, createKey(10, "AES"), iv, iv.length, 0);
			fail("10-byte AES key accepted");
		} catch (final NativeException e) {
			// expected
		}
		final int cipherId = NativeCipherSpi.nativeInit(transformation, false, createKey(16, "AES"), iv, iv.length, 0);
		try {
			// 10 bytes is not a multiple of the 16-byte block, and NoPadding cannot complete it.
			NativeCipherSpi.nativeEncrypt(transformation, cipherId, DATA, 0, 10, new byte[DATA.length], 0);
			fail("partial block encrypted");
		} catch (final NativeException e) {
			// expected
		}
	}

	/**
	 * Job 5: the cipher gives back the IV it was initialized with, ivLength bytes of a larger buffer.
	 */
	@Test
	public void givesItsIv() throws NativeException {
		final int transformation = transformation("AES/CBC/NoPadding");
		// The IV is taken from DATA, so a wrong or zeroed IV would not pass for the right one.
		final byte[] iv = Arrays.copyOf(DATA, 16);
		// Passes a 32-byte buffer with ivLength 16; the cipher must keep only the first 16 bytes.
		final int cipherId = NativeCipherSpi.nativeInit(transformation, false, createKey(16, "AES"), Arrays.copyOf(iv, 32), iv.length, 0);
		final int length = NativeCipherSpi.nativeGetIVLength(transformation, cipherId);
		assertEquals(16, length);
		final byte[] output = new byte[length];
		NativeCipherSpi.nativeGetIV(transformation, cipherId, output, length);
		assertArrayEquals(iv, output);
	}

	/**
	 * Job 6: a closed cipher's ID no longer resolves.
	 */
	@Test
	public void closeReleasesTheCipher() throws NativeException {
		final int transformation = transformation("AES/CTR/NoPadding");
		final byte[] iv = new byte[16];
		final int cipherId = NativeCipherSpi.nativeInit(transformation, false, createKey(16, "AES"), iv, iv.length, 0);
		NativeCipherSpi.nativeClose(transformation, cipherId);
		try {
			// After close, the resource table no longer has the ID, and the lookup throws
			// IllegalArgumentException.
			NativeCipherSpi.nativeGetIVLength(transformation, cipherId);
			fail("closed cipher still registered");
		} catch (final IllegalArgumentException e) {
			// expected
		}
	}
}
