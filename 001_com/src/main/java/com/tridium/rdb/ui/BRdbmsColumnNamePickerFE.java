/*
 * Edits a column name as free text in a drop-down whose choices are the column names of the
 * nearest enclosing BRdbmsPointQuery. Loading fills the list by walking up from the Workbench
 * shell's active target to that query, then asking its component space first for a column count
 * and then for each name by index. Saving returns the typed text as a BString.
 */
package com.tridium.rdb.ui;

import javax.baja.rdb.point.BRdbmsPointQuery;
import javax.baja.sys.BComplex;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BRdbmsColumnNamePickerFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }

  public BRdbmsColumnNamePickerFE ()
  {
    setContent (field);

    // Typing in the drop-down marks this editor modified, and the drop-down's action event is
    // forwarded as this editor's actionPerformed.
    linkTo ("la", field, BTextDropDown.valueModified, setModified);
    linkTo ("lb", field, BTextDropDown.actionPerformed, actionPerformed);
  }

  BTextDropDown field = new BTextDropDown ("", 20, true);
  String[] columnNames;

  /**
   * Custom implementation accesses the enclosing RdbmsPointQuery to get
   * the column names
   */
  protected void doLoadValue(BObject obj, Context cx)
  {
    // The list is cleared and the current value shown first, so if no shell or enclosing query is
    // found the editor still shows the existing text with an empty list.
    field.getList().removeAllItems();
    field.setText(obj.toString());

    final BWbShell shell = getWbShell ();
    if (shell == null)
      return;

    BComplex cursor = (BComplex)shell.getActiveOrdTarget ().getComponent ();
    // An instanceof test on null is false, so running past the top parent enters the loop body and
    // returns instead of failing.
    while (!(cursor instanceof BRdbmsPointQuery))
      if (cursor == null)
        return;
      else
        cursor = cursor.getParent ();

    final BRdbmsPointQuery query = (BRdbmsPointQuery)cursor;

    // Use reflection to get the column count and column names of the query
    BComponentSpace cs = query.getComponentSpace ();
    BInteger count = (BInteger)cs.fw(109, query, "reflect:getColumnCount", null, cx);

    String[] columnNames = new String[count.getInt ()];
    for (int columnNumber = 0; columnNumber < count.getInt (); columnNumber++)
      columnNames [columnNumber] = ((BString) cs.fw(109,
                                                    query, "reflect:getColumnName",
                                                    BInteger.make(columnNumber), cx))
                                                    .getString();

    for (int i = 0; i < columnNames.length; i++)
      field.getList ().addItem (null, columnNames [i]);
  }


  protected BObject doSaveValue(BObject oldValue, Context cx)
  {
    return BString.make(field.getText());
  }

  public static final Type TYPE = Sys.loadType(BRdbmsColumnNamePickerFE.class);
}
