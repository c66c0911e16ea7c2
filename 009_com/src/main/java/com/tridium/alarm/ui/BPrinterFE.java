/*
 * Edits a printer name as a string through an editable drop-down that lists the printers of the
 * enclosing BPrinterRecipient. Loading a value sets the text and refills the list. list() climbs
 * to the nearest BWbEditor parent, takes its current value as the recipient and turns each slot of
 * its printers vector into a string. Saving returns the drop-down text as a BString, so a name
 * typed by hand is kept even when it is not in the list. The options array filled on load is what
 * saveName compares against.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.print.BPrinterRecipient;

import javax.baja.gx.BImage;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BPrinterFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPrinterFE.class);

  public BPrinterFE()
  {
    setContent(field);
    // Value changes mark the editor modified, and the drop-down's action is passed on as this
    // editor's action.
    linkTo("la", field, BTextDropDown.valueModified, setModified);
    linkTo("lb", field, BTextDropDown.actionPerformed, actionPerformed);
  }

  /**
   * Make in place editor readonly.
   */
  protected void doSetReadonly(boolean readonly)
  {
    // Read-only mode blocks both typing and opening the list.
    field.getEditor().setEditable(!readonly);
    field.setDropDownEnabled(!readonly);
  }


  protected void doLoadValue(BObject value, Context cx)
  {
    String s = value.toString();
    loadName(s);
  }

  protected String[] list()
  {
    BPrinterRecipient lpr = null;

    BComplex parent = getParent();
    while((parent!=null) && !(parent instanceof BWbEditor))
      parent = parent.getParent();

    if(parent != null)
      lpr = (BPrinterRecipient)((BWbEditor)parent).getCurrentValue();

    // With no BWbEditor ancestor, or with a null current value, an empty array is returned and the
    // drop-down has no entries.
    if(lpr != null)
    {
      BVector com = lpr.getPrinters();
      Slot[] slots = com.getSlotsArray();
      String[] items = new String[slots.length];
      // Each slot of the printers vector is read as a property, and its value's toString becomes
      // one entry.
      for(int j=0; j<items.length; j++)
        items[j] = com.get(slots[j].asProperty()).toString();
      return items;
    }

    return new String[0];
  }

  public void loadName(String value)
  {
    // The text is set before the list is filled, so the loaded value shows even if it matches no
    // printer.
    field.setText(value);

    field.getList().removeAllItems();
    options = list();
    String trimmedValue = null;

    if(options!=null)
    {
      for(int i=0; i<options.length; i++)
      {
        if(options[i].equals(value))
          trimmedValue = options[i];

        // Every entry gets the standard print icon.
        field.getList().addItem(BImage.make(BIcon.std("print.png")), options[i]);
      }
    }

    if(trimmedValue!=null) field.setText(trimmedValue);
  }

  protected BObject doSaveValue(BObject old, Context cx)
  {
    return BString.make(saveName());
  }

  public String saveName()
  {
    String v = field.getText();

    for(int i=0; i<options.length; i++)
    {
      if(options[i].equals(v))
      {
        v = options[i];
        break;
      }
    }

    return v;
  }

  BTextDropDown field = new BTextDropDown("", 20, true);
  String[] options;
}
