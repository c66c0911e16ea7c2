/*
 * Field sheet that picks each slot's editor from the slot value alone, with no context.
 */
package com.tridium.smartTableHx.filter;

import com.tridium.smartTableHx.BHxFieldSheet;
import com.tridium.smartTableHx.fieldeditors.BHxSmartDefaultFE;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHxFilterSheet
  extends BHxFieldSheet
{

  public static final BHxFilterSheet INSTANCE = new BHxFilterSheet();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxFilterSheet.class);

////////////////////////////////////////////////////////////////
// Make
////////////////////////////////////////////////////////////////

  public BHxFieldEditor makeFor(
    BComplex complex, 
    Property prop,
    BValue slotValue,
    String slotName,
    HxOp op)
  {
    // Only slotValue is used, and complex, prop, slotName and op are ignored. If makeFor throws,
    // BHxSmartDefaultFE is returned instead of the exception propagating.
    BHxFieldEditor fe = null;
    try
    {
      fe = BHxFieldEditor.makeFor(slotValue,
        null);
    }
    catch(Exception e)
    {
      fe = BHxSmartDefaultFE.INSTANCE;
    }
    return fe;
  }

}
