// Stand-in for the host's JWT content encryption algorithm, which this project cannot have.
package internal.osp.oidp.configuration.protocol.oauth2.jwt;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * The XML text of each constant is its JOSE name.
 */
public enum ContentEncryptionAlgorithm implements XMLEnum<ContentEncryptionAlgorithm> {
	DEFAULT("default"), A128CBC_HS256("A128CBC-HS256"), A256CBC_HS512("A256CBC-HS512"), A128GCM("A128GCM"), A256GCM("A256GCM");

	private final String m_xml;

	private ContentEncryptionAlgorithm(String xml) {
		m_xml = xml;
	}

	@Override
	public String toXml() {
		return m_xml;
	}
}
