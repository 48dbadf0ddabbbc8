// Stand-in for the host's NAAF server configuration, which this project cannot have.
package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

public class CFGNaafServer extends XMLBase {
	public CFGNaafServer(String id, String name, String url) {
		super(CFGOConstants.CFGO_NS, "naaf-server");
		setAttribute("id", id);
		setAttribute("name", name);
		setAttribute("url", url);
	}

	public void setIgnoreCertSubject(boolean ignore) {
		setAttribute("ignore-cert-subject", ignore);
	}

	public void setPercentLoad(int percentLoad) {
		setAttribute("percent-load", percentLoad);
	}

	public void setConnectTimeout(int timeout) {
		setAttribute("connect-timeout", timeout);
	}

	public void setReadTimeout(int timeout) {
		setAttribute("read-timeout", timeout);
	}
}
