package com.tridium.rdb;

import javax.baja.naming.SlotPath;
import javax.baja.rdb.history.BRdbmsColumnSelection;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * This class adds to BRdbmsColumnSelection the <code>unspecified</code>
 * property, which indicates whether a column selection should be ignored. 
 *
 */
public class BRdbmsOptionalColumnSelection extends BRdbmsColumnSelection {

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /**
   * Slot for the unspecified property.
   * Indicates whether a column selection has yet to be made.
   * @see #getUnspecified
   * @see #setUnspecified
   */
  public static final Property unspecified = newProperty(0, true, null );

  /**
   * Get the unspecified property.
   * Indicates whether a column selection has yet to be made.
   * @see #unspecified
   */
  public boolean getUnspecified() { return getBoolean(unspecified); }
  
  /**
   * Set the unspecified property.
   * Indicates whether a column selection has yet to be made.
   * @see #unspecified
   */
  public void setUnspecified(boolean v) { setBoolean(unspecified, v, null); }

  //////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the object's type
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(
     BRdbmsOptionalColumnSelection.class);

  //////////////////////////////////////////////////////////////
  // Instance
  //////////////////////////////////////////////////////////////

  private static final LexiconText unspecifiedTxt = 
    LexiconText.make("baja", "flag.none");

  /**
   * Overrides BRdbmsColumnSelection to return different string 
   * depending on the unspecified property.
   */
  public String toString(Context cx) {
    // When unspecified is true, shows the lexicon "none" text whatever the column holds.
    if (getUnspecified()) {
      return unspecifiedTxt.getText(cx);
    } 
    else {
      // Tags hold escaped column names, so they are unescaped here for display.
      return SlotPath.unescape(getColumn().getTag());
    }
  }

  /**
   * Equivalence compares only the column ranges, meaning the set of available columns. The chosen
   * column and the unspecified flag are not compared.
   */
  public boolean equivalent(Object other) {
    if (other instanceof BRdbmsOptionalColumnSelection) {
      BEnumRange thisRange = getColumn().getRange();
      BEnumRange otherRange = ((BRdbmsOptionalColumnSelection)other).getColumn().getRange();
      return thisRange.equals(otherRange);
    }
    return false;
  }

}
