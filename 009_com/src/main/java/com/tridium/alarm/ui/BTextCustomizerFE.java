/*
 * Edits a BTextCustomizer through two sub-editors side by side: a frozen-enum editor for the text
 * operation and a string editor for the text format. Loading pushes the customizer's op and its
 * format's pattern string into the sub-editors and applies each slot's read-only flag. Their
 * action and modified events are passed on as this editor's own. Saving writes the edited op, and
 * a BFormat built from the edited string, back into the customizer passed in and returns that same
 * object.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.BTextCustomizer;
import com.tridium.alarm.BTextOp;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.fieldeditors.BStringFE;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.BFormat;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BTextCustomizerFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextCustomizerFE.class);


  protected void doSetReadonly(boolean readonly)
  {
    // Applies to both sub-editors at once; the next load resets each one from its slot's flag.
    opFE.setReadonly(readonly);
    formatFE.setReadonly(readonly);
  }
  

  protected void doLoadValue(BObject value, Context cx)
  {
    BTextCustomizer custom = (BTextCustomizer)value;

    opFE.loadValue(custom.getOp(), cx);
    formatFE.loadValue(BString.make(custom.getText().getFormat()), cx);
    
    // The first load builds the grid and links the sub-editors; later loads reuse them.
    if (opFE.getParent() == null)
    {
      BGridPane gp = new BGridPane(2);
      gp.add("c0", opFE);
      gp.add("c1", formatFE);
      setContent(gp);

      linkTo(opFE, BFrozenEnumFE.actionPerformed, actionPerformed);
      linkTo(formatFE, BStringFE.actionPerformed, actionPerformed);

      linkTo(opFE, BFrozenEnumFE.pluginModified, setModified);
      linkTo(formatFE, BStringFE.pluginModified, setModified);
    }
    
    // Per-slot flags let one part stay editable while the other is locked.
    opFE.setReadonly(Flags.isReadonly(custom, BTextCustomizer.op));
    formatFE.setReadonly(Flags.isReadonly(custom, BTextCustomizer.text));
  }

  protected BObject doSaveValue(BObject old, Context cx)
    throws Exception
  {
    BTextCustomizer custom = (BTextCustomizer)old;

    BTextOp op = (BTextOp)opFE.saveValue();
    BString format = (BString)formatFE.saveValue();

    // The old customizer is changed in place and returned rather than copied.
    custom.setOp(op);
    custom.setText(BFormat.make(format.toString()));

    return custom;
  }
  
  BFrozenEnumFE opFE = new BFrozenEnumFE();
  BStringFE formatFE = new BStringFE();
  
}
