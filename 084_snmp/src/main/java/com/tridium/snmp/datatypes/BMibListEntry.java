/*
 * Represents one MIB element as a Baja component, keeping its name, OID, syntax text, variable
 * type, access, status, description and element kind, along with a value string, an enum range and
 * constraint facets. Child elements live as property slots inside the nested tableValues
 * BMibListTable, and addChild, clearChildren, hasChildren and getChildren all delegate to that
 * table. The full constructor stores only the arguments that are non-null, so omitted fields keep
 * their property defaults. toString shows just the description, while toDisplayString gives a
 * labelled multi-line dump.
 */
package com.tridium.snmp.datatypes;

import com.tridium.snmp.enums.BSnmpAccessEnum;
import com.tridium.snmp.enums.BSnmpMipEntryTypeEnum;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;

import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMibListEntry extends BComponent{
    /**
     * Leaves every property at its default: empty strings, integerType, notAccessible, the DEFAULT
     * element type, an empty child table and BEnumRange.NULL.
     */
    public BMibListEntry()
    {
    }

    /**
     * Each null argument is skipped rather than stored. For example, null for access leaves
     * notAccessible in place, and null for status leaves the empty string.
     */
    public BMibListEntry(String entryName, String oid, String objectSyntax, 
                        BSnmpVariableTypeEnum variableType, BSnmpAccessEnum access, 
                        String status, String desc, BSnmpMipEntryTypeEnum elementType)
    {
        if(entryName != null)
        {
            setEntryName(entryName);
        }
        if(oid != null)
        {
            setOid(oid);
        }
        if(objectSyntax != null)
        {
            setObjectSyntax(objectSyntax);
        }
        if(variableType != null)
        {
            setVariableType(variableType);
        }
        if(access != null)
        {
            setAccess(access);
        }
        if(status != null)
        {
            setStatus(status);
        }
        if(desc != null)
        {
            setDesc(desc);
        }
        if(elementType != null)
        {
            setElementType(elementType);
        }
    }
    
    /**
     * Takes the property values of bmibEntry through copyFrom.
     */
    public BMibListEntry(BMibListEntry bmibEntry)  
    {
        copyFrom(bmibEntry);
    }

    /**
     * Returns only the description, so anything that renders an entry through toString shows its
     * desc text, not its name or OID.
     */
    public String toString(Context c)
    {
        return getDesc();
    }
    
    public String toDebugString()
    {
        return toString(null);
    }
    
    /**
     * Returns seven label/value lines separated by newlines, with no trailing newline. Access is
     * shown by its enum tag, while elementType goes through its own string conversion. The value,
     * enumRange, constraint and children are not included.
     */
    public String toDisplayString()
    {
        return "name           " + getEntryName() + "\n" +
                "oid           " + getOid() + "\n" +
                "type          "+ getObjectSyntax() + "\n" +
                "access        " + getAccess().getTag() + "\n" +
                "status        " + getStatus() + "\n" +
                "elementType   " + getElementType() + "\n" +
                "description   " + getDesc();
    }
    
    /**
     * Hands the entry to the child table, which may rename the slot: an invalid entry name is
     * escaped, and a clash with an existing slot gets a numeric suffix such as _2.
     */
    public void addChild(BMibListEntry entry)
    {
        getTableValues().addEntry(entry);
    }
    
    /**
     * Empties the child table through its clearEntries.
     */
    public void clearChildren()
    {
        getTableValues().clearEntries();
    }
    
    /**
     * Builds the whole child array just to test its length, so the cost grows with the number of
     * children. The result is true as soon as one BMibListEntry slot exists in the table.
     */
    public boolean hasChildren()
    {
        return getTableValues().getPointList().length > 0;
    }
    
    /**
     * Returns the child components themselves, not copies; the table's getPointListCopy gives
     * independent copies.
     */
    public BMibListEntry[] getChildren()
    {
        return getTableValues().getPointList();
    }

//--------------------------------------------------------------------------

    public boolean hasEnumRange()
    {
        // An entry has an enum range only when enumRange holds something other than the
        // BEnumRange.NULL default.
        return !getEnumRange().equals(BEnumRange.NULL);
    }

////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//--------------------------------------------------------------------------
// entryName Property
//--------------------------------------------------------------------------

  /*+ <slot> @null */
  public static final Property entryName = newProperty(0, "", null);

  public String getEntryName() { return getString(entryName); }

  public void setEntryName(String v) { setString(entryName, v, null); }

//--------------------------------------------------------------------------
// oid Property
//--------------------------------------------------------------------------

  /*+ <slot> @null */
  public static final Property oid = newProperty(0, "", null);

  public String getOid() { return getString(oid); }

  public void setOid(String v) { setString(oid, v, null); }

//--------------------------------------------------------------------------
// objectSyntax Property
//--------------------------------------------------------------------------

  /*+ <slot> @null */
  public static final Property objectSyntax = newProperty(0, "", null);

  public String getObjectSyntax() { return getString(objectSyntax); }

  public void setObjectSyntax(String v) { setString(objectSyntax, v, null); }

//--------------------------------------------------------------------------
// variableType Property
//--------------------------------------------------------------------------

  /*+ <slot> @null */
  public static final Property variableType = newProperty(0, BSnmpVariableTypeEnum.integerType, null);

  public BSnmpVariableTypeEnum getVariableType() { return (BSnmpVariableTypeEnum)get(variableType); }

  public void setVariableType(BSnmpVariableTypeEnum v) { set(variableType, v, null); }

//--------------------------------------------------------------------------
// status Property
//--------------------------------------------------------------------------

  /*+ <slot> @null */
  public static final Property status = newProperty(0, "", null);

  public String getStatus() { return getString(status); }

  public void setStatus(String v) { setString(status, v, null); }

//--------------------------------------------------------------------------
// access Property
//--------------------------------------------------------------------------

  /*+ <slot> @null */
  public static final Property access = newProperty(0, BSnmpAccessEnum.notAccessible, null);

  public BSnmpAccessEnum getAccess() { return (BSnmpAccessEnum)get(access); }

  public void setAccess(BSnmpAccessEnum v) { set(access, v, null); }

//--------------------------------------------------------------------------
// desc Property
//--------------------------------------------------------------------------

  /*+ <slot> @null */
  public static final Property desc = newProperty(0, "", null);

  public String getDesc() { return getString(desc); }

  public void setDesc(String v) { setString(desc, v, null); }

//--------------------------------------------------------------------------
// elementType Property
//--------------------------------------------------------------------------

  /*+ <slot> @null */
  public static final Property elementType = newProperty(0, BSnmpMipEntryTypeEnum.DEFAULT, null);

  public BSnmpMipEntryTypeEnum getElementType() { return (BSnmpMipEntryTypeEnum)get(elementType); }

  public void setElementType(BSnmpMipEntryTypeEnum v) { set(elementType, v, null); }

//--------------------------------------------------------------------------
// value Property
//--------------------------------------------------------------------------

  /*+ <slot> @null */
  public static final Property value = newProperty(0, "", null);

  /**
   * Free-form value string; the constructors never set it, so it stays empty until setValue is
   * called.
   */
  public String getValue() { return getString(value); }

  public void setValue(String v) { setString(value, v, null); }

//--------------------------------------------------------------------------
// tableValues Property
//--------------------------------------------------------------------------

  /*+ <slot> @null */
  public static final Property tableValues = newProperty(0, new BMibListTable(), null);

  /**
   * Each entry gets its own child table from the property default, and every child helper above
   * reaches it through this getter.
   */
  public BMibListTable getTableValues() { return (BMibListTable)get(tableValues); }

  public void setTableValues(BMibListTable v) { set(tableValues, v, null); }

//--------------------------------------------------------------------------
// enumRange Property
//--------------------------------------------------------------------------

  /*+ <slot> @null */
  public static final Property enumRange = newProperty(0, BEnumRange.NULL, null);

  /**
   * The BEnumRange.NULL default is the sentinel that hasEnumRange tests against.
   */
  public BEnumRange getEnumRange() { return (BEnumRange)get(enumRange); }

  public void setEnumRange(BEnumRange v) { set(enumRange, v, null); }

//--------------------------------------------------------------------------
// constraint Property
//--------------------------------------------------------------------------

  /*+ <slot> @null */
  public static final Property constraint = newProperty(0, BFacets.DEFAULT, null);

  public BFacets getConstraint() { return (BFacets)get(constraint); }

  public void setConstraint(BFacets v) { set(constraint, v, null); }

//--------------------------------------------------------------------------
// Type

  public Type getType() { return TYPE; }
  /**
   * Registers this class with the Baja type system; getType returns it.
   */
  public static final Type TYPE = Sys.loadType(BMibListEntry.class);

//--------------------------------------------------------------------------
/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

}
