package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BToggleButton;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BBooleanFE edits a BBoolean in a check box; its text is the
 * context's trueText/falseText facet for the current state, if given.
 */
public class BBooleanFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanFE.class);

  public BBooleanFE()
  {
    check = new BCheckBox();
    // A click both marks the editor modified and passes the action on as the editor's own
    // actionPerformed.
    linkTo(null, check, BToggleButton.actionPerformed, setModified);
    linkTo(null, check, BToggleButton.actionPerformed, actionPerformed);
    setContent(check);
  }

  protected void doSetReadonly(boolean readonly)
  {
    check.setEnabled(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    boolean b = ((BBoolean)value).getBoolean();
    check.setSelected(b);
    // The text starts empty, so a null context, no facets or a missing facet leaves a bare check
    // box. The text is set only on load, so clicking does not switch it to the other facet's text.
    String text = "";
    if (cx != null)
    {
      BFacets f = cx.getFacets();
      if (f != null) text = f.gets(b ? BFacets.TRUE_TEXT : BFacets.FALSE_TEXT, "");
    }
    check.setText(text);
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    // The passed value is ignored; only the box state counts.
    return BBoolean.make(check.getSelected());
  }

  BCheckBox check;
}
