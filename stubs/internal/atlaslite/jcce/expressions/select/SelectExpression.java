// Stand-in for the platform's select expression, which this project cannot have.
package internal.atlaslite.jcce.expressions.select;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A node of a select expression: an equal, and or or expression over its operands, or a source or
 * value operand holding text.
 */
public class SelectExpression {
	public static final String EQUAL = "equal";
	public static final String AND = "and";
	public static final String OR = "or";
	public static final String SOURCE = "source";
	public static final String VALUE = "value";

	private static final String ATTRIBUTE_SOURCE_PREFIX = "Principal.Attribute.";

	private final String m_operator;
	private final String m_text;
	private final List<SelectExpression> m_operands;

	public SelectExpression(String operator, String text, List<SelectExpression> operands) {
		m_operator = operator;
		m_text = text;
		m_operands = operands;
	}

	public String getOperator() {
		return m_operator;
	}

	public String getText() {
		return m_text;
	}

	public List<SelectExpression> getOperands() {
		return m_operands;
	}

	/**
	 * One collection per source naming a user attribute (Principal.Attribute.X), holding X.
	 */
	public Collection<Collection<String>> getTargetAttributeNames() {
		Collection<Collection<String>> names = new ArrayList<Collection<String>>();
		if (SOURCE.equals(m_operator) && m_text.startsWith(ATTRIBUTE_SOURCE_PREFIX)) {
			names.add(Collections.singletonList(m_text.substring(ATTRIBUTE_SOURCE_PREFIX.length())));
		}
		for (SelectExpression operand : m_operands) {
			names.addAll(operand.getTargetAttributeNames());
		}
		return names;
	}
}
