// Stand-in for the host's client key set configuration, which this project cannot have.
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.w3c.dom.Element;

public class CFGKeySet extends XMLBase {
	public CFGKeySet() {
		super(CFGOConstants.CFGO_NS, "key-set");
	}

	public void addKeyStore(CFGOKeyStore keyStore) {
		setChild(null, keyStore);
	}

	/**
	 * The JWKS must parse and hold a keys array whose every key has a kty.
	 */
	public void setJWKS(String jwks) throws JSONParseException, JWValidationException {
		JsonNode root;
		try {
			root = new ObjectMapper().readTree(jwks);
		} catch (JsonProcessingException e) {
			throw new JSONParseException("The JWKS does not parse", e);
		}
		JsonNode keys = root == null ? null : root.get("keys");
		if (keys == null || !keys.isArray()) {
			throw new JWValidationException("The JWKS has no keys array");
		}
		for (JsonNode key : keys) {
			if (!key.hasNonNull("kty")) {
				throw new JWValidationException("A JWKS key has no kty");
			}
		}
		Element element = getElement().getOwnerDocument().createElementNS(CFGOConstants.CFGO_NS, "jwks");
		element.setTextContent(jwks);
		getElement().appendChild(element);
	}
}
