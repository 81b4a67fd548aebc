package com.fenreren.support.security.cipher;

import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;
import com.fenreren.support.security.Utils;
import com.fenreren.support.security.hil.resource.CipherResource;
import com.fenreren.support.security.hil.resource.SecretKeyResource;

import ej.sni.NativeException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implements a proxy between the native layer and the J2SE Cipher
 * implementation.
 */
public class NativeCipherSpi {

	/**
	 * Each transformation name is paired with the ID handed to the native layer, and
	 * getTransformationName must map every ID back to the same name.
	 */
	private static final String AES_CBC_NO_PADDING = "AES/CBC/NoPadding";
	private static final int AES_CBC_ID = 0;

	private static final String AES_CTR_NO_PADDING = "AES/CTR/NoPadding";
	private static final int AES_CTR_ID = 1;

	private static final String AES_GCM_NO_PADDING = "AES/GCM/NoPadding";
	private static final int AES_GCM_ID = 2;

	private static final String DES_EDE_CBC_NO_PADDING = "DESede/CBC/NoPadding";
	private static final int DES_EDE_ID = 3;

	private static final String AES = "AES";
	private static final String DES_EDE = "DESede";

	/**
	 * Modes used in the creation of the Common Cipher Descriptor string.
	 */
	private static final int CBC_MODE = 1;
	private static final int CTR_MODE = 5;
	private static final int GCM_MODE = 7;

	/**
	 *  VM-specific
	 */
	private static final int RET_OK = 0;
	/**
	 * Error codes are negative so they never collide with transformation IDs or byte counts, which
	 * are always zero or more.
	 */
	private static final int RET_ERROR = -1;
	private static final int RET_OOM = -2;
	private static final int RET_AEAD_AUTH = -3;

	/**
	 * Returns a <i>Common Cipher Descriptor</i> string that describes the
	 * transformation specified in <i>transformation_algorithm</i> begin encoded
	 * as a C-String.
	 * <p>
	 * The returned value of this function is an integer that will represent the
	 * transformation in other <i>nativeXXX()</i> functions. This is a
	 * VM-specific value and it will be ignored by the library. It must be
	 * available within the range {@code [0;2^31)}.
	 * <p>
	 * The C-String <i>transformation_algorithm</i> supported by the library are
	 * listed in the {@link Security} JavaDoc.
	 * <p>
	 * @see Security
	 *
	 * @param transformationAlgorithm
	 *      The algorithm used to transform the input.
	 * @param commonCipherDescriptor
	 *      The array of {@code byte} that receive the output
	 *      Common Cipher Descriptor string.
	 * @return
	 *      A value {@code >= 0} if the transformation is supported
	 *      or -1 if the provided option is not supported.
	 */
	public static int nativeGetTransformationDescription(
			final byte[] transformationAlgorithm, final byte[] commonCipherDescriptor) {
		// Stays at -1 when the provider cannot supply a matched transformation.
		int result = RET_ERROR;
		try {

			// The native side passes a fixed-size C buffer, and trim() drops trailing NUL and
			// blank characters so the name can match exactly.
			final String transformationName = new String(transformationAlgorithm).trim();

			if (AES_CBC_NO_PADDING.equals(transformationName)) {
				// The descriptor is three ints at offsets 0, 4 and 8: the block size, a
				// per-transformation constant and the mode. For AES/CBC they are 16, 16 and 1. The
				// Cipher is created only to read the block size and to fail early if the provider
				// lacks the transformation.
				final Cipher cipher = Cipher.getInstance(AES_CBC_NO_PADDING);
				Utils.writeInt(commonCipherDescriptor, 0, cipher.getBlockSize());
				Utils.writeInt(commonCipherDescriptor, 4, 16);
				Utils.writeInt(commonCipherDescriptor, 8, CBC_MODE);
				result = AES_CBC_ID;
			} else if (AES_CTR_NO_PADDING.equals(transformationName)) {
				final Cipher cipher = Cipher.getInstance(AES_CTR_NO_PADDING);
				Utils.writeInt(commonCipherDescriptor, 0, cipher.getBlockSize());
				Utils.writeInt(commonCipherDescriptor, 4, 1);
				Utils.writeInt(commonCipherDescriptor, 8, CTR_MODE);
				result = AES_CTR_ID;
			} else if (AES_GCM_NO_PADDING.equals(transformationName)) {
				final Cipher cipher = Cipher.getInstance(AES_GCM_NO_PADDING);
				Utils.writeInt(commonCipherDescriptor, 0, cipher.getBlockSize());
				Utils.writeInt(commonCipherDescriptor, 4, 1);
				Utils.writeInt(commonCipherDescriptor, 8, GCM_MODE);
				result = AES_GCM_ID;
			} else if (DES_EDE_CBC_NO_PADDING.equals(transformationName)) {
				final Cipher cipher = Cipher.getInstance(DES_EDE_CBC_NO_PADDING);
				Utils.writeInt(commonCipherDescriptor, 0, cipher.getBlockSize());
				Utils.writeInt(commonCipherDescriptor, 4, 8);
				Utils.writeInt(commonCipherDescriptor, 8, CBC_MODE);
				result = DES_EDE_ID;
			} else {
				// Unknown names return at once, so the descriptor buffer is neither written nor
				// flushed.
				return RET_ERROR;
			}
			// Pushes the three written ints back to the caller's array. Without this the native
			// side would not see them.
			HIL.getInstance().flushContent(commonCipherDescriptor);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			result = RET_ERROR;
		}
		return result;
	}

	/**
	 * This function returns the amount of bytes currently stored in the buffer
	 * of the Cipher corresponding to the {@code nativeId} argument.
	 *
	 * @param nativeTransformationId
	 *      An ID received by J2SE
	 *      {@link #nativeGetTransformationDescription(byte[], byte[])}
	 *      function.
	 * @param nativeId
	 *      The native identifier of the {@link CipherResource}.
	 * @return
	 *      The amount of buffered bytes by the specified Cipher.
	 */
	public static int nativeGetBufferedLength(final int nativeTransformationId, final int nativeId) {
		// Always 0: nothing stays buffered between calls, because encryption and decryption each
		// run as a single doFinal.
		return 0; // Not supported in Java
	}

	/**
	 * This function returns the initialization vector of the Cipher object
	 * corresponding to the <i>javaObject</i> argument.
	 * <p>
	 * The expected size of the output IV is <i>iv_length</i> with the value of
	 * the <i>nativeGetIV()</i> function.
	 * <p>
	 * @param nativeTransformationId
	 *      An ID received by J2SE
	 *      {@link #nativeGetTransformationDescription(byte[], byte[])}
	 *      function.
	 * @param nativeId
	 *      The native identifier of the specified JavaObject.
	 * @param ivOutput
	 *      The initialization vector that will be filled by native layer.
	 * @param ivLength
	 *      The length of the	 IV that must be copied from the {@code cipher}
	 * 		to the {@code ivOutput} buffer.
	 */
	public static void nativeGetIV(final int nativeTransformationId, final int nativeId, final byte[] ivOutput, final int ivLength) {
		// Nothing is written when the cipher has no IV. ivLength must not exceed the IV's length,
		// or arraycopy throws.
		final CipherResource res = ((CipherResource) HIL.getInstance().getNativeResource(nativeId).getResource());
		final byte[] ivParameter = res.instance.getIV();
		if (ivParameter != null) {
			System.arraycopy(ivParameter, 0, ivOutput, 0, ivLength);
			HIL.getInstance().flushContent(ivOutput);
		}
	}

	/**
	 * This function sets the initialization vector of the Cipher object
	 * corresponding to the <i>javaObject</i> argument.
	 * <p>
	 * This function may reset the IV of the Cipher instance, which is
	 * note allowed by the J2SE implementation of {@link Cipher}.
	 * Therefore this function is not supported by the SNI implementation.
	 * <p>
	 * @param nativeTransformationId
	 *      An ID received by J2SE
	 *      {@link #nativeGetTransformationDescription(byte[], byte[])}
	 *      function.
	 * @param nativeId
	 *      The native identifier of the {@link CipherResource}
	 * 		that will receive the new IV.
	 * @param iv
	 *      The initialization vector that will be set by the native layer.
	 * @param ivLength
	 *      The length of the	 IV that must be copied from from the {@code iv}
	 * 		buffer to the {@code cipher}.
	 */
	public static void nativeSetIV(final int nativeTransformationId, final int nativeId, final byte[] iv, final int ivLength) {
		// not supported in Java
	}

	/**
	 * This function updates the Additional Authentication Data of the Cipher
	 * specified by the {@code javaObject} argument.
	 * <p>
	 * @param nativeTransformationId
	 *      An ID received by J2SE
	 *      {@link #nativeGetTransformationDescription(byte[], byte[])}
	 *      function.
	 * @param nativeId
	 *      The native identifier of the {@link CipherResource}
	 * 		that will receive the AAD.
	 * @param aadInput
	 *      The AAD that will be used to update the ciphering.
	 * @param aadOffset
	 *      The start position in the {@code aadInput} buffer to be copied
	 * 		to the {@code cipher}.
	 * @param aadLength
	 *      The length of the AAD to be copied from the {@code aadInput} buffer.
	 */
	public static void nativeUpdateAAD(final int nativeTransformationId, final int nativeId, final byte[] aadInput, final int aadOffset, final int aadLength) {
		// Applies only to the GCM transformation, and it must come before the data is processed in
		// nativeDecrypt or nativeEncrypt.
		final CipherResource res = ((CipherResource) HIL.getInstance().getNativeResource(nativeId).getResource());
		res.instance.updateAAD(aadInput, aadOffset, aadLength);
	}

	/**
	 * This function returns the length in bytes of the initialization vector
	 * used by this cipher.
	 * <p>
	 * @param nativeTransformationId
	 *      An ID received by J2SE
	 *      {@link #nativeGetTransformationDescription(byte[], byte[])}
	 *      function.
	 * @param nativeId
	 *      The native identifier of the specified {@link CipherResource}.
	 * @return
	 *      {@code -1} if some error
	 *      occurs, or the length in bytes
	 *      of the Initialization Vector otherwise.
	 */
	public static int nativeGetIVLength(final int nativeTransformationId, final int nativeId) {
		// -1 when the cipher has no IV. For example, a 12-byte GCM nonce gives 12 and an AES/CBC
		// IV gives 16.
		int result;
		final CipherResource res = ((CipherResource) HIL.getInstance().getNativeResource(nativeId).getResource());
		final byte[] iv = res.instance.getIV();
		if (iv != null) {
			result = iv.length;
		} else {
			 result = RET_ERROR;
		}
		return result;
	}

	/**
	 * This function initializes a {@code Cipher} instance with
	 * only its native resource identifier segment.
	 * <p>
	 * @param nativeTransformationId
	 *      An ID received by J2SE
	 *      {@link #nativeGetTransformationDescription(byte[], byte[])}
	 *      function.
	 * @param decrypting
	 *      {@code true} if decrypting, {@code false} if encrypting.
	 * @param nativeKeyId
	 *      The ID of the {@link ej.sni.util.NativeResourceId} of the
	 *      {@link javax.crypto.SecretKey} to
	 *      be used in the operations.
	 * @param iv
	 *      The initialization vector used in the operations, or {@code null}
	 *      if not used.
	 * @param ivLength
	 * 		Length of the Initialization Vector.
	 * @param tagLength
	 * 		Length of the authentication tag, or {@code 0} if authentication tag
	 * 		is not used.
	 * @return
	 *      The {@link ej.sni.util.NativeResourceId} of the
	 *      resource wrapping the {@code Cipher}
	 * 		in {@link CipherResource}.
	 * @throws NativeException
	 * 			when some generic native error occurs.
	 */
	public static int nativeInit(
			final int nativeTransformationId,
			final boolean decrypting,
			final int nativeKeyId,
			final byte[] iv,
			final int ivLength,
			final int tagLength)
	throws NativeException {
		final NativeInterface ni = HIL.getInstance();
		final AlgorithmParameterSpec cipherSpecs;

		// GCM parameters (cipher) mandatory when decrypting AEAD content.
		// nativeKeyId must refer to a SecretKeyResource, such as one registered by
		// NativeSecretKey.nativeCreate or the key store. Any other resource type fails the cast.
		final SecretKeyResource resource = ((SecretKeyResource) ni.getNativeResource(nativeKeyId).getResource());
		final SecretKey key = resource.instance;
		if (nativeTransformationId == AES_GCM_ID) {
			// tagLength arrives in bytes, but GCMParameterSpec takes bits, so a 16-byte tag
			// becomes 128. The first ivLength bytes of iv are used as the IV.
			cipherSpecs = new GCMParameterSpec(tagLength*Byte.SIZE, iv, 0, ivLength);
		} else {
			// CBC, CTR and DESede/CBC all take a plain IV here.
			cipherSpecs = new IvParameterSpec(iv, 0, ivLength);
		}

		ni.notifySuspendStart();
		try {
			// An unknown ID throws IllegalArgumentException, which is not wrapped in
			// NativeException.
			final Cipher cipher  = Cipher.getInstance(getTransformationName(nativeTransformationId));
			if (decrypting) {
				cipher.init(Cipher.DECRYPT_MODE, key, cipherSpecs);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, key, cipherSpecs);
			}
			// The initialized Cipher is reachable only through the registered resource. Later
			// calls pass the returned ID as nativeId, and nativeClose releases it.
			return ni.registerNativeResource(new CipherResource(cipher)).getResourceId();
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
			// Every lookup and init failure becomes the generic -1 code, with the cause kept
			// attached.
			throw new NativeException(RET_ERROR, null, e);
		} finally {
			ni.notifySuspendEnd();
		}
	}

	/**
	 * Decrypts or wrap the content of <i>input</i> and writes the output at the
	 * <i>output</i> offset.
	 * <p>
	 * All the first {@code encrypted_length} bytes of the <i>encrypted_data</i>
	 * will be decrypted to the <i>output</i> buffer at offset <i>output_pos</i>.
	 * <p>
	 * If the cipher has completed or no encrypted data has been added to it,
	 * this function returns an error.
	 *
	 * @param nativeTransformationId
	 *      An ID received by J2SE
	 *      {@link #nativeGetTransformationDescription(byte[], byte[])}
	 *      function.
	 * @param nativeId
	 *      The {@code NativeResourceId} of the
	 *      {@link CipherResource} to be used to decrypt the data.
	 * @param encryptedData
	 *      The buffer of data which must be decrypted.
	 * @param encryptedOffset
	 *      The offset to start decryption from the buffer.
	 * @param encryptedLength
	 *      The amount of bytes to decrypt.
	 * @param outputData
	 *      The output buffer to receive the decrypted data.
	 * @param outputOffset
	 *      The offset on the <i>output</i> where to write the decrypted data.
	 * @return
	 *      {@code -3} if the authentication tag for the AEAD content was
	 * 		not valid, or the amount of bytes written to the output buffer.
	 * @throws NativeException
	 * 			when some generic native error occurs.
	 */
	public static int nativeDecrypt(
			final int nativeTransformationId,
			final int nativeId,
			final byte[] encryptedData, final int encryptedOffset, final int encryptedLength,
			final byte[] outputData, final int outputOffset)
	throws NativeException {
		try {
			final CipherResource res = ((CipherResource) HIL.getInstance().getNativeResource(nativeId).getResource());
			// One doFinal processes the whole input and returns the cipher to its initialized
			// state. For GCM, the last tagLength bytes of the input are the tag.
			final int result = res.instance.doFinal(encryptedData, encryptedOffset, encryptedLength, outputData, outputOffset);
			// Only the bytes actually produced are flushed, starting at outputOffset.
			HIL.getInstance().flushContent(outputData, outputOffset, result);
			return result;
		} catch (final AEADBadTagException e) {
			// A failed tag check is returned as -3 rather than thrown, so the caller can tell it
			// apart from other failures. AEADBadTagException extends BadPaddingException, so this
			// catch has to stay ahead of the next one.
			return RET_AEAD_AUTH;
		} catch (ShortBufferException | IllegalBlockSizeException | BadPaddingException e) {
			throw new NativeException(RET_ERROR, null, e);
		}
	}

	/**
	 * Encrypts or wraps the content of <i>input</i> and writes the output at the
	 * <i>output</i> offset.
	 * <p>
	 * All the first {@code clear_data_length} bytes of the <i>clear_data</i>
	 * will be encrypted to the <i>output</i> buffer at offset <i>output_pos</i>.
	 * <p>
	 * If the cipher has completed or no clear data has been added to it,
	 * this function returns an error.
	 *
	 * @param nativeTransformationId
	 *      An ID received by J2SE
	 *      {@link #nativeGetTransformationDescription(byte[], byte[])}
	 *      function.
	 * @param nativeId
	 *      The {@code NativeResourceId} of the
	 *      {@link CipherResource} to be used to encrypt the data.
	 * @param clearData
	 *      The buffer of data which must be encrypted.
	 * @param clearOffset
	 *      The offset to start encryption from the buffer.
	 * @param clearLength
	 *      The amount of bytes to encrypt.
	 * @param encryptedData
	 *      The output buffer to receive the encrypted data.
	 * @param encryptedOffset
	 *      The offset on the <i>output</i> where to write the encrypted data.
	 * @return The amount of bytes encrypted in the {@code output}
	 *         buffer.
	 * @throws NativeException
	 *      when some generic native error occurs.
	 */
	public static int nativeEncrypt(
			final int nativeTransformationId,
			final int nativeId,
			final byte[] clearData, final int clearOffset, final int clearLength,
			final byte[] encryptedData, final int encryptedOffset)
	throws NativeException {
		int result;
		try {
			final CipherResource res = ((CipherResource) HIL.getInstance().getNativeResource(nativeId).getResource());
			// For GCM the output also carries the tag. With a 16-byte tag, 32 bytes of clear text
			// give 48 bytes of output, so the output buffer must allow for it.
			result = res.instance.doFinal(clearData, clearOffset, clearLength, encryptedData, encryptedOffset);
			HIL.getInstance().flushContent(encryptedData, encryptedOffset, result);
		} catch (final ShortBufferException | IllegalBlockSizeException | BadPaddingException e) {
			throw new NativeException(RET_ERROR, null, e);
		}
		return result;
	}

	/**
	 * Destroys the native resources associated to the
	 * specified {@code resourceId}.
	 * <p>
	 * @param nativeTransformationId
	 *      An ID received by J2SE
	 *      {@link #nativeGetTransformationDescription(byte[], byte[])}
	 *      function.
	 * @param nativeId
	 *      The {@link NativeResourceId} of the
	 *      resource to be released.
	 * @throws NativeException when the native resources cannot be released.
	 * @see NativeResourceClose
	 * @see ResourceCloseCallback
	 */
	public static void nativeClose(final int nativeTransformationId, final int nativeId) throws NativeException {
		try {
			// The finally block unregisters the ID even when closing the wrapped object fails.
			HIL.getInstance().getNativeResource(nativeId).getResource().close();
		} catch (final IOException e) {
			throw new NativeException(RET_ERROR, e.getMessage(), e);
		} finally {
			HIL.getInstance().unregisterNativeResource(nativeId);
		}
	}

	/**
	 * Returns the identifier of the native resource close function.
	 *
	 * @param nativeTransformationId
	 *      An ID received by J2SE
	 *      {@link #nativeGetTransformationDescription(byte[], byte[])}
	 *      function.
	 * @return
	 *      The ID of the native resource close function.
	 * @throws NativeException when some generic native error occurs.
	 */
	public static int nativeGetCloseId(final int nativeTransformationId) throws NativeException {
		// Every resource type shares the same close function ID, and the transformation ID is
		// ignored.
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}

	/**
	 * Inverse of the ID assignment in nativeGetTransformationDescription; the two must change
	 * together.
	 */
	private static String getTransformationName(final int nativeTransformationId) {
		String name;
		switch (nativeTransformationId) {
		case AES_CBC_ID:
			name = AES_CBC_NO_PADDING;
			break;
		case AES_GCM_ID:
			name = AES_GCM_NO_PADDING;
			break;
		case DES_EDE_ID:
			name = DES_EDE_CBC_NO_PADDING;
			break;
		case AES_CTR_ID:
			name = AES_CTR_NO_PADDING;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return name;
	}

}
