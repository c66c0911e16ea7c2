/*
 * Shows a tabular thermistor conversion as a bracketed description next to an edit button. The
 * button opens the thermistor table dialog; a non-null result replaces the held conversion,
 * refreshes the label and marks the editor modified, while a null result leaves everything
 * unchanged. Saving returns the held conversion, which is the loaded value unless the dialog
 * replaced it.
 */
package com.tridium.nrio.ui;

import com.tridium.nrio.conv.BNrioTabularThermistorConversion;

import javax.baja.gx.BImage;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BNrioTabularThermistorConvFE
  extends BWbFieldEditor
{
  static BImage buttonIcon = BImage.make("module://icons/x16/edit.png");

public BNrioTabularThermistorConvFE()
  {
    TableCmd cmd = new TableCmd();
    button = new BButton(cmd);
    button.setButtonStyle(BButtonStyle.toolBar);
    desc = new BLabel();

    BGridPane pane = new BGridPane(2);
    pane.add("a", button);
    pane.add("b", desc);
    pane.setStretchColumn(1);
    pane.setColumnAlign(BHalign.fill);

    setContent(pane);
  }

  protected void doSetReadonly(boolean b)
  {
    // Read-only mode only disables the button; the description stays visible.
    button.setEnabled(!b);
  }

  protected void doLoadValue(BObject val, Context cx)
  {
    conversion = (BNrioTabularThermistorConversion)val;
    // For a description "Foo", the label reads "[Foo]".
    desc.setText("["+conversion.getDescription()+']');
  }

  protected BObject doSaveValue(BObject cur, Context cx)
    throws Exception
  {
    return conversion;
  }

  BNrioTabularThermistorConversion conversion;
  BButton button;
  BLabel desc;

  class TableCmd
    extends Command
  {

    public TableCmd()

    {
      super(BNrioTabularThermistorConvFE.this, null, buttonIcon, null, null);
      editor = BNrioTabularThermistorConvFE.this;
    }

    public CommandArtifact doInvoke()
    {
      // The dialog receives the current conversion, and its result decides whether anything
      // changes.
      BNrioTabularThermistorConversion conv = BNrioTabularThermistorDialog.show(editor, editor.conversion);
      if (conv != null)
      {
        editor.conversion = conv;
        editor.desc.setText("["+editor.conversion.getDescription()+']');
        // Marking modified is what lets the new table reach doSaveValue.
        editor.setModified();
      }
      return null;
    }

    final BNrioTabularThermistorConvFE editor;

  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioTabularThermistorConvFE.class);

}
