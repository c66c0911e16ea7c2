/*
 * Tree node carrying the data of one MIB object: its full OID, access, name, status, description
 * and syntax, plus the MibObject that serves its requests. Because isOidEntry is true,
 * OidElement.getOidEntries collects it.
 */
package com.tridium.snmp.mib;

import com.tridium.snmp.enums.BSnmpAccessEnum;
import com.tridium.snmp.enums.BSnmpMipEntryTypeEnum;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;

import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;

public class OidEntry extends OidElement
{
  String oid;
  MibObject mibObj;
  BSnmpAccessEnum access;
  String name;
  String status;
  String desc;
  String objSyntax;
  BSnmpVariableTypeEnum varType;
  
  BSnmpMipEntryTypeEnum elementType;

  
  /**
   * Optional constraints, left null unless assigned directly; only range is read here, by
   * getRangeFacets.
   */
  public BEnumRange enumRange = null;
  public Range range = null;
  public Range size = null;
  
  public static class Range
  {
    double min, max;
  } 
  
  public OidEntry(String oid, int entryType, String name, String status, String desc, 
      MibObject mibObj, long index, BSnmpAccessEnum access)
  {
    super(index);
    this.oid   = oid;
    this.entryType = entryType;
    this.access = access;
    this.name = name;
    this.status = status;
    this.desc = desc;
    this.mibObj = mibObj;    
  }
  
  /**
   * With the shorter constructor, objSyntax, elementType and varType stay null.
   */
  public OidEntry(String oid, int entryType, String name, String status, String desc, 
      MibObject mibObj, long index, BSnmpAccessEnum access,
      String objSyntax, BSnmpMipEntryTypeEnum elementType, BSnmpVariableTypeEnum varType)
  {
    this(oid, entryType, name, status, desc, mibObj, index, access);
    this.objSyntax = objSyntax;
    this.elementType = elementType;
    this.varType = varType;
  }
  
  public String toString()
  { 
    return super.toString()+"  oid = "+ oid;
  }  
  
  public boolean isOidEntry()            { return true; }
  

  public BSnmpMipEntryTypeEnum getElementType()             { return elementType; }
  
  public String getOid()                  { return oid; }
  public BSnmpAccessEnum getAccess()      { return access; }
  public String getName()                 { return name; }
  public String getStatus()               { return status; }
  public String getDesc()                 { return desc; }
  public String getObjSyntax()            { return objSyntax;}
  public MibObject getMibObject()         { return mibObj; }
  public BSnmpVariableTypeEnum getVariableType()      { return varType;}
  public BFacets getRangeFacets() 
  {
    // Without a range the default facets are returned. Otherwise the result is numeric facets with
    // null units, precision 1, and range.min and range.max as limits.
    if (range == null)
      return BFacets.DEFAULT;
    return BFacets.makeNumeric(null, 1, range.min, range.max);
  }
}
