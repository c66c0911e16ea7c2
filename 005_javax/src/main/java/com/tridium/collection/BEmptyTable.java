/*
 * Provides a table that always has zero rows and zero columns, usable wherever a BITable, list or
 * collection is expected. Filtering, toList and toTable return the same instance. Every cell
 * getter returns null, zero, false or BFacets.NULL whatever row and column are passed. The cursor
 * and column list are private stubs that report nothing.
 */
package com.tridium.collection;

import java.lang.reflect.Array;

import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

public class BEmptyTable
	extends BObject
	implements BITable
{
	public Cursor cursor()
	{
		// The cursor carries a null context, and each of its next methods returns false on the
		// first call, so any iteration ends at once.
		return new EmptyCursor(null);
	}

	public BICollection filter(IFilter filter)
	{
		return this;
	}

	public BIList toList()
	{
		return this;
	}

	public BObject get(int i)
	{
		return null;
	}

	public int size()
	{
		return 0;
	}

	public BObject[] list()
	{
		return EMPTY_ARRAY;
	}

	/**
	 * A null argument yields the shared empty BObject array, and an already empty array is handed
	 * back as is. Otherwise a new zero-length array of the argument's component type is made, so a
	 * request with a BComponent[] gets back an empty BComponent[].
	 */
	public BObject[] list(BObject[] obj)
	{
		if (obj==null) return EMPTY_ARRAY;
		if (obj.length==0) return obj;
		return (BObject[])Array.newInstance(obj.getClass().getComponentType(), 0);
	}

	public BITable toTable()
	{
		return this;
	}

	public ColumnList getColumns()
	{
		return NO_COLUMNS;
	}

	public BObject get(int row, Column col)
	{
		return null;
	}

	public String getString(int row, Column col)
	{
		return null;
	}

	public float getFloat(int row, Column col)
	{
		return 0;
	}

	public double getDouble(int row, Column col)
	{
		return 0;
	}

	public int getInt(int row, Column col)
	{
		return 0;
	}

	public long getLong(int row, Column col)
	{
		return 0;
	}

	public boolean getBoolean(int row, Column col)
	{
		return false;
	}

	public int getFlags(int row, Column col)
	{
		return 0;
	}

	public BFacets getFacets(int row, Column col)
	{
		return BFacets.NULL;
	}

	public BFacets getTableFacets()
	{
		return BFacets.NULL;
	}

	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BEmptyTable.class);

	private static final BObject[] EMPTY_ARRAY = new BObject[0];
	/**
	 * Shared stub column list: lookups by index or by name return null, indexOf returns -1, and
	 * list gives an empty array.
	 */
	private static final ColumnList NO_COLUMNS = new EmptyColumnList();

	private static class EmptyColumnList
		implements ColumnList
	{
		public int size()
		{
			return 0;
		}

		public Column get(int i)
		{
			return null;
		}

		public Column get(String name)
		{
			return null;
		}

		public int indexOf(String name)
		{
			return -1;
		}

		public Column[] list()
		{
			return new Column[0];
		}
	}

	private static class EmptyCursor
		implements Cursor
	{
		public Context getContext()
		{
			return this.context;
		}

		public boolean next()
		{
			return false;
		}

		public boolean nextComponent()
		{
			return false;
		}

		public boolean next(Class t)
		{
			return false;
		}

		public BObject get()
		{
			return null;
		}

		public EmptyCursor(Context context)
		{
			this.context = context;
		}

		Context context;
	}
}
