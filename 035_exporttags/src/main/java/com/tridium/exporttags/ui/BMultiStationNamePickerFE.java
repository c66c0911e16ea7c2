/*
 * Edits a list of names as a stack of station name picker rows and rebuilds the list on save.
 * makeRowValues turns the incoming BNameList into one row value per name, addRowWidget builds one
 * picker per row, and makeSaveValue reads the pickers back in row order.
 */
package com.tridium.exporttags.ui;

import com.tridium.workbench.fieldeditors.BMultiRowFE;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.nre.util.Array;
import javax.baja.util.BNameList;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public final class BMultiStationNamePickerFE
  extends BMultiRowFE
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMultiStationNamePickerFE.class);

  protected Object[] makeRowValues(BObject value, Context cx)
    throws Exception
  {
    // The value must be a BNameList; any other type fails this cast with a ClassCastException.
    return ((BNameList)value).getNames();
  }

  protected BObject makeSaveValue(BWidget[] rows, BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    Array a = new Array(String.class);
    for (int i=0; i<rows.length; ++i)
    {
      BWbFieldEditor widget = (BWbFieldEditor)rows[i];
      BString bstr = (BString) widget.saveValue(cx);
      // Blank rows and repeated names are dropped, so rows "a", "", "a", "b" save as [a, b],
      // keeping first-seen order.
      if (bstr.getString().length() > 0 && a.indexOf(bstr.getString()) == -1)
        a.add(bstr.getString());
    }
    // The Array was built for String.class, so trim() can be cast to String[].
    return BNameList.make((String[]) a.trim());
  }

  protected BWidget addRowWidget(BWidget table, Object rowValue, Context cx)
  {
    String strValue = (String) rowValue;
    // A null row value is loaded as an empty string, and empty strings are dropped again on save.
    if (strValue == null) strValue = "";

    BStationNamePickerFE editor = new BStationNamePickerFE();
    table.add(null, editor);

    editor.loadValue(BString.make(strValue), cx);
    editor.setReadonly(isReadonly());

    // Edits in any row mark this whole editor as modified.
    linkTo(editor, BWbFieldEditor.setModified, setModified);

    return editor;
  }
}
