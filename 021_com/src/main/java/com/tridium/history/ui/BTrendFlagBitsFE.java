/*
 * Edits trend flags either as four check boxes, one for each flag bit, or, when readonly, as a
 * text field showing the value's string form. The init field records whether the current check
 * boxes are in place. doSetReadonly clears it and puts in a text field when readonly, and the next
 * editable load builds a new grid of boxes, each linked to setModified. Saving ORs the bit of each
 * checked box into a new flags value, so only these four bits are returned. doSaveValue reads the
 * boxes, so it needs an editable load to have built them first.
 */
package com.tridium.history.ui;

import javax.baja.history.BTrendFlags;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BTrendFlagBitsFE is a field editor for setting TrendFlagBits.
 */
public class BTrendFlagBitsFE
  extends BWbFieldEditor
{
  public static final Type TYPE = Sys.loadType(BTrendFlagBitsFE.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BTrendFlagBitsFE()
  {
    // With init false, the first editable load builds the check boxes.
    resetInit();
  }

////////////////////////////////////////////////////////////////
// BIFace
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  /**
   * Readonly editors show the flags as text; the check boxes are
   * created again on the next editable load.
   */
  protected void doSetReadonly(boolean b)
  {
    // init is cleared for both states, so the next editable load always rebuilds the boxes and
    // replaces any text field left as content.
    resetInit();

    if (b)
      setContent(new BTextField("", 15, false));
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    BTrendFlags flags = (BTrendFlags)value;

    if (isReadonly())
    {
      // The cast depends on doSetReadonly(true) having set a BTextField as the content.
      BTextField readonly = (BTextField)getContent();
      readonly.setText(value.toString());
    }
    else
    {
      // The boxes are built only once between resets of init, and later loads just update their
      // selection.
      if (!init)
        initCheckBoxes();

      start.setSelected(flags.getBit(BTrendFlags.START));
      outOfOrder.setSelected(flags.getBit(BTrendFlags.OUT_OF_ORDER));
      hidden.setSelected(flags.getBit(BTrendFlags.HIDDEN));
      modified.setSelected(flags.getBit(BTrendFlags.MODIFIED));
    }
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    // For example, with start and hidden checked the result is START | HIDDEN, and the other bits
    // stay clear.
    int bits = 0;

    if (start.isSelected())
      bits |= BTrendFlags.START;
    if (outOfOrder.isSelected())
      bits |= BTrendFlags.OUT_OF_ORDER;
    if (hidden.isSelected())
      bits |= BTrendFlags.HIDDEN;
    if (modified.isSelected())
      bits |= BTrendFlags.MODIFIED;

    return BTrendFlags.make(bits);
  }

  /**
   * Enable or disable the check boxes of the bits set in flags.
   */
  public void doSetReadonly(BTrendFlags flags, boolean readonly)
  {
    // An editor in readonly state shows a text field, so the check boxes are left alone.
    if (isReadonly())
      return;

    // Only the boxes whose bits are set in flags are changed; the others keep their enabled state.
    if (flags.getBit(BTrendFlags.START))
      start.setEnabled(!readonly);
    if (flags.getBit(BTrendFlags.OUT_OF_ORDER))
      outOfOrder.setEnabled(!readonly);
    if (flags.getBit(BTrendFlags.HIDDEN))
      hidden.setEnabled(!readonly);
    if (flags.getBit(BTrendFlags.MODIFIED))
      modified.setEnabled(!readonly);
  }

  private final void resetInit()
  {
    init = false;
  }

  private final void initCheckBoxes()
  {
    init = true;

    // The links of the boxes built before are removed, so the new links can take their names.
    if (start != null)
    {
      remove("lkStart");
      remove("lkOutOfOrder");
      remove("lkHidden");
      remove("lkModified");
    }

    // Four columns put all four boxes in a single row.
    BGridPane pane = new BGridPane(4);

    // Each label is the tag that BTrendFlags gives for that bit.
    start = new BCheckBox(BTrendFlags.DEFAULT.getTag(BTrendFlags.START));
    pane.add("c0", start, null);

    outOfOrder = new BCheckBox(BTrendFlags.DEFAULT.getTag(BTrendFlags.OUT_OF_ORDER));
    pane.add("c1", outOfOrder, null);

    hidden = new BCheckBox(BTrendFlags.DEFAULT.getTag(BTrendFlags.HIDDEN));
    pane.add("c2", hidden, null);

    modified = new BCheckBox(BTrendFlags.DEFAULT.getTag(BTrendFlags.MODIFIED));
    pane.add("c3", modified, null);

    setContent(pane);

    linkTo("lkStart", start, BCheckBox.actionPerformed, setModified);
    linkTo("lkOutOfOrder", outOfOrder, BCheckBox.actionPerformed, setModified);
    linkTo("lkHidden", hidden, BCheckBox.actionPerformed, setModified);
    linkTo("lkModified", modified, BCheckBox.actionPerformed, setModified);

  }

  private boolean init;
  private BCheckBox start;
  private BCheckBox outOfOrder;
  private BCheckBox hidden;
  private BCheckBox modified;
}
