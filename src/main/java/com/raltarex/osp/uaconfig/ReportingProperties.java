/*
 * Supplies reporting configuration to the BasePropertiesSupplier machinery, taking its values from
 * RptConfigurationFactory. The constructor loads the configuration once and copies its key names.
 * If the factory throws IllegalStateException, the constructor keeps that exception for
 * logUnavailability and puts a new ConfigurationImpl in place of the configuration. Most hook
 * overrides return null or do nothing: no admin keys, no alternate auth URL, no property handlers,
 * no extra properties and no forgotten-password link.
 */
package com.raltarex.osp.uaconfig;

import com.raltarex.idm.rpt.common.config.RptConfigurationFactory;
import com.raltarex.ism.config.IConfiguration;
import com.raltarex.ism.config.impl.ConfigurationImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

public class ReportingProperties extends BasePropertiesSupplier
{
    private static final String PROP_RPT_CORE_DIRECTORY = "com.novell.idm.rpt.core.directory";
    private static final String PROP_RPT_CORE_LOCALE_DEFAULT = "com.novell.idm.rpt.core.locale.default";
    
    
    private final IConfiguration m_config;
    private final Collection<String> m_keys;
    private final IllegalStateException m_error;
    
    public ReportingProperties() 
    {
    	// The keys stay an empty list unless getInstance succeeds.
    	Collection<String> keys = Collections.emptyList();
    	IllegalStateException exception = null;
        IConfiguration config;

        try 
        {
            config = RptConfigurationFactory.getInstance();
            keys = new ArrayList<String>();
            final Iterator<String> keyIter = config.getKeys();
            while (keyIter.hasNext()) 
            {
                keys.add(keyIter.next());
            }
        }
        catch (final IllegalStateException e) 
        {
        	exception = e;
            config = new ConfigurationImpl();
        }
        m_config = config;
        m_keys = keys;
        m_error = exception;
    }
    
    @Override
    public boolean isAvailable()
    {
    	// The configuration counts as available when either the core directory or the default
    	// locale has a value.
    	return 	getValue(PROP_RPT_CORE_DIRECTORY) != null || getValue(PROP_RPT_CORE_LOCALE_DEFAULT) != null;
    }
    
    @Override
    public void logUnavailability()
    {
    	// A stored exception means the factory failed. Otherwise the factory loaded but had no
    	// usable values, and the message is a format whose argument is the property name.
    	if(m_error != null)
    	{
    		ConfigLogger.log(ConfigLogger.Level.ERROR, 
    				"Reporting configuration is unavailable because the following exception was thrown:", m_error);
    	}
    	else
    	{
    		ConfigLogger.log(ConfigLogger.Level.ERROR, 
    				"Reporting configuration is unavailable because there is no value for the property ''{0}''", "com.novell.idm.rpt.client.naudit.cert");
    	}
    }
    @Override
    protected UserPropertyKeys getAdmin() 
    {
        return null;
    }

    @Override
    protected Collection<? extends String> getKeys() 
    {
        return m_keys;
    }
    
    @Override
    public IConfiguration getConfig()
    {
    	return m_config;
    }

    @Override
    protected String getValue(final String key) 
    {
        // The null guard keeps lookups from throwing and makes them return null.
        return m_config == null ? null : m_config.getString(key);
    }

    @Override
    protected String getAlternateAuthUrlProperty()
    {
        return null;
    }

    @Override
    protected Collection<PropertyHandler> getPropertyHandlers() 
    {
        return null;
    }

    @Override
    protected void addOtherProperties(Properties outputProps, Properties origProps) 
    {
    }

    @Override
    protected void setupForgottenPasswordLink(final Properties outProperties, final Properties origProperties, final String adminUrl, final char[] keepassword) 
    {
        // nothing to do -- no companion SSPR
    }

}
