package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.text.BTextEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BViewQueryFE edits the body of a view query (a view id, optionally
 * followed by "?name=value;..." parameters) held in a BString.
 */
public class BViewQueryFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BViewQueryFE.class);

  public BViewQueryFE()
  {
    field = new BTextField("", 20);
    linkTo(null, field, BTextEditor.textModified, setModified);
    setContent(field);
  }

  protected void doSetReadonly(boolean readonly) { field.setEditable(!readonly); }

  protected void doLoadValue(BObject value, Context cx)
  {
    // The BString's text is shown as it is.
    field.setText(value.toString());
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    // Surrounding spaces are dropped; an empty field saves an empty string.
    return BString.make(field.getText().trim());
  }

  /**
   * The view query text as it goes into an ord ("view:" stays off):
   * the trimmed text, "" when empty.  A text starting with "?" holds
   * only parameters.
   */
  public static String getParamString(String viewQuery)
  {
    // Null reads as "".
    String s = viewQuery == null ? "" : viewQuery.trim();
    // Only one leading "view:" is removed: " view:x?a=1 " gives "x?a=1".
    if (s.startsWith("view:")) s = s.substring("view:".length());
    return s;
  }

  BTextField field;
}
