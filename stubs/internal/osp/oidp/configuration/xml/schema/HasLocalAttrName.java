// Stand-in for the host's attribute map entry interface, which this project cannot have.
package internal.osp.oidp.configuration.xml.schema;

public interface HasLocalAttrName {
	String getLocalAttrName();
}
