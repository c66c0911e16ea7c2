/*
 * Holds a reference to a BGenericTable given at construction, with no behavior.
 */
package com.tridium.collection;

final class BGenericTableClosure {

	final BGenericTable outer;

	BGenericTableClosure(BGenericTable outer)
	{
		this.outer = outer;
	}
}
