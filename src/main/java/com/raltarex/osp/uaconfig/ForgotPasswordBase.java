package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base class for sources with a forgot password link
 */
abstract class ForgotPasswordBase extends BasePropertiesSupplier {

  // Property providing the LDAP host name
  protected static final String PROP_OSP_LDAP_HOST = "com.raltarex.idm.osp.ldap.host";
  
  // Property providing the LDAP port number
  protected static final String PROP_OSP_LDAP_PORT = "com.raltarex.idm.osp.ldap.port";
  
  // Property indicating whether TLS/SSL was used to the LDAP connection
  protected static final String PROP_OSP_LDAP_USE_SSL = "com.raltarex.idm.osp.ldap.use-ssl";
  
  // Special identity vault property indicating whether the forgotten password link is to be displayed
  protected static final String PROP_RBPM_SHOW_PSWD_LINK = "com.novell.pwdmgmt.login.PREF_SHOW_PWD_LINK";
  
  // Special identity vault property providing the URL for the forgotten password function
  protected static final String PROP_RBPM_FORGOT_PSWD_LINK = "com.novell.pwdmgmt.login.PREF_FORGOT_PSWD_LINK_KEY";

  @Override
  protected void setupForgottenPasswordLink(Properties props, Properties source, String adminDn, char[] adminPw) {

    // Without credentials nothing is read and the forgotten password URL property is left unset,
    // not set to empty.
    if (StringUtil.isDefined(adminDn) && !ArrayUtil.isEmpty(adminPw)) {

      // fetch the forgot password URL from LDAP...
      //
      Map<String, String> appConfig = getUserAppConfig(props.getProperty(PROP_OSP_LDAP_HOST), props.getProperty(PROP_OSP_LDAP_PORT), adminDn, adminPw,
          Boolean.valueOf(props.getProperty(PROP_OSP_LDAP_USE_SSL)), source.getProperty("DirectoryService/realms/jndi/params/PROVISION_ROOT"));

      // An empty map means LDAP held no usable entries or the read failed; the URL property is
      // then left unset.
      if (!appConfig.isEmpty()) {
         getForgottenPasswordLink(props, source, appConfig);
      }

    } else {

      ConfigLogger.log(ConfigLogger.Level.WARN, "Unable to read configuration from eDirectory: no admin name or password");
    }
  }

  /**
   * <p>
   * getContextURL.
   * </p>
   * 
   * @param source a {@link java.util.Properties} object.
   * @return a {@link java.lang.String} object.
   */
  protected String getContextURL(Properties source) {
    // Returning null makes every relative link resolve to an empty URL below.
    return null; // DEFAULT
  }

  private void getForgottenPasswordLink(Properties props, Properties source, Map<String, String> appConfig) {

    // retrieve the relevant configuration items...
    //
    boolean showPwdLink = Boolean.valueOf(appConfig.get(PROP_RBPM_SHOW_PSWD_LINK));
    String forgotPwdLink = appConfig.get(PROP_RBPM_FORGOT_PSWD_LINK);

    // The link is published only when the flag parses as true and the link is non-empty; otherwise
    // an empty URL is stored.
    if (showPwdLink && forgotPwdLink != null && !forgotPwdLink.isEmpty()) {

      GenericURI linkUri = new GenericURI(forgotPwdLink);

      // A host marks the link as absolute; anything without one is resolved against the context
      // URL.
      if (linkUri.getHost() != null && linkUri.getHost().length() > 0) {

        // the link URL is absolute...
        //
        props.setProperty(PROP_OSP_FORGOT_PWD_URL, forgotPwdLink);
        ConfigLogger.log(ConfigLogger.Level.DEBUG, "Forgotten password URL: {0}", forgotPwdLink);

      } else {

        String contextPath = getContextURL(source);
        if (contextPath != null && !contextPath.isEmpty()) {

          // Any failure while building the URL is swallowed and leaves the property unset, unlike
          // the empty value written when no context URL exists.
          try {

            // URL is relative...
            // the forgotten password servlet is in the same application context as this one
            // but the context roots are different....
            //

            // What we have here is the context URL, which in reality looks like so
            //
            // [osp_context_url] : http://server/ctx/saml2/osp ; the last "saml2/osp" is the context
            //
            // and the value from eDirectory looks like this:
            //
            // [forgotten_password_url] : ./ctx1//forgotpasswordnav
            //

            GenericURI contextUri = new GenericURI(contextPath);

            List<String> linkPathList = linkUri.getPathComponents();
            // A leading "." is dropped so "./ctx1/..." contributes its components from "ctx1" on.
            if (!linkPathList.isEmpty() && linkPathList.get(0).equals(".")) {
              linkPathList.remove(0);
            }

            List<String> contextList = contextUri.getPathComponents();
            if (!contextList.isEmpty()) {

              String contextRoot = contextList.get(0);

              GenericURI fixedUrl = new GenericURI();
              fixedUrl.setScheme(contextUri.getScheme()).setHost(contextUri.getHost()).setPort(contextUri.getPort());
              fixedUrl.appendPathComponent(contextRoot);
              fixedUrl.appendPath(linkPathList);

              props.setProperty(PROP_OSP_FORGOT_PWD_URL, fixedUrl.toString());
              ConfigLogger.log(ConfigLogger.Level.DEBUG, "Forgotten password URL: {0}", fixedUrl.toString());

            } else {

              // Thrown only to reach the catch below, which leaves the property unset.
              throw new IllegalStateException();
            }

          } catch (Throwable t) { /* swallow - brrr... :-) */
          }

        } else {

          // nah, no forgot pwd link...
          //
          props.setProperty(PROP_OSP_FORGOT_PWD_URL, "");
          ConfigLogger.log(ConfigLogger.Level.DEBUG, "No forgotten password URL");
        }
      }

    } else {

      props.setProperty(PROP_OSP_FORGOT_PWD_URL, "");
      ConfigLogger.log(ConfigLogger.Level.DEBUG, "No forgotten password URL");
    }
  }

  /**
   * Never returns null: any undefined argument or any failure yields an empty map.
   */
  private static Map<String, String> getUserAppConfig(String ldapAddress, String ldapPort, String adminDn, char[] adminPw, boolean useTLSSSL, String provisionRootContainer) {

    Map<String, String> configData = new HashMap<String, String>();

    if (StringUtil.isDefined(ldapAddress) && StringUtil.isDefined(ldapPort) && StringUtil.isDefined(adminDn) && !ArrayUtil.isEmpty(adminPw)
        && StringUtil.isDefined(provisionRootContainer)) {

      try {

        // careful!! even in OSGi mode we don't want class loader non-sense when the admin UI extension
        // is loaded so force it to be loaded from this class (and make sure we run with the right loader 
        // in other VMs...)
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        try {
          // The context class loader is switched for the LDAP and XML work and restored in the
          // finally block, even on failure.
          Thread.currentThread().setContextClassLoader(PropertiesSupplier.class.getClassLoader());
          // Only the literal "localhost" is replaced by the local address; other host names are
          // used as given.
          if (ldapAddress.equals("localhost")) {
            ldapAddress = InetAddress.getLocalHost().getHostAddress();
          }
          LdapConnector ldapCon = new LdapConnector(ldapAddress, ldapPort, ldapPort, adminDn, adminPw, useTLSSSL);

          String appConfigDN = "cn=configuration,cn=AppDefs,cn=AppConfig," + provisionRootContainer;
          String xmlPropsData = ldapCon.getLdapObjectAttributeValueAsString(appConfigDN, "XmlData");

          DocumentBuilderFactory domBuilderFactory = DocumentBuilderFactory.newInstance();
          domBuilderFactory.setValidating(false);
          DocumentBuilder domBuilder = domBuilderFactory.newDocumentBuilder();
          // Every external entity, such as a DOCTYPE DTD, resolves to an empty document, so
          // parsing never fetches it.
          domBuilder.setEntityResolver(new EntityResolver() {
            /*
             * (non-Javadoc)
             * 
             * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
             */
            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
              // return an "empty" input source preventing the removed DTD from breaking things
              return new InputSource(new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes("UTF-8")));
            }
          });
          Document document = domBuilder.parse(new InputSource(new StringReader(xmlPropsData)));
          XPath xpath = XPathFactory.newInstance().newXPath();

          // Expected shape: properties/property elements, each with key and value children.
          NodeList plist = (NodeList) xpath.evaluate("/properties/property", document, XPathConstants.NODESET);
          if (plist.getLength() > 0) {

            XPathExpression kExp = xpath.compile("key/text()");
            XPathExpression vExp = xpath.compile("value/text()");

            int plindx = 0;
            Element pEl;
            // NodeList.item returns null past the last index, which ends the loop.
            while ((pEl = (Element) plist.item(plindx++)) != null) {

              // Entries with a missing or empty key or value are skipped; a repeated key
              // overwrites the earlier value.
              Text keyTxtEl = (Text) kExp.evaluate(pEl, XPathConstants.NODE);
              String key = keyTxtEl == null ? null : keyTxtEl.getTextContent();
              if (key != null && !key.isEmpty()) {

                Text valTxtEl = (Text) vExp.evaluate(pEl, XPathConstants.NODE);
                String value = valTxtEl == null ? null : valTxtEl.getTextContent();
                if (value != null && !value.isEmpty()) {
                  configData.put(key, value);
                }
              }
            }
          }

        } finally {
          try {
            // A failure while restoring the loader is ignored so it cannot hide the original
            // outcome.
            Thread.currentThread().setContextClassLoader(current);
          } 
          catch (Throwable ignore) {/* swallow */}
        }

      } catch (Throwable t) { /* log this with silence.... */
        if (ConfigLogger.isLoggable(ConfigLogger.Level.WARN)) {
          ConfigLogger.log(ConfigLogger.Level.WARN, "Unable to read User Application configuration (user: {0} host: {1} port: {2} TLS/SSL: {3} base DN: {4})", t, adminDn, ldapAddress,
              ldapPort, Boolean.valueOf(useTLSSSL), provisionRootContainer);
        }
      }
    }
    return configData;
  }

}
