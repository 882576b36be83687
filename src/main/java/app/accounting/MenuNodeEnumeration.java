/*
 * Adapts an Iterator to the Enumeration interface, casting each element to MenuNode; an element of
 * another type makes nextItem throw ClassCastException.
 */
package app.accounting;

import java.util.Enumeration;
import java.util.Iterator;

class MenuNodeEnumeration implements Enumeration {
	final Iterator iterator;
	final MenuBase owner;

	MenuNodeEnumeration(MenuBase owner, Iterator iterator) {
		this.owner = owner;
		this.iterator = iterator;
	}

	@Override
	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	public MenuNode nextItem() {
		return (MenuNode) iterator.next();
	}

	@Override
	public Object nextElement() {
		return nextItem();
	}
}
