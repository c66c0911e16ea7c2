// Stands in for a part this project does not ship (com.tridium.lonworks.ui).
package com.tridium.lonworks.ui;

import javax.baja.lonworks.londata.BLonEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BListDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BLonEnumFE edits an enumerated element of LonWorks data in a drop down of the display tags
 * of its enum; it saves the element of the chosen ordinal.
 */
public class BLonEnumFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonEnumFE.class);

  public BLonEnumFE()
  {
    dropDown = new BListDropDown();
    linkTo(null, dropDown, BDropDown.valueModified, setModified);
    setContent(dropDown);
  }

  protected void doSetReadonly(boolean readonly) { dropDown.setReadonly(readonly); }

  protected void doLoadValue(BObject value, Context cx)
  {
    BLonEnum e = (BLonEnum)value;
    BEnumRange range = e.getEnum().getRange();
    ordinals = range.getOrdinals();
    dropDown.getList().removeAllItems();
    for (int i = 0; i < ordinals.length; ++i)
    {
      dropDown.getList().addItem(range.getDisplayTag(ordinals[i], cx));
      if (ordinals[i] == e.getEnum().getOrdinal()) dropDown.setSelectedIndex(i);
    }
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    int i = dropDown.getSelectedIndex();
    return i < 0 ? value : ((BLonEnum)value).make(ordinals[i]);
  }

  public BListDropDown getDropDown() { return dropDown; }

  private final BListDropDown dropDown;
  private int[] ordinals;
}
