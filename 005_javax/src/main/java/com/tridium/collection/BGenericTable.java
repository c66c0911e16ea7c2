/*
 * Presents an array of BComponents as a sortable table whose rows are the components and whose
 * columns name their properties. Each cell is read by looking up the column's name on that row's
 * component, and the numeric and boolean getters cast that value to BNumber or BBoolean. Filtering
 * and sorting return new tables that reuse the same column list. Cursors from GenericCursor walk
 * the component array directly.
 */
package com.tridium.collection;

import com.tridium.util.ClassUtil;

import java.util.Comparator;

import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.IFilter;

public class BGenericTable
	extends BObject
	implements BISortableTable
{
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BGenericTable.class);

	public Cursor cursor()
	{
		return new GenericCursor(this);
	}

	public BICollection filter(IFilter filter)
	{
		// The filtered rows are trimmed to an Object[] and cast back to BComponent[] for the new
		// table, and the columns are passed on unchanged.
		Object[] res = new Array(comps).filter(filter).trim();
		return new BGenericTable((BComponent[]) res, columns);
	}

	public BIList toList()
	{
		return this;
	}

	public int size() { return comps.length; }

	public BObject get(int index)
	{
		return comps[index];
	}

	public BObject[] list()
	{
		// Returns a fresh copy, so a caller that changes the returned array does not alter the
		// table's rows.
		BComponent[] carray;
		carray = new BComponent[comps.length];
		System.arraycopy(comps, 0, carray, 0, comps.length);
		return carray;
	}

	public BObject[] list(BObject[] ba)
	{
		return this.list();
	}

	public BITable toTable()
	{
		return this;
	}

	public ColumnList getColumns()
	{
		return columns;
	}

	public BObject get(int i, Column col)
	{
		// Looks up the property named by the column on the component at row i. A row outside
		// 0..size()-1 throws ArrayIndexOutOfBoundsException.
		return comps[i].get(col.getName());
	}

	public String getString(int i, Column col)
	{
		BObject obj = comps[i].get(col.getName());
		return obj.toString();
	}

	public double getDouble(int i, Column col)
	{
		return number(i,col).getDouble();
	}

	public float getFloat(int i, Column col)
	{
		return number(i,col).getFloat();
	}

	public int getInt(int i, Column col)
	{
		return number(i,col).getInt();
	}

	public long getLong(int i, Column col)
	{
		return number(i,col).getLong();
	}

	public boolean getBoolean(int i, Column col)
	{
		return bool(i,col).getBoolean();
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

	public BITable sort(Column col, boolean ascending)
	{
		// An empty table is returned as is, without running the comparator.
		if (comps.length == 0) return this;
		Object[] res
			= new Array(comps)
				.sort(new GenericTableComparator(col, ascending))
				.trim();
		return new BGenericTable((BComponent[]) res, columns);
	}

	private class GenericTableComparator
		implements Comparator
	{
		/**
		 * Orders two rows by their values in the sort column. Comparable values use compareTo, and
		 * any other value is compared by its toString text. The sign is flipped for descending
		 * order, so for texts "a" and "b" ascending gives a negative result and descending a
		 * positive one.
		 */
		public int compare(Object a, Object b)
		{
			BComponent comp1 = (BComponent) a;
			BComponent comp2 = (BComponent) b;
			BObject   obj1 = comp1.get(col.getName());
			BObject   obj2 = comp2.get(col.getName());

		    if (obj1 instanceof Comparable)
				return (ascending)
					? ((Comparable)obj1).compareTo(obj2)
					: -((Comparable)obj1).compareTo(obj2);
			else
				return (ascending)
					? obj1.toString().compareTo(obj2.toString())
					: -obj1.toString().compareTo(obj2.toString());
		}

		private GenericTableComparator(Column col, boolean ascending)
		{
		    this.col = col;
		    this.ascending = ascending;

		}

		private Column col;
		private boolean ascending;
	}

	private final BNumber number(int i, Column col)
	{
		return (BNumber) comps[i].get(col.getName());
	}

	private final BBoolean bool(int i, Column col)
	{
		return (BBoolean) comps[i].get(col.getName());
	}

	/**
	 * Package-visible so that GenericCursor can read the same array without copying it.
	 */
	BComponent[] comps;
	private GenericColumnList columns;

	////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////

	public BGenericTable(BComponent[] comps, GenericColumnList columns)
	{
		// A non-empty array that ClassUtil.sameClass rejects is refused with
		// IllegalArgumentException, while an empty array is accepted.
		if ((comps.length > 0) && !ClassUtil.sameClass(comps))
			throw new IllegalArgumentException();

		this.comps = comps;
		this.columns = columns;
	}

	public BGenericTable(BComponent[] comps)
	{
		if ((comps.length > 0) && !ClassUtil.sameClass(comps))
			throw new IllegalArgumentException();

		this.comps = comps;
		// Columns are derived from the properties of the first component.
		this.columns = new GenericColumnList(comps);
	}

	public BGenericTable()
	{
		this.comps = new BComponent[0];
		this.columns = new GenericColumnList(new GenericColumn[0]);
	}
}
