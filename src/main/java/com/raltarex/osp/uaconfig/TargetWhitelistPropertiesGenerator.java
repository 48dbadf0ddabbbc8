package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.framework.configuration.schema.base.CFGOUrlParts;
import internal.osp.oidp.configuration.protocol.oauth2.CFGRedirectUrlList;
import internal.osp.oidp.configuration.xml.schema.ui.WhitelistConfigMode;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

/**
 * Generates properties related to the &lt;target-white-list&gt; element from User Application properties.
 */
class TargetWhitelistPropertiesGenerator implements OtherPropertyGenerator
{
    /** User Application property that enables or disables target whitelisting. */
    private static final String PROP_TARGET_WHITELIST_ENABLED = "com.raltarex.idm.osp.target-white-list.enabled";

    /** Property indicating whether the <redirect-url-list> element will be populated. */
    private static final String PROP_TARGET_WHITELIST_MODE = "com.raltarex.idm.osp.target-white-list.mode";

    /** Temporary property holding URIs that are on target whitelist. */
    private static final String PROP_TARGET_WHITELIST_URIS = "com.raltarex.idm.osp.target-white-list.uris";

    /** Temporary property holding URI patterns that are on the target whitelist. */
    private static final String PROP_TARGET_WHITELIST_URI_PATTERNS = "com.raltarex.idm.osp.target-white-list.uri-patterns";

    /** Temporary property holding the parsed URIs/URI patterns. */
    private static final String PROP_TARGET_WHITELIST_REDIRECT_URL_LIST =
        "com.raltarex.idm.osp.target-white-list.redirect-url-list";


    /** @see com.raltarex.osp.uaconfig.OtherPropertyGenerator#generateOtherProperties(java.util.Properties, java.util.Properties, com.raltarex.osp.uaconfig.PropertiesSupplier) */
    @Override
    public void generateOtherProperties(
        final Properties properties,
        final Properties userAppProperties,
        final PropertiesSupplier caller)
    {
        // The finally block removes both temporary keys from properties on every exit, including
        // the early returns below and any exception.
        try
        {
            // Check if target whitelist is enabled
            if (!PropertiesUtil.getBooleanProperty(properties, PROP_TARGET_WHITELIST_ENABLED, true))
                return;

            // If whitelist is enabled but the whitelisting mechanism is automatic, we don't have to do anything
            if (WhitelistConfigMode.AUTO.fromXml(properties.getProperty(PROP_TARGET_WHITELIST_MODE)) == WhitelistConfigMode.AUTO)
                return;

            // Get the User Application properties
            final String uris = userAppProperties.getProperty(PROP_TARGET_WHITELIST_URIS);
            final String uriPatterns = userAppProperties.getProperty(PROP_TARGET_WHITELIST_URI_PATTERNS);

            // If no URIs are specified, there is no value for <redirect-url-list>
            if (!(StringUtil.isDefined(uris) || StringUtil.isDefined(uriPatterns)))
                return;

            // Generate the value of <redirect-url-list>
            final CFGRedirectUrlList redirectUrlList = new CFGRedirectUrlList();

            if (StringUtil.isDefined(uris))
            {
                // Entries are separated by single spaces, and each URI is passed unchanged as all
                // three CFGOUrl arguments.
                for (final String uri : uris.split(" "))
                    redirectUrlList.addUrl(new CFGOUrl(uri, uri, uri));
            }

            if (StringUtil.isDefined(uriPatterns))
            {
                for (final String uriPattern : uriPatterns.split(" "))
                {
                    final GenericURI pattern = new GenericURI(uriPattern);
                    // A pattern without both a scheme and a host is skipped without notice; a bare
                    // path such as "/app" adds nothing.
                    if (!(StringUtil.isDefined(pattern.getScheme()) && StringUtil.isDefined(pattern.getHost())))
                        continue;

                    final CFGOUrlParts urlParts = new CFGOUrlParts();
                    urlParts.setScheme(pattern.getScheme());
                    urlParts.setHost(pattern.getHost());
                    final int port = pattern.getPort();
                    urlParts.setPortMode(port > 0 ? CFGOUrlParts.PortMode.MATCH : CFGOUrlParts.PortMode.ABSENT);
                    urlParts.setPortValue(port);
                    // The raw path and query are kept, so percent-encoding in the pattern reaches
                    // the URL parts as written.
                    urlParts.setPath(pattern.getRawPath());
                    urlParts.setQueryString(pattern.getRawQuery());

                    redirectUrlList.addUrlParts(urlParts);
                }
            }

            // Add the URL list to the properties
            final Document document = XMLUtil.newDocument();
            // A fragment can hold all of the generated elements under one value without a wrapping
            // element.
            final DocumentFragment elements = document.createDocumentFragment();
            redirectUrlList.append(elements);

            // put is used instead of setProperty because the value is a DOM fragment rather than a
            // String, so readers of this key must expect a node.
            properties.put(PROP_TARGET_WHITELIST_REDIRECT_URL_LIST, elements);
        }

        finally
        {
            properties.remove(PROP_TARGET_WHITELIST_URIS);
            properties.remove(PROP_TARGET_WHITELIST_URI_PATTERNS);
        }
    }
}
