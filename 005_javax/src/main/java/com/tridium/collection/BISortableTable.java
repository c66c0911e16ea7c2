/*
 * Extends BITable with a sort operation that returns a table ordered by one column, ascending or
 * descending.
 */
package com.tridium.collection;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BISortableTable
	extends BITable
{
	public BITable sort(Column col, boolean ascending);

	public static Type TYPE = Sys.loadType(BISortableTable.class);
}
