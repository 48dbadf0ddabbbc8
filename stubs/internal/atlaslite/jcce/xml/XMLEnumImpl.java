// Stand-in for the platform's XML enumeration helper, which this project cannot have.
package internal.atlaslite.jcce.xml;

public class XMLEnumImpl {
	/**
	 * The constant whose XML text matches, ignoring case, else the receiver itself.
	 */
	public static <T extends XMLEnum<T>> T fromXml(String xml, T receiver) {
		for (T value : receiver.enumValues()) {
			if (value.toXml().equalsIgnoreCase(xml)) {
				return value;
			}
		}
		return receiver;
	}
}
