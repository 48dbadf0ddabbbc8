package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

/**
 * 
 *  The SsprPropertiesGenerator class is a slightly atypical form of 
 *  OtherPropertyGenerator in that besides implementing the generateOtherProperties() method, it also provides a static method
 *  that is available to allow it to be called from specific top-level places in the configuration process.
 * 
 */
public class SsprPropertiesGenerator implements OtherPropertyGenerator
{
    private static final String SSPR_PWDMGT_PROVIDER = "sspr";
    private static final String PROP_SSPR_REDIRECT_URL = "com.raltarex.sspr.redirect.url";
    private static final String PROP_PWDMGT_PROVIDER = "com.raltarex.idm.pwdmgt.provider";
    private static final String PROP_SSPR_STATUS_URL = "com.raltarex.idm.osp.sspr.status.url";
    private static final String PROP_SSPR_CHECK_URL = "com.raltarex.idm.osp.sspr.check.url";
    private static final String PROP_SSPR_LOGOUT_URL = "com.raltarex.idm.osp.sspr.logout.url";
    
    //  SSPR (companion) Endpoints
    private static final String PROP_SIGN_IN_HELP_URL = "com.raltarex.idm.osp.login.sign-in-help-url";
    private static final String PROP_SSPR_FORGOT_USERNAME_URL = "com.raltarex.idm.osp.login.sspr.forgotten-username-url";
    private static final String PROP_SSPR_ACTIVATE_ACCOUNT_URL = "com.raltarex.idm.osp.login.sspr.activate-account-url";
    private static final String PROP_SSPR_ENABLED = "com.raltarex.idm.osp.sspr.enabled";
    private static final String PROP_KRB_SSPR_ENABLED = "com.raltarex.idm.osp.krb.sspr.enabled";
    private static final String PROP_SSPR_INFORM_AT_AUTH = "com.raltarex.sspr.logout.inform-at-authentication";

	private static final String QUERY_ITEM_FWD_URL = "forwardURL";
	private static final String QUERY_ITEM_LOGOUT_URL = "logoutURL";
	private static final String REPLACEMENT_TOKEN="${Request.Url}";

	/**
	 * Endpoints that processLinks rewrites with forwarding query items.
	 */
	private static final Collection<? extends String> SSPR_ENDPOINT_PROPERTIES = CollectionUtil.finalCollection(
			PROP_SIGN_IN_HELP_URL,
			BasePropertiesSupplier.PROP_OSP_FORGOT_PWD_URL,
			PROP_SSPR_FORGOT_USERNAME_URL,
			PROP_SSPR_ACTIVATE_ACCOUNT_URL);
       
    // SSPR logout notification is off by default. Only when the com.raltarex.sspr.logout.inform-at-authentication
    // property is on is the sspr logout url property generated.

    /**
     * Lists properties that need not be hidden in a configuration dump.
     * @return Collection<? extends String> that lists properties that should not be hidden in a debug dump.
     */
    static Collection<? extends String> getNonSensitivePropertyNames()
    {
    	return Collections.singleton(PROP_PWDMGT_PROVIDER);
    }
    
    // implementation of OtherPropertyGenerator
    @Override
    public void generateOtherProperties(final Properties output, final Properties origProperties, final PropertiesSupplier supplier)
    {
        // Both enabled flags are written in finally, so every early return below still sets them.
        boolean ssprEnabled = false;
    	TernaryValue krbSsprEnabled = TernaryValue.UNDEFINED;
        try
        {
	        // Name/password login defaults to on and Kerberos to off. With both off, the finally
	        // block writes both flags false but leaves existing SSPR URLs, because krbSsprEnabled
	        // is still UNDEFINED.
	        boolean formBased = PropertiesUtil.getBooleanProperty(output, BasePropertiesSupplier.PROP_OSP_NP_ENABLED, true);
	        boolean kerberos  = PropertiesUtil.getBooleanProperty(output, KerberosPropertiesGenerator.PROP_OSP_KERBEROS_ENABLED, false);
	        // nothing to do if we're not doing form based or kerberos
	        if (!formBased && !kerberos)
	        {
	        	return;
	        }
	        // Default to SSPR pwdmgt provider value.
	        String mgtProvider = origProperties.getProperty(PROP_PWDMGT_PROVIDER, SSPR_PWDMGT_PROVIDER);
	        if (mgtProvider.length() == 0)
	        {
	        	mgtProvider = SSPR_PWDMGT_PROVIDER; 
	        }
	        output.setProperty(PROP_PWDMGT_PROVIDER, mgtProvider);
	        // only do sspr check processing if it is enabled.
	        if (!mgtProvider.equals(SSPR_PWDMGT_PROVIDER))
	        {
	            return;
	        }
	        
	        ssprEnabled = formBased;	
	        // An explicit Kerberos SSPR setting is honoured only when Kerberos is on. Otherwise it
	        // follows the Kerberos flag.
	        if (output.containsKey(PROP_KRB_SSPR_ENABLED) && kerberos)
	        {
	        	krbSsprEnabled = PropertiesUtil.getBooleanProperty(output, PROP_KRB_SSPR_ENABLED, false) ? TernaryValue.TRUE : TernaryValue.FALSE;
	        }
	        else
	        {
	        	krbSsprEnabled = kerberos ? TernaryValue.TRUE : TernaryValue.FALSE;
	        }
	        
	        // if there is pre-existing SSPR config, skip it.
	        if (StringUtil.isDefined(output.getProperty(PROP_SSPR_CHECK_URL, null)))
	        {
	        	return;
	        }
	        
	        final String redirect = origProperties.getProperty(PROP_SSPR_REDIRECT_URL, null);
	        // Without a redirect URL both flags are forced off, so the finally block removes stale
	        // SSPR URLs.
	        if (!StringUtil.isDefined(redirect))
	        {
	        	ssprEnabled = false;
	        	krbSsprEnabled = TernaryValue.FALSE;
	        	return;
	        }
	        
	        GenericURI url = new GenericURI(redirect);
	        String ssprAlias;
	        if ((url.getPathComponents() != null) && (url.getPathComponents().size() > 0)) {
	            ssprAlias = url.getPathComponents().iterator().next();
	        } else {
	        	// fallback on the most common path component 
	            ssprAlias = "sspr";
	        }
	        GenericURI status = new GenericURI();
	        status.setScheme(url.getScheme());
	        status.setHost(url.getHost());
	        status.setPort(url.getPort());
	        status.appendPathComponents(ssprAlias, "private", "CommandServlet");
	        status.setQueryItem("processAction", "checkAll");
	        output.setProperty(PROP_SSPR_CHECK_URL, status.toString());
	        
	        status = new GenericURI();
	        status.setScheme(url.getScheme());
	        status.setHost(url.getHost());
	        status.setPort(url.getPort());
	        status.appendPathComponents(ssprAlias, "public", "rest", "status");
	        output.setProperty(PROP_SSPR_STATUS_URL, status.toString());
	        
	        // inform the user app if sspr detects a logout
	        if (Boolean.parseBoolean(origProperties.getProperty(PROP_SSPR_INFORM_AT_AUTH, Boolean.FALSE.toString())))
	        {
	            // An explicit logout URL is used whenever present, even if empty. Only a missing
	            // one is derived, as alias/public/Logout.
	            String ssprLogoutUrl = origProperties.getProperty("com.raltarex.sspr.logout.url");
	            if (ssprLogoutUrl == null)
	            {
	                status = new GenericURI();
	                status.setScheme(url.getScheme()).setHost(url.getHost()).setPort(url.getPort());
	                status.appendPathComponents(ssprAlias);
	                status.appendPath("public/Logout");
	                ssprLogoutUrl = status.toString();
	            }
	            
	            output.setProperty(PROP_SSPR_LOGOUT_URL, ssprLogoutUrl);
	        }
        }
        finally
        {
        	// URLs are removed only when both flags are definitely off, not when Kerberos SSPR is
        	// still UNDEFINED.
        	if (!ssprEnabled && krbSsprEnabled == TernaryValue.FALSE) //was probably not specified
        	{
        		//make sure stale sspr config doesn't hang around.
        		output.remove(PROP_SSPR_STATUS_URL);
    	        output.remove(PROP_SSPR_CHECK_URL);
    	        output.remove(PROP_SSPR_LOGOUT_URL);
        	}
	        output.setProperty(PROP_SSPR_ENABLED, Boolean.toString(ssprEnabled));
	        output.setProperty(PROP_KRB_SSPR_ENABLED, Boolean.toString(krbSsprEnabled == TernaryValue.TRUE));
        }
    }

    
    /**
     * static utility method to be called at the end of processing to adjust the
     * various links to the self-service-password-reset (SSPR) server.
     * @param output  Properties object to be updated in place.
     */
    static void processLinks(Properties output)
    {
    	// Applies only when the provider is sspr, ignoring case. Each defined endpoint gets
    	// forwardURL and logoutURL query items holding the ${Request.Url} token.
    	if (SSPR_PWDMGT_PROVIDER.equalsIgnoreCase(output.getProperty(PROP_PWDMGT_PROVIDER)))
    	{
    		for (String property : SSPR_ENDPOINT_PROPERTIES)
    		{
    			String url = output.getProperty(property);
    			if (StringUtil.isDefined(url))
    			{
    				GenericURI endpointURI = new GenericURI(url);
    				endpointURI.setQueryItem(QUERY_ITEM_FWD_URL, REPLACEMENT_TOKEN);
                    endpointURI.setQueryItem(QUERY_ITEM_LOGOUT_URL, REPLACEMENT_TOKEN);
    				output.setProperty(property, endpointURI.toString());
    			}
    		}
		    // open SSPR in the same window as the OSP.
		    output.setProperty(BasePropertiesSupplier.PROP_OSP_FORGOT_PWD_TARGET, "_self");
    	}
    }
}
