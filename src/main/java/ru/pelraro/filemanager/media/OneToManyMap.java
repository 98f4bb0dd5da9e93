/*
 * Maps each key to many values while keeping each value under at most one key. A reverse map from
 * value to key lets a repeated put move the value to its new key. put and get are synchronized on
 * the instance.
 */
package ru.pelraro.filemanager.media;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "OneToMany<T,")
public class OneToManyMap<T, T1> {

	private static final Log LOG = Log.forClass(OneToManyMap.class);

	private final Map<T, Set<T1>> forwardMap;
	private final Map<T1, T> reverseMap;

	public OneToManyMap() {
		forwardMap = new HashMap<>();
		reverseMap = new HashMap<>();
	}

	public synchronized void put(T key, T1 value) {

		// A value already filed under another key is first removed from there, and an emptied set
		// is dropped so get returns null rather than an empty set. For example, put(A,x) then
		// put(B,x) leaves A absent and B={x}.
		T oldKey = reverseMap.get(value);
		if (oldKey != null) {
			Set<T1> values = forwardMap.get(oldKey);
			values.remove(value);
			if (values.size() == 0) {
				forwardMap.remove(oldKey);
			}
		}

		Set<T1> values = forwardMap.get(key);
		if (values != null) {
			values.add(value);
		} else {
			values = new HashSet<>(1);
			values.add(value);
			forwardMap.put(key, values);
		}

		// Keeps the reverse entry in step with forwardMap, and put is the only writer of either
		// map.
		reverseMap.put(value, key);
	}

	public synchronized Set<T1> get(T key) {
		// Returns the stored set itself, not a copy, or null when the key has no values.
		return forwardMap.get(key);
	}
}
