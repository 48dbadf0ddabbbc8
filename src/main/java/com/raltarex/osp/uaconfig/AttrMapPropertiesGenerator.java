package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.authsource.CFGAuthSource;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapping;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapping;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

public class AttrMapPropertiesGenerator implements OtherPropertyGenerator {
	/** The directory attribute mapping */
	public static final String PROP_ATTRMAP_DIR = "com.raltarex.idm.osp.attrmap.dir";

	/** The OAuth attribute mapping */
	public static final String PROP_ATTRMAP_OAUTH = "com.raltarex.idm.osp.attrmap.oauth";

	/** A list of discovered extra attributes */
	static final String PROP_DISCOVERED_EXTRA_ATTRS = "com.raltarex.idm.osp.discovered-extra-attrs"; //$NON-NLS-1$

	/**
	 * Takes into account the "iac.auth.attr.map" property found in the UA
	 * Portal config and add its attributes to the list of custom attributes
	 */
	private static final String PROP_IAC_AUTH_ATTRMAP = "iac.auth.attr.map"; //$NON-NLS-1$

	/**
	 * Add the attributes defined in "com.raltarex.idm.osp.extra.attrs" to the list
	 * of custom attributes. The attributes in "com.raltarex.idm.osp.extra.attrs"
	 * will be used for both directory mapping and OAuth mapping.
	 */
	private static final String PROP_OSP_EXTRA_ATTRS = "com.raltarex.idm.osp.extra.attrs"; //$NON-NLS-1$

	/** Which property indicates what is the role attribute in the LDAP store */
	private static final String PROP_OSP_AS_ROLE_ATTR = "com.raltarex.idm.osp.as.role-attr"; //$NON-NLS-1$

	// Fine-grained config for access token attributes
	private static final String PREFIX_PROP_ACCESS_TOKEN_INCLUSION = "com.raltarex.idm.osp.oauth.attr."; //$NON-NLS-1$
	private static final String SUFFIX_PROP_ACCESS_TOKEN_INCLUSION = ".accessToken"; //$NON-NLS-1$

	// Maximum number of values of an access token attribute
	private static final String PREFIX_PROP_MAX_VALUES = "com.raltarex.idm.osp.oauth.attr."; //$NON-NLS-1$
	private static final String SUFFIX_PROP_MAX_VALUES = ".maxValues"; //$NON-NLS-1$

	// These properties should be read into a collection of "reserved" attribute
	// names which need *not* be treated as extra ones (they are 'coded for'
	// already).
	private static final Collection<? extends String> HARDCODED_OAUTH_ATTRS = CollectionUtil
			.finalHashSet("last_name", //$NON-NLS-1$
					"first_name", //$NON-NLS-1$
					"initials", //$NON-NLS-1$
					"email", //$NON-NLS-1$
					"roles", //$NON-NLS-1$
					"language", //$NON-NLS-1$
					"name", //$NON-NLS-1$
					"cacheable", //$NON-NLS-1$
					"expiration", //$NON-NLS-1$
					"auth_src_id");

	private static final Collection<? extends String> DEFAULT_LDAP_ATTRS = CollectionUtil.finalHashSet("dn", //$NON-NLS-1$
			"givenName", //$NON-NLS-1$
			"mail", //$NON-NLS-1$
			"mobile", //$NON-NLS-1$
			"initials", //$NON-NLS-1$
			"srvprvPreferredLocale"); //$NON-NLS-1$

	// Which properties relates to LDAP entries
	private static final Collection<? extends Map.Entry<? extends String, ? extends String>> LDAP_ATTR_PROPERTIES = CollectionUtil
			.finalCollection(
					CollectionUtil.newEntry(PROP_OSP_AS_ROLE_ATTR, "nrfMemberOf")); //$NON-NLS-1$

	/**
	 * Appends attrs to the comma-separated list already held under PROP_DISCOVERED_EXTRA_ATTRS,
	 * e.g. "a,b" plus [c] gives "a,b,c". Duplicates are kept here and only collapse when the list
	 * is read into a set. An empty attrs rewrites the old value unchanged.
	 */
	static void addDiscoveredAttrs(Properties props,
			Collection<? extends String> attrs) {
		String oldAttrs = props.getProperty(PROP_DISCOVERED_EXTRA_ATTRS);
		StringBuilder newAttrs = new StringBuilder();
		if (StringUtil.isDefined(oldAttrs))
			newAttrs.append(oldAttrs);
		// Separate from any previously discovered attributes as well
		boolean first = newAttrs.length() == 0;
		for (String attr : attrs) {
			if (!first)
				newAttrs.append(',');
			newAttrs.append(attr);
			first = false;
		}
		props.setProperty(PROP_DISCOVERED_EXTRA_ATTRS, newAttrs.toString());
	}

	/**
	 * Splits propName's comma-separated value, trims each name, and adds it unless it is blank or
	 * in exclude. For example, " a, ,b" adds "a" and "b". An undefined property adds nothing.
	 */
	private static void getAttrsFromProperty(Collection<String> flaggedAttrs,
			final String propName, Properties config,
			Collection<? extends String> exclude) {
		String oldExtraAttrs = config.getProperty(propName);
		if (StringUtil.isDefined(oldExtraAttrs)) {
			String[] attrs = oldExtraAttrs.split(","); //$NON-NLS-1$
			for (String attr : attrs) {
				String cleanAttr = attr.trim();
				if (StringUtil.isDefined(cleanAttr)
						&& !exclude.contains(cleanAttr))
					flaggedAttrs.add(cleanAttr);
			}
		}
	}

	/**
	 * Collects the extra attributes, which are every attribute named in iac.auth.attr.map, the
	 * extra-attrs property or the discovered list that is not reserved. It then builds one
	 * directory and one OAuth map entry per extra attribute.
	 */
	@Override
	public void generateOtherProperties(Properties props, Properties config,
			PropertiesSupplier loader) {
		// Build a collection of "reserved" attributes (i.e. Attributes which
		// shouldn't be treated as extra. At the moment returns some hardcoded
		// values as well as what was read from the system/application
		// properties.
		Collection<String> reservedAttrs = new HashSet<String>(
				DEFAULT_LDAP_ATTRS);
		reservedAttrs.addAll(HARDCODED_OAUTH_ATTRS);

		// Read attributes from system/application properties
		for (Map.Entry<? extends String, ? extends String> entry : LDAP_ATTR_PROPERTIES) {
			// The configured role attribute, or "nrfMemberOf" when unset, is reserved so it never
			// gets an extra mapping.
			reservedAttrs.add(PropertiesUtil.getProperty(props, entry.getKey(),
					entry.getValue()));
		}

		Set<String> flaggedAttributes = new HashSet<String>();
		String iacAuthAttrMap = config.getProperty(PROP_IAC_AUTH_ATTRMAP);
		if (iacAuthAttrMap != null) {
			// Each entry is "name:attr" or just "name". The text after the first colon is the
			// attribute, and anything after a second colon is ignored. For example,
			// "Email:mail,dept" yields "mail" (reserved) and "dept".
			String[] attrMap = iacAuthAttrMap.split(",");
			for (String currentMap : attrMap) {
				String[] name2Attr = currentMap.split(":");
				// A lone ":" splits into an empty array, so name and attr are null and the entry
				// is skipped below.
				String name = ((name2Attr.length > 0) ? name2Attr[0]
						: null);
				String attr = ((name2Attr.length > 1) ? name2Attr[1]
						: name);
				if (attr == null || attr.trim().length() == 0)
					continue;
				attr = attr.trim();
				if (!reservedAttrs.contains(attr))
					flaggedAttributes.add(attr);
			}
		}
		getAttrsFromProperty(flaggedAttributes, PROP_OSP_EXTRA_ATTRS, config,
				reservedAttrs);
		// The discovered list comes from props, not config, and is removed right after so it does
		// not reach the output.
		getAttrsFromProperty(flaggedAttributes, PROP_DISCOVERED_EXTRA_ATTRS,
				props, reservedAttrs);
		props.remove(PROP_DISCOVERED_EXTRA_ATTRS);

		// With no extra attributes, PROP_ATTRMAP_DIR and PROP_ATTRMAP_OAUTH are left as they are.
		if (!flaggedAttributes.isEmpty()) {
			// Create mappings for all extra attributes
			Document doc = BasePropertiesSupplier.getNewDocument();
			DocumentFragment dirFrag = doc.createDocumentFragment();
			DocumentFragment oauthFrag = doc.createDocumentFragment();
			CFGAttributeMapping dirMap = CFGAttributeMapping
					.newInstance(CFGAuthSource.class);
			CFGOAuth2AttributeMapping oauthMap = CFGOAuth2AttributeMapping
					.newInstance();

			// Iterate over attribute names
			for (String attr : flaggedAttributes) {
				dirMap.newMapEntry(attr, attr).append(dirFrag);
				// For the attribute name we reuse its local name.
				CFGOAuth2AttributeMapEntry oauthEntry = oauthMap.newMapEntry(
						attr, attr);

				// Fine-grained config for access token attributes:
				// Obtain the user intent regarding attribute inclusion in JWT
				// and introspect token flavors
				String attrJWTProp = new StringBuilder(
						PREFIX_PROP_ACCESS_TOKEN_INCLUSION).append(attr)
						.append(SUFFIX_PROP_ACCESS_TOKEN_INCLUSION).toString();
				// For attr "dept", the two keys are
				// "com.raltarex.idm.osp.oauth.attr.dept.accessToken" and
				// "com.raltarex.idm.osp.oauth.attr.dept.maxValues".
				String attrMaxProp = new StringBuilder(
						PREFIX_PROP_MAX_VALUES).append(attr)
						.append(SUFFIX_PROP_MAX_VALUES).toString();

				// By default we'll be including the attribute in the JWT
				CFGOAuth2AttributeMapEntry.AccessTokenInclusion atIncl = CFGOAuth2AttributeMapEntry.AccessTokenInclusion.JWT;
				// Read from config only. Any copy in props is removed below.
				String oldValue = config.getProperty(attrJWTProp);
				if (StringUtil.isDefined(oldValue)) {
					atIncl = CFGOAuth2AttributeMapEntry.AccessTokenInclusion.JWT.fromXml(oldValue);
				}
				oauthEntry.setAccessTokenInclusion(atIncl);

				// Allow access token attributes to be scalar or not
				oauthEntry.setMaxValues(PropertiesUtil.getIntegerProperty(
						config, attrMaxProp, 0));

				// Dress up and finalize.
				oauthEntry.append(oauthFrag);

				// Make sure these properties do not linger around if they had
				// been defined...
				props.remove(attrJWTProp);
				props.remove(attrMaxProp);
			}

			// Inject the final doc fragments in the properties
			props.put(PROP_ATTRMAP_DIR, dirFrag);
			props.put(PROP_ATTRMAP_OAUTH, oauthFrag);
		}
	}
}
