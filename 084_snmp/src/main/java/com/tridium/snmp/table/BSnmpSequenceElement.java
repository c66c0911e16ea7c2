package com.tridium.snmp.table;

import com.tridium.snmp.enums.BSnmpVariableTypeEnum;

import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpSequenceElement
 * A table element for a BSnmpSequence (aka table header)
 */
public class BSnmpSequenceElement extends BStruct
{
//////////////////////////////////////////////////////////////
// Slots
//////////////////////////////////////////////////////////////
    
	/**
	* Slot for the {@code objectIdentifier} property.
	* Must be an OID
	*/
	public static final Property objectIdentifier = newProperty(0, "", null);
    
	/**
	* Slot for the {@code elementName} property.
	* Name of column
	*/
	public static final Property elementName = newProperty(0, "", null);

	/**
	* Slot for the {@code elementType} property.
	* Type of the element, used to determine which status value to create for the column
	*/
	public static final Property elementType = newProperty(0, BSnmpTableElementTypeEnum.DEFAULT, null);

	/**
	* Slot for the {@code variableType} property.
	* Variable type is the internal SNMP type of the OID.
	*/
	public static final Property variableType = newProperty(0, BSnmpVariableTypeEnum.DEFAULT, null);

	/**
	* Slot for the {@code facets} property.
	* Facets applied to the column's values
	*/
	public static final Property facets = newProperty(4, BFacets.NULL, null);

	/**
	* Slot for the {@code writeable} property.
	* Is this element writeable?
	*/
	public static final Property writeable = newProperty(0, false, null);

//////////////////////////////////////////////////////////////
// Property
//////////////////////////////////////////////////////////////
    
	/**
	* Get the {@code objectIdentifier} property.
	* Must be an OID
	* @see #objectIdentifier
	*/
	public String getObjectIdentifier() { return getString(objectIdentifier); }
	
	/**
	* Set the {@code objectIdentifier} property.
	* Must be an OID
	* @see #objectIdentifier
	*/
	public void setObjectIdentifier( String v ) { setString(objectIdentifier,v,null); }
	
	/**
	* Get the {@code elementName} property.
	* Name of column
	* @see #elementName
	*/
	public String getElementName() { return getString(elementName); }

	/**
	* Set the {@code elementName} property.
	* Name of column
	* @see #elementName
	*/
	public void setElementName(String v) { setString(elementName, v, null); }

	/**
	* Get the {@code elementType} property.
	* Type of the element, used to determine which status value to create for the column
	*/
	public BSnmpTableElementTypeEnum getElementType() { return (BSnmpTableElementTypeEnum)get(elementType); }
	
	/**
	* Set the {@code elementType} property.
	* Type of the element, used to determine which status value to create for the column
	*/
	public void setElementType(BSnmpTableElementTypeEnum v) { set(elementType, v, null); }

	/**
	* Get the {@code variableType} property.
	* SNMP variable type - internal SNMP type for OID column element
	*/
	public BSnmpVariableTypeEnum getVariableType() { return (BSnmpVariableTypeEnum)get(variableType); }
	
	/**
	* Set the {@code variableType} property.
	* SNMP variable type - internal SNMP type for OID column element
	*/
	public void setVariableType(BSnmpVariableTypeEnum v) { set(variableType, v, null); }

	/**
	* Get the {@code facets} property.
	* Facets applied to the column's values
	@see #facets
	*/
	public BFacets getFacets() { return (BFacets)get(facets); }
	
	/**
	* Set the {@code facets} property.
	* Facets applied to the column's values
	@see #facets
	*/
	public void setFacets(BFacets v) { set(facets, v, null); }

	/**
	* Get the {@code writeable} property.
	* Is this element writeable?
	* @see #writeable
	*/
	public boolean getWriteable() { return getBoolean(writeable); }
	
	/**
	* Set the {@code writeable} property.
	* Is this element writable?
	* @see #writeable
	*/
	public void setWriteable(boolean v) { setBoolean(writeable,v,null); }

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////
    
	public Type getType() { return TYPE; }
	
	/**
	 * Elements describe columns only, so they are kept out of the navigation tree.
	 */
	public boolean isNavChild()
	{
		return false;
	}
	
	/**
	 * Formats as identifier, ":", name, ">", then the element type's string form. For example,
	 * identifier "1.3.6.1.2.1.2.2.1.2" and name "ifDescr" give "1.3.6.1.2.1.2.2.1.2:ifDescr>"
	 * followed by the type.
	 */
	public String toString(Context cx)
	{
		return new StringBuffer().
			append(getObjectIdentifier()).
			append(":").append(getElementName()).
			append(">").append(getElementType()).
			toString();
	}

    /**
     * Declared after the slot fields, so static initialization has created every Property before
     * the type is loaded.
     */
    public static final Type TYPE = Sys.loadType(BSnmpSequenceElement.class);
	
}
