// Stand-in for the host's OAuth attribute mapping, which this project cannot have.
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

public class CFGOAuth2AttributeMapping extends XMLBase {
	private CFGOAuth2AttributeMapping() {
		super(CFGOConstants.CFGO_NS, "oauth-attribute-mapping");
	}

	public static CFGOAuth2AttributeMapping newInstance() {
		return new CFGOAuth2AttributeMapping();
	}

	public CFGOAuth2AttributeMapEntry newMapEntry(String localName, String remoteName) {
		return setChild(null, new CFGOAuth2AttributeMapEntry(localName, remoteName));
	}
}
