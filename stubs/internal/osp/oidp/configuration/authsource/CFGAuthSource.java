// Stand-in for the host's authentication source configuration, which this project cannot have.
package internal.osp.oidp.configuration.authsource;

public class CFGAuthSource {
}
