/*
 * Configures encryption keys from a master keystore when the object is built, then produces the
 * authentication configuration properties for the single sign-on provider. The constructor looks
 * for the keystore password in turn: a FIPS password in FIPS mode, then a reflectively loaded
 * password provider, then a system property that is deciphered or used as plain text.
 * getProperties takes properties from the bootstrap result if there is one, otherwise from the
 * first available supplier that getSupplier picks, and passes this object to that supplier. It
 * also records the supplier's IConfiguration, which getPassword needs, so getPassword returns null
 * until getProperties has run. Token names registered through mapPasswordName or copied from the
 * bootstrap are turned into real password names before each lookup.
 */
package com.raltarex.osp.uaconfig;

import com.raltarex.ism.config.IConfiguration;
import com.raltarex.ism.obfuscate.CryptoUtils;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.crypto.fips.FipsUtil;
import internal.osp.framework.FipsTrustImpl;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapEntry;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class PropertiesSupplier
{
	private static final String MANIFEST_TITLE = "idm configuration for one sso provider";
    
    public static final String PROP_MASTER_PASSWORD = "com.microfocus.ism.osp-conf.master-storepass";
    
    
	private final Map<String, String> m_passwordsNameMap = new HashMap<String, String>();
	private IConfiguration m_config;

	
	public PropertiesSupplier() 
	{
		//Set the master keystore
		try
		{
			// Keystore setup happens only when the master-keystore system property is defined;
			// otherwise the constructor does nothing.
			String masterKeyStore = System.getProperty("com.microfocus.ism.master-keystore");
			if (StringUtil.isDefined(masterKeyStore))
			{
				String masterKeyStoreType = System.getProperty("com.microfocus.ism.master-storetype");
				// The BCFKS default applies only in FIPS mode; outside FIPS an undefined store
				// type is passed on exactly as it was read.
				if (!StringUtil.isDefined(masterKeyStoreType) && FipsUtil.getInstance().isFipsMode())
	            {
	                masterKeyStoreType = "BCFKS";
	            }	
				PasswordHolder ph = null;
				if (FipsUtil.getInstance().isFipsMode())
	            {
	                try
	                {
	                    ph = FipsTrustImpl.getFipsPassword();
	                }
	                catch (IllegalStateException ise) {}
	            }
				if (ph == null)
				{
					ph = getMasterPassword();
				}
				if (ph == null)
				{
					String masterStorePass = System.getProperty(PROP_MASTER_PASSWORD);
					if (StringUtil.isDefined(masterStorePass))
	                {
						byte[] passwordBytes = null;
	                    try
	                    {
	                        // If the value cannot be deciphered for any reason, its raw UTF-8
	                        // bytes are used as the password.
	                        passwordBytes = CryptoUtils.decipher(masterStorePass);
	                    }
	                    catch (Throwable t)
	                    {
	                        passwordBytes = masterStorePass.getBytes(StringUtil.UTF_8);
	                    }
	                    ph = new PasswordHolder(ArrayUtil.toCharArray(passwordBytes));
	                    // The temporary byte copy is cleared once its chars are held by the
	                    // PasswordHolder.
	                    ArrayUtil.secureClear(passwordBytes);
	                }
				}
				if (ph == null)
				{
					// All three password sources came up empty, and without a password the
					// keystore cannot be opened.
					throw new IllegalStateException("Unable to obtain password for specified encryption keystore.");
				}
				try
				{
					CryptoUtils.setEncryptionKeys(masterKeyStore, masterKeyStoreType, ph.getPassword(), null);
				}
				finally
				{
					// The holder is closed in finally, so this runs whether or not
					// setEncryptionKeys throws.
					ph.close();
				}
			}
		}
		catch (IOException | GeneralSecurityException e)
		{
			throw new IllegalStateException("Unable to set encryption keys.", e);
		}
	}
	
	/**
	 * Loads the class named by the password-supplier system property; it needs a public
	 * no-argument constructor and a public getPassword(String) method returning char[]. That
	 * method is called with the master store-pass name. Reflection failures are printed to stderr
	 * and give null, which makes the constructor fall back to the system-property password.
	 */
	private PasswordHolder getMasterPassword()
	{
		String providerName = System.getProperty("com.microfocus.ism.password-supplier");
		if (!StringUtil.isDefined(providerName))
		{
			return null;
		}
		try
		{
			Class<?> providerClass = ClassUtil.getClassFromName(this, providerName, Object.class);
			Constructor<?> constructor = providerClass.getConstructor();
			char[] password = (char[])providerClass.getMethod("getPassword", String.class).invoke(constructor.newInstance(), "com.microfocus.ism.master-storepass");
			return new PasswordHolder(password);
		}
		catch (CoreReflectionException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			System.err.println("Unable to instantiate specified password loader class.");
			e.printStackTrace();
		}		
		return null;
	}
	
	
	/**
	 * Picks a supplier in this order: UserAppProperties, merged with IdentityGovernanceProperties
	 * when both are available; governance on its own; ReportingProperties; OspOnlyProperties. If
	 * none is available it returns null.
	 */
	private AuthPropertiesSupplier getSupplier() 
	{
		AuthPropertiesSupplier supplier;
		final Collection<AuthPropertiesSupplier> suppliers = new ArrayList<AuthPropertiesSupplier>();
		
		// do we have the User App config?
    	supplier = new UserAppProperties();
    	suppliers.add(supplier);
    	AuthPropertiesSupplier govSupplier = new IdentityGovernanceProperties();
    	suppliers.add(govSupplier);
    	if (supplier.isAvailable()) 
    	{
    		//Are we also using Identity Governance for authorization
    		if (govSupplier.isAvailable())
    		{
    			//create combined supplier
    			Map<String, PropertyCombiner<?>> map = new HashMap<String, PropertyCombiner<?>>();
    			// Each combiner is keyed by the property it merges, so the clients and both kinds
    			// of attribute map from the two sources end up as a single value each.
    			map.put(ClientPropertiesGenerator.PROP_OSP_CLIENTS, new ClientCombiner());
    			map.put(AttrMapPropertiesGenerator.PROP_ATTRMAP_DIR, new AttributeMapCombiner<CFGAttributeMapEntry>(CFGAttributeMapEntry.getFactory()));
    			map.put(AttrMapPropertiesGenerator.PROP_ATTRMAP_OAUTH, new AttributeMapCombiner<CFGOAuth2AttributeMapEntry>(CFGOAuth2AttributeMapEntry.getFactory()));
    			supplier = new CombinedProperties(new AuthPropertiesSupplier[] {supplier, govSupplier}, map);
    		}
    		else
    		{
    			// have the User App config, but not the gov config
    		}
    	}
    	else
    	{
    		if (govSupplier.isAvailable())
    		{
    			// have the gov config, but not the User App config
    			supplier = govSupplier;
    		}
    		else
    		{
    			// don't have the User App config or the gov config
    			// do we have the reporting config? -> reporting config 
    			supplier = new ReportingProperties();
    			suppliers.add(supplier);
    			if (supplier.isAvailable()) 
        		{
        			// have the reporting config, but not the User App config
    			}
    			else
    			{
    				// don't have the reporting config, so use OSP config;
        			supplier = new OspOnlyProperties();
        			suppliers.add(supplier);
            		if (supplier.isAvailable()) 
            		{
            			// have the osp-conf config
            		}
            		else
            		{
            			// don't have any of the property files
            			ConfigLogger.log(ConfigLogger.Level.ERROR, "No configuration was found.");
            			// The list holds every supplier that was built, here all four, so each one
            			// logs why it was unavailable.
            			for (final AuthPropertiesSupplier aSupplier : suppliers) 
            			{
            				aSupplier.logUnavailability();
            			}
            			supplier = null;
            		}
    			}
    		}
    	}
		return supplier;
	}

	
	protected Map<String, String> getPasswordsNameMap() { return m_passwordsNameMap; }
	

	public Properties getProperties() 
	{
		try
		{
			logVersion();
			Properties rawProperties = null;
			AuthPropertiesSupplier supplier = null;
	    	

			// A bootstrap result takes precedence over the suppliers for the raw properties.
			BootstrapPropertiesSupplier.BootstrapResult bootstrap = BootstrapPropertiesSupplier.getBootstrapResult();
	    	
	    	if (bootstrap != null) {
	    		// We have bootstrap configuration properties
	    		rawProperties = bootstrap.getProperties();
	    		// Copy any passwordname mappings into the supplier 
	    		getPasswordsNameMap().putAll(bootstrap.getPasswordsNameMap());
	    	} 

	    	if (rawProperties == null) {
	    		// rawProperties is null;  
		    	//Get appropriate supplier 
		    	supplier = getSupplier();
		    	if (supplier != null)
		    	{
		    		m_config = supplier.getConfig();
		    		rawProperties = supplier.getProperties(this);
		        }
	    	} else {
	    		// rawProperties are non-null; determine the supplier so the config can be exposed by getConfig().
		    	supplier = getSupplier();
	    	}
	    	
	    	if (rawProperties != null) 
	    	{
	    		BasePropertiesSupplier.logProperties(rawProperties);
	    	}
	    	if (supplier != null)
	    	{
	    		m_config = supplier.getConfig();
	    	}
	    	return rawProperties;
	    }
		finally
		{
			// Logger cleanup sits in finally, so it also runs when property generation throws.
			ConfigLogger.cleanup();
		}
	}
	
	public IConfiguration getConfig()
	{
		return m_config;
	}
	
	
	public void mapPasswordName(final String tokenName, final String passwordName) 
	{
		m_passwordsNameMap.put(tokenName, passwordName);
	}
	
	/**
	 * Returns null when there is no configuration yet or the name is undefined. For example, after
	 * mapPasswordName("token", "realName"), getPassword("token") asks the configuration for
	 * "realName"; names that were never mapped are passed through unchanged.
	 */
	public char[] getPassword(String name)
	{
		char[] passwordChars = null;
		IConfiguration config = getConfig();
		if (config != null)
    	{
			if (StringUtil.isDefined(name))
			{
		        String alias = m_passwordsNameMap.get(name);
                if (alias != null)
                {
                    name = alias;
                }
		        passwordChars = config.getPassword(name);
			}
    	}
		return passwordChars;
	}

	/**
	 * Scans every manifest on the class loader and takes the version from the first one whose
	 * Implementation-Title, lowercased, contains MANIFEST_TITLE. Manifests that cannot be read are
	 * skipped. The version goes to stdout when INFO logging is off.
	 */
	protected void logVersion() 
	{
		try
		{
			final ClassLoader loader = getClass().getClassLoader();
			String ospConfVersion = null;
			final Enumeration<URL> manifests = loader.getResources("META-INF/MANIFEST.MF");
			while(manifests.hasMoreElements()) 
			{
				try
				{
					final URL manifestUrl = manifests.nextElement();
					final InputStream manifestStream = manifestUrl.openStream();
					final Manifest manifest;
					try (manifestStream)
					{
						manifest = new Manifest(manifestStream );
					}
					final Attributes attributes = manifest.getMainAttributes();
					String title = attributes.getValue("Implementation-Title");
					if (StringUtil.isDefined(title) && title.toLowerCase().contains(MANIFEST_TITLE))
					{
						ospConfVersion = attributes.getValue("Implementation-Version");
						break;
					}
				}
				catch(Throwable t)
				{
					// skip manifests that cannot be read
				}
			}
			if (StringUtil.isDefined(ospConfVersion))
			{
				final String message = "osp-conf version: " + ospConfVersion;
				if (ConfigLogger.isLoggable(ConfigLogger.Level.INFO))
				{
					ConfigLogger.log(ConfigLogger.Level.INFO, message);
				}
				else
				{
					System.out.println(message);
				}
			}
		}
		catch(Throwable t)
		{
			// Reached only when something fails outside the per-manifest handler, for example
			// resource enumeration.
			ConfigLogger.log(ConfigLogger.Level.WARN, "Unable to find osp-conf.jar manifest.");
		}
		
	}
}
