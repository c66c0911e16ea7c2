/*
 * Holds one discovered table: its name, its catalog and schema names, and three enum slots whose
 * ranges list the table's columns for choosing the timestamp, value and status columns.
 */
package com.tridium.rdb;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Each instance of BRdbmsDiscoveredTable contains a table name, timestamp column,
 * value column, status column, catalog name and schema name of a table found
 * during discovery. The column properties are dynamic enums whose range holds
 * the escaped names of the table's columns.
 *
 */
public class BRdbmsDiscoveredTable extends BStruct {

  public String getTableName() {
    return getString(tableName);
  }

  public void setTableName(String name) {
    setString(tableName, name, null);
  }

  public javax.baja.sys.BDynamicEnum getTimestampColumn() {
    return (javax.baja.sys.BDynamicEnum)get(timestampColumn);
  }

  public void setTimestampColumn(javax.baja.sys.BDynamicEnum time) {
    set(timestampColumn, time, null);
  }

  public javax.baja.sys.BDynamicEnum getValueColumn() {
    return (javax.baja.sys.BDynamicEnum)get(valueColumn);
  }

  public void setValueColumn(javax.baja.sys.BDynamicEnum value) {
    set(valueColumn, value, null);
  }

  public javax.baja.sys.BDynamicEnum getStatusColumn() {
    return (javax.baja.sys.BDynamicEnum)get(statusColumn);
  }

  public void setStatusColumn(javax.baja.sys.BDynamicEnum status) {
    set(statusColumn, status, null);
  }

  public String getCatalogName() {
    return getString(catalogName);
  }

  public void setCatalogName(String name) {
    setString(catalogName, name, null);
  }

  public String getSchemaName() {
    return getString(schemaName);
  }

  public void setSchemaName(String name) {
    setString(schemaName, name, null);
  }

  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  public static final Property tableName             = newProperty(0,"", null);
  /**
   * Each column slot defaults to BDynamicEnum.DEFAULT, and a table keeps that value when discovery
   * finds no columns for it.
   */
  public static final Property timestampColumn       = newProperty(0, javax.baja.sys.BDynamicEnum.DEFAULT, null);
  public static final Property valueColumn           = newProperty(0, javax.baja.sys.BDynamicEnum.DEFAULT, null);
  public static final Property statusColumn          = newProperty(0, javax.baja.sys.BDynamicEnum.DEFAULT, null);
  /**
   * Catalog and schema default to the empty string, which discovery also stores when the database
   * reports no catalog or schema.
   */
  public static final Property catalogName           = newProperty(0, "", null);
  public static final Property schemaName            = newProperty(0, "", null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(
     BRdbmsDiscoveredTable.class);
   
  /**
   * Leaves every property at its default, including an empty table name.
   */
  public BRdbmsDiscoveredTable() {}
  
  /**
   * Sets only the table name; the discovery job fills in the catalog, schema and column slots
   * afterwards.
   */
  public BRdbmsDiscoveredTable(String tabName) {
    setTableName(tabName);
  }

  /**
   * Returns just the table name, so two tables with the same name in different schemas display the
   * same way.
   */
  public String toString(Context context) {
    return getTableName();
  }
  
}
