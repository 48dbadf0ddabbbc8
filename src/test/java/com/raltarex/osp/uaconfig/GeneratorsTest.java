/*
 * Checks, one feature per test, the properties the supplier derives from short configurations
 * written through userApp. The features are HTTP interfaces, SAML2, Kerberos and file-source
 * flags, the URLs derived from the sspr redirect URL, naaf servers and their enable expression,
 * and CEF audit keys. The rest cover white lists, LDAP instance data, attribute maps, TTLs and a
 * stylesheet key. The expectations also show which input keys are removed once consumed, and which
 * bad inputs turn a feature off instead of failing the run.
 */
package com.raltarex.osp.uaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The property generators and handlers.
 */
class GeneratorsTest extends ConfigTestBase {
	private static final String P = "com.raltarex.idm.osp.";
	/**
	 * Two naaf servers: the first sets load and read timeout, the second only a URL, so defaults
	 * show in the result.
	 */
	private static final String SERVERS = "[{\"url\":\"https://naaf.test\",\"percentLoad\":70,\"readTimeout\":900},{\"url\":\"https://naaf2.test\"}]";
	/**
	 * An expression in a foreign namespace whose Principal.Attribute.dept source also puts dept
	 * into the directory attribute map.
	 */
	private static final String EXPRESSION = "<or xmlns=\"urn:test\"><equal><source>Principal.Attribute.dept</source><value>x</value></equal></or>";

	/**
	 * Encodes UTF-8 text as Base64, for settings that are accepted encoded as well as plain.
	 */
	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void httpInterfacesFromHostUrlAndProxy() {
		// url.host gives the primary interface, tenant.http-interfaces two more, the two
		// reverse-proxy keys one proxy interface, and uuid-factory.httpInterface names an
		// interface by id.
		Properties props = userApp(P + "url.host=https://10.0.0.1:8543", P + "tenant.http-interfaces=https://a.test:8443, http://b.test",
				"com.raltarex.ism.osp.reverse-proxy.interface-uri=https://10.0.0.2", "com.raltarex.ism.reverse-proxy.interface-uri=https://rp.test:9443",
				P + "uuid-factory.httpInterface=a.test-primary");
		String interfaces = xml(props, P + "tenant.http-interfaces");
		// The url.host interface comes first; an IP address fills address and cookie-domain, while
		// a host name such as a.test fills domain-name.
		assertTrue(interfaces.startsWith("<http-interface address=\"10.0.0.1\" cookie-domain=\"10.0.0.1\" enabled=\"true\" "
				+ "id=\"10.0.0.1-primary\" name=\"10.0.0.1\" port=\"8543\" proxy-port=\"0\" proxy-tls=\"false\" tls=\"true\""));
		assertTrue(interfaces.contains("<http-interface domain-name=\"a.test\" enabled=\"true\" id=\"a.test-primary\" name=\"a.test\" "
				+ "port=\"8443\" proxy-port=\"0\" proxy-tls=\"false\" tls=\"true\""));
		// An http URL without a port gets port 80.
		assertTrue(interfaces.contains("id=\"b.test-primary\" name=\"b.test\" port=\"80\""));
		assertTrue(interfaces.contains("id=\"10.0.0.2-proxy\" name=\"10.0.0.2\" port=\"443\" proxy-domain=\"rp.test\" "
				+ "proxy-port=\"9443\" proxy-tls=\"true\""));
		// The protocol references only the primary and proxy interfaces, not the tenant extras.
		assertEquals("<reference ref=\"10.0.0.1-primary\" type=\"http_interface\" xmlns=\"urn:raltarex:osp:configuration\"/>"
				+ "<reference ref=\"10.0.0.2-proxy\" type=\"http_interface\" xmlns=\"urn:raltarex:osp:configuration\"/>",
				xml(props, P + "protocol.http-interfaces"));
		// The plain id value is turned into a reference element.
		assertTrue(xml(props, P + "uuid-factory.httpInterface").contains("ref=\"a.test-primary\""));
	}

	@Test
	void httpInterfacesFromTheSourceAlternateUrl() {
		Properties props = userApp("com.raltarex.rbpm.authserver.url.authorize=http://10.0.0.3:8180/osp/a/idm/auth/oauth2/grant",
				P + "tenant.http-interfaces=http://c.test:8180");
		assertTrue(xml(props, P + "tenant.http-interfaces").contains("id=\"10.0.0.3-primary\""));
		// In this case protocol.http-interfaces is absent.
		assertNull(props.get(P + "protocol.http-interfaces"));
	}

	@Test
	void saml2LoginAddsLogoutRedirect() {
		// SAML2 login sets saml2.enabled true and np-enabled and krb.enabled false, and copies
		// mapping-attr to saml-mapping-attr.
		Properties props = userApp(P + "login.method=saml2", P + "login.saml2.metadata-url=https://nam.test:8443/nidp/saml2/metadata",
				P + "login.saml2.mapping-attr=mail");
		assertEquals("true", props.getProperty(P + "saml2.enabled"));
		assertEquals("false", props.getProperty(P + "np-enabled"));
		assertEquals("false", props.getProperty(P + "krb.enabled"));
		assertEquals("mail", props.getProperty(P + "login.saml2.saml-mapping-attr"));
		// The logout redirect is the metadata URL's scheme, host and port plus
		// /nidp/jsp/logoutSuccess.jsp, marked final.
		assertEquals("<redirect-url final=\"true\" url=\"https://nam.test:8443/nidp/jsp/logoutSuccess.jsp\" "
				+ "xmlns=\"urn:raltarex:osp:configuration\"/>", xml(props, P + "logout-urls"));
		// With an external landing page, the configured landing URL is the logout redirect
		// instead.
		Properties external = userApp(P + "login.method=saml2", P + "logout.saml2.landing-page=external",
				P + "logout.saml2.landing-page.url=https://landing.test/");
		assertTrue(xml(external, P + "logout-urls").contains("url=\"https://landing.test/\""));
	}

	@Test
	void kerberosFlagFollowsTheLoginMethod() {
		// krb.enabled is written as false too when no login method is set.
		assertEquals("true", userApp(P + "login.method=krb").getProperty(P + "krb.enabled"));
		assertEquals("false", userApp().getProperty(P + "krb.enabled"));
	}

	@Test
	void fileAuthSourceFlagAndFileName() {
		// A path and a file name turn the file source on and consume the filename key; naming
		// another bootstrap admin source turns it off despite the path.
		Properties props = userApp(P + "fileauthsrc.path=/opt/auth/users", P + "fileauthsrc.filename=users");
		assertEquals("true", props.getProperty(P + "fileauthsrc.enabled"));
		assertFalse(props.containsKey(P + "fileauthsrc.filename"));
		Properties otherSource = userApp(P + "fileauthsrc.path=/opt/auth", "com.raltarex.iac.bootstrapadmin.authsrc=ldap1");
		assertEquals("false", otherSource.getProperty(P + "fileauthsrc.enabled"));
	}

	@Test
	void ssprUrlsFlagsAndLinks() {
		Properties props = userApp("com.raltarex.sspr.redirect.url=https://sspr.test:8443/pwm/public/oauth",
				"com.raltarex.sspr.logout.inform-at-authentication=true", P + "login.sign-in-help-url=https://sspr.test/help?x=1");
		// The check, status and logout URLs keep the sspr redirect URL up to its first segment,
		// pwm, and replace the rest of the path.
		assertEquals("https://sspr.test:8443/pwm/private/CommandServlet?processAction=checkAll", props.getProperty(P + "sspr.check.url"));
		assertEquals("https://sspr.test:8443/pwm/public/rest/status", props.getProperty(P + "sspr.status.url"));
		assertEquals("https://sspr.test:8443/pwm/public/Logout", props.getProperty(P + "sspr.logout.url"));
		assertEquals("true", props.getProperty(P + "sspr.enabled"));
		// The help URL already has a query, so the forward and logout parameters are joined with &
		// rather than ?.
		assertEquals("https://sspr.test/help?x=1&forwardURL=${Request.Url}&logoutURL=${Request.Url}",
				props.getProperty(P + "login.sign-in-help-url"));
		// The forgotten-password target is expected to be _self in this configuration.
		assertEquals("_self", props.getProperty(P + "login.forgotten-password-target"));
		// A stale status URL without an sspr redirect URL leaves sspr disabled and removes that
		// key.
		Properties stale = userApp(P + "sspr.status.url=https://old.test/status");
		assertEquals("false", stale.getProperty(P + "sspr.enabled"));
		assertFalse(stale.containsKey(P + "sspr.status.url"));
	}

	@Test
	void naafServersAndEnableExpression() {
		// rest-base /rest is appended to each server URL, ignore-cert-subject applies to both
		// servers, and the two login.* flags are copied under naaf.*.
		Properties props = userApp(P + "naaf.servers=" + SERVERS, P + "naaf.url.rest-base=/rest", P + "naaf.ignore-cert-subject=true",
				P + "naaf.enable-expression=" + base64(EXPRESSION), P + "login.use-continue-button=true", P + "login.allow-show-hide=false");
		assertEquals("true", props.getProperty(P + "naaf.enabled"));
		// Servers are numbered from 1 in id and name; connect-timeout is 300 for both,
		// read-timeout defaults to 5000, and percent-load appears only where set.
		assertEquals("<naaf-server connect-timeout=\"300\" id=\"naaf-server-1\" ignore-cert-subject=\"true\" name=\"NAAF Server 1\" "
				+ "percent-load=\"70\" read-timeout=\"900\" url=\"https://naaf.test/rest\" xmlns=\"urn:raltarex:osp:configuration\"/>"
				+ "<naaf-server connect-timeout=\"300\" id=\"naaf-server-2\" ignore-cert-subject=\"true\" name=\"NAAF Server 2\" "
				+ "read-timeout=\"5000\" url=\"https://naaf2.test/rest\" xmlns=\"urn:raltarex:osp:configuration\"/>",
				xml(props, P + "naaf.servers"));
		assertEquals("true", props.getProperty(P + "naaf.use-continue-button"));
		assertEquals("false", props.getProperty(P + "naaf.allow-show-hide"));
		// The Base64 expression is decoded and moved into the supplier's own namespace.
		assertEquals("<or xmlns=\"urn:raltarex:osp:configuration\"><equal><source>Principal.Attribute.dept</source><value>x</value>"
				+ "</equal></or>", xml(props, P + "naaf.enable-expression"));
		assertTrue(xml(props, P + "attrmap.dir").contains("local-name=\"dept\""));
		// The server list is accepted Base64-encoded as well.
		Properties encoded = userApp(P + "naaf.servers=" + base64(SERVERS));
		assertTrue(xml(encoded, P + "naaf.servers").contains("id=\"naaf-server-2\""));
	}

	@Test
	void invalidNaafSettingsDisableNaaf() {
		// Truncated JSON, text that is neither JSON nor Base64, a server without url, and a bare
		// source element as expression.
		for (String invalid : new String[] { P + "naaf.servers=[{\"url\":", P + "naaf.servers=%%not base64%%",
				P + "naaf.servers=[{\"percentLoad\":5}]", P + "naaf.enable-expression=<source>Principal.Attribute.x</source>" }) {
			Properties props = userApp(P + "naaf.servers=" + SERVERS, invalid, P + "naaf.method.password.enabled=true");
			// Each case turns naaf off: enabled becomes false and both the server list and the
			// other naaf keys are removed; the message names the failing input.
			assertEquals("false", props.getProperty(P + "naaf.enabled"), invalid);
			assertFalse(props.containsKey(P + "naaf.servers"), invalid);
			assertFalse(props.containsKey(P + "naaf.method.password.enabled"), invalid);
		}
	}

	@Test
	void cefKeysFromIsmCounterparts() {
		// The ism audit CEF keys are copied to osp names, host to hostName and cache-file-dir to
		// cachePath, but the osp cef.port already set, 1999, wins over 1468.
		Properties props = userApp("com.raltarex.ism.audit.cef.enabled=true", "com.raltarex.ism.audit.cef.host=cef.test",
				"com.raltarex.ism.audit.cef.port=1468", P + "cef.port=1999", "com.raltarex.ism.audit.cef.cache-file-dir=/cache");
		assertEquals("true", props.getProperty(P + "cef.enabled"));
		assertEquals("cef.test", props.getProperty(P + "cef.hostName"));
		assertEquals("1999", props.getProperty(P + "cef.port"));
		assertEquals("/cache", props.getProperty(P + "cef.cachePath"));
	}

	@Test
	void whitelistsInManualMode() {
		// In manual mode the mode value is matched regardless of case, and lists are split on runs
		// of spaces.
		Properties props = userApp(P + "target-white-list.mode=manual", P + "target-white-list.uris=https://a.test/app https://b.test",
				P + "target-white-list.uri-patterns=https://c.test:8443/app/*?q=1 /relative", P + "origin-white-list.mode=MANUAL",
				P + "origin-white-list.origins=https://a.test  https://b.test https://a.test");
		// Each uri becomes a url entry and the pattern becomes url-parts with port-mode match; the
		// relative pattern yields no entry.
		assertEquals("<redirect-url-list xmlns=\"urn:raltarex:osp:configuration\"><url id=\"https://a.test/app\" name=\"https://a.test/app\">"
				+ "https://a.test/app</url><url id=\"https://b.test\" name=\"https://b.test\">https://b.test</url><url-parts host=\"c.test\" "
				+ "path=\"/app/*\" port=\"8443\" port-mode=\"match\" query=\"q=1\" scheme=\"https\"/></redirect-url-list>",
				xml(props, P + "target-white-list.redirect-url-list"));
		assertFalse(props.containsKey(P + "target-white-list.uris"));
		// The repeated origin is written once.
		assertEquals("<Origin xmlns=\"urn:raltarex:osp:configuration\">https://a.test</Origin>"
				+ "<Origin xmlns=\"urn:raltarex:osp:configuration\">https://b.test</Origin>", xml(props, P + "origin-white-list.origins"));
		// Without manual mode no redirect-url-list is built and the origins stay a plain string.
		Properties auto = userApp(P + "target-white-list.uris=https://a.test", P + "origin-white-list.origins=https://a.test");
		assertNull(auto.get(P + "target-white-list.redirect-url-list"));
		assertEquals("https://a.test", auto.get(P + "origin-white-list.origins"));
	}

	@Test
	void instanceDataForLdap() {
		// Instance data needs the JNDI-environment system property as well; without it
		// jdbc-ds.enabled is not written at all, and clearSettings removes the property after the
		// test.
		String[] lines = { P + "ldap.use-db-instance-data=true", "ism.use.global.config=true",
				"ism.global.config.datasource.jndi.prefix=java:comp/env", "ism.global.config.datasource.jndi.name=jdbc/ds" };
		assertFalse(userApp(lines).containsKey(P + "jdbc-ds.enabled"));
		System.setProperty("com.raltarex.ism.config.is.jndi.env", "true");
		Properties props = userApp(lines);
		assertEquals("<reference ref=\"is-file-instance-data\" type=\"instance_data_store\" xmlns=\"urn:raltarex:osp:configuration\"/>",
				xml(props, P + "ldap.as.instance-data_ref"));
		// The policy expression compares the authentication source id with bisadus.
		assertEquals("<equal xmlns=\"urn:raltarex:osp:configuration\"><source>Principal.AuthenticationSourceId</source>"
				+ "<value>bisadus</value></equal>", xml(props, P + "ldap.pp.expression"));
		assertEquals("true", props.getProperty(P + "jdbc-ds.enabled"));
		// The global datasource prefix and name are copied to the osp jdbc keys.
		assertEquals("java:comp/env", props.getProperty(P + "jdbc.jndiEnvName"));
		assertEquals("jdbc/ds", props.getProperty(P + "jdbc.jndiDataSourceName"));
	}

	@Test
	void attributeMapsForExtraAttributes() {
		// Labelled and bare entries of iac.auth.attr.map are combined with extra.attrs, which is
		// trimmed and has its empty entry skipped.
		Properties props = userApp("iac.auth.attr.map=Email:mail,Dept:ou,title", P + "extra.attrs= phone , ,nrfMemberOf",
				P + "oauth.attr.ou.accessToken=introspect", P + "oauth.attr.phone.maxValues=3", P + "oauth.attr.phone.accessToken=none");
		String dir = xml(props, P + "attrmap.dir");
		String oauth = xml(props, P + "attrmap.oauth");
		// The directory map holds exactly three attribute elements, one of them ou mapped to
		// itself.
		assertEquals(3, count(dir, "<attribute "));
		assertTrue(dir.contains("local-name=\"ou\" remote-name=\"ou\""));
		// The oauth.attr.* keys set access-token and max-values per attribute, which default to
		// jwt and 0 as title and ou show, and the keys are consumed.
		assertTrue(oauth.contains("<oauth-attribute access-token=\"introspect\" local-name=\"ou\" max-values=\"0\""));
		assertTrue(oauth.contains("<oauth-attribute access-token=\"none\" local-name=\"phone\" max-values=\"3\""));
		assertTrue(oauth.contains("<oauth-attribute access-token=\"jwt\" local-name=\"title\""));
		assertFalse(props.containsKey(P + "oauth.attr.ou.accessToken"));
	}

	@Test
	void tokenAndSessionTtlsAndCustomCss() {
		Properties props = userApp(P + "oauth.sessionTokenRevocationTTL=1800", P + "oauth.refreshTokenTTL=1000",
				"com.raltarex.idm.session-timeout=1200", P + "login.custom.stylesheet.href=/css/login.css");
		// Both TTLs come out as 2700, above the 1800 and 1000 given.
		assertEquals("2700", props.getProperty(P + "oauth.sessionTokenRevocationTTL"));
		assertEquals("2700", props.getProperty(P + "oauth.refreshTokenTTL"));
		// The session timeout gains an s suffix, and the stylesheet href moves to a key outside
		// the osp prefix.
		assertEquals("1200s", props.getProperty(P + "session.inactivityTimeout"));
		assertEquals("/css/login.css", props.getProperty("com.raltarex.osp.custom-css-href"));
		// With no TTL configured, no refresh TTL is written.
		assertNull(userApp().getProperty(P + "oauth.refreshTokenTTL"));
	}
}
