/*
 * Edits an integer precision value through a two-entry drop-down, where the second entry stands
 * for 64 and the first for 32. Loading selects the second entry only for exactly 64 and the first
 * for anything else. Saving turns the selection back into 32 or 64, so a loaded value such as 16
 * saves back as 32. The constructor fills the list in that order before linking the drop-down's
 * modify and action events to the editor's own.
 */
package com.tridium.history.ui;

import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextDropDown;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BPrecisionFE
  extends BWbFieldEditor
{
  public static final Type TYPE = Sys.loadType(BPrecisionFE.class);

  private static final Lexicon lex = Lexicon.make("history");

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BPrecisionFE()
  {
    // The order of these two items fixes the indices that doLoadValue and doSaveValue use: 0 for
    // 32 bit and 1 for 64 bit.
    combo.getList().addItem(lex.getText("precision.32bit"));
    combo.getList().addItem(lex.getText("precision.64bit"));

    setContent(combo);
    // Forwarding the drop-down's valueModified to setModified is what marks the editor dirty when
    // the user picks another entry.
    linkTo("lk0", combo, BTextDropDown.valueModified, setModified);
    linkTo("lk1", combo, BTextDropDown.actionPerformed, actionPerformed);
  }

////////////////////////////////////////////////////////////////
// BIFace
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean b)
  {
    combo.setDropDownEnabled(!b);
  }

  /**
   * Select the 64 bit entry for a value of 64, otherwise the 32 bit entry.
   */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BInteger i = (BInteger)value;

    if (i.getInt() == 64)
    {
      combo.setSelectedIndex(1);
    }
    else
    {
      combo.setSelectedIndex(0);
    }
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // Any selection other than index 1, including -1 when nothing is selected, yields 32.
    if (combo.getSelectedIndex() == 1)
    {
      return BInteger.make(64);
    }
    else
    {
      return BInteger.make(32);
    }
  }

  /**
   * This initializer runs before the constructor body, so combo already exists when the
   * constructor fills and links it.
   */
  private BListDropDown combo = new BListDropDown();
}
