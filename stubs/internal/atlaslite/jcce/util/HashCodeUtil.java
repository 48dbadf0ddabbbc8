// Stand-in for the platform's hash code utility, which this project cannot have.
package internal.atlaslite.jcce.util;

import java.util.Objects;

public class HashCodeUtil {
	private static final int PRIME = 31;

	public static int hash(int seed, Object value) {
		return PRIME * seed + Objects.hashCode(value);
	}

	public static int hash(int seed, int value) {
		return PRIME * seed + value;
	}
}
