/*
 * Walks the rows of a BGenericTable one component at a time and reads cells of the current row by
 * column name. It shares the table's component array and keeps a position that starts before the
 * first row. Because of that, next or next(Class) must be called and return true before get or any
 * cell getter is used.
 */
package com.tridium.collection;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

class GenericCursor
	implements TableCursor
{
	public Context getContext()
	{
		return null;
	}

	public boolean next()
	{
		// Advances and then tests, so for three rows next returns true at positions 0, 1 and 2,
		// and false once the position reaches 3.
		idx++;
		return (idx < comps.length);
	}

	public boolean nextComponent()
	{
		return next();
	}

	public BObject get()
	{
		return comps[idx];
	}

	public boolean next(Class cls)
	{
		idx++;
		// Skips rows whose component class is not assignable to cls, and returns false if no such
		// row remains.
		while (idx < comps.length
				&& !cls.isAssignableFrom(comps[idx].getClass()))
			idx++;
		return (idx < comps.length);
	}

	public BITable getTable()
	{
		return table;
	}

	public BObject get(Column col)
	{
		return comps[idx].get(col.getName());
	}

	public String getString(Column col)
	{
		BObject v = comps[idx].get(col.getName());
		return v.toString();
	}

	public double getDouble(Column col)
	{
		return number(idx, col).getDouble();
	}

	public float getFloat(Column col)
	{
		return number(idx, col).getFloat();
	}

	public int getInt(Column col)
	{
		return number(idx, col).getInt();
	}

	public long getLong(Column col)
	{
		return number(idx, col).getLong();
	}

	public boolean getBoolean(Column col)
	{
		return bool(idx, col).getBoolean();
	}

	public int getFlags(Column col)
	{
		return 0;
	}

	public BFacets getFacets(Column col)
	{
		return BFacets.NULL;
	}

	private final BNumber number(int i, Column col)
	{
		BObject obj = comps[i].get(col.getName());
		return (BNumber) obj;
	}

	private final BBoolean bool(int i, Column col)
	{
		BObject obj = comps[i].get(col.getName());
		return (BBoolean) obj;
	}

	private final void init()
	{
		idx        = -1;
	}

	GenericCursor(BGenericTable table)
	{
		init();
		this.table = table;
		this.comps = table.comps;
	}

	private BGenericTable table;
	private BComponent[] comps;
	private int idx;
}
