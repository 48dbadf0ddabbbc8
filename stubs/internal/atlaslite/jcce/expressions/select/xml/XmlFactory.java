// Stand-in for the platform's select expression XML factory, which this project cannot have.
package internal.atlaslite.jcce.expressions.select.xml;

import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads and writes select expressions as XML in one namespace: equal with two operands, and / or
 * with one or more expressions, operands source and value holding text.
 */
public class XmlFactory {
	private static final Collection<String> COMBINERS = Arrays.asList(SelectExpression.AND, SelectExpression.OR);
	private static final Collection<String> OPERANDS = Arrays.asList(SelectExpression.SOURCE, SelectExpression.VALUE);

	private final String m_namespace;

	private XmlFactory(String namespace) {
		m_namespace = namespace;
	}

	public static XmlFactory newGeneralInstance(String namespace) {
		return new XmlFactory(namespace);
	}

	public Element toXml(Document document, SelectExpression expression) throws ExpressionException {
		if (expression.getOperator() == null) {
			throw new ExpressionException("Incomplete select expression");
		}
		Element element = document.createElementNS(m_namespace, expression.getOperator());
		if (expression.getText() != null) {
			element.setTextContent(expression.getText());
		}
		for (SelectExpression operand : expression.getOperands()) {
			element.appendChild(toXml(document, operand));
		}
		return element;
	}

	public SelectExpression fromXml(Document document) throws ExpressionParseException {
		return parseExpression(document.getDocumentElement());
	}

	private SelectExpression parseExpression(Element element) throws ExpressionParseException {
		String name = checkName(element);
		List<SelectExpression> operands = new ArrayList<SelectExpression>();
		Collection<Element> children = XMLUtil.getChildElements(element);
		if (SelectExpression.EQUAL.equals(name) && children.size() == 2) {
			for (Element child : children) {
				if (!OPERANDS.contains(checkName(child)) || !XMLUtil.getChildElements(child).isEmpty()) {
					throw new ExpressionParseException("Invalid operand <" + child.getLocalName() + ">");
				}
				operands.add(new SelectExpression(child.getLocalName(), child.getTextContent().trim(),
						Collections.<SelectExpression>emptyList()));
			}
		} else if (COMBINERS.contains(name) && !children.isEmpty()) {
			for (Element child : children) {
				operands.add(parseExpression(child));
			}
		} else {
			throw new ExpressionParseException("Invalid expression <" + name + ">");
		}
		return new SelectExpression(name, null, operands);
	}

	private String checkName(Element element) throws ExpressionParseException {
		if (!Objects.equals(m_namespace, element.getNamespaceURI())) {
			throw new ExpressionParseException("Element <" + element.getLocalName() + "> is not in namespace " + m_namespace);
		}
		return element.getLocalName();
	}
}
