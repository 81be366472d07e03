/*
 * Counts each item's additions in a hash map and keeps a separate running total, so size includes
 * repeats while keySet lists each distinct item once.
 */
package net.privozo.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HashBag<T> implements Bag<T> {

	private final Map<T,Integer> countByItem = new HashMap<>();
	private int size;

	@Override
	public void add(T item) {
		countByItem.merge(item, 1, Integer::sum);
		++size;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public Set<T> keySet() {
		return countByItem.keySet();
	}

	@Override
	public int getCount(T item) {
		return countByItem.getOrDefault(item, 0);
	}
}
