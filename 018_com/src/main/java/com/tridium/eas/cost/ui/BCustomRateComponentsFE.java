/*
 * Edits a BCustomRateComponents bit mask as four check boxes in a two-column grid, one per rate
 * component type, labelled from the "eas" lexicon. Loading maps bits 1, 2, 4 and 8 onto the boxes
 * in order, and saving rebuilds the mask from the boxes alone. Each box's actionPerformed is
 * linked to setModified, so any toggle marks the editor as changed.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.BCustomRateComponents;
import com.tridium.eas.cost.rate.components.PeakChargePerDay;
import com.tridium.eas.cost.rate.components.PercentageFeePerUnit;
import com.tridium.eas.cost.rate.components.ScheduledFixedFee;
import com.tridium.eas.cost.rate.components.TwelveMonthRatchet;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BCustomRateComponentsFE extends BWbFieldEditor {

  /**
   * All four boxes follow the read-only flag together.
   */
  protected void doSetReadonly(boolean readonly)
  {
    peakChargePerDay.       setEnabled(!readonly);
    percentageFeePerUnit.   setEnabled(!readonly);
    scheduledFixedFee.      setEnabled(!readonly);
    twelveMonthRatchet.     setEnabled(!readonly);
  }

  protected void doLoadValue(BObject value, Context context)
  {
    BCustomRateComponents bits = (BCustomRateComponents)value;

    // Example: a mask of 5 (binary 0101) ticks peakChargePerDay and scheduledFixedFee and clears
    // the other two boxes.
    peakChargePerDay.       setSelected((bits.getBits()&1)      !=0);
    percentageFeePerUnit.   setSelected((bits.getBits()&2)      !=0);
    scheduledFixedFee.      setSelected((bits.getBits()&4)      !=0);
    twelveMonthRatchet.     setSelected((bits.getBits()&8)      !=0);
  }

  protected BObject doSaveValue(BObject value, Context context)
  {
    // Starts from zero and ignores the incoming value, so the saved mask holds only these four
    // bits; ticking the first and fourth boxes gives 1 | 8 = 9.
    int bits = 0;

    if (peakChargePerDay.   isSelected()) bits |= 1;
    if (percentageFeePerUnit.isSelected())bits |= 2;
    if (scheduledFixedFee.  isSelected()) bits |= 4;
    if (twelveMonthRatchet. isSelected()) bits |= 8;

    return BCustomRateComponents.make(bits);
  }

  /**
   * The labels are resolved once, when the class loads, from each component type's lexicon entry.
   */
  static final Lexicon lex = Lexicon.make("eas");

  static final String peakChargePerDayText = lex.getText(PeakChargePerDay.TYPE);
  static final String percentageFeePerUnitText = lex.getText(PercentageFeePerUnit.TYPE);
  static final String scheduledFixedFeeText = lex.getText(ScheduledFixedFee.TYPE);
  static final String twelveMonthRatchetText = lex.getText(TwelveMonthRatchet.TYPE);

  private BCheckBox peakChargePerDay          = null;
  private BCheckBox percentageFeePerUnit      = null;
  private BCheckBox scheduledFixedFee         = null;
  private BCheckBox twelveMonthRatchet        = null;

  public BCustomRateComponentsFE()
  {
    // Two columns, so the four boxes fall into two rows of two.
    BGridPane gridPane = new BGridPane(2);

    gridPane.add("c0",peakChargePerDay          = new BCheckBox(peakChargePerDayText), null);
    gridPane.add("c1",percentageFeePerUnit      = new BCheckBox(percentageFeePerUnitText), null);
    gridPane.add("c2",scheduledFixedFee         = new BCheckBox(scheduledFixedFeeText), null);
    gridPane.add("c3",twelveMonthRatchet        = new BCheckBox(twelveMonthRatchetText), null);

    setContent(gridPane);

    // Every box click fires setModified, which lets the editor know its value has changed and
    // needs saving.
    linkTo("lk0",peakChargePerDay,        BCheckBox.actionPerformed,setModified);
    linkTo("lk1",percentageFeePerUnit,    BCheckBox.actionPerformed,setModified);
    linkTo("lk2",scheduledFixedFee,       BCheckBox.actionPerformed,setModified);
    linkTo("lk3",twelveMonthRatchet,      BCheckBox.actionPerformed,setModified);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCustomRateComponentsFE.class);

}
