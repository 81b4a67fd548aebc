package ej.crypto.mock;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.List;

/**
 * The key store behind {@link ej.crypto.sni.ExternalKeyStoreNatives}: a key store file of the
 * default type, named by the {@value #PATH_PROPERTY} system property.
 */
public class ExternalKeyStore {

	/**
	 * System property naming the key store file.
	 */
	public static final String PATH_PROPERTY = "com.bravetor.security.keystore.path"; //$NON-NLS-1$

	private static final ExternalKeyStore INSTANCE = new ExternalKeyStore();

	/**
	 * The loaded store, or {@code null} before the first successful login.
	 */
	private KeyStore keyStore;

	private ExternalKeyStore() {
		// singleton
	}

	/**
	 * Gets the key store.
	 *
	 * @return the one instance.
	 */
	public static ExternalKeyStore getInstance() {
		return INSTANCE;
	}

	/**
	 * Loads the key store file with the given password.
	 *
	 * @param password
	 * 		The store password.
	 * @throws KeyStoreException
	 * 		when the default key store type is not available.
	 * @throws NoSuchAlgorithmException
	 * 		when the store's integrity algorithm is not available.
	 * @throws CertificateException
	 * 		when a certificate of the store cannot be loaded.
	 * @throws IOException
	 * 		when the property is not set, the file cannot be read or the password is wrong.
	 */
	public void login(final char[] password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		final String path = System.getProperty(PATH_PROPERTY);
		if (path == null) {
			throw new IOException("The system property " + PATH_PROPERTY + " is not set"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream input = new FileInputStream(path)) {
			store.load(input, password);
		}
		this.keyStore = store;
	}

	/**
	 * Lists the aliases of the store.
	 *
	 * @return the aliases, in the store's order.
	 * @throws KeyStoreException
	 * 		when the store is not loaded.
	 */
	public List<String> aliases() throws KeyStoreException {
		return Collections.list(getLoadedStore().aliases());
	}

	/**
	 * Gets the key of an entry: the entry's own key, or the certificate's public key for a
	 * trusted-certificate entry.
	 *
	 * @param alias
	 * 		The entry's alias.
	 * @param password
	 * 		The password protecting the key.
	 * @return the key, or {@code null} for an unknown alias.
	 * @throws UnrecoverableKeyException
	 * 		when the key cannot be recovered, as with a wrong password.
	 * @throws KeyStoreException
	 * 		when the store is not loaded.
	 * @throws NoSuchAlgorithmException
	 * 		when the key's protection algorithm is not available.
	 */
	public Key getKey(final String alias, final char[] password)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		final KeyStore store = getLoadedStore();
		if (store.isCertificateEntry(alias)) {
			return store.getCertificate(alias).getPublicKey();
		}
		return store.getKey(alias, password);
	}

	/**
	 * Gets the certificate of an entry.
	 *
	 * @param alias
	 * 		The entry's alias.
	 * @return the certificate, or {@code null} when there is none.
	 * @throws KeyStoreException
	 * 		when the store is not loaded.
	 */
	public Certificate getCertificate(final String alias) throws KeyStoreException {
		return getLoadedStore().getCertificate(alias);
	}

	/**
	 * Gets the certificate chain of a private key entry.
	 *
	 * @param alias
	 * 		The entry's alias.
	 * @return the chain, or {@code null} when there is none.
	 * @throws KeyStoreException
	 * 		when the store is not loaded.
	 */
	public Certificate[] getCertificateChain(final String alias) throws KeyStoreException {
		return getLoadedStore().getCertificateChain(alias);
	}

	private KeyStore getLoadedStore() throws KeyStoreException {
		final KeyStore store = this.keyStore;
		if (store == null) {
			throw new KeyStoreException("Uninitialized keystore: login first"); //$NON-NLS-1$
		}
		return store;
	}
}
