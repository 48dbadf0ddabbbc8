/*
 * Drives the supplier through userApp from ConfigTestBase, which writes each list of key=value
 * lines to a new properties file, builds a new supplier and returns its properties. XML values are
 * read back as text with xml(), and count() counts matches. The tests cover four things.
 * Per-application client keys become client and logout-URL XML. Bad response types or key sets
 * make the run throw IllegalArgumentException. General key-store keys are copied under signing,
 * encrypting and TLS names. The two combiners merge fragments stored under one property name.
 */
package com.raltarex.osp.uaconfig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.configuration.protocol.oauth2.CFGRedirectUrlList;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapEntry;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapping;
import internal.osp.oidp.configuration.authsource.CFGAuthSource;

import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.w3c.dom.DocumentFragment;

/**
 * OAuth clients and key stores, and the rules that merge clients and attribute maps.
 */
class ClientsTest extends ConfigTestBase {
	/**
	 * Prefix of the output keys the tests read back, such as clients, logout-urls and the
	 * key-store names.
	 */
	private static final String P = "com.raltarex.idm.osp.";

	@Test
	void clientsBecomeClientXml() {
		// Three applications, rbpm, sspr and dash, each named by its clientID key. rbpm sets most
		// optional keys, sspr has no clientPass but a JWKS key set, and dash has an encrypting key
		// store, so each branch of the client XML is reached.
		Properties props = userApp("com.raltarex.rbpm.clientID=rbpm", "com.raltarex.rbpm.clientPass=rbpmpw",
				"com.raltarex.rbpm.redirect.url=https://localhost/IDMProv/oauth.html",
				"com.raltarex.rbpm.additional.redirect.urls=https://idm.test/extra", "com.raltarex.rbpm.response-types=code, token",
				"com.raltarex.rbpm.oic.enabled=true", "com.raltarex.rbpm.oic.userInfoSignatureAlgorithm=ES256",
				"com.raltarex.rbpm.access-token-format.format=jwt", "com.raltarex.rbpm.access-token-format.keyManagementAlgorithm=RSA-OAEP",
				"com.raltarex.rbpm.rotateRefreshTokens=false", "com.raltarex.rbpm.refreshTokenTTL=600",
				"com.raltarex.rbpm.refreshTokenTTLPercentage=50",
				"com.raltarex.sspr.clientID=sspr", "com.raltarex.sspr.redirect.url=https://sspr.test:8443/sspr/oauth",
				"com.raltarex.sspr.keyset.jwks={\"keys\":[{\"kty\":\"RSA\",\"e\":\"AQAB\"}]}",
				"com.raltarex.dash.clientID=dash", "com.raltarex.dash.clientPass=dashpw",
				"com.raltarex.dash.keyset.enc.keystore=/enc.p12", "com.raltarex.dash.keyset.enc.keystore-pwd=encpw",
				"com.raltarex.dash.keyset.enc.keystore.key-alias=enc");
		// xml() prints the node without indentation, so contains() matches exact text; the
		// expected strings list attributes in alphabetical order.
		String clients = xml(props, P + "clients");
		// The secret is not written out: client-secret holds a ${...} reference to the clientPass
		// key.
		assertTrue(clients.contains("client-id=\"rbpm\" client-secret=\"${com.raltarex.rbpm.clientPass}\""));
		assertTrue(clients.contains("<url>https://localhost/IDMProv/oauth.html</url><url>https://localhost:443/IDMProv/oauth.html</url>"
				+ "<url>https://127.0.0.1/IDMProv/oauth.html</url><url>https://127.0.0.1:443/IDMProv/oauth.html</url>"));
		// The additional redirect URL appears as its own url entry.
		assertTrue(clients.contains("<url>https://idm.test/extra</url>"));
		// The response types "code, token" are split and trimmed, turning on authorization-code
		// and implicit and leaving client-credentials and ro-credentials false; the TTLs 600 and
		// 50 pass through, and rotation is off as set.
		assertTrue(clients.contains("<template-override authorization-code=\"true\" client-credentials=\"false\" implicit=\"true\" "
				+ "refresh-token-ttl=\"600\" refresh-token-ttl-percentage=\"50\" refresh-tokens=\"true\" ro-credentials=\"false\" "
				+ "rotate-refresh-tokens=\"false\"/>"));
		// The oic.* and access-token-format.* keys become dashed attribute names, e.g.
		// userInfoSignatureAlgorithm becomes user-info-signature-algorithm.
		assertTrue(clients.contains("<open-id-connect enabled=\"true\" user-info-signature-algorithm=\"ES256\"/>"));
		assertTrue(clients.contains("<access-token-format format=\"jwt\" key-management-algorithm=\"RSA-OAEP\"/>"));
		// sspr, which has no clientPass, is expected to carry allow-no-user-interaction="true".
		assertTrue(clients.contains("<client allow-no-user-interaction=\"true\" client-id=\"sspr\" "));
		// The JWKS text is kept verbatim inside key-set; sspr set no TTL keys and still gets a
		// template override with refresh-token-ttl 2700 and rotation on.
		assertTrue(clients.contains("<jwks>{\"keys\":[{\"kty\":\"RSA\",\"e\":\"AQAB\"}]}</jwks></key-set>"
				+ "<template-override refresh-token-ttl=\"2700\" rotate-refresh-tokens=\"true\"/>"));
		// The keyset.enc.* keys of dash become one keystore element with use encrypting, key-alias
		// enc and the store password as given.
		assertTrue(clients.contains("<keystore file=\"/enc.p12\" key-alias=\"enc\" store-password=\"encpw\" use=\"encrypting\"/>"));
		// Logout URLs come from each redirect URL: rbpm's path ends in logout.do with return
		// parameter target, sspr's in public/Logout with logoutURL, keeping host and port.
		String logout = xml(props, P + "logout-urls");
		assertTrue(logout.contains("return-param-name=\"target\" url=\"https://localhost/IDMProv/logout.do\""));
		assertTrue(logout.contains("return-param-name=\"logoutURL\" url=\"https://sspr.test:8443/sspr/public/Logout\""));
	}

	@Test
	void invalidClientsAreRejected() {
		// One unknown response type, password, is enough to fail the whole run with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> userApp("com.raltarex.app.clientID=app", "com.raltarex.app.response-types=code,password"));
		// A JWKS key without a kty member is rejected the same way.
		assertThrows(IllegalArgumentException.class,
				() -> userApp("com.raltarex.app.clientID=app", "com.raltarex.app.keyset.jwks={\"keys\":[{\"e\":\"AQAB\"}]}"));
	}

	@Test
	void keyStoresFromGeneralSettings() {
		// The general oauth-keystore.*, oauth-key-alias and oauth-key.pwd keys describe one store;
		// the oauth.keyset.sig.* keys add a second, signing-only store.
		Properties props = userApp(P + "oauth-keystore.file=/osp.p12", P + "oauth-keystore.pwd=storepw", P + "oauth-key-alias=osp",
				P + "oauth-key.pwd=keypw", P + "oauth-keystore.type=PKCS12", P + "oauth.keyset.sig.keystore=/sig.p12",
				P + "oauth.keyset.sig.keystore-pwd=sigpw", P + "oauth.keyset.sig.keystore.key-alias=sig");
		// The general alias and file are copied under signing and encrypting names, and the
		// original oauth-keystore.file key is removed.
		assertEquals("osp", props.getProperty(P + "oauth-signing-key-alias"));
		assertEquals("/osp.p12", props.getProperty(P + "oauth-encrypting-keystore.file"));
		assertEquals("PKCS12", props.getProperty(P + "oauth-signing-keystore.type"));
		assertFalse(props.containsKey(P + "oauth-keystore.file"));
		// With no own TLS store configured, TLS is switched on and reuses the general file and
		// alias.
		assertEquals("true", props.getProperty(P + "oauth-tls-keystore.enabled"));
		assertEquals("/osp.p12", props.getProperty(P + "oauth-tls-keystore.file"));
		assertEquals("osp", props.getProperty(P + "oauth-tls-key-alias"));
		// The TLS passwords are checked through getPassword, which resolves them under the TLS key
		// names.
		assertArrayEquals("storepw".toCharArray(), supplier.getPassword(P + "oauth-tls-keystore.pwd"));
		assertArrayEquals("keypw".toCharArray(), supplier.getPassword(P + "oauth-tls-key.pwd"));
		// Here the store password is a ${...} reference to the keystore-pwd key, and the value is
		// a single keystore element with use signing.
		assertEquals("<keystore file=\"/sig.p12\" key-alias=\"sig\" store-password=\"${" + P + "oauth.keyset.sig.keystore-pwd}\" "
				+ "use=\"signing\" xmlns=\"urn:raltarex:osp:configuration\"/>", xml(props, P + "oauth.keyset.keystores"));
		// The consumed keyset.sig.keystore key is dropped from the output.
		assertFalse(props.containsKey(P + "oauth.keyset.sig.keystore"));
	}

	@Test
	void ownTlsKeyStoreMustBeComplete() {
		// Only the TLS store file is given, without its password or alias, so no
		// oauth-tls-keystore.enabled key is written at all, true or false.
		Properties props = userApp(P + "oauth-keystore.file=/osp.p12", P + "oauth-keystore.pwd=storepw", P + "oauth-key-alias=osp",
				P + "oauth-key.pwd=keypw", P + "oauth-tls-keystore.file=/tls.p12");
		assertFalse(props.containsKey(P + "oauth-tls-keystore.enabled"));
	}

	@Test
	void combinersKeepTheFirstEntryPerName() {
		Properties props = new Properties();
		// The combiner is called directly on an empty Properties, without a supplier; the first
		// call stores client a with secret ${first}.
		ClientCombiner clients = new ClientCombiner();
		clients.combineProperties(props, "clients", fragment(new CFGOAuth2Client("a", "${first}", Collections.<String>emptyList(), null, null)));
		DocumentFragment second = fragment(new CFGOAuth2Client("a", new CFGRedirectUrlList(), null, null));
		new CFGOAuth2Client("b", new CFGRedirectUrlList(), null, null).append(second);
		// The second fragment repeats client a, with no secret, and adds client b.
		clients.combineProperties(props, "clients", clients.castValue(second));
		String merged = xml(props, "clients");
		// Client a appears once and keeps the first secret, so an earlier entry wins over a later
		// one with the same id, while new ids are appended.
		assertEquals(1, count(merged, "client-id=\"a\""));
		assertTrue(merged.contains("client-id=\"a\" client-secret=\"${first}\""));
		assertTrue(merged.contains("client-id=\"b\""));

		// Attribute maps follow the same rule on local-name: mail keeps remote-name first when a
		// later fragment maps it to second, and ou is added.
		AttributeMapCombiner<CFGAttributeMapEntry> maps = new AttributeMapCombiner<CFGAttributeMapEntry>(CFGAttributeMapEntry.getFactory());
		CFGAttributeMapping mapping = CFGAttributeMapping.newInstance(CFGAuthSource.class);
		maps.combineProperties(props, "map", fragment(mapping.newMapEntry("mail", "first")));
		DocumentFragment more = fragment(mapping.newMapEntry("mail", "second"));
		mapping.newMapEntry("ou", "ou").append(more);
		maps.combineProperties(props, "map", more);
		String map = xml(props, "map");
		assertEquals(1, count(map, "local-name=\"mail\""));
		assertTrue(map.contains("remote-name=\"first\"") && map.contains("local-name=\"ou\""));
	}

	/**
	 * Wraps one configuration object in a new fragment, the input both combiners take here.
	 */
	private static DocumentFragment fragment(internal.atlaslite.jcce.xml.w3c.XMLBase object) {
		DocumentFragment fragment = XMLUtil.newDocument().createDocumentFragment();
		object.append(fragment);
		return fragment;
	}
}
