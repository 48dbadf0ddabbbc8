// Stand-in for the host's redirect URL configuration, which this project cannot have.
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

public class CFGRedirectUrl extends XMLBase {
	public CFGRedirectUrl() {
		super(CFGOConstants.CFGO_NS, "redirect-url");
	}

	public void setUrl(String url) {
		setAttribute("url", url);
	}

	public void setFinal(boolean isFinal) {
		setAttribute("final", isFinal);
	}

	public void setReturnParamName(String name) {
		setAttribute("return-param-name", name);
	}

	public void setCompareAppOnly(boolean compareAppOnly) {
		setAttribute("compare-app-only", compareAppOnly);
	}
}
