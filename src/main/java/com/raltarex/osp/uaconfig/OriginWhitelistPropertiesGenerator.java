/*
 * Builds the origin whitelist XML from a space-separated list. When the enabled flag, which
 * defaults to true, is false, the mode and origins keys are dropped. A mode that resolves to AUTO
 * leaves the properties unchanged. Otherwise the origins are read from the source properties,
 * deduplicated in order and stored as a CFGO-namespace fragment under the origins key.
 */
package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.ui.WhitelistConfigMode;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Properties;

import org.w3c.dom.DocumentFragment;

/**
 * Generates OSP origin whitelist properties.  An origin whitelist can only be generated if the mode is not
 * AUTO.
 */
public class OriginWhitelistPropertiesGenerator
        implements OtherPropertyGenerator {

    private static final String PROP_ORIGIN_WHITELIST_ENABLED = "com.raltarex.idm.osp.origin-white-list.enabled";
    private static final String PROP_ORIGIN_WHITELIST_MODE = "com.raltarex.idm.osp.origin-white-list.mode";
    private static final String PROP_ORIGIN_WHITELIST_ORIGINS = "com.raltarex.idm.osp.origin-white-list.origins";

    /**
     * {@inheritDoc}
     */
    @Override
    public void generateOtherProperties(
            Properties properties,
            Properties sourceProperties,
            PropertiesSupplier supplier ) {

        boolean whitelistEnabled = PropertiesUtil.getBooleanProperty( properties, PROP_ORIGIN_WHITELIST_ENABLED, true );
        if ( !whitelistEnabled ) {

            properties.remove( PROP_ORIGIN_WHITELIST_MODE );
            properties.remove( PROP_ORIGIN_WHITELIST_ORIGINS );
            return;
        }

        // Generate whitelist only if mode is not AUTO.
        String sMode = properties.getProperty( PROP_ORIGIN_WHITELIST_MODE );
        // The mode text is converted with fromXml on the AUTO constant; a result of AUTO means no
        // list is generated.
        if ( WhitelistConfigMode.AUTO.fromXml( sMode ) == WhitelistConfigMode.AUTO ) return;

        // Read from the source properties, not the target map, so an origins value already in the
        // target is overwritten only when the source defines one.
        String whitelistOrigins = sourceProperties.getProperty( PROP_ORIGIN_WHITELIST_ORIGINS );
        if ( !StringUtil.isDefined( whitelistOrigins ) ) return;

        Collection<String> origins = new LinkedHashSet<String>();
        // The list splits on runs of spaces only, so tabs do not separate entries: "a  b a" gives
        // a, b, a, and the ordered set keeps a, b.
        String[] aOrigins = whitelistOrigins.split( " +" );

        for ( String sOrigin : aOrigins ) {

            origins.add( sOrigin );
        }

        DocumentFragment frag = XMLUtil.newDocument().createDocumentFragment();
        // The ordered origins are written into the fragment with the CFGO namespace and the name
        // "Origin"; the fragment then replaces the string value.
        XMLUtil.setAllNS( frag, CFGOConstants.CFGO_NS, "Origin", origins );
        properties.put( PROP_ORIGIN_WHITELIST_ORIGINS, frag );
    }
}
