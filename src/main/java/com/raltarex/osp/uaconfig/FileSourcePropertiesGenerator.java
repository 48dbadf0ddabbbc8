package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.util.StringUtil;

import java.io.File;
import java.util.Properties;

/**
 * Generates property values relating to the file authentication source.
 */
class FileSourcePropertiesGenerator implements OtherPropertyGenerator {

  // Property referencing the source file for the config file source
  protected static final String PROP_OSP_FILE_SOURCE_FILENAME = "com.raltarex.idm.osp.fileauthsrc.filename";

  // Property referencing the logical directory for the config file source
  protected static final String PROP_OSP_FILE_SOURCE_PATH = "com.raltarex.idm.osp.fileauthsrc.path";

  // Property indicating whether the config file source is available for authentication
  protected static final String PROP_OSP_FILE_SOURCE_ENABLED = "com.raltarex.idm.osp.fileauthsrc.enabled";

  // Property from the source referencing the authentication source to use for the bootstrap administrator
  private static final String PROP_BOOTSTRAP_ADMIN_AUTHSRC = "com.raltarex.iac.bootstrapadmin.authsrc";
  /**
   * Only this source id, or no bootstrap admin source at all, lets a configured path switch the
   * file source on.
   */
  private static final String VALUE_FILESRC_ID = "asf1";

  @Override
  public void generateOtherProperties(Properties props, Properties source, PropertiesSupplier defaultProps) {
    String useFileSource = props.getProperty(PROP_OSP_FILE_SOURCE_ENABLED);
    boolean enabled = false;
    // An explicit enabled value always wins; a defined path only implies enablement when the
    // enabled value is absent.
    if (StringUtil.isDefined(useFileSource)) {
      enabled = Boolean.parseBoolean(useFileSource);
    } 
    else if (StringUtil.isDefined(props.getProperty(PROP_OSP_FILE_SOURCE_PATH))) {
      String bootStrapAuthSrc = source.getProperty(PROP_BOOTSTRAP_ADMIN_AUTHSRC);
      enabled = !StringUtil.isDefined(bootStrapAuthSrc) || VALUE_FILESRC_ID.equals(bootStrapAuthSrc);
    }
    // asserted for clarification
    props.setProperty(PROP_OSP_FILE_SOURCE_ENABLED, Boolean.toString(enabled));
    // Both values are reduced to their last name component first, so "/x/cfg" and "cfg" are
    // compared as "cfg" and "cfg".
    if (enabled && StringUtil.isDefined(props.getProperty(PROP_OSP_FILE_SOURCE_PATH)) && StringUtil.isDefined(props.getProperty(PROP_OSP_FILE_SOURCE_FILENAME))) {
      File dir = new File(props.getProperty(PROP_OSP_FILE_SOURCE_PATH));
      File file = new File(props.getProperty(PROP_OSP_FILE_SOURCE_FILENAME));
      if (StringUtil.areReferencesEqual(dir.getName(), file.getName())) {
        props.remove(PROP_OSP_FILE_SOURCE_FILENAME);
      }
    }
  }
}
