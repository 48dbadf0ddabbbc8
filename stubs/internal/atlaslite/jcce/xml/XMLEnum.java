// Stand-in for the platform's XML enumeration interface, which this project cannot have.
package internal.atlaslite.jcce.xml;

/**
 * An enumeration with an XML text per constant. By default the text is the lower-case name.
 */
public interface XMLEnum<T extends XMLEnum<T>> {
	/**
	 * The constant whose XML text matches, ignoring case, or this one when none does.
	 */
	@SuppressWarnings("unchecked")
	default T fromXml(String xml) {
		return XMLEnumImpl.fromXml(xml, (T) this);
	}

	default String toXml() {
		return ((Enum<?>) this).name().toLowerCase();
	}

	@SuppressWarnings("unchecked")
	default T[] enumValues() {
		return (T[]) ((Enum<?>) this).getDeclaringClass().getEnumConstants();
	}
}
