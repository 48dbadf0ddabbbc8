// Stand-in for the host's OpenID Connect client configuration, which this project cannot have.
package internal.osp.oidp.configuration.protocol.oauth2.oic;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.ContentEncryptionAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.SignatureAlgorithm;

public class CFGOpenIdConnect extends XMLBase {
	public CFGOpenIdConnect() {
		super(CFGOConstants.CFGO_NS, "open-id-connect");
	}

	public void setEnabled(boolean enabled) {
		setAttribute("enabled", enabled);
	}

	public void setSignatureAlgorithm(SignatureAlgorithm algorithm) {
		setAttribute("signature-algorithm", algorithm);
	}

	public void setKeyManagementAlgorithm(KeyManagementAlgorithm algorithm) {
		setAttribute("key-management-algorithm", algorithm);
	}

	public void setContentEncryptionAlgorithm(ContentEncryptionAlgorithm algorithm) {
		setAttribute("content-encryption-algorithm", algorithm);
	}

	public void setUserInfoSignatureAlgorithm(SignatureAlgorithm algorithm) {
		setAttribute("user-info-signature-algorithm", algorithm);
	}

	public void setUserInfoKeyManagementAlgorithm(KeyManagementAlgorithm algorithm) {
		setAttribute("user-info-key-management-algorithm", algorithm);
	}

	public void setUserInfoContentEncryptionAlgorithm(ContentEncryptionAlgorithm algorithm) {
		setAttribute("user-info-content-encryption-algorithm", algorithm);
	}
}
