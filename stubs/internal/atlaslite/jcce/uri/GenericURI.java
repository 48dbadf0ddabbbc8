// Stand-in for the platform's URI class, which this project cannot have.
package internal.atlaslite.jcce.uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI of the form scheme://host:port/path?query#fragment, where any part may be absent. Nothing
 * is percent-encoded, so tokens such as ${Request.Url} stay as written.
 */
public class GenericURI {
	private static final Pattern URI = Pattern.compile("^(?:([a-zA-Z][a-zA-Z0-9+.-]*):)?(?://([^/?#]*))?([^?#]*)(?:\\?([^#]*))?(?:#(.*))?$");
	private static final Pattern AUTHORITY = Pattern.compile("^(?:[^@]*@)?(\\[[^\\]]*\\]|[^:]*)(?::(\\d*))?$");

	private String m_scheme;
	private String m_host;
	private int m_port = -1;
	private String m_path = "";
	private String m_query;
	private String m_fragment;

	public GenericURI() {
	}

	public GenericURI(String uri) {
		Matcher matcher = URI.matcher(uri);
		if (matcher.matches()) {
			m_scheme = matcher.group(1);
			if (matcher.group(2) != null) {
				Matcher authority = AUTHORITY.matcher(matcher.group(2));
				if (authority.matches()) {
					m_host = authority.group(1).replaceAll("^\\[|\\]$", "");
					String port = authority.group(2);
					m_port = (port == null || port.isEmpty()) ? -1 : Integer.parseInt(port);
				}
			}
			m_path = matcher.group(3);
			m_query = matcher.group(4);
			m_fragment = matcher.group(5);
		}
	}

	public GenericURI(GenericURI other) {
		m_scheme = other.m_scheme;
		m_host = other.m_host;
		m_port = other.m_port;
		m_path = other.m_path;
		m_query = other.m_query;
		m_fragment = other.m_fragment;
	}

	public String getScheme() {
		return m_scheme;
	}

	public GenericURI setScheme(String scheme) {
		m_scheme = scheme;
		return this;
	}

	public String getHost() {
		return m_host;
	}

	public GenericURI setHost(String host) {
		m_host = host;
		return this;
	}

	/**
	 * -1 when the URI has no port.
	 */
	public int getPort() {
		return m_port;
	}

	public GenericURI setPort(int port) {
		m_port = port;
		return this;
	}

	public String getRawPath() {
		return m_path;
	}

	public String getRawQuery() {
		return m_query;
	}

	/**
	 * A new mutable list of the non-empty path segments.
	 */
	public List<String> getPathComponents() {
		List<String> components = new ArrayList<String>();
		for (String component : m_path.split("/")) {
			if (!component.isEmpty()) {
				components.add(component);
			}
		}
		return components;
	}

	public GenericURI appendPathComponent(String component) {
		m_path = (m_path.endsWith("/") ? m_path : m_path + '/') + component;
		return this;
	}

	public GenericURI appendPathComponents(String... components) {
		return appendPath(Arrays.asList(components));
	}

	public GenericURI appendPath(String path) {
		return appendPath(Arrays.asList(path.split("/")));
	}

	public GenericURI appendPath(List<String> components) {
		for (String component : components) {
			if (!component.isEmpty()) {
				appendPathComponent(component);
			}
		}
		return this;
	}

	/**
	 * Replaces the query item of that name, or adds it.
	 */
	public GenericURI setQueryItem(String name, String value) {
		List<String> items = new ArrayList<String>();
		if (m_query != null && !m_query.isEmpty()) {
			items.addAll(Arrays.asList(m_query.split("&")));
		}
		items.removeIf(item -> item.equals(name) || item.startsWith(name + '='));
		items.add(name + '=' + value);
		m_query = String.join("&", items);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (m_scheme != null) {
			sb.append(m_scheme).append(':');
		}
		if (m_host != null) {
			sb.append("//").append(m_host.contains(":") ? '[' + m_host + ']' : m_host);
			if (m_port > 0) {
				sb.append(':').append(m_port);
			}
		}
		sb.append(m_path);
		if (m_query != null) {
			sb.append('?').append(m_query);
		}
		if (m_fragment != null) {
			sb.append('#').append(m_fragment);
		}
		return sb.toString();
	}
}
