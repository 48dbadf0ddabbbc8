// Stand-in for the host's JWT signature algorithm, which this project cannot have.
package internal.osp.oidp.configuration.protocol.oauth2.jwt;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * The XML text of each constant is its JOSE name.
 */
public enum SignatureAlgorithm implements XMLEnum<SignatureAlgorithm> {
	DEFAULT("default"), RS256("RS256"), RS384("RS384"), RS512("RS512"), ES256("ES256"), HS256("HS256");

	private final String m_xml;

	private SignatureAlgorithm(String xml) {
		m_xml = xml;
	}

	@Override
	public String toXml() {
		return m_xml;
	}
}
