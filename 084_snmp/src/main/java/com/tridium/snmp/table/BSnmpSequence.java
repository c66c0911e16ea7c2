package com.tridium.snmp.table;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpSequence
 * This is a data-structure object only - that is, it exists only as a 
 * container of BSnmpSequenceElement children to parent a table representing 
 * a SNMP SEQUENCE OF object (a table).
 */
public class BSnmpSequence extends BComponent
{
//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////
    
	public Type getType() { return TYPE; }

	/**
	 * Adding any child clears the cached element array, so the next getElements call rebuilds it
	 * with the new child included.
	 */
	public void childParented(Property property, BValue value, Context cx)
	{
		elems = null;
	}
	
	/**
	 * Removing a child must also clear the cache, or getElements would keep returning the removed
	 * element.
	 */
	public void childUnparented(Property property, BValue value, Context cx)
	{
		elems = null;
	}

	/**
	 * Returns only the BSnmpSequenceElement children, in slot order. The array is built on first
	 * use and reused until a child is added or removed. Callers treat position n as column n+1, so
	 * the order of the children matters.
	 */
	public BSnmpSequenceElement[] getElements()
	{
		if (elems == null)
			elems = (BSnmpSequenceElement[])getChildren(bSnmpSequenceElementClass != null
				? bSnmpSequenceElementClass : (bSnmpSequenceElementClass = BSnmpSequence.loadClass("com.tridium.snmp.table.BSnmpSequenceElement")));
		return elems;
	}
	
    public static final Type TYPE = Sys.loadType(BSnmpSequence.class);
    
    /////////////////////////////////////////
    // Implementation fields
    /////////////////////////////////////////

	BSnmpSequenceElement[] elems = null;
	
 	/////////////////////////////////////////
	// reflection
	/////////////////////////////////////////
	
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Class objects cached by loadClass on first use.
	 */
	static Class bSnmpSequenceElementClass;
}
