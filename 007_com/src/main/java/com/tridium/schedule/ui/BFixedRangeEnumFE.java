/*
 * Field editor that shows an enum value as a drop-down of the display tags in its range and saves
 * the chosen entry back as a BDynamicEnum of that range. Loading fills the list and the ordinals
 * array in the same order, so on save a list index maps straight to an ordinal.
 */
package com.tridium.schedule.ui;

import javax.baja.sys.BDynamicEnum;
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
 * BFixedRangeEnumFE is a combo-box editor for fixed range BEnum properties.
 */
public class BFixedRangeEnumFE
  extends BWbFieldEditor
{
////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFixedRangeEnumFE.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BFixedRangeEnumFE()
  {
    // The combo box must exist before it becomes the content and is linked; its value changes mark
    // the editor modified and its action events are passed on.
    init();
    
    setContent(combo);

    linkTo("lk0", combo, BDropDown.valueModified, setModified);
    linkTo("lk1", combo, BDropDown.actionPerformed, actionPerformed);
  }
  
////////////////////////////////////////////////////////////////
// BWbFieldEditor
////////////////////////////////////////////////////////////////
  
  protected void doSetReadonly(boolean readonly) 
  { 
    combo.setDropDownEnabled(!readonly);
  }
  
  protected void doLoadValue(BObject val, Context cx)
  {
    BEnum e = (BEnum)val;
    range = e.getRange();
    
    // temporary context override
    if (cx != null)
    {
      // A range facet in the context replaces the enum's own range for this load.
      BEnumRange tmp = (BEnumRange)cx.getFacet("range");    
      if (tmp != null) range = tmp;
    }
      
    ordinals = range.getOrdinals();
    populateDropDown(e);
    
    doSetReadonly(isReadonly());
  }

  private final void populateDropDown(BEnum e)
  {
    // If the current ordinal is not in the range, the index stays -1 and no entry is selected.
    int newselect = -1;
    combo.getList().removeAllItems();
    
    for (int i=0; i<ordinals.length; ++i)
    {
      int ordinal = ordinals[i];
      String disp = range.getDisplayTag(ordinal, null);
      combo.getList().addItem(disp);
      if (ordinal == e.getOrdinal()) newselect = i;
    }
    
    // select
    combo.setSelectedIndex(newselect);
  }
  
  protected BObject doSaveValue(BObject old, Context cx)
  {
    int index = combo.getSelectedIndex(); 
    // For example, with ordinals 0, 2 and 5 and the third entry chosen, index 2 gives ordinal 5.
    int ordinal = ordinals[index];
    
    return BDynamicEnum.make(ordinal, range);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private final void init()
  {
    combo = new BListDropDown();
  }
  
  private BListDropDown combo;
  private BEnumRange range; 
  /**
   * Ordinals of range in list order, rebuilt on every load.
   */
  private int[] ordinals;
}
