package com.raltarex.osp.uaconfig;

import java.util.Properties;

/**
 * Generates Kerberos property values implied by the login method.
 */
class KerberosPropertiesGenerator implements OtherPropertyGenerator {

  // Property indicating whether Kerberos should be enabled
  protected static final String PROP_OSP_KERBEROS_ENABLED = "com.raltarex.idm.osp.krb.enabled";

  @Override
  public void generateOtherProperties(Properties props, Properties source, PropertiesSupplier defaultSupplier) {
    // Exact, case-sensitive match; any other or missing method writes "false", so the property is
    // always set.
    boolean krb = BasePropertiesSupplier.VALUE_METHOD_KERBEROS.equals(props.getProperty(BasePropertiesSupplier.PROP_OSP_LOGIN_METHOD));
    props.setProperty(PROP_OSP_KERBEROS_ENABLED, Boolean.toString(krb));
  }

}
