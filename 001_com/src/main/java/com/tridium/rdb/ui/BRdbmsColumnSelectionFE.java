/*
 * Edits a BRdbmsColumnSelection as a drop-down of column names plus a "none" check box that is
 * shown only for BRdbmsOptionalColumnSelection values. Loading lists the unescaped tags of the
 * column enum's range and shows the current tag. Saving escapes the typed name, finds it in the
 * list or appends it, and writes a new BDynamicEnum back into the edited selection. The NoneToggle
 * command ties the check box to the text field, locking editing while none is selected.
 */
package com.tridium.rdb.ui;

import com.tridium.rdb.BRdbmsOptionalColumnSelection;

import javax.baja.naming.SlotPath;
import javax.baja.rdb.history.BRdbmsColumnSelection;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BRdbmsColumnSelectionFE extends BWbFieldEditor
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsColumnSelectionFE.class);
  private static final Lexicon lex = Lexicon.make("baja");

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BRdbmsColumnSelectionFE()
  {
    this.editPane = new BGridPane(2);
    editPane.setHalign(BHalign.left);
    this.noneToggle = new NoneToggle(this, this);
    isNone.setCommand(noneToggle, false, false);
    linkTo("linkA", isNone, BCheckBox.selected, setModified);

    this.field = new BTextDropDown();
    linkTo ("linkB", field, BTextDropDown.valueModified, setModified);
    linkTo ("linkC", field, BTextDropDown.actionPerformed, actionPerformed);
    editPane.add("none", isNone);
    editPane.add("editor", field);
    setContent(editPane);
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean isReadonly)
  {
    isNone.setEnabled(!isReadonly);
    field.getEditor().setEditable(!isReadonly);
    field.setDropDownEnabled(!isReadonly);
  }
  
  protected void doLoadValue(BObject obj, Context cx)
  {
    final BRdbmsColumnSelection selection = (BRdbmsColumnSelection)obj;
    int[] ids = selection.getColumn().getRange().getOrdinals();
    // The default dynamic enum is shown as empty text rather than as its tag, and tags are stored
    // slot-escaped but displayed unescaped.
    String currentTag = (selection.getColumn().equals(BDynamicEnum.DEFAULT)) ? "" : SlotPath.unescape(selection.getColumn().getTag());
    field.getList().removeAllItems();
    if (ids != null)
      for (int i=0; i<ids.length; i++)
        field.getList().addItem(SlotPath.unescape(selection.getColumn().getRange().getTag(ids[i])));
    field.setText(currentTag);
    boolean optional = selection instanceof BRdbmsOptionalColumnSelection;
    isNone.setVisible(optional);
    if (optional)
      isNone.setSelected(((BRdbmsOptionalColumnSelection)selection).getUnspecified());
  }

  protected BObject doSaveValue(BObject oldValue, Context cx)
    throws Exception
  {
    final BRdbmsColumnSelection selection = (BRdbmsColumnSelection)oldValue;
    String columnName = field.getText();
    // Empty text selects ordinal 0, while -1 marks a name that still has to be found in the list
    // or added to it.
    int index = (columnName == null || columnName.length () <= 0) ? 0 : -1;
    if (index == -1) columnName = SlotPath.escape(columnName);
    String[] columnList = null;
    BEnumRange range = null;
    int count = field.getList ().getItemCount ();
    range = BEnumRange.DEFAULT;
    if (count > 0)
    {
      columnList = new String[count];
      for (int i = 0; i < count; i++)
      {
        // List entries are escaped the same way as columnName, so the match compares stored forms,
        // and if equal entries repeat the last one wins.
        columnList[i] = SlotPath.escape((String)field.getList().getItem(i));
        if (columnName != null && columnList[i].equals(columnName))
          index = i;
      }
      // A name not in the list is appended as the new last ordinal; for example, list a, b with
      // text c gives range a, b, c and index 2.
      if (index == -1)
      {
        index = count;
        String[] newList = new String[count + 1];
        System.arraycopy(columnList, 0, newList, 0, count);
        newList[count] = columnName;
        columnList = newList;
      }
      range = BEnumRange.make(columnList);
    }
    else
    {
      // With an empty list, a typed name becomes a one-entry range at ordinal 0, while empty text
      // leaves BEnumRange.DEFAULT with index 0.
      if (index == -1)
      {
        index = 0;
        columnList = new String[] { columnName };
        range = BEnumRange.make(columnList);
      }
    }
    BDynamicEnum column = BDynamicEnum.make(index, range);
    BBoolean unspecified = BBoolean.make(isNone.isSelected());
    // The old selection is changed in place and returned rather than copied, and unspecified is
    // written only for the optional subtype.
    selection.set(selection.column, column, cx);
    if(selection instanceof BRdbmsOptionalColumnSelection)
      selection.set(((BRdbmsOptionalColumnSelection)selection).unspecified, unspecified, cx);
    return selection;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BGridPane editPane;
  private BCheckBox isNone = new BCheckBox(lex.getText("flag.none"));
  private NoneToggle noneToggle;
  private BTextDropDown field;

  static class NoneToggle extends ToggleCommand
  {
    NoneToggle(BRdbmsColumnSelectionFE fe, BWidget target) { super(target, "none"); owner = fe; }
  
    public void setSelected(boolean isSelected)
    { 
      super.setSelected(isSelected);
      if (owner.field!=null)
      {
        // The field stays locked while none is selected or the editor is read-only, so clearing
        // none cannot re-enable editing in a read-only editor.
        boolean enabled = isSelected || owner.isReadonly();
        owner.field.getEditor().setEditable(!enabled);
        owner.field.setDropDownEnabled(!enabled);
      }
    }
  
  
    private final BRdbmsColumnSelectionFE owner;
  }

}
