// Stand-in for the platform's configuration store interface, which this project cannot have.
package com.raltarex.ism.config;

import java.util.Iterator;
import java.util.Set;

public interface IConfiguration {
	enum ObscurityLevel {
		NONE, ENCRYPT
	}

	String getString(String key);

	char[] getPassword(String key);

	boolean containsKey(String key);

	Set<String> keys();

	Iterator<String> getKeys();

	ObscurityLevel getObscurity(String key);
}
