package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BTextDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BDynamicEnumFE edits a BDynamicEnum in an editable drop down of the
 * display tags of the context's "range" facet, or else of the value's
 * range.  It saves the enum of the tag the text names, or else of the
 * ordinal the text is (a text that is neither throws NumberFormatException).
 */
public class BDynamicEnumFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicEnumFE.class);

  public BDynamicEnumFE()
  {
    dropDown = new BTextDropDown(20, true);
    linkTo(null, dropDown, BDropDown.valueModified, setModified);
    linkTo(null, dropDown, BDropDown.actionPerformed, actionPerformed);
    setContent(dropDown);
  }

  protected void doSetReadonly(boolean readonly)
  {
    dropDown.setEnabled(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    BEnum e = (BEnum)value;
    BFacets f = cx == null ? null : cx.getFacets();
    // The facet is used only if it is a BEnumRange; anything else falls back to the value's own
    // range.
    Object r = f == null ? null : f.get(BFacets.RANGE);
    // Kept so that doSaveValue matches the text against the same range the list was filled from.
    range = r instanceof BEnumRange ? (BEnumRange)r : e.getRange();
    int[] ordinals = range.getOrdinals();
    dropDown.getList().removeAllItems();
    for (int i = 0; i < ordinals.length; ++i)
      dropDown.getList().addItem(range.getDisplayTag(ordinals[i], cx));
    // An ordinal outside the range is shown as its number, which doSaveValue parses back, so it
    // survives a save.
    dropDown.setText(range.isOrdinal(e.getOrdinal()) ? range.getDisplayTag(e.getOrdinal(), cx) : String.valueOf(e.getOrdinal()));
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    String text = dropDown.getText().trim();
    int[] ordinals = range.getOrdinals();
    for (int i = 0; i < ordinals.length; ++i)
      if (text.equals(range.getDisplayTag(ordinals[i], cx)) || text.equals(range.getTag(ordinals[i])))
        return BDynamicEnum.make(ordinals[i], range);
    // Any other text must be an integer. Otherwise NumberFormatException is thrown, not
    // CannotSaveException, and the ordinal saved need not be in the range.
    return BDynamicEnum.make(Integer.parseInt(text), range);
  }

  BTextDropDown dropDown;
  BEnumRange range;
}
