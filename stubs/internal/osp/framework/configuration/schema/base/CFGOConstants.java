// Stand-in for the host's configuration schema constants, which this project cannot have.
package internal.osp.framework.configuration.schema.base;

public interface CFGOConstants {
	String CFGO_NS = "urn:raltarex:osp:configuration";
}
