/*
 * Combo box of BUnit values, filled either from a UnitDatabase.Quantity or from an explicit unit
 * array; the constructors taking a Lexicon wrap the current renderer so units are displayed
 * through it.
 */
package com.tridium.eas.ui.widgets;

import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;
import javax.swing.DefaultComboBoxModel;

public class UnitComboBox extends EasComboBox
{
  private UnitDatabase.Quantity measure = null;

  public UnitComboBox()
  { super(); }


  public UnitComboBox(Lexicon lex)
  {
    super();
    this.lex = lex;
    setRenderer(new EasComboBoxRenderer(getRenderer(),lex));
  }

  public UnitComboBox(UnitDatabase.Quantity newMeasure)
  { super(); setMeasure(newMeasure); }

  public UnitComboBox(UnitDatabase.Quantity newMeasure, Lexicon lex)
  {
    this(newMeasure);
    this.lex = lex;
    setRenderer(new EasComboBoxRenderer(getRenderer(),lex));
    
  }

  public UnitComboBox(BUnit[] newUnits)
  { super(); setUnits(newUnits); }
  
  public UnitComboBox(BUnit[] newUnits, Lexicon lex)
  {
    this(newUnits);
    this.lex = lex;
    setRenderer(new EasComboBoxRenderer(getRenderer(),lex));
  }

  public void setMeasure(UnitDatabase.Quantity newMeasure)
  {
    // Units are reloaded only when the quantity names differ or either side is null, so re-setting
    // a same-named quantity keeps the list and selection; setting null keeps the list but clears
    // the measure.
    if ( measure == null
    || newMeasure == null
    || ! newMeasure.getName().equals(measure.getName()) )
    {
      // setUnits clears measure, so the assignment has to follow it.
      if (newMeasure != null) setUnits(newMeasure.getUnits());
      measure = newMeasure;
    }
  }

  public UnitDatabase.Quantity getMeasure()
  { return measure; }

  public void setUnits(BUnit[] units)
  {
    final DefaultComboBoxModel dcbm = (DefaultComboBoxModel) getModel();
    // An explicit unit list means no quantity, so getMeasure returns null afterwards.
    measure = null;
    dcbm.removeAllElements();
    for (int i=0; i<units.length; i++) dcbm.addElement(units[i]);
  }

  public void setSelectedUnit(BUnit unit)
  { super.setSelectedItem(unit); }

  /**
   * Casts, so any non-BUnit value throws ClassCastException.
   */
  public void setSelectedItem(Object object)
  { setSelectedUnit((BUnit) object); }

  public BUnit getSelectedUnit()
  { return (BUnit) getSelectedItem(); }

  /**
   * Returns the literal string "null" when no unit is selected.
   */
  public String getSelectedUnitId()
  { return getSelectedUnit() == null ? "null" : getSelectedUnit().getUnitName(); }
}
