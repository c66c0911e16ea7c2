/*
 * Edits a rollover value as a double editor placed next to an "unspecified" check box, both held
 * in a three-column grid. The check box drives a NullToggle, which makes the double editor
 * readonly while the box is checked or while this editor is readonly. Loading copies the stored
 * double and the unspecified flag into the two widgets. Saving writes them back into the same
 * BRolloverValue it is given and returns that object, so the caller's instance is changed in
 * place. A change in either widget fires setModified.
 */
package com.tridium.history.ui;

import javax.baja.history.BRolloverValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BRolloverValueFE
  extends BWbFieldEditor
{
  public static final Type TYPE = Sys.loadType(BRolloverValueFE.class);

  private static final Lexicon lex = Lexicon.make("history");

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BRolloverValueFE()
  {
    // isNull must exist before the next lines give it a command and link it, so it is created
    // first.
    createIsNull();

    nullToggle = new NullToggle(this);
    // Ties the check box to the toggle, whose setSelected override keeps the value editor's
    // readonly state in step with the box.
    isNull.setCommand(nullToggle, false, false);

    // use a GridPane to hold the null toggle and the edit control
    editPane = new BGridPane(3);

    // left justify the field editor
    editPane.setHalign(BHalign.left);

    // create the default BDouble editor
    valueEditor = makeFor(BDouble.DEFAULT);

    // makeFor picks the editor registered for BDouble, and its pluginModified and actionPerformed
    // events are forwarded so edits in it mark this editor modified.
    linkTo("lk0", valueEditor, pluginModified, setModified);
    linkTo("lk1", valueEditor, actionPerformed, actionPerformed);
    // Checking or unchecking "unspecified" is also a modification of the value.
    linkTo("lk2", isNull, BCheckBox.selected, setModified);

    // set the order of the widgets
    editPane.add("null", isNull);
    editPane.add("editor", valueEditor);

    setContent(editPane);
  }

  private final void createIsNull()
  {
    isNull = new BCheckBox(lex.getText("rollover.unspecified"));
  }

////////////////////////////////////////////////////////////////
// BIFace
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean b)
  {
    isNull.setEnabled(!b);
    valueEditor.setReadonly(b);
  }

  /**
   * Load the value
   */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BRolloverValue rolloverValue = (BRolloverValue)value;
    // The rollover's double is wrapped as a BDouble so the generic double editor can load it.
    BDouble bd = BDouble.make(rolloverValue.getValue());
    valueEditor.loadValue(bd, cx);
    isNull.setSelected(rolloverValue.getUnspecified());
  }
  /**
   * Get the new value
   */
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    BRolloverValue rolloverValue = (BRolloverValue)value;
    // The cast relies on valueEditor having been made for BDouble in the constructor.
    BDouble bd = (BDouble)valueEditor.saveValue(cx);
    BBoolean bb = BBoolean.make(isNull.isSelected());
    rolloverValue.set(BRolloverValue.value, bd, cx);
    rolloverValue.set(BRolloverValue.unspecified, bb, cx);
    // The argument itself is returned after both slots are set with the context, not a new
    // BRolloverValue.
    return value;
  }

  protected BGridPane editPane;
  protected BCheckBox isNull;
  protected BWbFieldEditor valueEditor;

  /**
   * Makes the value editor readonly while the value is unspecified.
   */
  class NullToggle extends ToggleCommand
  {
    NullToggle(BWidget target)
    {
      super(target, "null");
    }

    public void setSelected(boolean state)
    {
      super.setSelected(state);
      // The toggle is created before valueEditor in the constructor, so a selection change that
      // early must not touch the editor.
      if (valueEditor != null)
      {
        // For example, checking the box on an editable editor gives true || false, so the value
        // editor becomes readonly; unchecking it gives false || false and makes it editable again.
        valueEditor.setReadonly(state || BRolloverValueFE.this.isReadonly());
      }
    }
  }

  protected NullToggle nullToggle;
}
