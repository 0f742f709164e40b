/*
 * Stand-in for the host platform's list value (not part of the library): a fixed list of items,
 * numbered from 1 as the host numbers them.
 */
package com.cyvodex.jdbc;

public class IRISList {
	private final Object[] items;

	public IRISList(Object... items) {
		this.items = items;
	}

	public int count() {
		return items.length;
	}

	public String getString(int index) {
		Object item = items[index - 1];
		return item == null ? null : item.toString();
	}
}
