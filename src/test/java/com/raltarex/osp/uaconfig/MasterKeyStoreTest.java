/*
 * Tests that building a PropertiesSupplier installs the AES key from a PKCS12 master key store,
 * whose path is given by a system property. The store password comes either from a system property
 * or from a supplier class named by another property. Before each test, a new random key is
 * written to a new store. assertKeysSet encrypts a known text with that key and checks that
 * CryptoUtils deciphers it back, which proves the constructor installed exactly this key.
 */
package com.raltarex.osp.uaconfig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltarex.ism.obfuscate.CryptoUtils;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The constructor sets the encryption keys from the master key store.
 */
class MasterKeyStoreTest extends ConfigTestBase {
	private static final char[] STORE_PASSWORD = "storepw".toCharArray();

	private SecretKey m_key;

	/** The password supplier class that the host may name. */
	public static class StorePasswordSupplier {
		public char[] getPassword(String name) {
			// Only this one name gets a password. The array is cloned so that a caller that
			// zero-fills its copy leaves STORE_PASSWORD intact for later tests.
			return "com.microfocus.ism.master-storepass".equals(name) ? STORE_PASSWORD.clone() : null;
		}
	}

	@BeforeEach
	void writeKeyStore() throws Exception {
		m_key = KeyGenerator.getInstance("AES").generateKey();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty store; setEntry would fail on a store that was never
		// loaded.
		keyStore.load(null, null);
		// The entry password equals the store password, so a reader that opens the key with the
		// store password can reach it.
		keyStore.setEntry("master", new KeyStore.SecretKeyEntry(m_key), new KeyStore.PasswordProtection(STORE_PASSWORD));
		Path file = dir.resolve("master.p12");
		try (OutputStream out = Files.newOutputStream(file)) {
			keyStore.store(out, STORE_PASSWORD);
		}
		System.setProperty("com.microfocus.ism.master-keystore", file.toString());
	}

	private void assertKeysSet() throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, m_key);
		// Plain "AES" picks the provider's default mode and padding; decipher must use the same
		// algorithm name for the round trip to match.
		String text = Base64.getEncoder().encodeToString(cipher.doFinal("plain".getBytes("UTF-8")));
		assertArrayEquals("plain".getBytes("UTF-8"), CryptoUtils.decipher(text));
	}

	@Test
	void storePasswordPropertySetsTheKeys() throws Exception {
		System.setProperty("com.microfocus.ism.osp-conf.master-storepass", "storepw");
		new PropertiesSupplier();
		assertKeysSet();
	}

	@Test
	void passwordSupplierClassSetsTheKeys() throws Exception {
		System.setProperty("com.microfocus.ism.password-supplier", StorePasswordSupplier.class.getName());
		// The property holds a wrong password, yet the keys are set, so the named supplier class
		// wins over the property.
		System.setProperty("com.microfocus.ism.osp-conf.master-storepass", "wrong");
		new PropertiesSupplier();
		assertKeysSet();
	}

	@Test
	void missingOrWrongPasswordThrows() {
		// Here no password property is set in this test. A missing password and a wrong password
		// must both surface from the constructor as IllegalStateException.
		assertThrows(IllegalStateException.class, PropertiesSupplier::new);
		System.setProperty("com.microfocus.ism.osp-conf.master-storepass", "wrong");
		assertThrows(IllegalStateException.class, PropertiesSupplier::new);
	}
}
