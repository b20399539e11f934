/*
 * Holds objects in an array sized exactly to size, reallocating on every add, insert and remove,
 * so items.length equals size whenever items is not null.
 */
package unnamed;

public final class ObjectList {
	// Variables

	public Object[] items = null;
	public int size = 0;

	// Methods
	public final Object get(int index) {
		// Indexes at or past size return null; negative ones are not checked here.
		if (index >= size) {
			return null;
		}
		return items[index];
	}

	public final void add(Object newItem) {

		size++;
		final Object[] newList = new Object[size];
		if (items != null) {
			System.arraycopy(items, 0, newList, 0, items.length);
		}
		items = newList;
		items[size - 1] = newItem;
	}

	public final void insert(Object newItem, int slot) {

		size++;
		final Object[] newList = new Object[size];
		if (items != null) {
			System.arraycopy(items, 0, newList, 0, items.length);
		}
		items = newList;
		// Shifts entries from slot onward up one place, so slot must lie from 0 to the old size:
		// inserting x at 1 into [a, b] gives [a, x, b].
		for (int i = size - 1; i > slot; i--) {
			items[i] = items[i - 1];
		}
		items[slot] = newItem;
	}

	public final void set(Object newItem, int index) {

		items[index] = newItem;
	}

	/**
	 * Removes the first item equal to obj and shifts the later ones down; an absent item changes
	 * nothing.
	 */
	public final void remove(Object obj) {
		for (int i = 0; i < size; i++) {
			// Matches by reference with ==, not by equals.
			if (items[i] == obj) {
				final Object[] newList = new Object[size - 1];
				System.arraycopy(items, 0, newList, 0, i);
				System.arraycopy(items, i + 1, newList, i, size - 1 - i);
				items = newList;
				size--;
				return;
			}
		}
	}

	public final void clear() {
		items = null;
		size = 0;
	}

}
