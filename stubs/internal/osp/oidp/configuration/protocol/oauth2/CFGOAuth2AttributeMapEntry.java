// Stand-in for the host's OAuth attribute map entry, which this project cannot have.
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.HasLocalAttrName;

import org.w3c.dom.Element;

public class CFGOAuth2AttributeMapEntry extends XMLBase implements HasLocalAttrName {
	public enum AccessTokenInclusion implements XMLEnum<AccessTokenInclusion> {
		JWT, INTROSPECT, NONE
	}

	private static final XMLBaseFactory<CFGOAuth2AttributeMapEntry> FACTORY = new XMLBaseFactory<CFGOAuth2AttributeMapEntry>(
			CFGOAuth2AttributeMapEntry::new);

	CFGOAuth2AttributeMapEntry(String localName, String remoteName) {
		super(CFGOConstants.CFGO_NS, "oauth-attribute");
		setAttribute("local-name", localName);
		setAttribute("remote-name", remoteName);
	}

	private CFGOAuth2AttributeMapEntry(Element element) {
		super(element);
	}

	public static XMLBaseFactory<CFGOAuth2AttributeMapEntry> getFactory() {
		return FACTORY;
	}

	@Override
	public String getLocalAttrName() {
		return getAttribute("local-name");
	}

	public void setAccessTokenInclusion(AccessTokenInclusion inclusion) {
		setAttribute("access-token", inclusion);
	}

	public void setMaxValues(int maxValues) {
		setAttribute("max-values", maxValues);
	}
}
