// Stand-in for the platform's collection utilities, which this project cannot have.
package internal.atlaslite.jcce.util;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CollectionUtil {
	@SafeVarargs
	public static <T> Collection<T> finalCollection(T... values) {
		return Collections.unmodifiableList(Arrays.asList(values.clone()));
	}

	@SafeVarargs
	public static <T> Set<T> finalHashSet(T... values) {
		return Collections.unmodifiableSet(new HashSet<T>(Arrays.asList(values)));
	}

	@SafeVarargs
	public static <K, V> Map<K, V> finalHashMap(Map.Entry<? extends K, ? extends V>... entries) {
		Map<K, V> map = new HashMap<K, V>(getHashInitialCapacity(entries.length));
		for (Map.Entry<? extends K, ? extends V> entry : entries) {
			map.put(entry.getKey(), entry.getValue());
		}
		return Collections.unmodifiableMap(map);
	}

	public static <K, V> Map.Entry<K, V> newEntry(K key, V value) {
		return new AbstractMap.SimpleImmutableEntry<K, V>(key, value);
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static <T> T getFirst(Iterable<T> values) {
		Iterator<T> it = values.iterator();
		return it.hasNext() ? it.next() : null;
	}

	public static int getHashInitialCapacity(int size) {
		return (int) (size / 0.75f) + 1;
	}
}
