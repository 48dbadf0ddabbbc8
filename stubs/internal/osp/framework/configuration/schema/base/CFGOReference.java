// Stand-in for the host's configuration reference, which this project cannot have.
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.xml.w3c.XMLBase;

public class CFGOReference extends XMLBase {
	public CFGOReference(String id, ReferenceType type) {
		super(CFGOConstants.CFGO_NS, "reference");
		setAttribute("ref", id);
		setAttribute("type", type);
	}
}
