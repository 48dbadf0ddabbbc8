// Stand-in for the host's OAuth 2 client configuration, which this project cannot have.
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.protocol.oauth2.oic.CFGOpenIdConnect;

import java.util.Collection;

import org.w3c.dom.Element;

public class CFGOAuth2Client extends XMLBase {
	public enum ClientType implements XMLEnum<ClientType> {
		PUBLIC, CONFIDENTIAL
	}

	/**
	 * Client settings that override the client template.
	 */
	public static class CFGTemplateOverride extends XMLBase {
		public CFGTemplateOverride() {
			super(CFGOConstants.CFGO_NS, "template-override");
		}

		public void setSupportsAuthorizationCode(boolean supported) {
			setAttribute("authorization-code", supported);
		}

		public void setSupportsImplicit(boolean supported) {
			setAttribute("implicit", supported);
		}

		public void setSupportsROCredentials(boolean supported) {
			setAttribute("ro-credentials", supported);
		}

		public void setSupportsClientCredentials(boolean supported) {
			setAttribute("client-credentials", supported);
		}

		public void setSupportsRefreshTokens(boolean supported) {
			setAttribute("refresh-tokens", supported);
		}

		public void setRotateRefreshTokens(boolean rotate) {
			setAttribute("rotate-refresh-tokens", rotate);
		}

		public void setRefreshTokenTimeToLive(long ttl) {
			setAttribute("refresh-token-ttl", ttl);
		}

		public void setRefreshTokenTimeToLivePercentage(int percentage) {
			setAttribute("refresh-token-ttl-percentage", percentage);
		}
	}

	private static final XMLBaseFactory<CFGOAuth2Client> FACTORY = new XMLBaseFactory<CFGOAuth2Client>(CFGOAuth2Client::new);

	private CFGTemplateOverride m_templateOverride;
	private CFGKeySet m_keySet;
	private CFGOAuth2AccessTokenFormat m_accessTokenFormat;

	/**
	 * A confidential client.
	 */
	public CFGOAuth2Client(String clientId, String secret, Collection<String> redirectUrls, CFGTemplateOverride templateOverride,
			CFGOpenIdConnect openIdConnect) {
		this(clientId, new CFGRedirectUrlList(redirectUrls), templateOverride, openIdConnect);
		setAttribute("client-secret", secret);
	}

	/**
	 * A public client, which has no secret.
	 */
	public CFGOAuth2Client(String clientId, CFGRedirectUrlList redirectUrls, CFGTemplateOverride templateOverride,
			CFGOpenIdConnect openIdConnect) {
		super(CFGOConstants.CFGO_NS, "client");
		setAttribute("client-id", clientId);
		setChild(null, redirectUrls);
		m_templateOverride = setChild(null, templateOverride);
		setChild(null, openIdConnect);
	}

	private CFGOAuth2Client(Element element) {
		super(element);
	}

	public static XMLBaseFactory<CFGOAuth2Client> getFactory() {
		return FACTORY;
	}

	public String getClientId() {
		return getAttribute("client-id");
	}

	public ClientType getClientType() {
		return getAttribute("client-secret") == null ? ClientType.PUBLIC : ClientType.CONFIDENTIAL;
	}

	public void setAllowNoUserInteraction(boolean allow) {
		setAttribute("allow-no-user-interaction", allow);
	}

	public void setKeySet(CFGKeySet keySet) {
		m_keySet = setChild(m_keySet, keySet);
	}

	public void setAccessTokenFormat(CFGOAuth2AccessTokenFormat format) {
		m_accessTokenFormat = setChild(m_accessTokenFormat, format);
	}

	/**
	 * Made and attached when the client has none.
	 */
	public CFGTemplateOverride getTemplateOverride() {
		if (m_templateOverride == null) {
			m_templateOverride = setChild(null, new CFGTemplateOverride());
		}
		return m_templateOverride;
	}
}
