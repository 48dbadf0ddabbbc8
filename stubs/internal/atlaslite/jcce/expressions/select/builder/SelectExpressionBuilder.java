// Stand-in for the platform's select expression builder, which this project cannot have.
package internal.atlaslite.jcce.expressions.select.builder;

import internal.atlaslite.jcce.expressions.select.SelectExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds one comparison: source(name).equal().value(text).
 */
public class SelectExpressionBuilder {
	private final List<SelectExpression> m_operands = new ArrayList<SelectExpression>();
	private String m_operator;

	public static SelectExpressionBuilder newGeneralInstance() {
		return new SelectExpressionBuilder();
	}

	public SelectExpressionBuilder source(String name) {
		m_operands.add(new SelectExpression(SelectExpression.SOURCE, name, Collections.<SelectExpression>emptyList()));
		return this;
	}

	public SelectExpressionBuilder equal() {
		m_operator = SelectExpression.EQUAL;
		return this;
	}

	public SelectExpressionBuilder value(String text) {
		m_operands.add(new SelectExpression(SelectExpression.VALUE, text, Collections.<SelectExpression>emptyList()));
		return this;
	}

	public SelectExpression toExpression() {
		return new SelectExpression(m_operator, null, new ArrayList<SelectExpression>(m_operands));
	}
}
