/*
 * Exercises the socket-level parts of LdapConnector on real loopback sockets. It covers an LDAPS
 * read checked against the JVM trust store and the trust manager that exports and stores a chain
 * once trusted. It also covers the socket factory that bounds connect time. Certificates are
 * generated into the test's temporary folder with UnboundID's ManageCertificates. Servers come
 * from ForgottenPasswordLinkTest.startServer, so a successful read returns the text xmlData
 * builds.
 */
package com.raltarex.osp.uaconfig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.naming.NamingException;

import org.junit.jupiter.api.Test;

/**
 * The LDAP socket helpers of LdapConnector.
 */
class LdapConnectorTest extends ConfigTestBase {
	private static final char[] STORE_PASSWORD = "storepw".toCharArray();

	/** A key store holding a self-signed server certificate for 127.0.0.1. */
	private File selfSigned(String name) {
		File file = dir.resolve(name).toFile();
		assertEquals(ResultCode.SUCCESS, ManageCertificates.main((InputStream) null, null, null, "generate-self-signed-certificate",
				"--keystore", file.getPath(), "--keystore-password", new String(STORE_PASSWORD), "--keystore-type", "PKCS12",
				"--alias", "server", "--subject-dn", "CN=ldap.test", "--subject-alternative-name-ip-address", "127.0.0.1"));
		return file;
	}

	private static InMemoryDirectoryServer ldaps(File keyStore) throws Exception {
		// The server presents the key from the given store; it takes no trust manager.
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, STORE_PASSWORD, "PKCS12", null), null);
		return ForgottenPasswordLinkTest.startServer(InMemoryListenerConfig.createLDAPSConfig("ldaps",
				InetAddress.getLoopbackAddress(), 0, ssl.createSSLServerSocketFactory(), null));
	}

	private static String read(LdapConnector connector) throws NamingException {
		return connector.getLdapObjectAttributeValueAsString(ForgottenPasswordLinkTest.CONFIG_DN, "XmlData");
	}

	/** The socket factory reads the JVM trust store once, on the first SSL connection of the run. */
	@Test
	void sslConnectionChecksTheServerAgainstTheTrustStore() throws Exception {
		File trusted = selfSigned("server.p12");
		InMemoryDirectoryServer server = ldaps(trusted);
		// Two servers with separate self-signed certificates; only the first store becomes the
		// trust store.
		InMemoryDirectoryServer stranger = ldaps(selfSigned("stranger.p12"));
		// The trust settings are cleared in finally so later tests start without them.
		System.setProperty("javax.net.ssl.trustStore", trusted.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		try {
			String strangerPort = Integer.toString(stranger.getListenPort());
			// The stranger's certificate is not in the trust store, so the read fails with
			// NamingException.
			assertThrows(NamingException.class, () -> read(new LdapConnector("127.0.0.1", null, strangerPort, "cn=admin,o=data",
					"adminpw".toCharArray(), true)));
			String port = Integer.toString(server.getListenPort());
			LdapConnector connector = new LdapConnector("127.0.0.1", null, port, "cn=admin,o=data", "adminpw".toCharArray(), true);
			assertEquals(ForgottenPasswordLinkTest.xmlData("true", "https://sspr.test/forgot"), read(connector));
			// After releaseNamingConnection the same connector reads again, so it connects again
			// on demand.
			connector.releaseNamingConnection();
			assertEquals(ForgottenPasswordLinkTest.xmlData("true", "https://sspr.test/forgot"), read(connector));
			connector.releaseNamingConnection();
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("javax.net.ssl.trustStoreType");
			server.shutDown(true);
			stranger.shutDown(true);
		}
	}

	@Test
	void trustManagerExportsAndStoresTheServerChain() throws Exception {
		KeyStore source = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(selfSigned("server.p12").toPath())) {
			source.load(in, STORE_PASSWORD);
		}
		// The generated certificate serves as a one-element server chain.
		X509Certificate cert = (X509Certificate) source.getCertificate("server");
		Path trustFile = dir.resolve("trust.p12");
		// An empty store is saved to trustFile so the manager has a file to rewrite with the
		// accepted chain.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		try (OutputStream out = Files.newOutputStream(trustFile)) {
			trust.store(out, "trustpw".toCharArray());
		}
		LdapConnector.MyTrustManager manager = new LdapConnector.MyTrustManager(trust, trustFile.toString(), "trustpw".toCharArray());
		// An empty chain is an argument error; an untrusted certificate raises
		// CertificateException and writes no DER file.
		assertThrows(IllegalArgumentException.class, () -> manager.checkServerTrusted(new X509Certificate[0], "RSA"));
		assertThrows(CertificateException.class, () -> manager.checkServerTrusted(new X509Certificate[] { cert }, "RSA"));
		assertFalse(Files.exists(dir.resolve("CN=ldap.test-0.der")));
		// Once the certificate is in the in-memory store, the check passes, the certificate is
		// exported as CN=ldap.test-0.der in the same folder, and the file store then holds it.
		trust.setCertificateEntry(cert.getSubjectDN().getName(), cert);
		manager.checkServerTrusted(new X509Certificate[] { cert }, "RSA");
		assertArrayEquals(cert.getEncoded(), Files.readAllBytes(dir.resolve("CN=ldap.test-0.der")));
		KeyStore stored = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(trustFile)) {
			stored.load(in, "trustpw".toCharArray());
		}
		assertEquals(cert, stored.getCertificate(stored.aliases().nextElement()));
		// Client chains pass once trusted, and getAcceptedIssuers lists the one stored
		// certificate.
		manager.checkClientTrusted(new X509Certificate[] { cert }, "RSA");
		assertEquals(1, manager.getAcceptedIssuers().length);
	}

	@Test
	void connectTimeoutSocketFactory() throws Exception {
		// Backlog 1 on loopback; the connect completes without accept being called.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			int port = listener.getLocalPort();
			// 5000 ms is ample for a local connect; the socket reports the target port.
			try (Socket socket = new LdapConnector.ConnectTimeOutSocketFactory(5000).createSocket("127.0.0.1", port)) {
				assertEquals(port, socket.getPort());
			}
			// The second constructor takes the connect action; sleeping 2000 ms against a 200 ms
			// limit forces the timeout, whose IOException message begins "Socket connection timed
			// out".
			LdapConnector.ConnectTimeOutSocketFactory slow = new LdapConnector.ConnectTimeOutSocketFactory(200, (host, p) -> {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return new Socket(host, p);
			});
			IOException timedOut = assertThrows(IOException.class, () -> slow.createSocket("127.0.0.1", port));
			assertTrue(timedOut.getMessage().startsWith("Socket connection timed out"));
		}
		int closedPort;
		// The listener is closed at once, freeing its port, so a connect there is refused with
		// ConnectException rather than timing out.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = closed.getLocalPort();
		}
		assertThrows(ConnectException.class, () -> new LdapConnector.ConnectTimeOutSocketFactory(5000).createSocket("127.0.0.1", closedPort));
	}
}
