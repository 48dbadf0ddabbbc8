// Stand-in for the host's directory attribute mapping, which this project cannot have.
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

public class CFGAttributeMapping extends XMLBase {
	private CFGAttributeMapping(Class<?> sourceType) {
		super(CFGOConstants.CFGO_NS, "attribute-mapping");
		setAttribute("source-type", sourceType.getSimpleName());
	}

	/**
	 * A mapping for the given type of authentication source.
	 */
	public static CFGAttributeMapping newInstance(Class<?> sourceType) {
		return new CFGAttributeMapping(sourceType);
	}

	public CFGAttributeMapEntry newMapEntry(String localName, String remoteName) {
		return setChild(null, new CFGAttributeMapEntry(localName, remoteName));
	}
}
