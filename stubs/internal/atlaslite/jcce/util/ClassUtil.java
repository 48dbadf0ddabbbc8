// Stand-in for the platform's reflection utility, which this project cannot have.
package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.exception.CoreReflectionException;

public class ClassUtil {
	/**
	 * Loads the class with the context's class loader and checks that it is of the expected type.
	 */
	public static <T> Class<? extends T> getClassFromName(Object context, String name, Class<T> expectedType)
			throws CoreReflectionException {
		try {
			Class<?> type = Class.forName(name, false, context.getClass().getClassLoader());
			return type.asSubclass(expectedType);
		} catch (ClassNotFoundException | ClassCastException | LinkageError e) {
			throw new CoreReflectionException("Unable to load class " + name, e);
		}
	}
}
