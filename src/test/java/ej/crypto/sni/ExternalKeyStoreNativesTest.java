/*
 * Tests the key store and key agreement natives on a real store file built once with keytool. The
 * class setup creates the store and keeps a separately loaded KeyStore as the reference for
 * expected values. It also points the path property at the file and logs in, because each native
 * reads from the logged-in store. Aliases, passwords and algorithm names go in as NUL-terminated
 * bytes. Keys, certificates and chains come back as integer handles, with -1 when not found, and
 * the tests compare their contents with the reference store.
 */
package ej.crypto.sni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenreren.support.security.cipher.NativeCipherSpi;

import ej.crypto.mock.ExternalKeyStore;
import ej.sni.NativeException;
import ej.sni.NativeIOException;
import ej.sni.SNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 7 to 12: the key store and key agreement, called as the host calls them, on a store made
 * with keytool.
 */
public class ExternalKeyStoreNativesTest {

	/**
	 * Used as both the store password and every key password; callers pass clones so whatever the
	 * natives do with their array leaves this one intact.
	 */
	private static final char[] PASSWORD = "store-password".toCharArray();
	/**
	 * Ten aliases in all: five key pairs, four re-imported certificates and one AES key, which is
	 * exactly what the setup creates.
	 */
	private static final Set<String> ALIASES = new HashSet<>(Arrays.asList("ca", "ec1", "ec2", "dh1", "dh2",
			"ec1-cert", "ec2-cert", "dh1-cert", "dh2-cert", "aes"));

	/**
	 * Folder of the key store.
	 */
	@ClassRule
	public static final TemporaryFolder FOLDER = new TemporaryFolder();

	private static File store;
	private static KeyStore expected;

	private static void keytool(final String... args) throws Exception {
		// The command is the tool path, then the arguments, then the four store options. Example:
		// 10 arguments give 15 slots, with the arguments in 1 to 10 and the options in 11 to 14.
		final String[] command = new String[args.length + 5];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		System.arraycopy(new String[] { "-keystore", store.getPath(), "-storepass", new String(PASSWORD) }, 0,
				command, args.length + 1, 4);
		// Output is appended to a log in the temporary folder. A non-zero exit fails the setup,
		// with the arguments as the message.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(FOLDER.getRoot(), "keytool.log"))).start();
		assertEquals(Arrays.toString(args), 0, process.waitFor());
	}

	/**
	 * Makes the store: an EC CA, EC and DH private keys, their certificates as trusted entries and
	 * an AES key; then logs in.
	 */
	@BeforeClass
	public static void makeStoreAndLogIn() throws Exception {
		store = new File(FOLDER.getRoot(), "store.p12");
		// The bc:c extension marks ca as a certificate authority so it can sign the ec1 and DH
		// certificates.
		keytool("-genkeypair", "-alias", "ca", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=ca", "-ext", "bc:c");
		// Signed by ca, so ec1's chain holds two certificates, as the chain test expects; ec2
		// stays self-signed.
		keytool("-genkeypair", "-alias", "ec1", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=ec1", "-signer", "ca");
		keytool("-genkeypair", "-alias", "ec2", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=ec2");
		for (final String alias : new String[] { "dh1", "dh2" }) {
			// DH keys cannot sign, so ca issues each DH pair's certificate.
			keytool("-genkeypair", "-alias", alias, "-keyalg", "DH", "-keysize", "2048", "-dname", "CN=" + alias, "-signer", "ca");
		}
		for (final String alias : new String[] { "ec1", "ec2", "dh1", "dh2" }) {
			final String file = new File(FOLDER.getRoot(), alias + ".cer").getPath();
			keytool("-exportcert", "-alias", alias, "-file", file);
			// Each certificate is re-imported as a trusted entry named alias-cert. Key lookup on
			// such an entry yields its public key, which key agreement needs.
			keytool("-importcert", "-noprompt", "-alias", alias + "-cert", "-file", file);
		}
		keytool("-genseckey", "-alias", "aes", "-keyalg", "AES", "-keysize", "128");

		// This independent load gives the reference bytes the certificate tests compare against.
		expected = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream input = new FileInputStream(store)) {
			expected.load(input, PASSWORD);
		}
		// The property must be set before login, which reads the file path from it.
		System.setProperty(ExternalKeyStore.PATH_PROPERTY, store.getPath());
		ExternalKeyStoreNatives.login(PASSWORD.clone());
	}

	private static byte[] cString(final String string) {
		return (string + '\0').getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] certificateData(final int certificateId) {
		final byte[] data = new byte[ExternalKeyStoreNatives.getCertificateSize(certificateId)];
		ExternalKeyStoreNatives.getCertificateData(certificateId, data);
		return data;
	}

	private static int keyId(final String alias) {
		return ExternalKeyStoreNatives.getKeyId(cString(alias), PASSWORD.clone());
	}

	/**
	 * Job 7: a wrong password and a missing path fail; the right password logs in.
	 */
	@Test
	public void logsInWithTheRightPasswordOnly() throws Exception {
		try {
			ExternalKeyStoreNatives.login("wrong".toCharArray());
			fail("wrong password accepted");
		} catch (final NativeIOException e) {
			// expected
		}
		// Without the property, login fails, and the cause's message names the property.
		System.clearProperty(ExternalKeyStore.PATH_PROPERTY);
		try {
			ExternalKeyStoreNatives.login(PASSWORD.clone());
			fail("logged in without a key store path");
		} catch (final NativeIOException e) {
			assertTrue(e.getCause().getMessage().contains(ExternalKeyStore.PATH_PROPERTY));
		} finally {
			// The path is restored even if the check fails, so the other tests still find the
			// store.
			System.setProperty(ExternalKeyStore.PATH_PROPERTY, store.getPath());
		}
		// Ends with a successful login, so the store stays loaded for whichever test runs next.
		ExternalKeyStoreNatives.login(PASSWORD.clone());
	}

	/**
	 * Job 8: every alias by index, present and absent names, a buffer too short.
	 */
	@Test
	public void listsAliases() {
		final int size = ExternalKeyStoreNatives.size();
		final Set<String> aliases = new HashSet<>();
		for (int i = 0; i < size; i++) {
			// 16 bytes fit the longest alias plus its NUL: "dh2-cert" needs 9.
			final byte[] alias = new byte[16];
			assertEquals(0, ExternalKeyStoreNatives.getAlias(i, alias));
			aliases.add(SNI.toJavaString(alias));
		}
		assertEquals(ALIASES, aliases);
		assertTrue(ExternalKeyStoreNatives.containsAlias(cString("dh2-cert")));
		assertFalse(ExternalKeyStoreNatives.containsAlias(cString("absent")));
		// One byte cannot hold any alias and its terminator; the shortest, "ca", needs 3, so the
		// call returns -1.
		assertEquals(-1, ExternalKeyStoreNatives.getAlias(0, new byte[1]));
	}

	/**
	 * Job 9: private, public and secret keys with their types and algorithms; the secret key
	 * keys a cipher.
	 */
	@Test
	public void getsKeys() throws NativeException {
		// Each row is an alias, the type code the natives must report and the algorithm name: a
		// private key, a public key from a certificate entry and a secret key.
		final String[][] cases = { { "ec1", "1", "EC" }, { "dh1-cert", "2", "DH" }, { "aes", "3", "AES" } };
		for (final String[] c : cases) {
			final int keyId = keyId(c[0]);
			assertEquals(c[0], Integer.parseInt(c[1]), ExternalKeyStoreNatives.getKeyType(keyId));
			// 8 bytes hold each expected name and its NUL.
			final byte[] algorithm = new byte[8];
			ExternalKeyStoreNatives.getKeyAlgorithm(keyId, algorithm);
			assertEquals(c[0], c[2], SNI.toJavaString(algorithm));
		}
		assertEquals(-1, keyId("absent"));

		final int transformation = NativeCipherSpi.nativeGetTransformationDescription(cString("AES/CBC/NoPadding"), new byte[12]);
		final byte[] iv = new byte[16];
		// The store's AES entry is used as a cipher key, so key IDs from the store and from
		// nativeCreate share one ID space.
		final int cipherId = NativeCipherSpi.nativeInit(transformation, false, keyId("aes"), iv, iv.length, 0);
		// One 16-byte block in CBC with NoPadding gives exactly 16 bytes.
		assertEquals(16, NativeCipherSpi.nativeEncrypt(transformation, cipherId, iv, 0, 16, new byte[16], 0));
	}

	/**
	 * Job 10: a certificate's encoded bytes; an unknown alias gives -1.
	 */
	@Test
	public void getsCertificates() throws Exception {
		final int certificateId = ExternalKeyStoreNatives.getCertificateHandle(cString("ec2-cert"));
		// The handle's bytes must match the reference store's encoding of the same certificate.
		assertArrayEquals(expected.getCertificate("ec2-cert").getEncoded(), certificateData(certificateId));
		assertEquals(-1, ExternalKeyStoreNatives.getCertificateHandle(cString("absent")));
	}

	/**
	 * Job 11: a chain of two, certificate by certificate.
	 */
	@Test
	public void getsCertificateChains() throws Exception {
		final int chainId = ExternalKeyStoreNatives.getCertificateChainHandle(cString("ec1"));
		final Certificate[] chain = expected.getCertificateChain("ec1");
		// ec1's certificate plus ca's make 2.
		assertEquals(2, ExternalKeyStoreNatives.getCertificateChainLength(chainId));
		for (int i = 0; i < chain.length; i++) {
			// Each chain entry yields a certificate handle, which certificateData reads through
			// the same size and data calls as a single certificate.
			assertArrayEquals(chain[i].getEncoded(), certificateData(ExternalKeyStoreNatives.getCertificateFromChain(chainId, i)));
		}
	}

	/**
	 * Job 12: ECDH and DH give one secret both ways; an unknown algorithm gives -1.
	 */
	@Test
	public void agreesOnSecrets() {
		final String[][] cases = { { "ECDH", "ec1", "ec2" }, { "DH", "dh1", "dh2" } };
		for (final String[] c : cases) {
			final int algorithmId = KeyAgreementNatives.getAlgorithmId(cString(c[0]));
			final int first = keyId(c[1]);
			final int second = keyId(c[2]);
			// The other party's public key comes from its trusted certificate entry, not from its
			// private key entry.
			final int secondPublic = keyId(c[2] + "-cert");
			final int maxSize = KeyAgreementNatives.getMaxSize(algorithmId, first, secondPublic);
			if ("ECDH".equals(c[0])) {
				// On secp256r1 the shared secret is 32 bytes; the DH size is not pinned.
				assertEquals(32, maxSize);
			}
			final byte[] one = new byte[maxSize];
			final byte[] two = new byte[maxSize];
			final int length = KeyAgreementNatives.generateSecret(algorithmId, first, secondPublic, one);
			assertTrue(c[0], length > 0 && length <= maxSize);
			// Swapping roles, with the second private key and the first's public key, must give
			// the same length and the same bytes.
			assertEquals(c[0], length, KeyAgreementNatives.generateSecret(algorithmId, second, keyId(c[1] + "-cert"), two));
			assertArrayEquals(c[0], one, two);
		}
		// An unknown agreement name gives -1 instead of throwing.
		assertEquals(-1, KeyAgreementNatives.getAlgorithmId(cString("NoSuchAgreement")));
	}
}
