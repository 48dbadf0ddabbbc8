// Stand-in for the platform's DOM utilities, which this project cannot have.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.xml.exception.XmlParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLUtil {
	private static DocumentBuilderFactory newFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory;
	}

	/**
	 * A new namespace-aware document.
	 */
	public static Document newDocument() {
		try {
			return newFactory().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document documentFromInputStream(InputStream in) throws XmlParseException {
		try {
			return newFactory().newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new XmlParseException("Unable to parse XML: " + e.getMessage(), e);
		}
	}

	/**
	 * The element children of the node; a null node has none.
	 */
	public static Collection<Element> getChildElements(Node node) {
		List<Element> elements = new ArrayList<Element>();
		for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				elements.add((Element) child);
			}
		}
		return elements;
	}

	/**
	 * Adds one element with the given text per value.
	 */
	public static void setAllNS(Node parent, String namespace, String localName, Collection<String> values) {
		Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		for (String value : values) {
			Element element = document.createElementNS(namespace, localName);
			element.setTextContent(value);
			parent.appendChild(element);
		}
	}

	public static String getNamespace(Element element) {
		return element.getNamespaceURI();
	}

	public static boolean isLikelyXml(String text) {
		return text != null && text.trim().startsWith("<");
	}

	public static String elementToPrettyString(Element element, int indent) {
		return serialize(element, true, indent);
	}

	public static String documentToPrettyString(Node document, int indent) {
		return serialize(document, true, indent);
	}

	public static String toString(Node node, boolean pretty) {
		return serialize(node, pretty, 2);
	}

	private static String serialize(Node node, boolean pretty, int indent) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, pretty ? "yes" : "no");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(indent));
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
}
