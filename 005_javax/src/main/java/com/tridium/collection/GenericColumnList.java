/*
 * Keeps an ordered array of GenericColumns plus two maps from column name, one to the column and
 * one to its position. Lookups by index, by name and through indexOf therefore each answer
 * directly. The columns come either from a given array or from the properties of the first of a
 * set of components.
 */
package com.tridium.collection;

import com.tridium.util.ClassUtil;

import java.util.HashMap;
import java.util.Map;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public class GenericColumnList
	implements ColumnList
{
	public int size()
	{
		return columns.length;
	}

	public Column get(int index)
	{
		return columns[index];
	}

	public Column get(String name)
	{
		return (Column) getHash.get(name);
	}

	public int indexOf(String name)
	{
		// An unknown name finds no entry and yields -1.
		Integer idx = (Integer) idxHash.get(name);
		return (idx == null) ? -1 : idx.intValue();
	}

	public Column[] list()
	{
		return columns;
	}

	private final void init()
	{
		getHash = new HashMap();
		idxHash = new HashMap();
	}

	public GenericColumnList(GenericColumn[] columns)
	{
		init();
		this.columns = columns;
		// When two columns share a name, the later one replaces the earlier in both maps, so for
		// names a, b, a indexOf("a") returns 2.
		for(int i=0; i<columns.length; i++)
		{
			String name = columns[i].getName();
			getHash.put(name, columns[i]);
			idxHash.put(name, new Integer(i));
		}
	}

	public GenericColumnList(BComponent[] comps)
	{
		init();

		if ((comps.length > 0) && !ClassUtil.sameClass(comps))
			throw new IllegalArgumentException();

		if (comps.length == 0) {
			columns = new GenericColumn[0];
			return;
		}

		BComponent c0   = comps[0];
		// Only the first component's properties are read. Each becomes a column named after the
		// property, with that property's display name and type.
		Property[] pa   = c0.getPropertiesArray();
		int        n    = pa.length;
		String[]   names  = new String[n];
		String[]   dNames = new String[n];
		for(int i=0; i<n; i++)
		{
			names[i]  = pa[i].getName();
			dNames[i] = c0.getDisplayName(pa[i], null);
		}
		Type[]     types  = new Type[n];
		for(int i=0; i<n; i++)
			types[i] = pa[i].getType();

		columns = new GenericColumn[n];
		for(int i=0; i<n; i++) {
			columns[i] = new GenericColumn(names[i], dNames[i], types[i]);
			getHash.put(names[i], columns[i]);
			idxHash.put(names[i], new Integer(i));
		}
	}

	private GenericColumn[] columns;
	private Map getHash;
	private Map idxHash;
}
