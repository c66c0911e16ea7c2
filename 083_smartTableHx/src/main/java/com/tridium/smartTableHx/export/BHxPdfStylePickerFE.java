/*
 * Hx field editor that picks a component by name, handing the superclass one shared picker, made
 * from BPdfStylePickerFE's type, through getPicker.
 */
package com.tridium.smartTableHx.export;

import com.tridium.smartTableHx.fieldeditors.BHxComponentNamePickerFE;
import com.tridium.workbench.fieldeditors.BComponentNamePickerFE;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * HxFieldEditor for a PdfStyle object
 *
 */

public class BHxPdfStylePickerFE extends BHxComponentNamePickerFE
{
  public static final BHxPdfStylePickerFE INSTANCE = new BHxPdfStylePickerFE();
  public static final Type TYPE = Sys.loadType(BHxPdfStylePickerFE.class);

  public Type getType() { return TYPE; }

  public BComponentNamePickerFE getPicker()
  {
    return picker;
  }

  /**
   * Created once when the class loads; every getPicker call returns this same picker.
   */
  public static final BComponentNamePickerFE picker = (BComponentNamePickerFE)BPdfStylePickerFE.TYPE.getInstance();
}
