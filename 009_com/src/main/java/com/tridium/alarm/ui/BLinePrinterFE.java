/*
 * Edits a BDynamicEnum that names a line printer by wrapping a BDynamicEnumFE and passing its
 * modified event on as this editor's modified event. On load it climbs the widget parents to the
 * nearest BWbEditor, takes that editor's current value as a BLinePrinterRecipient and asks it to
 * load its printers, once per editor instance. On save it defers to the inner editor; when that
 * throws NumberFormatException, the typed text becomes a new tag appended to the enum's range.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.print.BLinePrinterRecipient;
import com.tridium.workbench.fieldeditors.BDynamicEnumFE;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BLinePrinterFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLinePrinterFE.class);

  public BLinePrinterFE()
  {
    setContent(printerFE=new BDynamicEnumFE());
    linkTo("l1", printerFE, BDynamicEnumFE.pluginModified, setModified);
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    // Kept so doSaveValue can rebuild the range from the tags this value already had.
    printersEnum = (BDynamicEnum) value;

    BComplex parent = getParent();
    while((parent!=null) && !(parent instanceof BWbEditor))
      parent = parent.getParent();

    BLinePrinterRecipient lpr = null;

    if(parent != null)
      lpr = (BLinePrinterRecipient)((BWbEditor)parent).getCurrentValue();

    // Load the printers only once
    if(!loaded)
    {
      lpr.loadPrinters();
      loaded = true;
    }

    printerFE.loadValue(value, cx);
  }

  protected BObject doSaveValue(BObject old, Context cx)
    throws Exception
  {
    try
    {
      return printerFE.saveValue(old, cx);
    }
    catch(NumberFormatException invalidsel)
    {
      // If user has entered new printer value (not from list), create a new
      // dynamic enum and add new printer to range.

      BTextDropDown dd = (BTextDropDown)printerFE.getContent();
      String entered = dd.getText();

      // Add new printer to existing enum
      int[] ordinals = printersEnum.getRange().getOrdinals();
      // Existing tags are copied in ordinal order and the typed entry goes in the last slot, one
      // past them.
      String[] newtags = new String[ordinals.length+1];
      for(int i=0; i<ordinals.length; i++)
        newtags[i] = printersEnum.getRange().getTag(ordinals[i]);

      // Text typed in the drop-down is escaped with SlotPath.escape so that names with characters
      // not allowed in slot names can still serve as tags.
      newtags[ordinals.length] = SlotPath.escape(entered);
      BEnumRange range = BEnumRange.make(newtags);

      // The result selects ordinals.length, the index of the appended tag; with old ordinals 0 and
      // 1 the new tag sits at index 2 and the returned enum selects 2.
      return BDynamicEnum.make(ordinals.length, range);
    }
  }
  
  private BDynamicEnumFE printerFE;
  private BDynamicEnum printersEnum;
  /**
   * Held per editor instance, so an editor that is loaded again does not ask the recipient to
   * reload its printers.
   */
  private boolean loaded = false;
}
