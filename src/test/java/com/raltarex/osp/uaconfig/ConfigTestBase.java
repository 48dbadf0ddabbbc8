package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

/**
 * Writes a fresh configuration file for the stand-in store and runs the supplier on it as the host does.
 */
abstract class ConfigTestBase {
	static final String ISM_FILE = "com.raltarex.ism.config.file";
	static final String RPT_FILE = "com.raltarex.idm.rpt.config.file";
	static final String[] USER_APP = { "DirectoryService/realms/jndi/params/AUTHORITY=ldap.test",
			"DirectoryService/realms/jndi/params/MANDATORY_SECURE_ADMIN_CONNECTION=false" };

	@TempDir
	Path dir;
	PropertiesSupplier supplier;
	private int m_files;

	@AfterEach
	void clearSettings() {
		for (String name : new String[] { ISM_FILE, RPT_FILE, "com.microfocus.ism.master-keystore",
				"com.microfocus.ism.osp-conf.master-storepass", "com.microfocus.ism.password-supplier",
				"com.raltarex.osp.uaconfig.bootstrap.properties.ttl", "com.raltarex.ism.config.is.jndi.env" }) {
			System.clearProperty(name);
		}
	}

	Path write(String... lines) {
		try {
			return Files.write(dir.resolve("config" + m_files++ + ".properties"), Arrays.asList(lines));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Points the store at a new file holding the lines and returns what the supplier gives. */
	Properties properties(String... lines) {
		System.setProperty(ISM_FILE, write(lines).toString());
		supplier = new PropertiesSupplier();
		return supplier.getProperties();
	}

	/** The same, with the keys that make a User Application source. */
	Properties userApp(String... lines) {
		List<String> all = new ArrayList<String>(Arrays.asList(USER_APP));
		all.addAll(Arrays.asList(lines));
		return properties(all.toArray(new String[0]));
	}

	static String xml(Properties properties, String key) {
		Object value = properties.get(key);
		return value == null ? null : XMLUtil.toString((Node) value, false);
	}

	static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** What the action writes to standard error. */
	static String stderr(Runnable action) {
		PrintStream saved = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			System.setErr(saved);
		}
		return out.toString();
	}
}
