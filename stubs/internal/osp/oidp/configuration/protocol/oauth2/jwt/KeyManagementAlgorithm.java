// Stand-in for the host's JWT key management algorithm, which this project cannot have.
package internal.osp.oidp.configuration.protocol.oauth2.jwt;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * The XML text of each constant is its JOSE name.
 */
public enum KeyManagementAlgorithm implements XMLEnum<KeyManagementAlgorithm> {
	NONE("none"), RSA_OAEP("RSA-OAEP"), RSA_OAEP_256("RSA-OAEP-256"), A128KW("A128KW"), A256KW("A256KW"), DIR("dir");

	private final String m_xml;

	private KeyManagementAlgorithm(String xml) {
		m_xml = xml;
	}

	@Override
	public String toXml() {
		return m_xml;
	}
}
