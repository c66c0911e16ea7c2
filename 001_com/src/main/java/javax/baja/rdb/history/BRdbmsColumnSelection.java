/*
 * Holds one dynamic-enum property, column, as a struct that shows the enum's unescaped tag as its
 * text and compares other selections only by enum range.
 */
package javax.baja.rdb.history;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * represents the name of selected rdb column
  * 
  */ 
public class BRdbmsColumnSelection extends BStruct
{
  public BDynamicEnum getColumn()
  {
    return (BDynamicEnum)get(column);
  }

  public void setColumn(BDynamicEnum value) 
  {
    set(column, value, null);
  }

  public static final Property column =  newProperty(0,BDynamicEnum.DEFAULT, null);

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public String toString(Context cx)
  {
    // The tag is unescaped from slot-path form to give the readable column name.
    return SlotPath.unescape(getColumn().getTag());
  }

  public boolean equivalent(Object o)
  {
    // Only the ranges are compared, so selecting different tags from the same range still counts
    // as equivalent.
    if (o instanceof BRdbmsColumnSelection)
      return getColumn().getRange().equals(((BRdbmsColumnSelection)o).getColumn().getRange());
    else
      return false;
  }

  public static final Type TYPE = Sys.loadType(BRdbmsColumnSelection.class);

}
