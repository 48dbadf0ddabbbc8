/*
 * When the login method is SAML2, marks SAML2 enabled, turns off name/password login and works out
 * a logout redirect URL. That URL is appended as a final CFGRedirectUrl to the logout-URLs
 * document fragment stored in the output properties. Independently of the login method, a legacy
 * mapping-attribute value is copied to the newer property name when only the legacy one is set.
 */
package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.xml.schema.CFGRedirectUrl;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

class Saml2PropertiesGenerator implements OtherPropertyGenerator
{
    //  Properties to use for surrogate logout.
    private static final String PROP_SAML_METADATA_URL = "com.raltarex.idm.osp.login.saml2.metadata-url";
    /**
     * Although deprecated, this property is still read as a logout URL when no landing page is
     * configured.
     */
    @Deprecated
    private static final String PROP_NAM_LOGOUT_URL = "com.raltarex.idm.osp.logout.nam.url";
    private static final String PROP_OSP_SAML2_ENABLED = "com.raltarex.idm.osp.saml2.enabled";
    private static final String PROP_OSP_SAML2_LANDING_PAGE = "com.raltarex.idm.osp.logout.saml2.landing-page"; 
    private static final String VALUE_SAML2_EXTERNAL = "external";
    private static final String PROP_OSP_SAML2_LANDING_PAGE_URL = "com.raltarex.idm.osp.logout.saml2.landing-page.url"; 

    private static final String PROP_OSP_SAML2_MAPPING_ATTR = "com.raltarex.idm.osp.login.saml2.mapping-attr";
    private static final String PROP_OSP_SAML2_SAML_MAPPING_ATTR = "com.raltarex.idm.osp.login.saml2.saml-mapping-attr";


    @Override
    public void generateOtherProperties(final Properties outproperties, final Properties origProperties, final PropertiesSupplier supplier)
    {
        String value = outproperties.getProperty(BasePropertiesSupplier.PROP_OSP_LOGIN_METHOD);
        
        if (value != null && BasePropertiesSupplier.VALUE_METHOD_SAML2.equals(value)) 
        {
            outproperties.setProperty(PROP_OSP_SAML2_ENABLED, Boolean.TRUE.toString());
            // Setting login method to saml2 does not by itself disable the
            // standard ldap authentication.  Disable name/password login so it truly will be saml2 only.
            outproperties.setProperty(BasePropertiesSupplier.PROP_OSP_NP_ENABLED, Boolean.FALSE.toString());
            
            final String url;
            String logoutUrl = null;
            String logoutPage = outproperties.getProperty(PROP_OSP_SAML2_LANDING_PAGE) ;
            // With no landing page, the legacy logout property is used; failing that, the URL is
            // derived from the metadata URL. With landing page "external", the configured
            // landing-page URL is used. Any other landing-page value leaves logoutUrl null, so no
            // redirect is added.
            if (!StringUtil.isDefined(logoutPage))
            {
                logoutUrl = outproperties.getProperty(PROP_NAM_LOGOUT_URL);
                if (!StringUtil.isDefined(logoutUrl))
                {
                    url = outproperties.getProperty(PROP_SAML_METADATA_URL);
                    if (StringUtil.isDefined(url))
                    {
                        GenericURI metadataUrl = new GenericURI(url);
                        // The derived URL keeps the metadata URL's scheme, host and port and
                        // replaces its path with nidp/jsp/logoutSuccess.jsp. This happens only
                        // when the first path component is "nidp", compared case-insensitively.
                        if ("nidp".equalsIgnoreCase(CollectionUtil.getFirst(metadataUrl.getPathComponents())))
                        {
                            GenericURI logoutEP = new GenericURI();
                            logoutEP.setScheme(metadataUrl.getScheme()).setHost(metadataUrl.getHost()).setPort(metadataUrl.getPort());
                            logoutEP.appendPathComponents("nidp", "jsp", "logoutSuccess.jsp");
                            logoutUrl = logoutEP.toString();
                        }
                    }
                }
            }
            else if (VALUE_SAML2_EXTERNAL.equals(logoutPage))
            {
                logoutUrl = outproperties.getProperty(PROP_OSP_SAML2_LANDING_PAGE_URL);
            }
            if (StringUtil.isDefined(logoutUrl))
            {
                // The logout URLs are stored as a DOM fragment object rather than a string, hence
                // get instead of getProperty. Using the fragment's owner document keeps the new
                // redirect element in the same document.
                DocumentFragment urls = (DocumentFragment) outproperties.get(BasePropertiesSupplier.PROP_OSP_LOGOUT_URLS);
                Document document;
                if (urls != null)
                {
                    document = urls.getOwnerDocument();
                }
                else
                {
                    document = BasePropertiesSupplier.getNewDocument();
                    urls = document.createDocumentFragment();
                    outproperties.put(BasePropertiesSupplier.PROP_OSP_LOGOUT_URLS, urls);
                }
                
                final CFGRedirectUrl redirect = new CFGRedirectUrl();
                // The redirect is marked final before it is appended to the fragment.
                redirect.setFinal(true);
                redirect.setUrl(logoutUrl);
                redirect.append(urls);
            }
        }
        
        //If we have legacy attr mapping property defined, and not the new name, use the legacy 
        String attrMap = outproperties.getProperty(PROP_OSP_SAML2_MAPPING_ATTR);
        String newAttrMap = outproperties.getProperty(PROP_OSP_SAML2_SAML_MAPPING_ATTR);
        // The legacy value is copied only when the new name is undefined, so an explicit new value
        // always wins.
        if (!StringUtil.isDefined(newAttrMap) && StringUtil.isDefined(attrMap))
        {
            outproperties.setProperty(PROP_OSP_SAML2_SAML_MAPPING_ATTR, attrMap);
        }
    }
}
