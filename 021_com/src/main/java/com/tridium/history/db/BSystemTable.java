/*
 * Abstract base that makes a registered BObject type also a BITable, leaving each table method to
 * subclasses such as the history configuration table.
 */
package com.tridium.history.db;

import javax.baja.collection.BITable;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSystemTable
  extends BObject
  implements BITable
{
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSystemTable.class);
  public Type getType() { return TYPE; }

}
