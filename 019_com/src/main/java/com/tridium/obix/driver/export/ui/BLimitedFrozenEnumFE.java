package com.tridium.obix.driver.export.ui;

import java.util.Arrays;

import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Field editor for a frozen enum that drops ordinals listed in the context's "range" facet from
 * the drop down, while still showing the current value when that value is among them.
 */
public class BLimitedFrozenEnumFE extends BWbFieldEditor
{
  protected void doSetReadonly(boolean ro)
  {
    combo.setDropDownEnabled(!ro);
  }

  protected void doLoadValue(BObject obj, Context cx)
  {
    val = (BEnum) obj; 
    range = val.getRange();
    valOrds = range.getOrdinals();
    // ordinals maps drop-down list index to enum ordinal; slots past the number of offered items
    // stay -1.
    ordinals = new int[valOrds.length];
    Arrays.fill(ordinals, -1);
    
    String chosen = null;
    combo.getList().removeAllItems();
    // ordinals in the "range" facet are not offered for selection
    BEnumRange illegal = (BEnumRange) cx.getFacet("range");
    for(int i = 0, in = 0; i < valOrds.length; ++i)
    {
      int ord = valOrds[i];
      String tag = range.getDisplayTag(ord, null);
      if (illegal == null || !illegal.isOrdinal(ord))
      {
        combo.getList().addItem(tag);
        ordinals[in++] = ord;
      }
      // The current tag is chosen even if its ordinal is excluded, so setSelectedItem may name an
      // item that is not in the list.
      if (ord == val.getOrdinal())
        chosen = tag;
    }
    combo.setSelectedItem(chosen);
  }

  /**
   * The selected index is used as a position in ordinals, so it must come from the filtered list;
   * no selection keeps the loaded value, and any other index that hits a -1 slot or lies outside
   * the array fails here.
   */
  protected BObject doSaveValue(BObject old, Context cx)
  {
    int sel = combo.getSelectedIndex();
    if (sel < 0)
      return val;
    int ord = ordinals[sel];
    return range.get(ord);
  }
  
  /////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////

  public BLimitedFrozenEnumFE()
  {
    setContent(combo = new BListDropDown());
    linkTo("lk0", combo, BTextDropDown.valueModified, setModified);
    linkTo("lk1", combo, BTextDropDown.actionPerformed, actionPerformed);
  }

  ////////////////////////////////////////////////////////////////
  //  Fields
  ////////////////////////////////////////////////////////////////

  private BListDropDown combo;
  private BEnum val;
  private BEnumRange range;
  private int[] valOrds;
  private int[] ordinals;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType( BLimitedFrozenEnumFE.class );
  public Type getType() { return TYPE; }
}
