package evrivo.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A hash map that remembers the order in which its keys were first put.
 */
public class InsertionOrderHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/** The keys, in the order they were first put. */
	public List<K> keyList() {
		return new ArrayList<K>(keySet());
	}
}
