package net.privozo.util;

import java.util.Set;

/**
 * A collection that counts how often each item was added.
 */
public interface Bag<T> {

	void add(T item);

	/**
	 * @return the number of items added, repeats included
	 */
	int size();

	/**
	 * @return the distinct items
	 */
	Set<T> keySet();

	/**
	 * @return how often item was added; 0 if never
	 */
	int getCount(T item);
}
