// Stand-in for the host's access token format configuration, which this project cannot have.
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.ContentEncryptionAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.SignatureAlgorithm;

public class CFGOAuth2AccessTokenFormat extends XMLBase {
	public enum Format implements XMLEnum<Format> {
		OPAQUE, JWT
	}

	public CFGOAuth2AccessTokenFormat() {
		super(CFGOConstants.CFGO_NS, "access-token-format");
	}

	public void setFormat(Format format) {
		setAttribute("format", format);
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

	public void setEncryptPrivateData(boolean encrypt) {
		setAttribute("encrypt-private-data", encrypt);
	}
}
