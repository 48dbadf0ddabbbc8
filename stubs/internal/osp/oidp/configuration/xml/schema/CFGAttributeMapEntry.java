// Stand-in for the host's directory attribute map entry, which this project cannot have.
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import org.w3c.dom.Element;

public class CFGAttributeMapEntry extends XMLBase implements HasLocalAttrName {
	private static final XMLBaseFactory<CFGAttributeMapEntry> FACTORY = new XMLBaseFactory<CFGAttributeMapEntry>(
			CFGAttributeMapEntry::new);

	CFGAttributeMapEntry(String localName, String remoteName) {
		super(CFGOConstants.CFGO_NS, "attribute");
		setAttribute("local-name", localName);
		setAttribute("remote-name", remoteName);
	}

	private CFGAttributeMapEntry(Element element) {
		super(element);
	}

	public static XMLBaseFactory<CFGAttributeMapEntry> getFactory() {
		return FACTORY;
	}

	@Override
	public String getLocalAttrName() {
		return getAttribute("local-name");
	}
}
