// Stand-in for the host's key store configuration, which this project cannot have.
package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

public class CFGOKeyStore extends XMLBase {
	public enum KeyStoreUse implements XMLEnum<KeyStoreUse> {
		SIGNING, ENCRYPTING
	}

	public CFGOKeyStore(KeyStoreUse use, String storePassword) {
		super(CFGOConstants.CFGO_NS, "keystore");
		setAttribute("use", use);
		setAttribute("store-password", storePassword);
	}

	public void setKeyStore(String keyStore) {
		setAttribute("file", keyStore);
	}

	public void setKeyPairAlias(String alias) {
		setAttribute("key-alias", alias);
	}

	public void setType(String type) {
		setAttribute("type", type);
	}
}
