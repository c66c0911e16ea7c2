package javax.baja.workbench.fieldeditor;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbEditor;

/**
 * BWbFieldEditor edits one value (a property, a facet, a link's
 * endpoints...) in a small widget.  makeFor picks the first field
 * editor agent registered on the value's type.
 */
public abstract class BWbFieldEditor
  extends javax.baja.workbench.BWbPlugin
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbFieldEditor.class);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BWbFieldEditor makeFor(BObject value) { return makeFor(value, null); }

  /**
   * Make the field editor for the value (the one that the context's facets
   * name as "fieldEditor", else the first field editor agent on its type;
   * for a struct or component with none, its own toString in a readonly
   * editor), loaded with the value.  Null if there is none.
   */
  public static BWbFieldEditor makeFor(BObject value, Context cx)
  {
    BWbFieldEditor fe = make(value, cx);
    // Only an editor that was found gets loaded; null is passed through.
    if (fe != null) fe.loadValue(value, cx);
    return fe;
  }

  /**
   * Make the field editor for the value without loading it.
   */
  public static BWbFieldEditor make(BObject value, Context cx)
  {
    // the field editor that the facets of the context name, when it is installed
    String named = cx == null || cx.getFacets() == null ? null : cx.getFacets().gets(BFacets.FIELD_EDITOR, null);
    // A named editor that cannot be made, or is not a field editor, is skipped without a report,
    // and the agents are tried instead.
    if (named != null)
    {
      try { return (BWbFieldEditor)Sys.getType(named).getInstance(); }
      catch (Exception e) { }
    }
    // The agents are tried in order, and the first one that is a field editor wins.
    AgentList agents = value.getAgents(cx);
    for(int i=0; i<agents.size(); ++i)
    {
      AgentInfo a = agents.get(i);
      try
      {
        // The type is resolved from its type spec; agents that are not field editors are passed
        // over.
        Type t = Sys.getType(a.getAgentType().getTypeSpec().toString());
        if (!t.is(TYPE)) continue;
        return (BWbFieldEditor)a.getInstance();
      }
      catch(RuntimeException e)
      {
        // an agent whose module is missing: try the next
      }
    }
    // Neither a named editor nor a field editor agent was found.
    return null;
  }

////////////////////////////////////////////////////////////////
// Dialog
////////////////////////////////////////////////////////////////

  /**
   * Edit the value of the link's source property in a dialog: returns
   * the saved value, or null if the user cancelled or it has no editor.
   */
  public static BObject dialog(BWidget owner, String title, BLink link)
  {
    BComplex parent = link.getSourceComponent();
    // A link with no source component, or with no value in its source slot, returns null without
    // opening a dialog.
    BValue value = parent == null ? null : parent.get(link.getSourceSlotName());
    if (value == null) return null;
    return dialog(owner, title, value, null);
  }

  /**
   * Edit the value in a modal Ok/Cancel dialog: returns the saved value,
   * or null if the user cancelled or the value has no editor.
   */
  public static BObject dialog(BWidget owner, String title, BObject value)
  {
    return dialog(owner, title, value, null);
  }

  /**
   * Edit the value in a modal Ok/Cancel dialog: returns the saved value,
   * or null if the user cancelled or the value has no editor.
   */
  public static BObject dialog(BWidget owner, String title, BObject value, Context cx)
  {
    BWbFieldEditor fe = makeFor(value, cx);
    if (fe == null) return null;
    // The dialog is modal, so this returns only once the user closes it; anything but OK counts as
    // cancel.
    int r = BDialog.open(owner, title, fe, BDialog.OK_CANCEL);
    if (r != BDialog.OK) return null;
    try
    {
      // A value that fails to save is reported to the user and treated like a cancel.
      return fe.saveValue(cx);
    }
    catch(Exception e)
    {
      BDialog.error(owner, title, e.toString(), e);
      return null;
    }
  }
}
