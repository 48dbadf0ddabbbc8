/*
 * Merges OAuth2 client pools kept as document fragments under one property key, keyed by client
 * id. New clients are appended to the stored fragment only when their id is not there yet.
 */
package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.DocumentFragment;

/**
 * A basic {@link PropertyCombiner} for OAuth2 client pools
 */
public class ClientCombiner implements PropertyCombiner<DocumentFragment> {
	@Override
	public DocumentFragment castValue(final Object value) {
		DocumentFragment clients = null;
		if ((value != null)
				&& DocumentFragment.class.isAssignableFrom(value.getClass())) {
			clients = (DocumentFragment) value;
		}
		return clients;
	}

	@Override
	public void combineProperties(final Properties existingProps, final String propertyName,
			final DocumentFragment newValue) {
		DocumentFragment oldValue = (DocumentFragment) existingProps
				.get(propertyName);
		// When a pool is already stored, the earlier definition of each client id wins. For stored
		// ids {a} and new ids {a, b}, only b is appended.
		if ((newValue == null) || (oldValue != null)) {
			Set<String> flaggedCIDs = new HashSet<String>();
			for (CFGOAuth2Client client : CFGOAuth2Client.getFactory()
					.newCollection(XMLUtil.getChildElements(oldValue)))
				flaggedCIDs.add(client.getClientId());
			for (CFGOAuth2Client client : CFGOAuth2Client.getFactory()
					.newCollection(XMLUtil.getChildElements(newValue))) {
				String cid = client.getClientId();
				if (!flaggedCIDs.contains(cid))
					client.append(oldValue);
			}
		} else
			existingProps.put(propertyName, newValue);
	}
}
