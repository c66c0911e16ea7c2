/*
 * Holds one SNMP trap or notification definition as a Baja component. Its name, description,
 * reference, OID text, variable names and generic/specific type codes are all stored as framework
 * properties. The constructors and setOid turn a long[] OID into the stored trapOid string through
 * SnmpUtil, and getOid parses that string back. The genericType and specificType pair acts as a
 * mode switch: while both stay at their default of -1 the entry is rendered as a notification,
 * otherwise as a trap. compareTraps checks every stored value, including the variable list in
 * order, to decide whether two definitions match.
 */
package com.tridium.snmp.alarm;

import com.tridium.snmp.datatypes.BStringArray;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTrapType extends BComponent{

    /**
     * Delegates to the five-argument constructor with empty strings and empty arrays, so
     * genericType and specificType keep their -1 defaults and a fresh instance formats as a
     * notification.
     */
    public BTrapType()
    {
        this("", "", "", new String[] {}, new long[] {});
    }

    /**
     * Null variables or oid arrays are swapped for empty arrays before storing, so neither the
     * BStringArray nor SnmpUtil.longArrayToString is handed null here; the two type codes are
     * stored exactly as given.
     */
    public BTrapType(String trapName, String description, String reference,
                     String[] variables, long[] oid,
                     int genericType, int specificType)  
    {
        setTrapName(trapName);
        setDescription(description);
        setReference(reference);
        if(variables == null)
        {
            variables = new String[0];
        }
        getVariablesArray().setArray(variables);
        if(oid == null)
        {
            oid = new long[0];
        }
        setTrapOid(SnmpUtil.longArrayToString(oid));
        setGenericType(genericType);
        setSpecificType(specificType);
    }

    /**
     * Same as the seven-argument constructor except that genericType and specificType are left at
     * -1, which toString renders as a notification rather than a trap.
     */
    public BTrapType(String trapName, String description, String reference,
                     String[] variables, long[] oid)  
    {
        setTrapName(trapName);
        setDescription(description);
        setReference(reference);
        if(variables == null)
        {
            variables = new String[0];
        }
        getVariablesArray().setArray(variables);
        if(oid == null)
        {
            oid = new long[0];
        }
        setTrapOid(SnmpUtil.longArrayToString(oid));
    }
    
    /**
     * Builds a new component whose property values are taken from trapType through copyFrom.
     */
    public BTrapType(BTrapType trapType)  
    {
        this.copyFrom(trapType);
    }

    /**
     * Leases the stored BStringArray before reading it, then returns its String[]; toString and
     * compareTraps both read the variable list through this method.
     */
    public String[] getVariables()
    {
            getVariablesArray().lease();
            return getVariablesArray().getArray();
    }

    /**
     * Parses the stored trapOid string back into numeric arcs with SnmpUtil.getLongArray; any
     * exception during parsing is swallowed and null is returned, so callers must check for null
     * rather than expect an empty array.
     */
    public long[] getOid()  
    {
        long[] oid = null;
        try
        {
            oid = SnmpUtil.getLongArray(getTrapOid());
        }
        catch(Exception ex)
        {
                //Do nothing return null
        }
        return oid;
    }

    /**
     * A null argument becomes an empty array before conversion, so a null OID is stored as
     * whatever SnmpUtil produces for zero arcs instead of throwing here.
     */
    public void setOid(long[] value)
    {
        if(value == null)
        {
            value = new long[0];
        }
        setTrapOid(SnmpUtil.longArrayToString(value));
    }

    /**
     * Builds a single-line, semicolon-separated summary that ends with a period. For example, name
     * coldStart with generic type 0, specific type 0 and no variables gives "TRAP NAME: coldStart;
     * OID: " plus the stored trapOid, then "; GENERIC TYPE: 0; SPECIFIC TYPE: 0; DESCRIPTION: ...;
     * REFERENCE: ...". With both codes at -1, the label becomes NOTIFICATION NAME and the type
     * fields are dropped.
     */
    public String toString(Context c)
    {
        StringBuffer retVal = new StringBuffer();
        if(getGenericType() == -1 && getSpecificType() == -1)
        {
            retVal.append("NOTIFICATION NAME: " + getTrapName() + "; ");
        }
        else
        {
            retVal.append("TRAP NAME: " + getTrapName() + "; ");
        }
        retVal.append("OID: " + getTrapOid() + "; ");
        // The type codes are printed whenever either one differs from -1. A half-set pair such as
        // generic 6 and specific -1 therefore still shows both values and is labelled a trap.
        if(getGenericType() != -1 || getSpecificType() != -1)
        {
            retVal.append("GENERIC TYPE: " + getGenericType() + "; ");
            retVal.append("SPECIFIC TYPE: " + getSpecificType() + "; ");
        }
        String[] vars = getVariables();
        // The whole variable section is skipped when the list is empty. Otherwise notifications
        // label it OBJECTS and traps label it VARIABLES, with entries joined by ", " and no
        // separator before the first one.
        if(vars.length > 0)
        {
            if(getGenericType() == -1 && getSpecificType() == -1)
            {
                retVal.append("OBJECTS: ");
            }
            else
            {
                retVal.append("VARIABLES: ");
            }
            for(int i=0; i<vars.length; i++)
            {
                if(i > 0)
                {
                    retVal.append(", ");
                }
                retVal.append(vars[i]);
            }
            retVal.append("; ");
        }
        retVal.append("DESCRIPTION: " + getDescription() + "; ");
        retVal.append("REFERENCE: " + getReference() + ".");
        return retVal.toString();
    }
    
    /**
     * Formats with a null Context; toString never reads its context, so the result matches
     * toString for any context.
     */
    public String toDebugString()
    {
        return toString(null);
    }

    /**
     * Compares the stored values field by field and returns false at the first difference. The
     * variable lists must have equal length and equal strings at each position, so the same names
     * in a different order do not match. other must be non-null, since its getters are called
     * without a check.
     */
    public boolean compareTraps(BTrapType other)
    {
        if(!getTrapName().equals(other.getTrapName()))
        {
            return false;
        }
        if(!getDescription().equals(other.getDescription()))
        {
            return false;
        }
        if(!getReference().equals(other.getReference()))
        {
            return false;
        }
        if(getGenericType() != other.getGenericType())
        {
            return false;
        }
        if(getSpecificType() != other.getSpecificType())
        {
            return false;
        }
        if(!getTrapOid().equals(other.getTrapOid()))
        {
            return false;
        }
        String[] vars1 = getVariables();
        String[] vars2 = other.getVariables();
        if(vars1.length != vars2.length)
        {
            return false;
        }
        for(int i=0; i<vars1.length; i++)
        {
            if(!vars1[i].equals(vars2[i]))
            {
                return false;
            }
        }
        return true;
    }
    
//--------------------------------------------------------------------------
// Properties
//--------------------------------------------------------------------------
    
    /* <properties>
       <property name="trapName" type="String" default="" />
       <property name="description" multiLine="true" type="String" default="" />
       <property name="reference" type="String" default="" />
       <property name="variablesArray" type="com.tridium.snmp.datatypes.BStringArray" default="new BStringArray()" />
       <property name="trapOid" type="String" default="" />
       <property name="genericType" type="int" default="-1" />
       <property name="specificType" type="int" default="-1" />
     </properties> 
   */
    
//trapName property
    
    public String getTrapName() { return getString(trapName); }
    public void setTrapName(String v) { setString(trapName,v,null); }
    public final static Property trapName = newProperty(0, "", null);
    
//description property
    
    public String getDescription() { return getString(description); }
    public void setDescription(String v) { setString(description,v,null); }
    /**
     * The multiLine facet tells property editors to show the description as multi-line text.
     */
    public final static Property description = newProperty(0, "", BFacets.make("multiLine", BBoolean.TRUE));
    
//reference property

    public String getReference() { return getString(reference); }
    public void setReference(String v) { setString(reference,v,null); }
    public final static Property reference = newProperty(0, "", null);

//variablesArray property

    public BStringArray getVariablesArray() { return (BStringArray)get(variablesArray); }
    public void setVariablesArray(BStringArray v) { set(variablesArray,v,null); }
    public final static Property variablesArray = newProperty(0, new BStringArray(), null);

//trapOid property    

    public String getTrapOid() { return getString(trapOid); }
    public void setTrapOid(String v) { setString(trapOid,v,null); }
    public final static Property trapOid = newProperty(0, "", null);

//genericType property
    
    public int getGenericType() { return getInt(genericType); }
    public void setGenericType(int v) { setInt(genericType,v,null); }
    /**
     * The -1 default for both genericType and specificType is the marker that toString uses to
     * render the entry as a notification instead of a trap.
     */
    public final static Property genericType = newProperty(0, -1, null);

//specificType property
    
    public int getSpecificType() { return getInt(specificType); }
    public void setSpecificType(int v) { setInt(specificType,v,null); }
    public final static Property specificType = newProperty(0, -1, null);

//--------------------------------------------------------------------------
// Type
//--------------------------------------------------------------------------
    
    public Type getType(){ return TYPE; }
    /**
     * Registers this class with the Baja type system; getType returns it so the framework can
     * identify instances.
     */
    public static final Type TYPE = Sys.loadType(BTrapType.class);
}
