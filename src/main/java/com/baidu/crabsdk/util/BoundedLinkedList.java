package com.baidu.crabsdk.util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * List that holds at most capacity elements by evicting the head before an add when full.
 */
public final class BoundedLinkedList<E> extends LinkedList<E> {
	private final int capacity;

	public BoundedLinkedList(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public final void add(int index, E element) {
		// The head is evicted even when inserting at another index. With capacity 0, removeFirst
		// on the empty list throws.
		if (size() == capacity) {
			removeFirst();
		}
		super.add(index, element);
	}

	@Override
	public final boolean add(E e) {
		if (size() == capacity) {
			removeFirst();
		}
		return super.add(e);
	}

	/**
	 * Joins elements with no separator. A null element throws NullPointerException.
	 */
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		Iterator<E> iterator = this.iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next().toString());
		}
		return sb.toString();
	}
}
