/*
 * Merges attribute-map document fragments kept under one property key. castValue narrows a raw
 * property value to a DocumentFragment. combineProperties either stores the new fragment or
 * appends to the stored one only the entries whose local attribute name it lacks, using the
 * factory to wrap the child elements.
 */
package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.HasLocalAttrName;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.DocumentFragment;

/**
 * A basic {@link PropertyCombiner} for attribute maps
 * 
 * @param <T>
 *            The type of attribute to be merged
 */
public class AttributeMapCombiner<T extends XMLBase & HasLocalAttrName>
		implements PropertyCombiner<DocumentFragment> {
	private final XMLBaseFactory<? extends T> m_factory;

	public AttributeMapCombiner(XMLBaseFactory<? extends T> factory) {
		m_factory = factory;
	}

	protected XMLBaseFactory<? extends T> getFactory() {
		return m_factory;
	}

	@Override
	public DocumentFragment castValue(final Object value) {
		// Any value that is not a DocumentFragment, null included, yields null.
		DocumentFragment attrMap = null;
		if ((value != null)
				&& DocumentFragment.class.isAssignableFrom(value.getClass())) {
			attrMap = (DocumentFragment) value;
		}
		return attrMap;
	}

	@Override
	public void combineProperties(final Properties existingProps,
			final String propertyName, final DocumentFragment newValue) {
		DocumentFragment oldValue = (DocumentFragment) existingProps
				.get(propertyName);
		// When a fragment is already stored, its entries win. For a stored map with "mail" and a
		// new one with "mail" and "dept", only "dept" is appended.
		if ((newValue == null) || (oldValue != null)) {
			Set<String> flaggedAttrNames = new HashSet<String>();
			for (T attr : getFactory().newCollection(
					XMLUtil.getChildElements(oldValue)))
				flaggedAttrNames.add(attr.getLocalAttrName());
			for (T attr : getFactory().newCollection(
					XMLUtil.getChildElements(newValue))) {
				String attrName = attr.getLocalAttrName();
				if (!flaggedAttrNames.contains(attrName))
					attr.append(oldValue);
			}
		} else
			existingProps.put(propertyName, newValue);
	}
}
