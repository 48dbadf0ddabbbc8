/*
 * Tests how PropertiesSupplier turns raw configuration keys into OSP properties. Each test writes
 * key=value lines to a configuration file and then inspects the Properties result, getPassword or
 * the text logged to stderr. The tests cover the User Application LDAP mapping, the Identity
 * Governance, reporting and OSP-only sources, how sources combine, the null result with its logged
 * reasons, the one-time reuse of a bootstrap result within its TTL, password aliases, and the
 * masked, key-sorted debug dump.
 */
package com.raltarex.osp.uaconfig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Choosing the source, bootstrap results, passwords and logging.
 */
class SourcesTest extends ConfigTestBase {
	/**
	 * Prefix of the OSP output keys; matching input keys are also copied through under this
	 * prefix.
	 */
	private static final String P = "com.raltarex.idm.osp.";
	/**
	 * Prefix of the User Application LDAP input keys that are mapped to OSP ldap and as keys.
	 */
	private static final String PARAMS = "DirectoryService/realms/jndi/params/";

	@Test
	void userApplicationSourceGivesLdapKeysAndAdmin() {
		// Mixes three kinds of keys: mapped LDAP keys, keys copied as they are, and keys that must
		// not pass. The ones that must not pass are an unrelated key and a prefixed key marked
		// ENCRYPT by its _attr_obscurity companion.
		Properties props = properties(PARAMS + "AUTHORITY=ldap.test", PARAMS + "MANDATORY_SECURE_ADMIN_CONNECTION=true",
				PARAMS + "SECURE_PORT=636", PARAMS + "PLAIN_PORT=389", PARAMS + "USER_ROOT_CONTAINER=ou=users,o=data",
				PARAMS + "LOGIN_ATTRIBUTE=cn", PARAMS + "USER_SEARCH_SCOPE=1", PARAMS + "KEYSTORE_PATH=/trust.p12",
				"com.raltarex.idm.ua.ldap.keystore-pwd=trustpw", "com.raltarex.idm.ua.ldap.keystore-type=JKS",
				"com.novell.idm.ldap.admin.user=cn=admin,o=data", "com.novell.idm.ldap.admin.pass=adminpw",
				P + "extra.value=copied", "com.raltarex.osp.custom.resource.dir=/res", "other.key=not copied",
				P + "hidden.value=secret", P + "hidden.value._attr_obscurity=ENCRYPT");
		assertEquals("ldap.test", props.getProperty(P + "ldap.host"));
		// MANDATORY_SECURE_ADMIN_CONNECTION=true turns SSL on, so the port comes from SECURE_PORT
		// (636) rather than PLAIN_PORT.
		assertEquals("true", props.getProperty(P + "ldap.use-ssl"));
		assertEquals("636", props.getProperty(P + "ldap.port"));
		assertEquals("ou=users,o=data", props.getProperty(P + "as.users-container-dn"));
		assertEquals("cn", props.getProperty(P + "as.naming-attr"));
		// USER_SEARCH_SCOPE is numeric: 1 gives one-level, 0 gives base and 2 gives subtree, as
		// the next test checks.
		assertEquals("one-level", props.getProperty(P + "as.scope"));
		assertEquals("/trust.p12", props.getProperty(P + "oauth-truststore.file"));
		assertEquals("trustpw", props.getProperty(P + "oauth-truststore.pwd"));
		assertEquals("JKS", props.getProperty(P + "oauth-truststore.type"));
		assertEquals("cn=admin,o=data", props.getProperty(P + "ldap.admin-dn"));
		// The admin password is not placed in the properties; it is only reachable through
		// getPassword under the OSP key.
		assertArrayEquals("adminpw".toCharArray(), supplier.getPassword(P + "ldap.admin-pwd"));
		assertEquals("copied", props.getProperty(P + "extra.value"));
		assertEquals("/res", props.getProperty("com.raltarex.osp.custom.resource.dir"));
		assertFalse(props.containsKey("other.key"));
		// An ENCRYPT-marked key and its marker are both left out.
		assertFalse(props.containsKey(P + "hidden.value"));
		assertFalse(props.containsKey(P + "hidden.value._attr_obscurity"));
	}

	@Test
	void ldapPortFollowsTheSslFlag() {
		// Without the secure flag set to true, PLAIN_PORT (389) is used.
		assertEquals("389", userApp(PARAMS + "SECURE_PORT=636", PARAMS + "PLAIN_PORT=389").getProperty(P + "ldap.port"));
		// An authority with no ports is an error, not a null result.
		assertThrows(IllegalStateException.class, () -> properties(PARAMS + "AUTHORITY=ldap.test"));
		assertEquals("base", userApp(PARAMS + "USER_SEARCH_SCOPE=0").getProperty(P + "as.scope"));
		assertEquals("subtree", userApp(PARAMS + "USER_SEARCH_SCOPE=2").getProperty(P + "as.scope"));
	}

	@Test
	void identityGovernanceSource() {
		// The bootstrap admin and its auth source are copied under osp names, and roles.enabled is
		// set to true. The naaf bootstrap-admin flag given as true comes out false here, because
		// no naaf.servers are configured; with servers it stays true.
		Properties props = properties("com.raltarex.iac.general-service.clientID=iac", "com.raltarex.iac.bootstrapadmin=cn=boot",
				"com.raltarex.iac.bootstrapadmin.authsrc=asf1", "com.raltarex.iac.osp.naaf.bootstrap-admin.enabled=true",
				"com.raltarex.iac.osp.naaf.method=totp");
		assertEquals("cn=boot", props.getProperty("com.raltarex.iac.osp.bootstrapadmin"));
		assertEquals("asf1", props.getProperty("com.raltarex.iac.osp.bootstrapadmin.authsrc"));
		assertEquals("true", props.getProperty("com.raltarex.iac.osp.bootstrapadmin.roles.enabled"));
		assertEquals("totp", props.getProperty("com.raltarex.iac.osp.naaf.method"));
		assertEquals("false", props.getProperty("com.raltarex.iac.osp.naaf.bootstrap-admin.enabled"));
		assertTrue(xml(props, P + "clients").contains("client-id=\"iac\""));
		Properties naaf = properties("com.raltarex.iac.general-service.clientID=iac", "com.raltarex.iac.osp.naaf.bootstrap-admin.enabled=true",
				P + "naaf.servers=[{\"url\":\"https://naaf.test\"}]");
		assertEquals("true", naaf.getProperty("com.raltarex.iac.osp.naaf.bootstrap-admin.enabled"));
	}

	@Test
	void userApplicationAndIdentityGovernanceCombine() {
		// Both sources are present. Each client and the extra attribute appear exactly once, not
		// once per source.
		Properties props = userApp("com.raltarex.iac.general-service.clientID=iac", "com.raltarex.iac.bootstrapadmin=cn=boot",
				"com.raltarex.rbpm.clientID=rbpm", "com.raltarex.rbpm.clientPass=pw", P + "extra.attrs=dept",
				"com.raltarex.rbpm.authserver.url.authorize=http://ua.test:8180/osp/a/idm/auth/oauth2/grant",
				"com.raltarex.iac.authserver.url.authorize=http://ig.test:8180/osp/a/idm/auth/oauth2/grant");
		assertEquals("ldap.test", props.getProperty(P + "ldap.host"));
		assertEquals("cn=boot", props.getProperty("com.raltarex.iac.osp.bootstrapadmin"));
		String clients = xml(props, P + "clients");
		assertEquals(1, count(clients, "client-id=\"rbpm\""));
		assertEquals(1, count(clients, "client-id=\"iac\""));
		assertEquals(1, count(xml(props, P + "attrmap.dir"), "local-name=\"dept\""));
		// The HTTP interface id is the host of the rbpm authorize URL plus "-primary", so ua.test
		// is used and ig.test is ignored.
		String interfaces = xml(props, P + "tenant.http-interfaces");
		assertTrue(interfaces.contains("id=\"ua.test-primary\""));
		assertFalse(interfaces.contains("ig.test"));
	}

	@Test
	void reportingSource() {
		// The interface host comes from the reporting file's url.host, and the reporting values
		// stay readable through getConfig.
		System.setProperty(RPT_FILE, write("com.novell.idm.rpt.core.directory=/opt/rpt", P + "url.host=http://127.0.0.1:8180").toString());
		supplier = new PropertiesSupplier();
		Properties props = supplier.getProperties();
		assertTrue(xml(props, P + "tenant.http-interfaces").contains("id=\"127.0.0.1-primary\""));
		assertEquals("/opt/rpt", supplier.getConfig().getString("com.novell.idm.rpt.core.directory"));
		// A reporting file without url.host still gives non-null properties.
		System.setProperty(RPT_FILE, write("com.novell.idm.rpt.core.locale.default=en").toString());
		assertNotNull(new PropertiesSupplier().getProperties());
	}

	@Test
	void ospOnlySource() {
		// The OSP-only source keeps prefixed keys and the custom resource key, and drops anything
		// else.
		Properties props = properties(P + "np-enabled=true", "com.raltarex.osp.custom.resource.file=res.properties", "unrelated=x");
		assertEquals("true", props.getProperty(P + "np-enabled"));
		assertEquals("res.properties", props.getProperty("com.raltarex.osp.custom.resource.file"));
		assertFalse(props.containsKey("unrelated"));
		// When the only OSP key is ENCRYPT-marked, nothing is left and the result is null.
		assertNull(properties(P + "np-enabled._attr_obscurity=ENCRYPT"));
	}

	@Test
	void noSourceGivesNullAndLogsWhy() {
		// The file named here does not exist. The log must give the overall message, the User
		// Application failure with the read error, and the unset reporting property.
		System.setProperty(ISM_FILE, dir.resolve("missing.properties").toString());
		String missingFile = stderr(() -> assertNull(new PropertiesSupplier().getProperties()));
		assertTrue(missingFile.contains("No configuration was found."));
		assertTrue(missingFile.contains("User Application configuration is unavailable because the following exception"));
		assertTrue(missingFile.contains("Unable to read the configuration file " + dir.resolve("missing.properties")));
		assertTrue(missingFile.contains("The system property " + RPT_FILE + " is not set."));
		// The file exists but holds no key of any source. The log names the first required key
		// that each source lacks.
		String missingKey = stderr(() -> assertNull(properties("unrelated=x")));
		assertTrue(missingKey.contains("no value for the property 'DirectoryService/realms/jndi/params/AUTHORITY'"));
		assertTrue(missingKey.contains("no value for the property 'com.raltarex.iac.general-service.clientID'"));
		assertTrue(missingKey.contains("no OSP-specific configuration data was found"));
	}

	@Test
	void bootstrapResultIsUsedOnceWithinTheTtl() {
		// BootstrapPropertiesSupplier reads "first". The file is then repointed to "second". The
		// next PropertiesSupplier still gets "first", so the bootstrap result is reused. The one
		// after gets "second", so that result is used only once.
		Path file = write(P + "value=first", P + "oauth-key.pwd=keypw");
		System.setProperty(ISM_FILE, file.toString());
		assertEquals("first", new BootstrapPropertiesSupplier().getProperties().getProperty(P + "value"));
		System.setProperty(ISM_FILE, write(P + "value=second", P + "oauth-key.pwd=keypw").toString());
		PropertiesSupplier host = new PropertiesSupplier();
		assertEquals("first", host.getProperties().getProperty(P + "value"));
		// The password stored by the bootstrap run is also reused, and oauth-signing-key.pwd
		// resolves to the stored oauth-key.pwd.
		assertArrayEquals("keypw".toCharArray(), host.getPassword(P + "oauth-signing-key.pwd"));
		assertEquals("second", new PropertiesSupplier().getProperties().getProperty(P + "value"));
	}

	@Test
	void bootstrapResultPastItsTtlIsDropped() {
		System.setProperty(ISM_FILE, write(P + "value=first").toString());
		new BootstrapPropertiesSupplier().getProperties();
		// The TTL is set after the bootstrap run, so it is checked when the result is taken. A
		// negative TTL makes the cached "first" already stale, and the file is read afresh.
		System.setProperty("com.raltarex.osp.uaconfig.bootstrap.properties.ttl", "-1");
		System.setProperty(ISM_FILE, write(P + "value=second").toString());
		assertEquals("second", new PropertiesSupplier().getProperties().getProperty(P + "value"));
	}

	@Test
	void passwordsResolveThroughAliases() {
		System.setProperty(ISM_FILE, write(P + "oauth-key.pwd=keypw", P + "oauth-encrypting-key.pwd=encpw").toString());
		supplier = new PropertiesSupplier();
		// Passwords are available only after getProperties has loaded them; before that, even a
		// known name gives null.
		assertNull(supplier.getPassword(P + "oauth-key.pwd"));
		supplier.getProperties();
		assertNull(supplier.getPassword(""));
		// oauth-signing-key.pwd is an alias for the stored oauth-key.pwd, while
		// oauth-encrypting-key.pwd is found under its own name.
		assertArrayEquals("keypw".toCharArray(), supplier.getPassword(P + "oauth-signing-key.pwd"));
		assertArrayEquals("encpw".toCharArray(), supplier.getPassword(P + "oauth-encrypting-key.pwd"));
	}

	@Test
	void logsVersionAndMaskedDebugDump() {
		// The logger level is shared state, so it is saved here and restored in finally to keep
		// the other tests at their own level.
		ConfigLogger.Level saved = ConfigLogger.getLevel();
		ConfigLogger.setLevel(ConfigLogger.Level.DEBUG);
		try {
			String log = stderr(() -> properties(P + "client.secret=hush", P + "auth.pwd.expire.url=https://pw.test", P + "a.first=1"));
			assertTrue(log.contains("osp-conf version: 9.9-test"));
			// A secret value is masked as eight asterisks. A URL whose key contains "pwd" is still
			// shown in full.
			assertTrue(log.contains(P + "client.secret: ********"));
			assertTrue(log.contains(P + "auth.pwd.expire.url: https://pw.test"));
			List<String> keys = new ArrayList<String>();
			// Each dump line is a tab, the key and ": ". Collecting the keys in log order and
			// comparing them with a sorted copy shows that the dump is sorted by key.
			Matcher line = Pattern.compile("^\t(\\S+): ", Pattern.MULTILINE).matcher(log);
			while (line.find()) {
				keys.add(line.group(1));
			}
			List<String> sorted = new ArrayList<String>(keys);
			Collections.sort(sorted);
			assertTrue(keys.contains(P + "a.first"));
			assertEquals(sorted, keys);
			// The host is under the reserved .invalid domain and can never resolve. The lookup
			// failure must be logged with the exception name and the host, apostrophe included.
			String warning = stderr(() -> properties(P + "url.host=https://o'neil.invalid:8543"));
			assertTrue(warning.contains("UnknownHostException: o'neil.invalid"), warning);
		} finally {
			ConfigLogger.setLevel(saved);
		}
	}
}
