package ej.crypto.sni;

import com.fenreren.hil.HIL;
import com.fenreren.support.security.hil.resource.CertificateChainResource;
import com.fenreren.support.security.hil.resource.CertificateResource;
import com.fenreren.support.security.hil.resource.KeyPairResource;
import com.fenreren.support.security.hil.resource.SecretKeyResource;

import ej.crypto.mock.ExternalKeyStore;
import ej.sni.NativeIOException;
import ej.sni.SNI;

import java.io.Closeable;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

/**
 * Native interface for ExternalKeyStore
 */
public class ExternalKeyStoreNatives {

	/**
	 * Key type codes returned to the native layer by getKeyType.
	 */
	private static final int KEY_TYPE_PRIVATE = 1;
	private static final int KEY_TYPE_PUBLIC = 2;
	private static final int KEY_TYPE_SECRET = 3;

	private static final int SUCCESS = 0;
	private static final int ERROR = -1;

	/**
	 * Setting this system property prints caught exceptions to standard output; otherwise failures
	 * show up only as return codes.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("com.bravetor.security.keystore.debug"); //$NON-NLS-1$

	private ExternalKeyStoreNatives() {
		// hide
	}

	/**
	 * Login to the keystore.
	 *
	 * @param chars
	 * 		Pointer to the password string
	 * @throws NativeIOException
	 * 			Throw when some error occurs during login.
	 */
	public static void login(final char[] chars) throws NativeIOException {
		// Pulls the native-side password into the Java array before it is read. A null password is
		// passed on unchanged.
		if (chars != null) {
			HIL.getInstance().refreshContent(chars);
		}

		// Suspend start and end bracket the store access, and the finally block keeps them paired
		// on every path.
		HIL.getInstance().notifySuspendStart();
		try {
			ExternalKeyStore.getInstance().login(chars);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			if (DEBUG) {
				e.printStackTrace(System.out);
			}
			// Every login failure becomes one I/O error code, with the cause kept attached.
			throw new NativeIOException(ERROR, "An error occurred with login", e); //$NON-NLS-1$
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}

	/**
	 * Gets the store size.
	 *
	 * @return The store size
	 */
	public static int size() {
		try {
			// Store failures are thrown unchecked here, because the method has no error code to
			// return.
			return ExternalKeyStore.getInstance().aliases().size();
		} catch (final KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gets the alias at the given position in the store.
	 *
	 * @param atIndex
	 * 		Position in the store
	 * @param bytes
	 * 		Result buffer
	 * @return {@code 0} on success, or {@code -1} if the alias is null or
	 * 	does not fit, with its terminating zero, in the {@code bytes} buffer.
	 */
	public static int getAlias(final int atIndex, final byte[] bytes) {
		HIL.getInstance().notifySuspendStart();
		try {
			// Aliases are indexed by their position in the store's alias list, from 0 to size() -
			// 1.
			final String alias = ExternalKeyStore.getInstance().aliases().get(atIndex);
			// Returns -1, writing nothing, when the alias and its terminating zero do not fit in the
			// buffer.
			return sniToCString(alias, bytes);
		} catch (final KeyStoreException e) {
			throw new IllegalStateException(e);
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}

	/**
	 * Returns true if the given alias exists.
	 *
	 * @param alias
	 * 		The alias to search
	 * @return true if the given alias exists
	 */
	public static boolean containsAlias(final byte[] alias) {
		try {
			final String name = SNI.toJavaString(alias);
			return ExternalKeyStore.getInstance().aliases().contains(name);
		} catch (final KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gets the key referenced by the given alias.
	 *
	 * @param alias
	 * 		The key alias
	 * @param passwordChars
	 * 		The password to recover the key (or {@code null} if the key is not
	 * 		protected by a passphrase)
	 * @return the key resource identifier, or {@code -1} on error
	 */
	public static int getKeyId(final byte[] alias, final char[] passwordChars) {
		Key key = null;
		if (passwordChars != null) {
			HIL.getInstance().refreshContent(passwordChars);
		}
		HIL.getInstance().notifySuspendStart();
		try {
			final String name = SNI.toJavaString(alias);
			// A null password is passed as is, for keys without a passphrase.
			key = ExternalKeyStore.getInstance().getKey(name, passwordChars);
		} catch (final UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
			if (DEBUG) {
				e.printStackTrace(System.out);
			}
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}

		final Closeable nativeResource;
		// A private or public key goes into a half-filled KeyPair, so getKeyType and key agreement
		// handle both through KeyPairResource. A null key from the store reaches the error branch.
		if (key instanceof PrivateKey) {
			nativeResource = new KeyPairResource(new KeyPair(null, (PrivateKey) key));
		} else if (key instanceof PublicKey) {
			nativeResource = new KeyPairResource(new KeyPair((PublicKey) key, null));
		} else if (key instanceof SecretKey) {
			nativeResource = new SecretKeyResource((SecretKey) key);
		} else {
			if (DEBUG) {
				System.out.println("Unsupported Key Type: " + (key != null ? key.getClass().getName() : "null")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return ERROR;
		}
		return HIL.getInstance().registerNativeResource(nativeResource).getResourceId();
	}

	/**
	 * Gets the key type.
	 *
	 * @param keyId
	 * 		The key identifier
	 * @return the key type ({@value #KEY_TYPE_PRIVATE} private, {@value #KEY_TYPE_PUBLIC} public, {@value #KEY_TYPE_SECRET} secret)
	 */
	public static int getKeyType(final int keyId) {
		final Closeable nativeResource = HIL.getInstance().getNativeResource(keyId).getResource();

		final int result;
		if (nativeResource instanceof KeyPairResource) {
			final KeyPair keyPair = ((KeyPairResource) nativeResource).instance;
			// The private half is checked first, so a pair holding both halves reports private.
			if (keyPair.getPrivate() != null) {
				result = KEY_TYPE_PRIVATE;
			} else if (keyPair.getPublic() != null) {
				result = KEY_TYPE_PUBLIC;
			} else {
				throw new IllegalStateException();
			}
		} else if (nativeResource instanceof SecretKeyResource) {
			result = KEY_TYPE_SECRET;
		} else {
			throw new IllegalStateException();
		}
		return result;
	}

	/**
	 * Gets the key algorithm using a key identifier, it could be RSA, DSA or EC.
	 *
	 * @param keyId
	 * 		The key identifier
	 * @param pointer
	 * 		Result buffer
	 */
	public static void getKeyAlgorithm(final int keyId, final byte[] pointer) {
		final Closeable nativeResource = HIL.getInstance().getNativeResource(keyId).getResource();
		if (nativeResource instanceof KeyPairResource) {
			final KeyPair keyPair = ((KeyPairResource) nativeResource).instance;
			final PrivateKey privateKey;
			// The private key's algorithm wins. If the name does not fit, pointer is left
			// unwritten and no error is reported.
			if ((privateKey = keyPair.getPrivate()) != null) {
				sniToCString(privateKey.getAlgorithm(), pointer);
			} else {
				final PublicKey publicKey;
				if ((publicKey = keyPair.getPublic()) != null) {
					sniToCString(publicKey.getAlgorithm(), pointer);
				} else {
					throw new IllegalStateException();
				}
			}
		} else if (nativeResource instanceof SecretKeyResource) {
			final SecretKey secretKey = ((SecretKeyResource) nativeResource).instance;
			sniToCString(secretKey.getAlgorithm(), pointer);
		} else {
			throw new IllegalStateException();
		}

	}

	/**
	 * Gets the certificate referenced by the specified alias.
	 *
	 * @param alias
	 * 		Name of the certificate
	 * @return the certificate resource identifier
	 */
	public static int getCertificateHandle(final byte[] alias) {
		HIL.getInstance().notifySuspendStart();
		try {
			final String name = SNI.toJavaString(alias);
			final Certificate certificate = ExternalKeyStore.getInstance().getCertificate(name);
			// An unknown alias yields null from the store, which is reported as -1.
			if (certificate == null) {
				return ERROR;
			}
			// return output pointer resource
			final Closeable nativeResource = new CertificateResource(
					certificate.getEncoded());
			// Only the encoded bytes are kept; getCertificateSize and getCertificateData read them
			// back through this ID.
			return HIL.getInstance().registerNativeResource(nativeResource).getResourceId();
		} catch (KeyStoreException | CertificateEncodingException e) {
			if (DEBUG) {
				e.printStackTrace(System.out);
			}
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}

	/**
	 * Gets the certificate encoded data size.
	 *
	 * @param certResourceId
	 * 		The certificate identifier
	 * @return the certificate encoded data size.
	 */
	public static int getCertificateSize(final int certResourceId) {
		final CertificateResource resource = (CertificateResource) HIL.getInstance().getNativeResource(certResourceId).getResource();
		// Lets the native side size the buffer it passes to getCertificateData.
		return resource.getEncoded().length;
	}

	/**
	 * Gets the encoded certificate.
	 *
	 * @param certResourceId
	 * 		The certificate identifier
	 * @param bytes
	 * 		Destination buffer for encoded data
	 */
	public static void getCertificateData(final int certResourceId, final byte[] bytes) {
		final CertificateResource resource = (CertificateResource) HIL.getInstance().getNativeResource(certResourceId).getResource();
		final byte[] sourceBytes = resource.getEncoded();
		// bytes must hold at least getCertificateSize bytes, or arraycopy throws.
		System.arraycopy(sourceBytes, 0, bytes, 0, sourceBytes.length);
		HIL.getInstance().flushContent(bytes);
	}

	/**
	 * Gets the certificate chain referenced by the specified alias.
	 *
	 * @param alias
	 * 		Name of the certificate
	 * @return the certificate resource identifier
	 */
	public static int getCertificateChainHandle(final byte[] alias) {
		HIL.getInstance().notifySuspendStart();
		try {
			final String name = SNI.toJavaString(alias);
			final Certificate[] certificateChain = ExternalKeyStore.getInstance().getCertificateChain(name);
			// A null chain is reported as -1.
			if (certificateChain == null) {
				return ERROR;
			}
			final Closeable nativeResource = new CertificateChainResource(certificateChain);
			return HIL.getInstance().registerNativeResource(nativeResource).getResourceId();
		} catch (final KeyStoreException e) {
			if (DEBUG) {
				e.printStackTrace(System.out);
			}
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}

	/**
	 * Gets the chain length.
	 *
	 * @param certChainResourceId
	 * 		Certificate chain ID
	 * @return the chain length
	 */
	public static int getCertificateChainLength(final int certChainResourceId) {
		final CertificateChainResource resource = (CertificateChainResource) HIL.getInstance().getNativeResource(certChainResourceId).getResource();
		return resource.getSize();
	}

	/**
	 * Gets the certificate identifier at the position given in parameter.
	 *
	 * @param certChainResourceId
	 * 		Certificate chain ID
	 * @param atIndex
	 * 		Certificate position
	 * @return the certificate identifier
	 */
	public static int getCertificateFromChain(final int certChainResourceId, final int atIndex) {
		HIL.getInstance().notifySuspendStart();
		try {
			final CertificateChainResource chainResource = (CertificateChainResource) HIL.getInstance().getNativeResource(certChainResourceId).getResource();
			// Each call registers a new certificate resource, so repeated calls for the same index
			// return distinct IDs.
			final Certificate certificate = chainResource.getCertificate(atIndex);
			// Return output pointer resource
			final Closeable nativeResource = new CertificateResource(certificate.getEncoded());
			return HIL.getInstance().registerNativeResource(nativeResource).getResourceId();
		} catch (final CertificateEncodingException e) {
			if (DEBUG) {
				e.printStackTrace(System.out);
			}
			return ERROR;
		} finally {
			HIL.getInstance().notifySuspendEnd();
		}
	}

	/**
	 * Returns 0 on success and -1 for a null string or when the characters and the terminating zero
	 * do not fit in the buffer.
	 */
	private static int sniToCString(final String string, final byte[] buffer) {
		final int status;
		if ((string == null) || (string.length() >= buffer.length)) {
			status = ERROR;
		} else {
			SNI.toCString(string, buffer);
			HIL.getInstance().flushContent(buffer);
			status = SUCCESS;
		}
		return status;
	}
}
