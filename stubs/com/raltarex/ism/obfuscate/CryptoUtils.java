// Stand-in for the platform's encryption key holder, which this project cannot have.
package com.raltarex.ism.obfuscate;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Holds the AES secret key taken from a key store and deciphers Base64 text with it.
 */
public class CryptoUtils {
	private static volatile SecretKey g_key;

	/**
	 * Keeps the secret key named by the alias, or the first secret key when the alias is null. A
	 * null store type means the JVM's default type.
	 */
	public static void setEncryptionKeys(String keyStorePath, String storeType, char[] storePassword, String keyAlias)
			throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance(storeType == null ? KeyStore.getDefaultType() : storeType);
		try (InputStream in = Files.newInputStream(Paths.get(keyStorePath))) {
			keyStore.load(in, storePassword);
		}
		for (String alias : Collections.list(keyStore.aliases())) {
			if ((keyAlias == null || keyAlias.equals(alias)) && keyStore.isKeyEntry(alias)) {
				Key key = keyStore.getKey(alias, storePassword);
				if (key instanceof SecretKey) {
					g_key = (SecretKey) key;
					return;
				}
			}
		}
		throw new KeyStoreException("No secret key found in " + keyStorePath);
	}

	public static byte[] decipher(String text) throws GeneralSecurityException {
		SecretKey key = g_key;
		if (key == null) {
			throw new IllegalStateException("No encryption key has been set.");
		}
		Cipher cipher = Cipher.getInstance(key.getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(Base64.getDecoder().decode(text));
	}
}
