/*
 * Builds a Workbench editor for an SNMP agent default value: an auto-set checkbox above a child
 * editor for the wrapped value, in a two-column grid. The child editor is chosen by makeFor from
 * the first loaded value, linked and added to the grid once, then reused on later loads. Enabled
 * and read-only changes on this editor are passed to the checkbox and the child editor. A toggle
 * bound to the checkbox makes the child editor read-only while auto-set is checked. doSaveValue
 * writes the child's value and the checkbox state back into the same object.
 */
package com.tridium.snmp.plugins;

import com.tridium.snmp.datatypes.BSnmpAgentDefaultValue;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BSnmpAgentDefaultValuePlugin extends BWbFieldEditor
{
////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpAgentDefaultValuePlugin.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
//Constructors
////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BSnmpAgentDefaultValuePlugin()
  {
    // autoSetToggle is created by its field initializer, which runs before this constructor body.
    isAutoSet.setCommand(autoSetToggle, false, false);
    editPane = new BGridPane(2);
    editPane.setHalign(BHalign.left);
    setContent(editPane);
  }

////////////////////////////////////////////////////////////////
//Enabled
////////////////////////////////////////////////////////////////

  public void setEnabled(boolean enabled)
  {

    // The enabled state is passed down so the checkbox and value editor follow this editor.
    super.setEnabled(enabled);
    isAutoSet.setEnabled(enabled);
    // valueEditor is null until the first load, which gives it this state.
    if (valueEditor != null)
      valueEditor.setEnabled(enabled);
  }

  protected void doSetReadonly(boolean readonly)
  {

    super.doSetReadonly(readonly);
    // Read-only is shown by disabling the checkbox and the value editor, not by marking them
    // read-only.
    isAutoSet.setEnabled(!readonly);
    if (valueEditor != null)
      valueEditor.setEnabled(!readonly);
    
  }

//////////////////////////////////////////////////////////////////
// Rule
//////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject obj, Context cx)
    throws Exception
  {
    BSnmpAgentDefaultValue sadv = (BSnmpAgentDefaultValue) obj;

    BObject e = sadv.getValue();

    if (valueEditor == null)
    {
      // The editor type is picked from the first loaded value and kept for later loads.
      valueEditor = BWbFieldEditor.makeFor(e);
      // This also applies a doSetReadonly call made before any load.
      valueEditor.setEnabled(isEnabled() && !isReadonly());
      // The child's modified and action events are forwarded to this editor, and toggling auto-set
      // marks it modified.
      linkTo("lk0",valueEditor,BWbFieldEditor.pluginModified,setModified);
      linkTo("lk1",valueEditor,BWbFieldEditor.actionPerformed,actionPerformed);
      linkTo("lk2",isAutoSet,BCheckBox.selected,setModified);

      editPane.add("autoSet",isAutoSet);
      editPane.add("editor",valueEditor);
    }

    valueEditor.loadValue(e,cx);
    // The checkbox is set after the value editor has been created and loaded.
    isAutoSet.setSelected(sadv.getAutoSet());
  }

  protected BObject doSaveValue(BObject obj, Context cx)
    throws Exception
  {
    BSnmpAgentDefaultValue sadv = (BSnmpAgentDefaultValue) obj;

    // A load must come first, because valueEditor is created in doLoadValue.
    BValue val0 = (BValue)valueEditor.saveValue(cx);

    // The value is written to the property that getValueProperty names, then auto-set is stored as
    // a BBoolean; the same object is returned.
    sadv.set(sadv.getValueProperty(), val0, cx);
    sadv.set(BSnmpAgentDefaultValue.autoSet, BBoolean.make(isAutoSet.isSelected()), cx);

    return sadv;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  BWbFieldEditor valueEditor;
  BGridPane editPane;
  BCheckBox isAutoSet = new BCheckBox(lex.getText("agentDefaultPlugin.strings.autoSet"));
  private static final UiLexicon lex = new UiLexicon(BSnmpAgentDefaultValuePlugin.class);
  /**
   * lex is static, so it is initialized before this and the checkbox initializer above it run.
   */
  AutoSetToggle autoSetToggle = new AutoSetToggle(this, this);

  // Inner classes
  static class AutoSetToggle extends ToggleCommand
  {
    private final BSnmpAgentDefaultValuePlugin owner;

    AutoSetToggle(BSnmpAgentDefaultValuePlugin owner, BWidget widget)
    {
      super(widget, "autoSet");

      this.owner = owner;
    }

    /**
     * Checking auto-set makes the value editor read-only and unchecking makes it editable; before
     * the first load there is no editor to change.
     */
    public void setSelected(boolean newVal)
    {

      super.setSelected(newVal);
      if (owner.valueEditor != null)
        owner.valueEditor.setReadonly(newVal);
    }
  }
}
