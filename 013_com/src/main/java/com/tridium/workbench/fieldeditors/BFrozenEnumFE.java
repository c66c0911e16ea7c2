package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BListDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BFrozenEnumFE edits a BFrozenEnum in a drop down of the display
 * tags of its range; it saves the enum of the chosen ordinal.
 */
public class BFrozenEnumFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFrozenEnumFE.class);

  public BFrozenEnumFE()
  {
    dropDown = new BListDropDown();
    linkTo(null, dropDown, BDropDown.valueModified, setModified);
    linkTo(null, dropDown, BListDropDown.listActionPerformed, actionPerformed);
    setContent(dropDown);
  }

  protected void doSetReadonly(boolean readonly)
  {
    // Read-only uses the drop down's own readonly state rather than disabling it.
    dropDown.setReadonly(readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    BEnum e = (BEnum)value;
    range = e.getRange();
    ordinals = range.getOrdinals();
    dropDown.getList().removeAllItems();
    // If the loaded ordinal is not in the range, no index is selected here.
    int selected = -1;
    for (int i = 0; i < ordinals.length; ++i)
    {
      dropDown.getList().addItem(range.getDisplayTag(ordinals[i], cx));
      if (ordinals[i] == e.getOrdinal()) selected = i;
    }
    if (selected >= 0) dropDown.setSelectedIndex(selected);
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    int i = dropDown.getSelectedIndex();
    // With nothing selected, the loaded value is returned unchanged.
    if (i < 0) return value;
    // List index i stands for ordinals[i] as kept at load. Ordinals need not be contiguous: with
    // {0, 5, 9}, index 1 saves ordinal 5.
    return range.get(ordinals[i]);
  }

  BListDropDown dropDown;
  BEnumRange range;
  int[] ordinals;
}
