package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Describes one CCN table: its numeric and text type, instance, table code, name, block count,
 * parent table and point count. A parent of 0xFF marks a table with no parent.
 */
public class BCcnTableEntry extends BComponent {

////////////////////////////////////////////////////////////////
// Property "tableType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>tableType</code> property.
   * the type of table
   * @see com.tridium.ccn.components.BCcnTableEntry#getTableType
   * @see com.tridium.ccn.components.BCcnTableEntry#setTableType
   */
  public static final Property tableType = newProperty(0, 0, null);
  
  /**
   * Get the <code>tableType</code> property.
   * the type of table
   * @see com.tridium.ccn.components.BCcnTableEntry#tableType
   */
  public int getTableType() { return getInt(tableType); }
  
  /** 
   * Set the <code>tableType</code> property.
   * the type of table
   * @see com.tridium.ccn.components.BCcnTableEntry#tableType
   */
  public void setTableType(int v) { setInt(tableType, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "tableTypeString"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>tableTypeString</code> property.
   * the type of table represented in string format 
   * @see com.tridium.ccn.components.BCcnTableEntry#getTableTypeString
   * @see com.tridium.ccn.components.BCcnTableEntry#setTableTypeString
   */
  public static final Property tableTypeString = newProperty(0, "", null);
  
  /**
   * Get the <code>tableTypeString</code> property.
   * the type of table represented in string format 
   * @see com.tridium.ccn.components.BCcnTableEntry#tableTypeString
   */
  public String getTableTypeString() { return getString(tableTypeString); }
  
  /** 
   * Set the <code>tableTypeString</code> property.
   * the type of table represented in string format 
   * @see com.tridium.ccn.components.BCcnTableEntry#tableTypeString
   */
  public void setTableTypeString(String v) { setString(tableTypeString, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "tableInstance"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>tableInstance</code> property.
   * the instance index of the given table
   * @see com.tridium.ccn.components.BCcnTableEntry#getTableInstance
   * @see com.tridium.ccn.components.BCcnTableEntry#setTableInstance
   */
  public static final Property tableInstance = newProperty(0, 0, null);
  
  /**
   * Get the <code>tableInstance</code> property.
   * the instance index of the given table
   * @see com.tridium.ccn.components.BCcnTableEntry#tableInstance
   */
  public int getTableInstance() { return getInt(tableInstance); }
  
  /** 
   * Set the <code>tableInstance</code> property.
   * the instance index of the given table
   * @see com.tridium.ccn.components.BCcnTableEntry#tableInstance
   */
  public void setTableInstance(int v) { setInt(tableInstance, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "tableNum"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>tableNum</code> property.
   * the table code that points to the block of data containing the hex value for the point name
   * @see com.tridium.ccn.components.BCcnTableEntry#getTableNum
   * @see com.tridium.ccn.components.BCcnTableEntry#setTableNum
   */
  public static final Property tableNum = newProperty(1, 0, null);
  
  /**
   * Get the <code>tableNum</code> property.
   * the table code that points to the block of data containing the hex value for the point name
   * @see com.tridium.ccn.components.BCcnTableEntry#tableNum
   */
  public int getTableNum() { return getInt(tableNum); }
  
  /** 
   * Set the <code>tableNum</code> property.
   * the table code that points to the block of data containing the hex value for the point name
   * @see com.tridium.ccn.components.BCcnTableEntry#tableNum
   */
  public void setTableNum(int v) { setInt(tableNum, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "tableName"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>tableName</code> property.
   * name of the table assigned to the given table type index
   * @see com.tridium.ccn.components.BCcnTableEntry#getTableName
   * @see com.tridium.ccn.components.BCcnTableEntry#setTableName
   */
  public static final Property tableName = newProperty(1, "CcnTable", null);
  
  /**
   * Get the <code>tableName</code> property.
   * name of the table assigned to the given table type index
   * @see com.tridium.ccn.components.BCcnTableEntry#tableName
   */
  public String getTableName() { return getString(tableName); }
  
  /** 
   * Set the <code>tableName</code> property.
   * name of the table assigned to the given table type index
   * @see com.tridium.ccn.components.BCcnTableEntry#tableName
   */
  public void setTableName(String v) { setString(tableName, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "blockCount"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>blockCount</code> property.
   * number of readable blocks in the given table type
   * @see com.tridium.ccn.components.BCcnTableEntry#getBlockCount
   * @see com.tridium.ccn.components.BCcnTableEntry#setBlockCount
   */
  public static final Property blockCount = newProperty(0, 0, null);
  
  /**
   * Get the <code>blockCount</code> property.
   * number of readable blocks in the given table type
   * @see com.tridium.ccn.components.BCcnTableEntry#blockCount
   */
  public int getBlockCount() { return getInt(blockCount); }
  
  /** 
   * Set the <code>blockCount</code> property.
   * number of readable blocks in the given table type
   * @see com.tridium.ccn.components.BCcnTableEntry#blockCount
   */
  public void setBlockCount(int v) { setInt(blockCount, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "parentTable"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>parentTable</code> property.
   * the number of the larger table that contains the given table, is set to 0xFF if not applicable
   * @see com.tridium.ccn.components.BCcnTableEntry#getParentTable
   * @see com.tridium.ccn.components.BCcnTableEntry#setParentTable
   */
  public static final Property parentTable = newProperty(0, 0, null);
  
  /**
   * Get the <code>parentTable</code> property.
   * the number of the larger table that contains the given table, is set to 0xFF if not applicable
   * @see com.tridium.ccn.components.BCcnTableEntry#parentTable
   */
  public int getParentTable() { return getInt(parentTable); }
  
  /** 
   * Set the <code>parentTable</code> property.
   * the number of the larger table that contains the given table, is set to 0xFF if not applicable
   * @see com.tridium.ccn.components.BCcnTableEntry#parentTable
   */
  public void setParentTable(int v) { setInt(parentTable, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "pointCount"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>pointCount</code> property.
   * the MaxNo property from the CCN TABLE_MAP block for the specific table
   * @see com.tridium.ccn.components.BCcnTableEntry#getPointCount
   * @see com.tridium.ccn.components.BCcnTableEntry#setPointCount
   */
  public static final Property pointCount = newProperty(0, 0, null);
  
  /**
   * Get the <code>pointCount</code> property.
   * the MaxNo property from the CCN TABLE_MAP block for the specific table
   * @see com.tridium.ccn.components.BCcnTableEntry#pointCount
   */
  public int getPointCount() { return getInt(pointCount); }
  
  /** 
   * Set the <code>pointCount</code> property.
   * the MaxNo property from the CCN TABLE_MAP block for the specific table
   * @see com.tridium.ccn.components.BCcnTableEntry#pointCount
   */
  public void setPointCount(int v) { setInt(pointCount, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnTableEntry.class); 
/*+ ------------ END SLOT-O-MATIC GENERATED CONTENT ------------ +*/
  
  public BCcnTableEntry()
  {
    // The default constructor stores an empty tableName, replacing the "CcnTable" slot default.
    // Every number is set to 0, so parentTable is 0 here, not 0xFF.
    this(0, "", 0,0,"",0,0,null,0);
  }
  
  /**
   * The argument order differs from the slot order: instance comes before num, and the point count
   * comes last. The BCcnByteList argument is not stored in any slot.
   */
  public BCcnTableEntry(int myType, String myTypeString, int myInstance, int myNum, String name, int blocks, int parent, BCcnByteList list, int numPoints)
  {
    setTableType(myType);
    setTableInstance(myInstance);
    setTableTypeString(myTypeString);
    setTableName(name);
    setTableNum(myNum);
    setBlockCount(blocks);
    setParentTable(parent);
    setPointCount(numPoints);
  }
  
  /**
   * Copies all eight slot values from the given entry. A null entry throws NullPointerException.
   */
  public BCcnTableEntry(BCcnTableEntry entry)
  {
    setTableType(entry.getTableType());
    setTableInstance(entry.getTableInstance());
    setTableTypeString(entry.getTableTypeString());
    setTableName(entry.getTableName());
    setTableNum(entry.getTableNum());
    setBlockCount(entry.getBlockCount());
    setParentTable(entry.getParentTable());
    setPointCount(entry.getPointCount());
  }
}
