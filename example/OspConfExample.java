import com.raltarex.osp.uaconfig.PropertiesSupplier;

import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.w3c.dom.Node;

/**
 * Does the host's part: creates the supplier, prints its properties sorted by key, then what each
 * program argument resolves to as a password name.
 */
public class OspConfExample {
	public static void main(String[] args) {
		PropertiesSupplier supplier = new PropertiesSupplier();
		Properties properties = supplier.getProperties();
		if (properties == null) {
			System.out.println("No OSP properties: no configuration was found.");
		} else {
			Map<String, Object> sorted = new TreeMap<String, Object>();
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				sorted.put(entry.getKey().toString(), entry.getValue());
			}
			for (Map.Entry<String, Object> entry : sorted.entrySet()) {
				Object value = entry.getValue();
				System.out.println(entry.getKey() + " = " + (value instanceof Node ? XMLUtil.toString((Node) value, false) : value));
			}
		}
		for (String name : args) {
			char[] password = supplier.getPassword(name);
			System.out.println(name + " -> " + (password == null ? null : new String(password)));
		}
	}
}
