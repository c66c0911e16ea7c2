/*
 * Field editor that shows the low eight bits of a BHolidayBits value as eight checkboxes labelled
 * 1 to 8. Loading sets box n from bit n-1, and saving packs the checked boxes into a new value.
 * Each box's actionPerformed is linked to setModified, so clicking a box marks the editor as
 * changed.
 */
package com.tridium.ak255.ui;

import com.tridium.ak255.components.BHolidayBits;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BHolidayBitsFE
  extends BWbFieldEditor
{

  public Type getType() { return TYPE; }

  /**
   * Subclasses must override to either enable or
   * disable the editor based on the parameter.
   */
  protected void doSetReadonly(boolean readonly)
  {
    // Read-only turns every box off for input and editable turns them back on.
    h1.setEnabled(!readonly);
    h2.setEnabled(!readonly);
    h3.setEnabled(!readonly);
    h4.setEnabled(!readonly);
    h5.setEnabled(!readonly);
    h6.setEnabled(!readonly);
    h6.setEnabled(!readonly);
    h7.setEnabled(!readonly);
    h8.setEnabled(!readonly);
  }

  /**
   * Subclasses override to load and display a value.
   */
  protected void doLoadValue(BObject arg, Context cx)
  {
    // The cast requires a BHolidayBits; any other value throws ClassCastException.
    BHolidayBits val = (BHolidayBits)arg;
    // Box 1 reads mask 0x01 and each later box the next bit, up to box 8 at 0x80. For example,
    // bits 0x05 checks boxes 1 and 3 and clears the rest.
    h1.setSelected((val.getBits() & 0x01) != 0);
    h2.setSelected((val.getBits() & 0x02) != 0);
    h3.setSelected((val.getBits() & 0x04) != 0);
    h4.setSelected((val.getBits() & 0x08) != 0);
    h5.setSelected((val.getBits() & 0x10) != 0);
    h6.setSelected((val.getBits() & 0x20) != 0);
    h7.setSelected((val.getBits() & 0x40) != 0);
    h8.setSelected((val.getBits() & 0x80) != 0);
  }

  /**
   * Subclasses override to save and return a value.
   */
  protected BObject doSaveValue(BObject existing, Context cx)
  {
    // Starts from zero and ignores existing, so any bit above 0x80 in the loaded value is not
    // kept.
    int newVal = 0;
    newVal |= (h1.isSelected() ? 0x01 : 0);
    newVal |= (h2.isSelected() ? 0x02 : 0);
    newVal |= (h3.isSelected() ? 0x04 : 0);
    newVal |= (h4.isSelected() ? 0x08 : 0);
    newVal |= (h5.isSelected() ? 0x10 : 0);
    newVal |= (h6.isSelected() ? 0x20 : 0);
    newVal |= (h7.isSelected() ? 0x40 : 0);
    newVal |= (h8.isSelected() ? 0x80 : 0);
    // Example: with only boxes 2 and 8 checked, newVal is 0x02 | 0x80 = 0x82.
    return BHolidayBits.make(newVal);
  }

  static final String h1Text = "1";
  static final String h2Text = "2";
  static final String h3Text = "3";
  static final String h4Text = "4";
  static final String h5Text = "5";
  static final String h6Text = "6";
  static final String h7Text = "7";
  static final String h8Text = "8";

  public static final Type TYPE = Sys.loadType(BHolidayBitsFE.class);

  private BCheckBox h1;
  private BCheckBox h2;
  private BCheckBox h3;
  private BCheckBox h4;
  private BCheckBox h5;
  private BCheckBox h6;
  private BCheckBox h7;
  private BCheckBox h8;

  /**
   * Fields h1 to h8 are assigned inside the layout calls, so they exist before the links below
   * refer to them.
   */
  public BHolidayBitsFE()
  {
    // layout
    BGridPane pane = new BGridPane(8);
    // The grid has eight columns, so the eight boxes sit side by side in one row, cells c0 to c7.
    pane.add("c0", (h1 = new BCheckBox(h1Text)), null);
    pane.add("c1", (h2 = new BCheckBox(h2Text)), null);
    pane.add("c2", (h3 = new BCheckBox(h3Text)), null);
    pane.add("c3", (h4 = new BCheckBox(h4Text)), null);
    pane.add("c4", (h5 = new BCheckBox(h5Text)), null);
    pane.add("c5", (h6 = new BCheckBox(h6Text)), null);
    pane.add("c6", (h7 = new BCheckBox(h7Text)), null);
    pane.add("c7", (h8 = new BCheckBox(h8Text)), null);
    setContent(pane);

  // link
    linkTo("lkh1", h1, BCheckBox.actionPerformed, setModified);
    // Like lkh1 above, each link calls setModified when its box fires actionPerformed, so the
    // editor knows there is a change to save.
    linkTo("lkh2", h2, BCheckBox.actionPerformed, setModified);
    linkTo("lkh3", h3, BCheckBox.actionPerformed, setModified);
    linkTo("lkh4", h4, BCheckBox.actionPerformed, setModified);
    linkTo("lkh5", h5, BCheckBox.actionPerformed, setModified);
    linkTo("lkh6", h6, BCheckBox.actionPerformed, setModified);
    linkTo("lkh7", h7, BCheckBox.actionPerformed, setModified);
    linkTo("lkh8", h8, BCheckBox.actionPerformed, setModified);
  }

}
