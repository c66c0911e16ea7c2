/*
 * Edits an enum filter as a disabled text field that shows the chosen enum values joined by " | ",
 * next to a toolbar button that opens a check-list dialog. doLoadValue takes the filter's enum
 * type and its vector of selected values into fields. doDialog rebuilds that vector from the
 * checked items of the type's range, and doSaveValue writes both fields back onto the given
 * filter. updateField refreshes the text after a load and after a confirmed dialog, so a value
 * must be loaded before doDialog runs, because it reads the range from val.
 */
package com.tridium.workbench.bql.filter;

import com.tridium.bql.filter.BEnumFilter;
import com.tridium.util.ArrayUtil;

import javax.baja.gx.BImage;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAccelerator;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;

/**
 * BEnumFilterFE is the field editor for BEnumFilter.
 */
public class BEnumFilterFE extends BFilterFE {

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumFilterFE.class);
  public static final UiLexicon lexicon = new UiLexicon(BEnumFilterFE.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BEnumFilterFE()
  {
    // The command's label and description are empty, so the button shows only the icon; invoking
    // it just runs doDialog and returns no artifact.
    button = new BButton(new Command(this, "", editIcon, (BAccelerator)null, "")
    {
      public CommandArtifact doInvoke()
      {
        doDialog();
        return null;
      }
    });

    field = new BTextField();
    // Disabled so that the selection can change only through the dialog, which keeps enums and the
    // displayed text in step.
    field.setEnabled(false);

    BGridPane grid = new BGridPane(3);
    // Column 0 stretches, so the text field takes any extra width and the toolbar keeps its
    // natural size.
    grid.setStretchColumn(0);

    grid.add("field", field);
    BToolBar tools = new BToolBar();
    tools.add("b", button);
    grid.add("button", tools);
    setContent(grid);

  }

////////////////////////////////////////////////////////////////
// Filter
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject obj, Context cx)
  {
    val = ((BEnumFilter)obj).getEnumType();
    enums = ((BEnumFilter)obj).getEnumValues();
    updateField();
  }

  protected BObject doSaveValue(BObject obj, Context cx)
  {
    BEnumFilter enumFilter = (BEnumFilter)obj;
    enumFilter.setEnumType(val);
    // Writes onto the passed object and returns that same instance rather than a new filter.
    enumFilter.setEnumValues(enums);
    return enumFilter;
  }

////////////////////////////////////////////////////////////////
// Editing
////////////////////////////////////////////////////////////////

  public void doDialog()
  {
    BCheckList list = new BCheckList();
    // List positions index the range's ordinals array here, when preselecting and when reading
    // the checks back, so all three loops must keep the same mapping.
    BEnumRange range = val.getRange();
    int[] ordinals = range.getOrdinals();
    for (int i = 0; i < ordinals.length; i++)
      list.addItem(range.get(ordinals[i]));

    // preselect the currently chosen values
      BEnum[] selected = (BEnum[])enums.getChildren(BEnum.class);
      for(int i=0; i<  selected.length; i++) {
        BEnum e = selected[i];
        // A stored value whose ordinal is not in the range gets index -1 and stays unchecked, so
        // it is dropped if the dialog is confirmed.
        int j = ArrayUtil.indexOf(ordinals, e.getOrdinal());
        if (j >= 0)
          list.getSelection().select(j);
      }

    // 3 = ok/cancel buttons, 1 = ok
    int button = BDialog.open(this, "Enums", list, 3);
    // Only OK changes anything; on cancel enums, the text and the modified state stay as they
    // were.
    if (button == 1)
    {
      // The vector is rebuilt from the checks alone, in range ordinal order rather than the old
      // order: with ordinals {0,1,2} and items 0 and 2 checked, it ends with two children.
      enums.removeAll();
      for(int i=0; i<ordinals.length; i++)
        if (list.isSelected(i))
          enums.add("e?", range.get(ordinals[i]));
      updateField();
      setModified();
    }
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private void updateField()
  {
    // update the grid text field
    StringBuffer buf = new StringBuffer();
    BEnum[] selected = (BEnum[])enums.getChildren(BEnum.class);
    for(int i=0; i<selected.length; i++)
    {
      if (i > 0) buf.append(" | ");
      buf.append(selected[i]);
    }
    String text = buf.toString();
    field.setText(text);
    // Width follows the text but never drops below 10 columns: "on | off" (8 characters) gets 10,
    // and a 25-character list gets 25; relayout lets the grid take the new size.
    field.setVisibleColumns(Math.max(text.length(), 10));
    relayout();
  }

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  static BImage editIcon = BImage.make("module://icons/x16/doubleArrowRight.png");

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////


  BEnum val;
  /**
   * Vector of the selected BEnum values, which is what the dialog preselects from and what
   * doSaveValue stores.
   */
  BVector enums;
  BListDropDown combo;
  BTextField field;
  BButton button;
}
