/*
 * Describes one table column using fixed values given at construction: name, display name, type,
 * flags and facets. The three-argument constructor sets flags to zero and facets to BFacets.NULL.
 * getDisplayName returns the stored display name whatever context is passed.
 */
package com.tridium.collection;

import javax.baja.collection.Column;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

public class GenericColumn
	implements Column
{
	public String getName()
	{
		return name;
	}

	public Type getType()
	{
		return type;
	}

	public int getFlags()
	{
		return flags;
	}

	public BFacets getFacets()
	{
		return facets;
	}

	public String getDisplayName(Context cx)
	{
		return dispName;
	}

	public GenericColumn(String name, String dispName, Type type)
	{
		this(name, dispName, type, 0, BFacets.NULL);
	}

	public GenericColumn(String name, String dispName, Type type, int flags, BFacets facets)
	{
		this.name       = name;
		this.dispName   = dispName;
		this.type       = type;
		this.flags      = flags;
		this.facets     = facets;
	}

	private String name;
	private String dispName;
	private Type   type;
	private int    flags;
	private BFacets facets;
}
