// Stand-in for the host's URL configuration, which this project cannot have.
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.xml.w3c.XMLBase;

public class CFGOUrl extends XMLBase {
	public CFGOUrl(String id, String name, String url) {
		super(CFGOConstants.CFGO_NS, "url");
		setAttribute("id", id);
		setAttribute("name", name);
		getElement().setTextContent(url);
	}
}
