/*
 * Sets up and uses a simple-bind LDAP connection through JNDI, over plain TCP or SSL, and reads
 * one attribute from one entry with an object-scope search. The constructor fixes the whole JNDI
 * environment once. getNamingConnection opens a single cached LdapContext from it, and
 * releaseNamingConnection closes that context so the next call reopens it. Under SSL the
 * environment names LdapSSLSocketFactory by class, so JNDI builds its sockets. The nested
 * MyTrustManager checks chains against a KeyStore and writes server certificates out as DER files
 * and back into the keystore file. ConnectTimeOutSocketFactory bounds socket creation with a
 * worker thread and a timeout.
 */
package com.raltarex.osp.uaconfig;

import com.novell.ldap.LDAPJSSESecureSocketFactory;
import com.novell.ldap.LDAPSocketFactory;

import internal.atlaslite.jcce.util.CollectionUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * m_ctx is transient, so after deserialization only the environment map remains, and the context
 * is reopened on the next getNamingConnection call.
 */
public final class LdapConnector implements Serializable
{
	private static final long		serialVersionUID				= 1;

	private static final String		INITIAL_CONTEXT_FACTORY_NAME	= "com.sun.jndi.ldap.LdapCtxFactory";
	private static final String		LDAP_PROTOCOL					= "ldap://";
	private static final String		AUTHENTICATION_MODE				= "simple";
	private static final String		DEREFERENCE_ALIASES_PROP		= "java.naming.ldap.derefAliases";
	private static final String		DEREFERENCE_ALIASES_VALUE		= "never";
	private static final String		SSL_PROTOCOL					= "ssl";
	private static final String		LDAP_FILTER						= "(objectclass=*)";

	private String					m_ldapHost;
	/**
	 * The defaults on this field and m_useSSL are always overwritten by the constructor.
	 */
	private int						m_ldapPort						= 636;
	private boolean					m_useSSL						= true;
	// Instances of javax.naming.ldap.LdapContext and the class it implements LdapContext are not synchronized against
	// concurrent access by threads.
	private transient LdapContext	m_ctx							= null;
	/**
	 * Built once by the constructor and only read afterwards; each new context gets its own
	 * Hashtable copy of it.
	 */
	private final Map<String, Object>	m_env;

	public LdapConnector(String host, String portNonSSL, String portSSL, String ldapCredUserDN, char[] ldapCredPassword, boolean useSSL) throws NamingException
	{
		m_env = new HashMap<>(CollectionUtil.getHashInitialCapacity(7));
		m_useSSL = useSSL;
		m_ldapHost = host;
		if( useSSL )
		{
			if( portSSL == null || portSSL.trim().equals("") )
			{
				m_ldapPort = 636;
			}
			else
			{
				m_ldapPort = Integer.parseInt(portSSL);
			}
		}
		else
		{
			if( portNonSSL == null || portNonSSL.trim().equals("") )
			{
				m_ldapPort = 389;
			}
			else
			{
				m_ldapPort = Integer.parseInt(portNonSSL);
			}
		}

		m_env.put(Context.INITIAL_CONTEXT_FACTORY, INITIAL_CONTEXT_FACTORY_NAME);
		m_env.put(DEREFERENCE_ALIASES_PROP, DEREFERENCE_ALIASES_VALUE);
		m_env.put(Context.PROVIDER_URL, LDAP_PROTOCOL + m_ldapHost + ":" + m_ldapPort);
		m_env.put(Context.SECURITY_AUTHENTICATION, AUTHENTICATION_MODE);
		m_env.put(Context.SECURITY_PRINCIPAL, ldapCredUserDN);
		m_env.put(Context.SECURITY_CREDENTIALS, ldapCredPassword);
		if( m_useSSL )
		{
			// use the SSL security protocol
			m_env.put(Context.SECURITY_PROTOCOL, SSL_PROTOCOL);
			// JNDI loads this class by name and calls its static getDefault(), so the nested class
			// must stay public and static and keep that method.
			m_env.put("java.naming.ldap.factory.socket", LdapSSLSocketFactory.class.getName());
		}
	}

	public LdapContext getNamingConnection() throws NamingException
	{
		// Lazy creation: every call after the first returns the same context until
		// releaseNamingConnection clears it.
		if( m_ctx == null )
		{
			// InitialLdapContext takes a Hashtable, so the map is copied. No request controls are
			// passed.
			m_ctx = new InitialLdapContext(new Hashtable(m_env), null);
		}
		return m_ctx;
	}

	public void releaseNamingConnection() throws NamingException
	{
		if( m_ctx != null )
		{
			// If close throws, m_ctx keeps the old context, and the next getNamingConnection
			// returns it rather than a new one.
			m_ctx.close();
			m_ctx = null;
		}
	}

	/**
	 * Asks only for attr on the entry at ldapObjectDN and returns its first value. It returns ""
	 * when the entry has no such attribute, so an empty value and a missing one look the same. A
	 * value that is not a String fails the cast.
	 */
	public String getLdapObjectAttributeValueAsString(String ldapObjectDN, String attr) throws NamingException
	{
		String[] attrs = new String[1];
		attrs[0] = attr;
		NamingEnumeration<SearchResult> results = getNamingConnection().search(ldapObjectDN, LDAP_FILTER, setSearchControls(attrs));
		while( results.hasMore() )
		{
			SearchResult searchRecord = results.next();
			Attributes attrValuesMap = searchRecord.getAttributes();

			if( attrValuesMap != null )
			{
				Attribute attrObject = attrValuesMap.get(attr);
				if( attrObject != null )
				{
					// The enumeration is closed before the early return as well as on the
					// fall-through path below.
					results.close();
					return (String)attrObject.get();
				}
			}
		}
		results.close();
		return "";
	}

	/**
	 * OBJECT_SCOPE limits the search to the named entry itself, so the "(objectclass=*)" filter
	 * matches at most that one entry. The attribute names are copied, so later changes to the
	 * caller's array don't reach the controls.
	 */
	private static SearchControls setSearchControls(String[] attrs)
	{
		// Enumerate ONLY required attributes
		String[] returningAttrs = new String[attrs.length];
		System.arraycopy(attrs, 0, returningAttrs, 0, attrs.length);
		SearchControls searchCtls = new SearchControls();
		searchCtls.setReturningAttributes(returningAttrs);
		searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);

		return searchCtls;
	}

	/**
	 * Every createSocket overload delegates to one static SSL socket factory built when the class
	 * loads. If that setup throws, the error is only printed and g_ldapSSLFactory stays null.
	 */
	public static class LdapSSLSocketFactory extends SocketFactory
	{
		private static SocketFactory g_ldapSSLFactory = null;

		static
		{
			try
			{
				SSLContext sslcontext = SSLContext.getInstance("SSL");
				// no trust managers given: the server is checked against the JVM trust store
				sslcontext.init(null, null, new SecureRandom());
				g_ldapSSLFactory = sslcontext.getSocketFactory();
			}
			catch( GeneralSecurityException e )
			{
				e.printStackTrace();
			}
		}

		public static SocketFactory getDefault()
		{
			// Each call returns a new wrapper, but all wrappers share the same static factory.
			return new LdapSSLSocketFactory();
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException, UnknownHostException
		{
			return g_ldapSSLFactory.createSocket(host, port);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException
		{
			return g_ldapSSLFactory.createSocket(host, port);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException
		{
			return g_ldapSSLFactory.createSocket(host, port, localHost, localPort);
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
		{
			return g_ldapSSLFactory.createSocket(address, port, localAddress, localPort);
		}
	}

	/**
	 * checkClientTrusted accepts a chain when any of its certificates is already in m_keyStore.
	 * checkServerTrusted validates through a SunX509 trust manager built on the same keystore,
	 * then exports and stores the chain.
	 */
	public static class MyTrustManager implements X509TrustManager
	{
		private KeyStore	m_keyStore;
		private String		m_keyStorePath;
		private char[]		m_keyStorePassword;

		public MyTrustManager(KeyStore keyStore, String keyStorePath, char[] keyStorePassword)
		{
			m_keyStore = keyStore;
			m_keyStorePath = keyStorePath;
			m_keyStorePassword = keyStorePassword;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException, IllegalArgumentException
		{
			// A null or empty chain or authType fails with IllegalArgumentException, not
			// CertificateException, in both check methods.
			if( (chain == null) || (chain.length == 0) )
			{
				throw new IllegalArgumentException();
			}

			if( (authType == null) || (authType.length() == 0) )
			{
				throw new IllegalArgumentException();
			}

			// look for chain
			if( !isChainTrusted(chain) )
			{
				throw new CertificateException();
			}
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException, IllegalArgumentException
		{
			if( (chain == null) || (chain.length == 0) )
			{
				throw new IllegalArgumentException();
			}
			if( (authType == null) || (authType.length() == 0) )
			{
				throw new IllegalArgumentException();
			}
			// only a chain that the key store trusts is exported and stored
			try
			{
				// A chain the keystore rejects throws here, before any file is written.
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
				tmf.init(m_keyStore);
				((X509TrustManager)tmf.getTrustManagers()[0]).checkServerTrusted(chain, authType);
			}
			catch( NoSuchAlgorithmException | KeyStoreException e )
			{
				throw new CertificateException(e);
			}
			// Export location per path: blank goes to the current directory; an existing file goes
			// to its parent directory, or "." when the path has no separator; an existing
			// directory takes the files itself; a path that doesn't exist exports nothing. Files
			// are named subject DN plus "-" plus index, such as "CN=ldap-0" for the leaf.
			for( int i = 0; i < chain.length; i++ )
			{
				if( m_keyStorePath == null || m_keyStorePath.trim().equals("") )
				{
					exportCertToDER(".", chain[i].getSubjectDN().getName() + "-" + i, chain[i].getEncoded());
				}
				else
				{
					if( (new File(m_keyStorePath)).exists() )
					{
						if( (new File(m_keyStorePath)).isFile() )
						{
							// Export the certificate to DER format next to the keystore file
							if( m_keyStorePath.indexOf(File.separator) != -1 )
							{
								exportCertToDER(m_keyStorePath.substring(0, m_keyStorePath.lastIndexOf(File.separator)), chain[i].getSubjectDN().getName() + "-" + i, chain[i].getEncoded());
							}
							else
							{
								exportCertToDER(".", chain[i].getSubjectDN().getName() + "-" + i, chain[i].getEncoded());
							}
						}
						else if( (new File(m_keyStorePath)).isDirectory() )
						{
							// Export the certificate to DER format into the keystore directory
							exportCertToDER(m_keyStorePath, chain[i].getSubjectDN().getName() + "-" + i, chain[i].getEncoded());
						}
					}
				}
			}

			// The chain is stored only when the path names an existing file. Each certificate is
			// added under its subject DN as alias, replacing any entry with that alias, and the
			// whole keystore is rewritten with m_keyStorePassword. Store errors are only printed,
			// so the server check still succeeds.
			if( (m_keyStorePath != null) && (m_keyStorePath.trim().length() != 0) )
			{
				// Only store the chain into an existing keystore file
				if( (new File(m_keyStorePath)).exists() )
				{
					if( (new File(m_keyStorePath)).isDirectory() )
					{
						return;
					}
				}
				else if( !(new File(m_keyStorePath)).exists() )
				{
					return;
				}

				FileOutputStream fos = null;
				try
				{
					for( int i = 0; i < chain.length; i++ )
					{
						m_keyStore.setCertificateEntry(chain[i].getSubjectDN().getName(), chain[i]);
					}
					fos = new FileOutputStream(m_keyStorePath);
					m_keyStore.store(fos, m_keyStorePassword);
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
				catch( KeyStoreException e )
				{
					e.printStackTrace();
				}
				catch( NoSuchAlgorithmException e )
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						if( fos != null )
						{
							fos.close();
						}
					}
					catch( IOException e )
					{
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Slashes are stripped so a subject DN cannot add directory levels to the output path. An
		 * existing file of the same name is left alone, so the first export of a name stays.
		 */
		public void exportCertToDER(String outputPath, String subjectName, byte[] encodedForm)
		{
			if( subjectName != null )
			{
				// remove forward slashes
				subjectName = subjectName.replaceAll("/", "");
				// remove backward slashes
				subjectName = subjectName.replaceAll("\\\\", "");

				// If the name is not valid then print an error message and return
				if( subjectName == null )
				{
					System.out.println("The certificate name was not valid");
					return;
				}
			}

			// if the suppliedCerts certificate already exists in the specified output path then don't write out the same certificate again.
			if( (new File(outputPath + File.separator + subjectName + ".der")).exists() )
			{
				return;
			}

			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(outputPath + File.separator + subjectName + ".der");
				fos.write(encodedForm);
			}
			catch( FileNotFoundException e )
			{
				e.printStackTrace();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if( fos != null )
					{
						fos.close();
					}
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * Builds an array sized by m_keyStore.size() and fills it in alias order. A
		 * KeyStoreException yields an empty array instead of an error.
		 */
		public X509Certificate[] getAcceptedIssuers()
		{
			X509Certificate[] certs = null;
			try
			{
				int numberOfCerts = m_keyStore.size();
				if( numberOfCerts > 0 )
				{
					certs = new X509Certificate[numberOfCerts];

					Enumeration<String> aliases = m_keyStore.aliases();
					int idx = 0;
					while( aliases.hasMoreElements() )
					{
						String alias = aliases.nextElement();
						certs[idx] = (X509Certificate)m_keyStore.getCertificate(alias);
						++idx;
					}
				}
				else
				{
					certs = new X509Certificate[0];
				}
			}
			catch( KeyStoreException e )
			{
				e.printStackTrace();
				certs = new X509Certificate[0];
			}
			return certs;
		}

		/*
		 * This method is passed an array of X509Certificate objects.
		 *
		 * Each of the X509Certificate objects is looked up in the KeyStore.
		 *
		 * If any of them is found then the chain is considered to be trusted.
		 */
		private boolean isChainTrusted(X509Certificate chain[])
		{
			try
			{
				// Walks from the end of the chain toward the leaf. Example: for [leaf,
				// intermediate, root] with only the root stored, the match comes at i = 2 and the
				// result is true.
				for( int i = chain.length - 1; i >= 0; i-- )
				{
					if( m_keyStore.getCertificateAlias(chain[i]) != null )
					{
						return true;
					}
				}
			}
			catch( KeyStoreException e )
			{
				e.printStackTrace();
			}

			return false;
		}
	}

	/**
	 * The target, result and timeout flag live in instance fields shared with the worker thread
	 * run() executes, so an instance serves one createSocket call at a time. Without a wrapped
	 * factory it opens a plain Socket.
	 */
	public static class ConnectTimeOutSocketFactory extends LDAPJSSESecureSocketFactory implements LDAPSocketFactory, Runnable
	{
		private long					m_timeout;
		private LDAPSocketFactory		m_factory;
		private String					m_host;
		private int						m_port;
		private Socket					m_socket = null;
		private IOException				m_socketError = null;
		private boolean					m_hasTimedOut = false;

		public ConnectTimeOutSocketFactory(long timeout, LDAPSocketFactory factory)
		{
			m_timeout = timeout;
			m_factory = factory;
		}

		public ConnectTimeOutSocketFactory(long timeout)
		{
			m_timeout = timeout;
			m_factory = null;
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException
		{
			m_host = host;
			m_port = port;
			m_socket = null;
			m_socketError = null;
			m_hasTimedOut = false;

			Thread createSocketThread = new Thread(this);
			// A daemon thread so a connect still hanging after the timeout does not keep the JVM
			// alive.
			createSocketThread.setDaemon(true);
			// create the socket from this
			createSocketThread.start();

			try
			{
				// Waits at most m_timeout milliseconds; 0 waits without limit. Example: timeout
				// 5000 and a connect taking 8000 means join returns at 5000 with m_socket still
				// null.
				createSocketThread.join(m_timeout);
			}
			catch( InterruptedException e )
			{
				// Interruption ends the wait early and falls through to the same result checks.
				createSocketThread.interrupt();
			}

			// A connect error reported in time takes priority over the timeout check.
			if( m_socketError != null )
			{
				throw m_socketError;
			}

			if( m_socket == null )
			{
				// Tells the worker that nobody will take its socket, so it closes any socket it
				// gets later.
				m_hasTimedOut = true;
				throw new IOException("Socket connection timed out: " + host + ":" + port);
			}

			return m_socket;
		}

		public void run()
		{
			try
			{
				if( m_factory == null )
				{
					m_socket = new Socket(m_host, m_port);
				}
				else
				{
					m_socket = m_factory.createSocket(m_host, m_port);
				}
			}
			catch( IOException e )
			{
				m_socketError = e;
			}

			// the outer function timed out, close our socket and free the resources
			if( m_hasTimedOut )
			{
				try
				{
					if( m_socket != null )
					{
						m_socket.close();
					}
				}
				catch( IOException e )
				{
					;
				}
				// After a timeout the result fields are cleared, so the late socket and any late
				// error are dropped.
				m_socket = null;
				m_socketError = null;
			}
		}
	}
}
