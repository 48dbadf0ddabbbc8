// Stand-in for the platform's XML schema object factory, which this project cannot have.
package internal.atlaslite.jcce.xml.w3c;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

import org.w3c.dom.Element;

/**
 * Wraps elements read back from a fragment as schema objects.
 */
public class XMLBaseFactory<T> {
	private final Function<Element, T> m_wrapper;

	public XMLBaseFactory(Function<Element, T> wrapper) {
		m_wrapper = wrapper;
	}

	public Collection<T> newCollection(Collection<? extends Element> elements) {
		Collection<T> objects = new ArrayList<T>(elements.size());
		for (Element element : elements) {
			objects.add(m_wrapper.apply(element));
		}
		return objects;
	}
}
