// Stand-in for the host's reference type, which this project cannot have.
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.xml.XMLEnum;

public enum ReferenceType implements XMLEnum<ReferenceType> {
	HTTP_INTERFACE, INSTANCE_DATA_STORE
}
