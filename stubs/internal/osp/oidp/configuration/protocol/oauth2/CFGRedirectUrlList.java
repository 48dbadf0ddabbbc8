// Stand-in for the host's redirect URL list configuration, which this project cannot have.
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.framework.configuration.schema.base.CFGOUrlParts;

import java.util.Collection;

public class CFGRedirectUrlList extends XMLBase {
	public CFGRedirectUrlList() {
		super(CFGOConstants.CFGO_NS, "redirect-url-list");
	}

	public CFGRedirectUrlList(Collection<String> urls) {
		this();
		for (String url : urls) {
			addUrl(new CFGOUrl(null, null, url));
		}
	}

	public void addUrl(CFGOUrl url) {
		setChild(null, url);
	}

	public void addUrlParts(CFGOUrlParts urlParts) {
		setChild(null, urlParts);
	}
}
