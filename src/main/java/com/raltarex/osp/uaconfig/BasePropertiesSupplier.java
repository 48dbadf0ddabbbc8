/*
 * Builds the OAuth server's configuration Properties from a key/value source that subclasses
 * provide through getKeys and getValue. getProperties copies every key into a raw set. It also
 * copies a filtered subset into the output set, then runs a fixed chain of generators over both
 * sets, maps configured keys through PropertyHandlers, builds XML fragments describing HTTP
 * interfaces, and finally raises token lifetimes until public refresh TTL ≤ revocation TTL ≤
 * refresh TTL. The m_addLocalHost flag is set inside getProperties and read later by
 * getHostSpecifiers, so host expansion depends on that call having run first. logProperties prints
 * a finished set at DEBUG level, masking names that look like secrets.
 */
package com.raltarex.osp.uaconfig;

import com.raltarex.ism.config.IConfiguration;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.NetAddressUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.TcpUtil;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Subclasses supply the raw keys and values, the admin credential keys, an alternate auth URL key,
 * extra handlers, the forgotten-password link and any final properties. This class fixes the order
 * in which each of those is used.
 */
public abstract class BasePropertiesSupplier implements AuthPropertiesSupplier {

	private static final String PROP_OSP_HOST_URI = "com.raltarex.idm.osp.url.host";
	private static final String PROP_OSP_ISSUER_URI = "com.raltarex.idm.osp.oauth.issuer";
	private static final String PROP_OSP_REVERSE_PROXY_INTERFACE_URI = "com.raltarex.ism.osp.reverse-proxy.interface-uri";
	private static final String PROP_REVERSE_PROXY_INTERFACE_URI = "com.raltarex.ism.reverse-proxy.interface-uri";
	private static final String PROP_OSP_PROTOCOL_INTERFACE_REFS = "com.raltarex.idm.osp.protocol.http-interfaces";

	private static final String PROP_OAUTH_GRANT_URL = "com.raltarex.client.authserver.url.authorize";

	private static final String PROP_OSP_CUSTOM_RESOURCE_DIR = "com.raltarex.osp.custom.resource.dir";
	private static final String PROP_OSP_CUSTOM_RESOURCE_FILE = "com.raltarex.osp.custom.resource.file";

	protected static final String SSPR_URL_PROPERTY = "com.raltarex.sspr.redirect.url";
	protected static final String PROP_OSP_FORGOT_PWD_URL = "com.raltarex.idm.osp.forgotten-pwd-url";
	protected static final String PROP_OSP_FORGOT_PWD_TARGET = "com.raltarex.idm.osp.login.forgotten-password-target";
	protected static final String PROP_OSP_EXPIRE_PWD_SHOW = "com.raltarex.idm.osp.auth.pwd.expire.show";
	protected static final String PROP_OSP_EXPIRE_PWD_URL = "com.raltarex.idm.osp.auth.pwd.expire.url";

	private static final String PROP_AUTO_LOCALHOST = "com.raltarex.idm.osp.localhost-auto-add";

	public static final String PROP_OSP_ADMIN = "com.raltarex.idm.osp.ldap.admin-dn";
	public static final String PROP_OSP_ADMIN_PWD = "com.raltarex.idm.osp.ldap.admin-pwd";

	private static final String PROP_OSP_TENANT_INTERFACES = "com.raltarex.idm.osp.tenant.http-interfaces";

	private static final String PROP_OSP_REFRESH_TOKEN_REVOCATION_TTL = "com.raltarex.idm.osp.oauth.sessionTokenRevocationTTL";
	/**
	 * Token lifetimes are in seconds. getProperties raises the revocation TTL to the public
	 * refresh TTL whenever it is lower.
	 */
	private static final long DEFAULT_OSP_REFRESH_TOKEN_REVOCATION_TTL = 2 * 24 * 60 * 60L; // 48 hours
	private static final String PROP_OSP_REFRESH_TOKEN_TTL = "com.raltarex.idm.osp.oauth.refreshTokenTTL";
	private static final long DEFAULT_OSP_REFRESH_TOKEN_TTL = 30 * 24 * 60 * 60L; // 30 days

	public static final String PROP_OSP_PUBLIC_REFRESH_TOKEN_TTL = "com.raltarex.idm.osp.oauth.public.refreshTokenTTL";
	/**
	 * 45 * 60 = 2700 seconds. This is the floor that getProperties applies to the revocation TTL,
	 * and through it to the refresh TTL.
	 */
	public static final long DEFAULT_OSP_PUBLIC_REFRESH_TOKEN_TTL = 45 * 60L; // 45 minutes
	
	static final String PROP_OSP_LOGIN_USE_CONTINUE = "com.raltarex.idm.osp.login.use-continue-button";
	static final String PROP_OSP_LOGIN_SHOW_HIDE = "com.raltarex.idm.osp.login.allow-show-hide";

	public static final String PROP_OSP_LOGIN_METHOD = "com.raltarex.idm.osp.login.method";
	public static final String PROP_OSP_NP_ENABLED = "com.raltarex.idm.osp.np-enabled";
	public static final String PROP_OSP_LOGOUT_URLS = "com.raltarex.idm.osp.logout-urls";

	protected static final String PROP_IDM_CUSTOM_CSS_HREF = "com.raltarex.idm.osp.login.custom.stylesheet.href";
	protected static final String PROP_OSP_CUSTOM_CSS_HREF = "com.raltarex.osp.custom-css-href";

	private static final String PROP_SESSION_TIMEOUT = "com.raltarex.idm.session-timeout";
	private static final String PROP_OSP_SESSION_TIMEOUT = "com.raltarex.idm.osp.sessionTTL";
	private static final String PROP_OSP_SESSION_INACTIVITY_TIMEOUT = "com.raltarex.idm.osp.session.inactivityTimeout";

	private static final String PROP_OSP_UUID_HOST_ID = "com.raltarex.idm.osp.uuid-factory.httpInterface";

	private static final String PROP_OSP_TRUSTSTORE_CHECK_CERT_EXP = "com.raltarex.idm.osp.oauth-truststore.checkCertificateExpiration";

	public static final String VALUE_METHOD_KERBEROS = "krb";
	public static final String VALUE_METHOD_SAML2 = "saml2";

	/**
	 * This set holds no names, so in logProperties every XML node value is pretty-printed instead
	 * of being shown as [XML Node].
	 */
	private static final Collection<? extends String> SENSITIVE_XML_PROPERTIES = CollectionUtil.<String>finalHashSet();

	/**
	 * These names contain PWD but are exempt from masking in logProperties. For example, the
	 * forgotten-password URL is printed in full.
	 */
	private static final Collection<? extends String> NOT_SENSITIVE_BASE_PROPERTIES = CollectionUtil.finalCollection(
			PROP_OSP_FORGOT_PWD_URL,
			PROP_OSP_EXPIRE_PWD_SHOW,
			PROP_OSP_EXPIRE_PWD_URL);

	private static final Collection<? extends String> NOT_SENSITIVE_PROPERTIES;

	/**
	 * Built once when the class loads, so the three generators' getNonSensitivePropertyNames
	 * methods run at that point. The union is then wrapped as unmodifiable.
	 */
	static
	{
		Collection<String> notSensitiveProperties = new HashSet<String>();

		notSensitiveProperties.addAll(NOT_SENSITIVE_BASE_PROPERTIES);
		notSensitiveProperties.addAll(SsprPropertiesGenerator.getNonSensitivePropertyNames());
		notSensitiveProperties.addAll(NaafPropertiesGenerator.getNonSensitivePropertyNames());
		notSensitiveProperties.addAll(KeysPropertiesGenerator.getNonSensitivePropertyNames());

		NOT_SENSITIVE_PROPERTIES = Collections.unmodifiableCollection(notSensitiveProperties);
	}

	/**
	 * Keys in this set reach the output even when they lack either OSP prefix; see the filter in
	 * getProperties.
	 */
	protected static final Collection<? extends String> ADDITIONAL_PROPERTIES = CollectionUtil.<String>finalHashSet(
			PROP_OSP_CUSTOM_RESOURCE_DIR,
			PROP_OSP_CUSTOM_RESOURCE_FILE,
			PROP_OSP_CUSTOM_CSS_HREF);

	private static final int DEFAULT_HTTP_PORT = 80;
	private static final int DEFAULT_HTTPS_PORT = 443;

	/**
	 * These two handlers run first on every call, ahead of subclass handlers. The CSS handler
	 * prefers the OSP key and falls back to the IDM key, writing under the OSP name. The session
	 * handler takes the first defined value of the session timeout or the OSP sessionTTL and
	 * writes it, with "s" appended, to the inactivity timeout key.
	 */
	private static final Collection<? extends PropertyHandler> DEFAULT_PROPERTY_HANDLERS = CollectionUtil.finalCollection(
			new PropertyHandler(PROP_OSP_CUSTOM_CSS_HREF, PROP_IDM_CUSTOM_CSS_HREF, PROP_OSP_CUSTOM_CSS_HREF),
			new SessionTTLHandler(PROP_SESSION_TIMEOUT, PROP_OSP_SESSION_TIMEOUT, PROP_OSP_SESSION_INACTIVITY_TIMEOUT));

	/**
	 * This flag is false until getProperties reads the auto-add property.
	 */
	private boolean m_addLocalHost = false;

	public BasePropertiesSupplier() {
		super();
	}

	protected boolean isAutoAddLocalHost()
	{
		return m_addLocalHost;
	}
	
	/**
	 * Hook that receives the raw copy of all keys before any generator runs; the default returns
	 * it unchanged. Whatever object it returns is the raw set every later step sees.
	 */
	protected Properties processRawProperties(Properties rawProps) {
		return rawProps;
	}

	/**
	 * Two sets are kept: additionalProperties holds every key, and properties holds the exported
	 * subset plus everything generated. When getKeys returns nothing, the generators are skipped,
	 * but getOtherProperties and the TTL ordering still run.
	 */
	@Override
	public Properties getProperties(PropertiesSupplier supplier) {
		Properties properties = new Properties();
		Properties additionalProperties = new Properties();
		Collection<? extends String> keys = getKeys();

		if (!CollectionUtil.isEmpty(keys)) {

			// Store all properties
			for (String key : keys) {
				// Properties rejects null values, so getValue must return a non-null string for
				// every key listed by getKeys.
				String value = getValue(key);

				additionalProperties.setProperty(key, value);

				// A key is exported only if it has one of the two OSP prefixes or is in
				// ADDITIONAL_PROPERTIES, is not an obscurity attribute, and is not configured for
				// ENCRYPT obscurity. Encrypted keys therefore stay only in the raw set.
				if ((key.startsWith(OSP_PREFIX) || key.startsWith(OSP_INTERNAL_PREFIX) || ADDITIONAL_PROPERTIES.contains(key))
						&& !key.endsWith("._attr_obscurity")
						&& IConfiguration.ObscurityLevel.ENCRYPT != supplier.getConfig().getObscurity(key)) {
					properties.setProperty(key, value);
				}
			}

			// The flag is read from the filtered set, so the auto-add key counts only if it passed
			// the filter. A missing value parses as false.
			m_addLocalHost = Boolean.parseBoolean(properties.getProperty(PROP_AUTO_LOCALHOST));

			// Processing happens before the generators so they all see the processed raw set.
			additionalProperties = processRawProperties(additionalProperties);

			// The generators run in this fixed order and share both sets, so reordering them can
			// change what a later generator reads. Only the client generator is given this
			// supplier.
			KeysPropertiesGenerator keysPropertiesGenerator = new KeysPropertiesGenerator();
			keysPropertiesGenerator.generateOtherProperties(properties, additionalProperties, supplier);

			ClientPropertiesGenerator clientPropertiesGenerator = new ClientPropertiesGenerator(this);
			clientPropertiesGenerator.generateOtherProperties(properties, additionalProperties, supplier);

			FileSourcePropertiesGenerator fileSourcePropertiesGenerator = new FileSourcePropertiesGenerator();
			fileSourcePropertiesGenerator.generateOtherProperties(properties, additionalProperties, supplier);

			Saml2PropertiesGenerator saml2PropertiesGenerator = new Saml2PropertiesGenerator();
			saml2PropertiesGenerator.generateOtherProperties(properties, additionalProperties, supplier);

			KerberosPropertiesGenerator kerberosPropertiesGenerator = new KerberosPropertiesGenerator();
			kerberosPropertiesGenerator.generateOtherProperties(properties, additionalProperties, supplier);

			SsprPropertiesGenerator ssprPropertiesGenerator = new SsprPropertiesGenerator();
			ssprPropertiesGenerator.generateOtherProperties(properties, additionalProperties, supplier);

			NaafPropertiesGenerator naafPropertiesGenerator = new NaafPropertiesGenerator();
			naafPropertiesGenerator.generateOtherProperties(properties, additionalProperties, supplier);

			CEFPropertiesGenerator cefPropertiesGenerator = new CEFPropertiesGenerator();
			cefPropertiesGenerator.generateOtherProperties(properties, additionalProperties, supplier);

			TargetWhitelistPropertiesGenerator targetWhitelistPropertiesGenerator = new TargetWhitelistPropertiesGenerator();
			targetWhitelistPropertiesGenerator.generateOtherProperties(properties, additionalProperties, supplier);

			OriginWhitelistPropertiesGenerator originWhitelistPropertiesGenerator = new OriginWhitelistPropertiesGenerator();
			originWhitelistPropertiesGenerator.generateOtherProperties(properties, additionalProperties, supplier);

			InstanceDataPropertiesGenerator instanceDataPropertiesGenerator = new InstanceDataPropertiesGenerator();
			instanceDataPropertiesGenerator.generateOtherProperties(properties, additionalProperties, supplier);

			AttrMapPropertiesGenerator attrMapPropertiesGenerator = new AttrMapPropertiesGenerator();
			attrMapPropertiesGenerator.generateOtherProperties(properties, additionalProperties, supplier);
		}

		getOtherProperties(properties, additionalProperties, supplier);

		// Example with defaults: 2700 ≤ 172800 ≤ 2592000, so nothing is rewritten. With a
		// configured revocation TTL of 600, it is raised to 2700 and written back.
		long publicRefreshTokenTTL = PropertiesUtil.getLongProperty(properties, PROP_OSP_PUBLIC_REFRESH_TOKEN_TTL,
				DEFAULT_OSP_PUBLIC_REFRESH_TOKEN_TTL);

		long sessionTokenRevocationTTL = PropertiesUtil.getLongProperty(properties, PROP_OSP_REFRESH_TOKEN_REVOCATION_TTL,
				DEFAULT_OSP_REFRESH_TOKEN_REVOCATION_TTL);

		if (sessionTokenRevocationTTL < publicRefreshTokenTTL) {

			sessionTokenRevocationTTL = publicRefreshTokenTTL;

			properties.setProperty(PROP_OSP_REFRESH_TOKEN_REVOCATION_TTL, Long.toString(sessionTokenRevocationTTL));
		}

		long refreshTokenTTL = PropertiesUtil.getLongProperty(properties, PROP_OSP_REFRESH_TOKEN_TTL,
				DEFAULT_OSP_REFRESH_TOKEN_TTL);

		// The comparison uses the possibly raised revocation value. For example, a configured
		// refresh TTL of 1000 against a revocation TTL of 2700 becomes 2700.
		if (refreshTokenTTL < sessionTokenRevocationTTL) {

			properties.setProperty(PROP_OSP_REFRESH_TOKEN_TTL, Long.toString(sessionTokenRevocationTTL));
		}

		return properties;
	}

	/**
	 * Does nothing unless DEBUG is enabled. start and commit enclose all lines, and commit sits in
	 * finally so it runs even if formatting throws.
	 */
	static void logProperties(Properties properties) {
		if (!ConfigLogger.isLoggable(ConfigLogger.Level.DEBUG)) {
			return;
		}

		ConfigLogger.start();
		try {
			ConfigLogger.log(ConfigLogger.Level.DEBUG, "\nOAuth configuration properties:");
			List<Object> keys = new ArrayList<Object>(properties.keySet());

			// Keys are sorted by their string form because the set can hold non-String keys and
			// Node values added through put.
			Collections.sort(keys, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					return o1.toString().compareTo(o2.toString());
				}
			});

			for (Object key : keys) {
				String keyString = key.toString();

				String value;
				String keyStringUpperCase = keyString.toUpperCase();

				// A name is masked when its upper-cased form contains SECRET, PASSWORD, PWD or KEY
				// and it is not in NOT_SENSITIVE_PROPERTIES. For example, the LDAP admin-pwd key
				// prints as asterisks, and its value is never read.
				if (!NOT_SENSITIVE_PROPERTIES.contains(keyString) && (keyStringUpperCase.contains("SECRET")
						|| keyStringUpperCase.contains("PASSWORD") || keyStringUpperCase.contains("PWD")
						|| keyStringUpperCase.contains("KEY"))) {
					value = "********";
				}

				else {
					// Values can be DOM nodes because the HTTP interface and reference fragments
					// are stored with put.
					Object val = properties.get(key);

					if (val instanceof Node) {

						if (!SENSITIVE_XML_PROPERTIES.contains(key)) {
							Node node = (Node) val;
							StringBuilder sb = new StringBuilder();

							sb.append('\n');

							if (node.getNodeType() == Node.ELEMENT_NODE) {
								sb.append(XMLUtil.elementToPrettyString((Element) node, 2));
							}

							else if (node.getNodeType() == Node.DOCUMENT_NODE) {
								sb.append(XMLUtil.documentToPrettyString(node, 2));
							}

							else if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
								// Only element children of a fragment are printed; text and other
								// node types are skipped.
								node = ((DocumentFragment) node).getFirstChild();

								while (node != null) {
									if (node.getNodeType() == Node.ELEMENT_NODE) {
										sb.append(XMLUtil.elementToPrettyString((Element) node, 2));
									}

									node = node.getNextSibling();
								}
							}

							else {
								sb.append(XMLUtil.toString(node, true));
							}

							value = sb.toString();
						}

						else {
							value = "[XML Node]";
						}
					}

					else {
						value = val.toString();
					}
				}

				ConfigLogger.log(ConfigLogger.Level.DEBUG, StringUtil.getIndent(1) + "{0}: {1}", keyString, value);
			}
		} finally {
			ConfigLogger.commit();
		}
	}

	/**
	 * Mapped values are collected in a separate osp set and copied into properties at the end,
	 * overwriting any same-named keys. adminUserName and adminPassword hold configuration key
	 * names, not the actual credentials.
	 */
	private void getOtherProperties(Properties properties, Properties configuredOAuthProperties,
			PropertiesSupplier supplier) {
		String adminUserName = null;
		String adminPassword = null;

		Properties osp = new Properties();

		UserPropertyKeys admin = getAdmin();

		// A subclass-supplied admin has its name read through its name key, and its password key
		// is mapped under PROP_OSP_ADMIN_PWD on the supplier.
		if (admin != null) {

			osp.setProperty(PROP_OSP_ADMIN, supplier.getConfig().getString(admin.getNameKey()));

			supplier.mapPasswordName(PROP_OSP_ADMIN_PWD, admin.getPasswordKey());

			adminUserName = admin.getNameKey();
			adminPassword = admin.getPasswordKey();
		} else {

			ConfigLogger.log(ConfigLogger.Level.INFO,
					"Attempting to obtain eDirectory admin name and password from ''{0}'' and ''{1}''", PROP_OSP_ADMIN,
					PROP_OSP_ADMIN_PWD);

			// Fallback path: the two fixed property names are looked up directly in the
			// configuration, and either one may be absent.
			if (supplier.getConfig().containsKey(PROP_OSP_ADMIN)) {
				osp.setProperty(PROP_OSP_ADMIN, supplier.getConfig().getString(PROP_OSP_ADMIN));
				adminUserName = PROP_OSP_ADMIN;
			}

			if (supplier.getConfig().containsKey(PROP_OSP_ADMIN_PWD)) {
				adminPassword = PROP_OSP_ADMIN_PWD;
			}
		}

		ConfigLogger.start();

		try {
			ConfigLogger.log(ConfigLogger.Level.DEBUG, "Mapping configured properties to OSP configuration properties");

			// The static defaults are copied into a new list so subclass handlers never change
			// them. Subclass handlers run afterwards, so one with the same target key overwrites a
			// default's value.
			Collection<PropertyHandler> handlers = new ArrayList<PropertyHandler>(DEFAULT_PROPERTY_HANDLERS);

			Collection<? extends PropertyHandler> overrideHandlers = getPropertyHandlers();

			if (overrideHandlers != null) {
				handlers.addAll(overrideHandlers);
			}

			for (PropertyHandler handler : handlers) {
				handler.handle(osp, configuredOAuthProperties);
			}
		} finally {
			ConfigLogger.commit();
		}

		// Tenant interfaces, the UUID reference and the forgotten-password link are all written
		// into osp before the merge below.
		setupTenantURLData(osp, configuredOAuthProperties);

		setupUUIDHardwareAddr(osp, configuredOAuthProperties);

		// Set up forgotten password link
		if (StringUtil.isDefined(adminUserName) && StringUtil.isDefined(adminPassword)) {
			// Runs only when both credential keys are defined. The holder is closed as soon as
			// setupForgottenPasswordLink returns.
			try (PasswordHolder passwordHolder = new PasswordHolder(supplier.getConfig().getPassword(adminPassword))) {
				setupForgottenPasswordLink(osp, configuredOAuthProperties, supplier.getConfig().getString(adminUserName),
						passwordHolder.getPassword());
			}
		}

		// put is used rather than setProperty because some values are DocumentFragments, not
		// strings.
		for (Map.Entry<Object, Object> entry : osp.entrySet()) {
			properties.put(entry.getKey(), entry.getValue());
		}

		// Link processing runs on the merged set so it sees the mapped values.
		SsprPropertiesGenerator.processLinks(properties);

		addOtherProperties(properties, configuredOAuthProperties);

		// Certificate expiry checking defaults to true only when neither the configured property
		// nor the system property is defined, so an explicit setting in either place is left
		// alone.
		if (!StringUtil.isDefined(configuredOAuthProperties.getProperty(PROP_OSP_TRUSTSTORE_CHECK_CERT_EXP))
				&& !StringUtil
						.isDefined(System.getProperty("internal.atlaslite.jcce.net.TrustStoreSSLSocketFactory.checkExpiration"))) {

			properties.setProperty(PROP_OSP_TRUSTSTORE_CHECK_CERT_EXP, Boolean.TRUE.toString());
		}
	}

	/**
	 * The auth URL is the first defined of: host URI, issuer URI, grant URL, then the subclass's
	 * alternate key. If none is defined, the method returns and writes nothing.
	 */
	private void setupTenantURLData(Properties osp, Properties configuredOAuthProperties) {
		String authUrl = configuredOAuthProperties.getProperty(PROP_OSP_HOST_URI);

		if (!StringUtil.isDefined(authUrl)) {
			authUrl = configuredOAuthProperties.getProperty(PROP_OSP_ISSUER_URI);

			if (!StringUtil.isDefined(authUrl)) {
				authUrl = configuredOAuthProperties.getProperty(PROP_OAUTH_GRANT_URL);

				if (!StringUtil.isDefined(authUrl) && StringUtil.isDefined(getAlternateAuthUrlProperty())) {
					authUrl = configuredOAuthProperties.getProperty(getAlternateAuthUrlProperty());
				}
			}
		}

		if (!StringUtil.isDefined(authUrl)) {
			return;
		}

		ConfigLogger.start();
		try {
			GenericURI uri = new GenericURI(authUrl);

			// The LinkedHashSet keeps insertion order and drops duplicates as defined by
			// HttpInterface.equals. The first entry matters because it becomes the primary
			// protocol reference.
			Collection<HttpInterface> primaryHttpInterfaces = new LinkedHashSet<HttpInterface>();

			// Add the bare URL first before slogging into DNS land.
			if (StringUtil.isDefined(uri.getHost())) {
				primaryHttpInterfaces.add(new HttpInterface(uri.getScheme(), uri.getHost(), uri.getPort()));
			}

			String specs = configuredOAuthProperties.getProperty(PROP_OSP_TENANT_INTERFACES);

			// Without an explicit tenant list, the URL's host is expanded through DNS, and a
			// missing host falls back to localhost. A non-positive port becomes 443 for https and
			// 80 otherwise.
			if (!StringUtil.isDefined(specs)) {
				String host = uri.getHost();

				if (!StringUtil.isDefined(host)) {
					host = "localhost";
				}

				for (String spec : getHostSpecifiers(host)) {
					primaryHttpInterfaces.add(new HttpInterface(uri.getScheme(), spec, uri.getPort()));
				}
			} else {
				// An explicit comma-separated list replaces DNS expansion, and each entry is
				// parsed as its own URI.
				Collection<String> interfaceSpecs = StringUtil.fromSingleString(specs, ",", true);

				for (String spec : interfaceSpecs) {
					GenericURI tempUri = new GenericURI(spec);
					primaryHttpInterfaces
							.add(new HttpInterface(tempUri.getScheme(), tempUri.getHost(), tempUri.getPort()));
				}
			}

			Collection<HttpInterface> proxyHttpInterfaces = Collections.emptyList();

			// authUrl is reused here to hold the OSP-specific reverse proxy URI.
			authUrl = configuredOAuthProperties.getProperty(PROP_OSP_REVERSE_PROXY_INTERFACE_URI);

			if (StringUtil.isDefined(authUrl)) {
				proxyHttpInterfaces = new LinkedHashSet<HttpInterface>();
				GenericURI proxyUri = new GenericURI(authUrl);

				// Add the bare URL first before slogging into DNS land.
				if (StringUtil.isDefined(proxyUri.getHost())) {
					proxyHttpInterfaces
							.add(new HttpInterface(proxyUri.getScheme(), proxyUri.getHost(), proxyUri.getPort()));

					for (String spec : getHostSpecifiers(proxyUri.getHost())) {
						proxyHttpInterfaces.add(new HttpInterface(proxyUri.getScheme(), spec, proxyUri.getPort()));
					}
				}
			}

			ConfigLogger.log(ConfigLogger.Level.DEBUG, "Configured OSP interface(s):");

			String interfaceURI = null;

			// The generic reverse-proxy URI goes to the primary elements only when there are no
			// proxy interfaces; otherwise it is applied to the proxy elements instead.
			if (CollectionUtil.isEmpty(proxyHttpInterfaces)) {
				interfaceURI = configuredOAuthProperties.getProperty(PROP_REVERSE_PROXY_INTERFACE_URI);
			}

			Collection<? extends CFGOHTTPInterface> primaryHttpInterfaceElements = constructHttpInterfaces(
					primaryHttpInterfaces, "primary", interfaceURI);

			Collection<? extends CFGOHTTPInterface> proxyHttpInterfaceElements = Collections.emptyList();

			if (!CollectionUtil.isEmpty(proxyHttpInterfaces)) {
				proxyHttpInterfaceElements = constructHttpInterfaces(proxyHttpInterfaces, "proxy",
						configuredOAuthProperties.getProperty(PROP_REVERSE_PROXY_INTERFACE_URI));
			}

			// A single Document creates both fragments.
			Document document = getNewDocument();
			DocumentFragment allHttpInterfaces = document.createDocumentFragment();

			for (CFGOHTTPInterface primaryHttpInterface : primaryHttpInterfaceElements) {
				primaryHttpInterface.append(allHttpInterfaces);
			}

			for (CFGOHTTPInterface proxyHttpInterface : proxyHttpInterfaceElements) {
				proxyHttpInterface.append(allHttpInterfaces);
			}

			// Primary elements come before proxy elements in the fragment.
			osp.put(PROP_OSP_TENANT_INTERFACES, allHttpInterfaces);

			// Only the first primary and the first proxy interface are referenced for the
			// protocol, each through its generated id.
			if (!CollectionUtil.isEmpty(proxyHttpInterfaceElements)) {
				DocumentFragment httpInterfaces = document.createDocumentFragment();

				CFGOHTTPInterface primary = CollectionUtil.getFirst(primaryHttpInterfaceElements);
				CFGOReference ref = new CFGOReference(primary.getId(), ReferenceType.HTTP_INTERFACE);

				ref.append(httpInterfaces);

				CFGOHTTPInterface proxy = CollectionUtil.getFirst(proxyHttpInterfaceElements);

				ref = new CFGOReference(proxy.getId(), ReferenceType.HTTP_INTERFACE);

				ref.append(httpInterfaces);

				osp.put(PROP_OSP_PROTOCOL_INTERFACE_REFS, httpInterfaces);
			}

			// These keys are dropped from osp so the merge does not copy them; any copies already
			// in properties are not touched.
			osp.remove(PROP_OSP_HOST_URI);
			osp.remove(PROP_OSP_ISSUER_URI);
		} finally {
			ConfigLogger.commit();
		}
	}

	/**
	 * Builds one interface element per entry, with the id formed as name-type. For example, host
	 * h1 with type proxy gives id h1-proxy, name h1 and domain h1. Every element in the call gets
	 * the same proxy settings.
	 */
	private Collection<? extends CFGOHTTPInterface> constructHttpInterfaces(Collection<? extends HttpInterface> httpInterfaces,
			String type, String interfaceURI) {
		Collection<CFGOHTTPInterface> cfgInterfaces = new ArrayList<CFGOHTTPInterface>(httpInterfaces.size());

		String proxyHost = null;
		int proxyPort = 0;
		boolean proxyTLS = false;

		// Without an interface URI, the proxy host stays null, the port stays 0 and TLS stays
		// false.
		if (StringUtil.isDefined(interfaceURI)) {
			GenericURI interfaceURIObj = new GenericURI(interfaceURI);

			proxyHost = interfaceURIObj.getHost();

			proxyPort = TcpUtil.getPort(interfaceURIObj.getScheme(), interfaceURIObj.getPort());
			proxyTLS = "https".equalsIgnoreCase(interfaceURIObj.getScheme());
		}

		for (HttpInterface httpInterface : httpInterfaces) {
			String name;
			String address = null;
			String domain = null;

			// An IP literal fills the address field and leaves domain null; any other host fills
			// domain and leaves address null.
			if (NetAddressUtil.isIPv4(httpInterface.getHost()) || NetAddressUtil.isIPv6(httpInterface.getHost())) {
				address = httpInterface.getHost();
				name = address;
			} else {
				domain = httpInterface.getHost();
				name = domain;
			}

			CFGOHTTPInterface cfgInterface = new CFGOHTTPInterface(name + '-' + type, name, address,
					httpInterface.getPort(), httpInterface.isTLS());

			cfgInterface.setEnabled(true);

			if (StringUtil.isDefined(domain)) {
				cfgInterface.setDomainName(domain);
			}

			cfgInterface.setProxyDomain(proxyHost);
			cfgInterface.setProxyPort(proxyPort);
			cfgInterface.setProxyTLS(proxyTLS);

			// The cookie domain is set to the IP address only when there is neither a domain name
			// nor a proxy host.
			if (!StringUtil.isDefined(domain) && !StringUtil.isDefined(proxyHost)) {
				cfgInterface.setCookieDomain(address);
			}

			cfgInterfaces.add(cfgInterface);

			ConfigLogger.log(ConfigLogger.Level.DEBUG, StringUtil.getIndent(1) + httpInterface);
		}

		return cfgInterfaces;
	}

	/**
	 * Wraps the configured interface id, used as it stands, in a reference fragment. When the id
	 * is undefined, the key is removed from osp.
	 */
	private void setupUUIDHardwareAddr(Properties osp, Properties configuredOAuthProperties) {
		String httpInterface = configuredOAuthProperties.getProperty(PROP_OSP_UUID_HOST_ID);

		if (StringUtil.isDefined(httpInterface)) {
			Document configDoc = getNewDocument();
			DocumentFragment tmpElem = configDoc.createDocumentFragment();

			CFGOReference ref = new CFGOReference(httpInterface, ReferenceType.HTTP_INTERFACE);

			ref.append(tmpElem);

			osp.put(PROP_OSP_UUID_HOST_ID, tmpElem);
		} else {
			osp.remove(PROP_OSP_UUID_HOST_ID);
		}
	}

	/**
	 * The result always starts with the given host. Resolution then adds its address, name and
	 * canonical name, and for localhost or an address equal to the local one, every form of each
	 * local address. Literal "localhost" is added only when the auto-add flag was set by
	 * getProperties.
	 */
	public Collection<String> getHostSpecifiers(String host) {
		Set<String> specifiers = new LinkedHashSet<String>();

		specifiers.add(host);

		try {
			InetAddress addr = InetAddress.getByName(host);

			specifiers.add(addr.getHostAddress());
			specifiers.add(addr.getHostName());
			specifiers.add(addr.getCanonicalHostName());

			InetAddress localhost = InetAddress.getLocalHost();

			// Only the first resolved address is compared with the local host's address.
			if (host.equals("localhost") || addr.getHostAddress().equals(localhost.getHostAddress())) {
				InetAddress[] addrs = InetAddress.getAllByName(localhost.getHostName());

				if (addrs != null) {
					for (InetAddress tempAddr : addrs) {
						specifiers.add(tempAddr.getHostName());
						specifiers.add(tempAddr.getCanonicalHostName());
						specifiers.add(tempAddr.getHostAddress());
					}
				}

				if (isAutoAddLocalHost()) {
					specifiers.add("localhost");
				}
			}
		} catch (UnknownHostException e) {
			// Failures from either lookup are logged, and whatever was collected so far is
			// returned, which is at least the host itself.
			ConfigLogger.log(ConfigLogger.Level.WARN, "Unable to obtain host specifier.", e);
		}

		return specifiers;
	}

	/**
	 * Each call returns a fresh, namespace-aware, empty DOM document. A parser configuration
	 * failure is logged and rethrown unchecked.
	 */
	public static Document getNewDocument() {
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

			docBuilderFactory.setNamespaceAware(true);

			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			return docBuilder.newDocument();
		} catch (ParserConfigurationException e) {
			ConfigLogger.log(ConfigLogger.Level.WARN, "Unable to create XML Document object", e);
			throw new IllegalStateException("Unable to create XML Document object", e);
		}
	}

	/**
	 * A null or empty collection skips the copy step and all generators.
	 */
	protected abstract Collection<? extends String> getKeys();

	protected abstract String getValue(String key);

	/**
	 * May return null, in which case the fixed admin DN and password keys are used instead.
	 */
	protected abstract UserPropertyKeys getAdmin();

	/**
	 * An undefined return value skips this last URL fallback.
	 */
	protected abstract String getAlternateAuthUrlProperty();

	/**
	 * May return null; any handlers returned run after the defaults.
	 */
	protected abstract Collection<? extends PropertyHandler> getPropertyHandlers();

	/**
	 * Called only when both credential keys are defined, with the admin name and password already
	 * read from the configuration.
	 */
	protected abstract void setupForgottenPasswordLink(Properties osp, Properties configuredOAuthProperties,
			String adminUserName, char[] adminPassword);

	/**
	 * Called after the merge and link processing, and before the truststore expiry default is
	 * applied.
	 */
	protected abstract void addOtherProperties(Properties properties, Properties configuredOAuthProperties);

	/**
	 * Holds configuration key names used to look up the admin name and password, not the values
	 * themselves.
	 */
	public static class UserPropertyKeys {
		private final String m_nameKey;
		private final String m_passwordKey;

		public UserPropertyKeys(String nameKey, String passwordKey) {
			m_nameKey = nameKey;
			m_passwordKey = passwordKey;
		}

		public String getNameKey() {
			return m_nameKey;
		}

		public String getPasswordKey() {
			return m_passwordKey;
		}
	}

	/**
	 * Copies the first non-empty value of the primary, then the secondary key, to the target key.
	 * When neither has a value, the target in osp is left untouched.
	 */
	public static class PropertyHandler {

		private final String primaryKey;

		private final String secondaryKey;

		private final String targetKey;

		PropertyHandler(String primaryKey, String secondaryKey, String targetKey) {
			this.primaryKey = primaryKey;
			this.secondaryKey = secondaryKey;
			this.targetKey = targetKey;
		}

		/**
		 * The log pattern puts argument {1} first, so it reads as "'target' from 'source'".
		 */
		public void handle(Properties osp, Properties configFile) {
			String value = configFile.getProperty(getPrimaryKey());

			if (value == null || value.isEmpty()) {
				value = configFile.getProperty(getSecondaryKey());

				if (value != null && !value.isEmpty()) {

					if (!getSecondaryKey().equals(getTargetKey())) {
						ConfigLogger.log(ConfigLogger.Level.DEBUG, "\t''{1}'' from ''{0}''", getSecondaryKey(),
								getTargetKey());
					}
				}
			} else {
				ConfigLogger.log(ConfigLogger.Level.DEBUG, "\t''{1}'' from ''{0}''", getPrimaryKey(), getTargetKey());
			}

			if (value != null && !value.isEmpty()) {
				osp.setProperty(getTargetKey(), value);
			} else {
				ConfigLogger.log(ConfigLogger.Level.DEBUG, "\tNo value found for {0}", getTargetKey());
			}
		}

		public String getPrimaryKey() {
			return primaryKey;
		}

		public String getSecondaryKey() {
			return secondaryKey;
		}

		public String getTargetKey() {
			return targetKey;
		}

		@Override
		public String toString() {
			return getPrimaryKey() + " ? " + getSecondaryKey() + ": -> " + getTargetKey();
		}
	}

	/**
	 * One scheme/host/port triple used to build interface elements; it serves as a set member
	 * keyed by equals.
	 */
	private static class HttpInterface {

		private final String m_scheme;
		private final String m_host;
		private final int m_port;

		HttpInterface(String scheme, String host, int port) {
			m_scheme = scheme;
			m_host = host;
			// isTLS reads m_scheme, so the scheme must be assigned first. For example, ("http", h,
			// -1) gets port 80 and ("https", h, 0) gets port 443.
			m_port = (port > 0) ? port : ((isTLS()) ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT);
		}

		public String getScheme() {
			return m_scheme;
		}

		public String getHost() {
			return m_host;
		}

		public int getPort() {
			return m_port;
		}

		public boolean isTLS() {
			return "https".equalsIgnoreCase(getScheme());
		}

		@Override
		public int hashCode() {
			// Lower-cased like equals, which ignores case.
			int hashCode = HashCodeUtil.hash(0, getScheme() == null ? null : getScheme().toLowerCase(Locale.ROOT));

			hashCode = HashCodeUtil.hash(hashCode, getHost() == null ? null : getHost().toLowerCase(Locale.ROOT));

			return HashCodeUtil.hash(hashCode, getPort());
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;

			} else if (o instanceof HttpInterface) {
				boolean equal = StringUtil.areReferencesEqualIgnoreCase(getScheme(),
						((HttpInterface) o).getScheme());

				equal = equal
						&& StringUtil.areReferencesEqualIgnoreCase(getHost(), ((HttpInterface) o).getHost());

				equal = equal && getPort() == ((HttpInterface) o).getPort();

				return equal;
			}

			return false;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append(getScheme());
			sb.append("://");
			sb.append(getHost());
			sb.append(':');
			sb.append(getPort());

			return sb.toString();
		}
	}

	/**
	 * Same lookup as its parent, but it uses StringUtil.isDefined and appends "s" to the value, so
	 * a configured 30 is written as "30s".
	 */
	private static class SessionTTLHandler extends PropertyHandler {

		SessionTTLHandler(String primaryKey, String secondaryKey, String targetKey) {
			super(primaryKey, secondaryKey, targetKey);
		}

		@Override
		public void handle(Properties osp, Properties configFile) {
			String value = configFile.getProperty(getPrimaryKey());

			if (!StringUtil.isDefined(value)) {
				value = configFile.getProperty(getSecondaryKey());

				if (StringUtil.isDefined(value)) {

					if (!getSecondaryKey().equals(getTargetKey())) {
						ConfigLogger.log(ConfigLogger.Level.DEBUG, "\t''{1}'' from ''{0}''", getSecondaryKey(),
								getTargetKey());
					}
				}
			} else {
				ConfigLogger.log(ConfigLogger.Level.DEBUG, "\t''{1}'' from ''{0}''", getPrimaryKey(), getTargetKey());
			}

			if (StringUtil.isDefined(value)) {
				osp.setProperty(getTargetKey(), value + 's');
			} else {
				ConfigLogger.log(ConfigLogger.Level.DEBUG, "\tNo value found for {0}", getTargetKey());
			}
		}
	}
}
