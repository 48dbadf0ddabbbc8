// Stand-in for the host's whitelist configuration mode, which this project cannot have.
package internal.osp.oidp.configuration.xml.schema.ui;

import internal.atlaslite.jcce.xml.XMLEnum;

public enum WhitelistConfigMode implements XMLEnum<WhitelistConfigMode> {
	AUTO, MANUAL
}
