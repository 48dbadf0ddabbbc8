// Stand-in for the platform's XML schema object base, which this project cannot have.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.xml.XMLEnum;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps its own element, made in one scratch document. Setters write attributes or child
 * elements on it; a child object stays live, so its later setters still show.
 */
public abstract class XMLBase {
	private static final Document SCRATCH = XMLUtil.newDocument();

	private final Element m_element;

	protected XMLBase(String namespace, String localName) {
		synchronized (SCRATCH) {
			m_element = SCRATCH.createElementNS(namespace, localName);
		}
	}

	/**
	 * Wraps an element read back from a fragment.
	 */
	protected XMLBase(Element element) {
		m_element = element;
	}

	protected Element getElement() {
		return m_element;
	}

	/**
	 * A null value removes the attribute.
	 */
	protected void setAttribute(String name, Object value) {
		if (value == null) {
			m_element.removeAttribute(name);
		} else {
			m_element.setAttribute(name, value instanceof XMLEnum ? ((XMLEnum<?>) value).toXml() : value.toString());
		}
	}

	protected String getAttribute(String name) {
		return m_element.hasAttribute(name) ? m_element.getAttribute(name) : null;
	}

	/**
	 * Replaces the previous child, if any, with the new one (null: none).
	 */
	protected <T extends XMLBase> T setChild(XMLBase previous, T child) {
		if (previous != null && previous.m_element.getParentNode() == m_element) {
			m_element.removeChild(previous.m_element);
		}
		if (child != null) {
			m_element.appendChild(child.getElement());
		}
		return child;
	}

	/**
	 * Imports a deep copy into the parent's document, appends it and returns the copy.
	 */
	public Element append(Node parent) {
		Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element copy = (Element) document.importNode(m_element, true);
		parent.appendChild(copy);
		return copy;
	}
}
