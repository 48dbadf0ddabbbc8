/*
 * Adds database-related settings once the main properties are built. When the file source is
 * enabled, or source asks for DB instance data for LDAP, it may point the JDBC data source at the
 * global-config JNDI names. The file-source flag is read from props, so
 * FileSourcePropertiesGenerator must already have written it for it to count. With DB instance
 * data for LDAP it also stores two DOM fragments in props, an instance-data-store reference and a
 * principal selection expression. These are stored as objects, not strings.
 */
package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;

import java.util.Properties;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

/**
 * Generates instance data properties based on the value of {@link #PROP_LDAP_DB_INSTANCE_DATA}
 */
public class InstanceDataPropertiesGenerator implements OtherPropertyGenerator {

  // Property indicating whether DB instance data is to be used for LDAP
  private static final String PROP_LDAP_DB_INSTANCE_DATA = "com.raltarex.idm.osp.ldap.use-db-instance-data";

  private static final String PROP_LDAP_ID_REF = "com.raltarex.idm.osp.ldap.as.instance-data_ref";

  private static final String PROP_LDAP_ID_PROV_EXP = "com.raltarex.idm.osp.ldap.pp.expression";

  private static final String PROP_ISM_USE_GLOBAL_CONFIG = "ism.use.global.config";

  /**
   * A JVM system property read with Boolean.getBoolean, not a key in source.
   */
  private static final String ENV_ISM_JNDI_ENV = "com.raltarex.ism.config.is.jndi.env";

  private static final String GC_PROP_DS_PREFIX = "ism.global.config.datasource.jndi.prefix";

  private static final String GC_PROP_DS = "ism.global.config.datasource.jndi.name";

  private static final String PROP_JNDI_DS_ENV_CTX = "com.raltarex.idm.osp.jdbc.jndiEnvName";
  private static final String PROP_JNDI_DS_NAME = "com.raltarex.idm.osp.jdbc.jndiDataSourceName";

  private static final String PROP_JDBC_ENABLED = "com.raltarex.idm.osp.jdbc-ds.enabled";

  private static final String DB_INSTANCE_STORE_ID = "is-file-instance-data";

  private static final String LDAP_AUTH_SOURCE_ID = "bisadus";

  @Override
  public void generateOtherProperties(final Properties props, final Properties source, final PropertiesSupplier defaultSupplier) {

    boolean fileAuthSrc = PropertiesUtil.getBooleanProperty(props, FileSourcePropertiesGenerator.PROP_OSP_FILE_SOURCE_ENABLED, false);
    boolean useDBInstanceDataForLDAP = PropertiesUtil.getBooleanProperty(source, PROP_LDAP_DB_INSTANCE_DATA, false);

    if (fileAuthSrc || useDBInstanceDataForLDAP) {

      // Both must hold: source sets ism.use.global.config to true, and the JVM is started with
      // this system property set to true. Otherwise no JDBC properties are written.
      if (Boolean.parseBoolean(source.getProperty(PROP_ISM_USE_GLOBAL_CONFIG)) && Boolean.getBoolean(ENV_ISM_JNDI_ENV)) {

        String ctx = source.getProperty(GC_PROP_DS_PREFIX);
        String name = source.getProperty(GC_PROP_DS);

        props.setProperty(PROP_JDBC_ENABLED, Boolean.TRUE.toString());

        // The environment prefix is optional and is copied only when defined, while the
        // data-source name is always written.
        if (StringUtil.isDefined(ctx)) {
          props.setProperty(PROP_JNDI_DS_ENV_CTX, ctx);
        }
        props.setProperty(PROP_JNDI_DS_NAME, name);
      }
    }

    if (useDBInstanceDataForLDAP) {

      // Both fragments come from this one document, so the expression node built from doc can be
      // appended to its fragment.
      Document doc = XMLUtil.newDocument();

      // reference to instance data store id...
      DocumentFragment ref = doc.createDocumentFragment();
      new CFGOReference(DB_INSTANCE_STORE_ID, ReferenceType.INSTANCE_DATA_STORE).append(ref);
      // Stored with put as a DocumentFragment, so getProperty returns null for this key; readers
      // must use get.
      props.put(PROP_LDAP_ID_REF, ref);

      // reference to LDAP auth source...
      DocumentFragment expr = doc.createDocumentFragment();

      SelectExpressionBuilder expressionBuilder = SelectExpressionBuilder.newGeneralInstance();
      // Selects principals whose authentication source id equals the LDAP source id.
      expressionBuilder.source("Principal.AuthenticationSourceId").equal().value(LDAP_AUTH_SOURCE_ID);
      
      XmlFactory xf = XmlFactory.newGeneralInstance(CFGOConstants.CFGO_NS);

      try {

        expr.appendChild(xf.toXml(doc, expressionBuilder.toExpression()));
        props.put(PROP_LDAP_ID_PROV_EXP, expr);

      } catch (DOMException | ExpressionException e) {

        // The error is only logged. The instance-data reference stays in props without the
        // expression property.
        ConfigLogger.log(ConfigLogger.Level.FATAL, "Unexpected error constructing XML expression specifying DB instance data for LDAP" + e.toString());
      }
    }
  }
}
