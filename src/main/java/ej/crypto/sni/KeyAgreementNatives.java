package ej.crypto.sni;

import com.fenreren.hil.HIL;
import com.fenreren.support.security.hil.resource.KeyPairResource;

import ej.sni.SNI;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyAgreement;

/**
 * Native interface for KeyAgreement
 */
public class KeyAgreementNatives {

	private static final int ERROR = -1;

	private static final boolean DEBUG = Boolean.getBoolean("com.bravetor.security.keyagreement.debug"); //$NON-NLS-1$

	/**
	 * One shared KeyAgreement per algorithm name. The list index is the algorithm ID, so entries
	 * are only appended and never removed or reordered.
	 */
	private static final List<KeyAgreement> ALGORITHMS = new ArrayList<>();

	private KeyAgreementNatives() {
	}

	/**
	 * Gets algorithm identifier from its name and allocate a new {@link KeyAgreement}
	 * if necessary.
	 *
	 * @param algorithmName
	 * 			  The algorithm name
	 * @return the algorithm identifier, or {@value #ERROR} if the algorithm is not supported
	 */
	public static int getAlgorithmId(final byte[] algorithmName) {
		final String algorithmString = SNI.toJavaString(algorithmName);
		// Looks up the exact algorithm name, so a repeated name returns its existing ID instead of
		// allocating again.
		for (int i = 0, c = ALGORITHMS.size(); i < c; i++) {
			final KeyAgreement candidate = ALGORITHMS.get(i);
			if (candidate.getAlgorithm().equals(algorithmString)) {
				return i;
			}
		}

		try {
			final KeyAgreement keyAgreement = KeyAgreement.getInstance(algorithmString);
			// The ID is the index the new entry takes: with two entries cached, the third
			// algorithm gets 2.
			final int algorithmId = ALGORITHMS.size();
			ALGORITHMS.add(keyAgreement);
			return algorithmId;
		} catch (final NoSuchAlgorithmException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			return ERROR;
		}
	}

	/**
	 * Gets the expected shared secret size.
	 *
	 * @param algorithmId      The algorithm identifier
	 * @param privateKeyHandle The private key native handle
	 * @param publicKeyHandle  The public key native handle
	 * @return the maximum shared secret size
	 */
	public static int getMaxSize(final int algorithmId, final int privateKeyHandle, final int publicKeyHandle) {
		final String algorithm = ALGORITHMS.get(algorithmId).getAlgorithm();

		// Defaults to 256 bytes; ECDH uses the byte size of the curve order.
		final int result;
		switch (algorithm) {
		case "DH":
			result = 256;
			break;
		case "ECDH":
			// Byte length of the order, rounded up.
			final KeyPair keyPair = ((KeyPairResource) HIL.getInstance().getNativeResource(privateKeyHandle).getResource()).instance;
			final ECPrivateKey key = (ECPrivateKey) keyPair.getPrivate();
			final BigInteger order = key.getParams().getOrder();
			// Ceiling division by 8: a 256-bit order gives 32 bytes, and a 521-bit order gives 66.
			result = (order.bitLength() + (Byte.SIZE - 1)) / Byte.SIZE;
			break;
		default:
			result = 256;
		}
		return result;

	}

	/**
	 * Generate the shared secret and write it into the secret buffer.
	 *
	 * @param algorithmId
	 * 			  The algorithm identifier
	 * @param privateKeyHandle
	 * 			  The private key handle
	 * @param publicKeyHandle
	 * 			  The public key handle
	 * @param secretBuffer
	 * 			  The buffer receiving the secret
	 * @return the length of the generated secret if no error, or {@value #ERROR} otherwise
	 */
	public static int generateSecret(
		final int algorithmId, final int privateKeyHandle, final int publicKeyHandle,
		final byte[] secretBuffer) {
		// Both handles must refer to KeyPairResource objects; the private handle supplies its
		// private half and the public handle its public half.
		final KeyPair privateKeyPair = ((KeyPairResource) HIL.getInstance().getNativeResource(privateKeyHandle).getResource()).instance;
		final PrivateKey privateKey = privateKeyPair.getPrivate();

		final KeyPair publicKeyPair = ((KeyPairResource) HIL.getInstance().getNativeResource(publicKeyHandle).getResource()).instance;
		final PublicKey publicKey = publicKeyPair.getPublic();

		final KeyAgreement keyAgreement = ALGORITHMS.get(algorithmId);
		HIL.getInstance().notifySuspendStart();
		try {
			// init runs on every call because the instance is shared per algorithm, and init
			// resets it to the new private key.
			keyAgreement.init(privateKey);
			keyAgreement.doPhase(publicKey, true);
			// secretBuffer must hold at least the getMaxSize result, or generateSecret throws
			// ShortBufferException, which is reported as -1.
			final int secretLength = keyAgreement.generateSecret(secretBuffer, 0);

			// Flush the produced shared secret bytes.
			HIL.getInstance().flushContent(secretBuffer, 0, secretLength);
			return secretLength;
		} catch (GeneralSecurityException | IllegalStateException | ProviderException e) {
			if (DEBUG) {
				e.printStackTrace(System.out);
			}
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}
}
