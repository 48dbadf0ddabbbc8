/*
 * Runs an UnboundID in-memory directory on a loopback port. Its configuration entry holds, in
 * XmlData, a show flag and a link, and the tests check the forgotten-pwd-url value the supplier
 * derives from them. Each test points the supplier at the server through connection keys. The
 * server is started before and shut down after every test, and setXmlData changes the entry
 * between supplier runs. LdapConnectorTest reuses startServer and xmlData with an LDAPS listener.
 */
package com.raltarex.osp.uaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The forgotten-password link read from the User Application configuration held in LDAP.
 */
class ForgottenPasswordLinkTest extends ConfigTestBase {
	/**
	 * The entry holding the preferences; it lies under ou=system,o=data, the PROVISION_ROOT value
	 * both tests configure.
	 */
	static final String CONFIG_DN = "cn=configuration,cn=AppDefs,cn=AppConfig,ou=system,o=data";
	private static final String LINK = "com.raltarex.idm.osp.forgotten-pwd-url";
	/**
	 * Query that every expected link ends with, whatever base the preferences give.
	 */
	private static final String QUERY = "?forwardURL=${Request.Url}&logoutURL=${Request.Url}";

	private InMemoryDirectoryServer m_server;

	/** A server on a loopback port holding the admin entry and the configuration entry. */
	static InMemoryDirectoryServer startServer(InMemoryListenerConfig listener) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=data");
		// Schema checking is off, so entries can use objectClass top alone with cn, userPassword
		// and XmlData.
		config.setSchema(null);
		config.setListenerConfigs(listener);
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: o=data", "objectClass: top", "o: data");
		server.add("dn: cn=admin,o=data", "objectClass: top", "cn: admin", "userPassword: adminpw");
		server.add("dn: ou=system,o=data", "objectClass: top", "ou: system");
		server.add("dn: cn=AppConfig,ou=system,o=data", "objectClass: top", "cn: AppConfig");
		server.add("dn: cn=AppDefs,cn=AppConfig,ou=system,o=data", "objectClass: top", "cn: AppDefs");
		// Starts with the show flag true and an absolute link, the state the first assertion of
		// each test expects.
		server.add("dn: " + CONFIG_DN, "objectClass: top", "cn: configuration", "XmlData: " + xmlData("true", "https://sspr.test/forgot"));
		server.startListening();
		return server;
	}

	static String xmlData(String show, String link) {
		return "<properties><property><key>com.novell.pwdmgmt.login.PREF_SHOW_PWD_LINK</key><value>" + show + "</value></property>"
				+ "<property><key>com.novell.pwdmgmt.login.PREF_FORGOT_PSWD_LINK_KEY</key><value>" + link + "</value></property></properties>";
	}

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port; the tests read it back with getListenPort.
		m_server = startServer(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
	}

	@AfterEach
	void stop() {
		m_server.shutDown(true);
	}

	/**
	 * Replaces XmlData in place, so the next supplier run reads the new preferences.
	 */
	private void setXmlData(String show, String link) throws Exception {
		m_server.modify(CONFIG_DN, new Modification(ModificationType.REPLACE, "XmlData", xmlData(show, link)));
	}

	/**
	 * Each call writes a new configuration, builds a new supplier that logs in as cn=admin on the
	 * plain port, and returns only the link property.
	 */
	private String userAppLink() {
		return userApp("DirectoryService/realms/jndi/params/AUTHORITY=127.0.0.1",
				"DirectoryService/realms/jndi/params/PLAIN_PORT=" + m_server.getListenPort(),
				"DirectoryService/realms/jndi/params/PROVISION_ROOT=ou=system,o=data", "com.novell.idm.ldap.admin.user=cn=admin,o=data",
				"com.novell.idm.ldap.admin.pass=adminpw", "com.raltarex.rbpm.redirect.url=https://idm.test:8543/IDMProv/oauth.html")
				.getProperty(LINK);
	}

	@Test
	void userApplicationLinkAbsoluteRelativeAndHidden() throws Exception {
		assertEquals("https://sspr.test/forgot" + QUERY, userAppLink());
		setXmlData("true", "./ctx1//forgotpasswordnav");
		assertEquals("https://idm.test:8543/IDMProv/ctx1/forgotpasswordnav" + QUERY, userAppLink());
		// With the show flag false the link is an empty string, not absent, even though a link is
		// still stored.
		setXmlData("false", "https://sspr.test/forgot");
		assertEquals("", userAppLink());
	}

	@Test
	void ospOnlySourceCopiesLdapKeysAndReadsTheLink() {
		String p = "com.raltarex.idm.osp.";
		// Without userApp's keys, the supplier's own ldap.* keys give host, port, plain connection
		// and admin login, and the same link comes back.
		assertEquals("https://sspr.test/forgot" + QUERY, properties(p + "ldap.host=127.0.0.1", p + "ldap.port=" + m_server.getListenPort(),
				p + "ldap.use-ssl=false", p + "ldap.admin-dn=cn=admin,o=data", p + "ldap.admin-pwd=adminpw",
				"DirectoryService/realms/jndi/params/PROVISION_ROOT=ou=system,o=data").getProperty(LINK));
	}
}
