/*
 * Edits a column identifier as one of three kinds (none, row index or named table column) through
 * a drop-down and a text field for the column name. doLoadValue maps an identifier onto a
 * drop-down index and name text, and doSaveValue builds a new identifier back from them. A change
 * in the drop-down marks the editor modified and also fires updateLayout, which relays out so that
 * the name field takes space only while the table-column entry is selected. The order of the items
 * added in the constructor must match NULL, ROW_INDEX and TABLE_COLUMN.
 */
package com.tridium.chart;

import javax.baja.chart.binding.BColumnIdentifier;
import javax.baja.sys.Action;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.list.BList;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * The field editor for a column identifier.
 */
public class BColumnIdentifierFE extends BWbFieldEditor
{

////////////////////////////////////////////////////////////////
// Widget overrides
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    // The preferred size always makes room for the name field, even when it is hidden. For
    // example, a 80 wide drop-down and a 120 wide field give a width of 80 + 4 + 120 = 204, and
    // the height of the taller of the two.
    double w = 0;
    double h = 0;
    typeSelect.computePreferredSize();
    columnNameField.computePreferredSize();
    w = typeSelect.getPreferredWidth() + GAP + columnNameField.getPreferredWidth();
    h = Math.max(typeSelect.getPreferredHeight(), columnNameField.getPreferredHeight());
    setPreferredSize(w, h);
  }

  public void doLayout(BWidget[] kids)
  {
    double w = getWidth();
    double h = getHeight();

    typeSelect.computePreferredSize();
    // Each child is centred vertically in the editor's current height at its own preferred size.
    typeSelect.setBounds(0, (h - typeSelect.getPreferredHeight()) / 2, typeSelect.getPreferredWidth(), typeSelect.getPreferredHeight());
    if (typeSelect.getSelectedIndex() == TABLE_COLUMN)
    {
      columnNameField.computePreferredSize();
      columnNameField.setBounds(typeSelect.getPreferredWidth() + GAP, (h - columnNameField.getPreferredHeight()) / 2, columnNameField.getPreferredWidth(), columnNameField.getPreferredHeight());
    }
    else
    {
      // Zero bounds hide the name field without removing it, so its text is kept when the user
      // switches away from table column and back again.
      columnNameField.setBounds(0, 0, 0.0, 0.0);
    }
  }

////////////////////////////////////////////////////////////////
// Layout action
////////////////////////////////////////////////////////////////

  public static final Action updateLayout = newAction(4, null);

  /**
   * The layoutLink fires this action on every drop-down change, and the framework routes it to
   * doUpdateLayout.
   */
  public void updateLayout() { invoke(updateLayout, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BColumnIdentifierFE.class);

  public void doUpdateLayout()
  {
    relayout();
  }

////////////////////////////////////////////////////////////////
// Component overrides
////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject value, Context cx)
  {
    BColumnIdentifier id  = (BColumnIdentifier)value;

    // Only the table-column branch writes the text field, so for the other kinds the field keeps
    // whatever name it last held.
    if (id.isNull())
      typeSelect.setSelectedIndex(NULL);
    else if (id.isRowIndex())
      typeSelect.setSelectedIndex(ROW_INDEX);
    else if (id.isTableColumn())
    {
      typeSelect.setSelectedIndex(TABLE_COLUMN);
      columnNameField.setText(id.getColumnName());
    }
    else
    {
      // The drop-down is reset to the NULL entry before throwing, so it does not keep showing the
      // previous kind.
      typeSelect.setSelectedIndex(NULL);
      throw new IllegalArgumentException("Unsupported identifier type: " + id);
    }
  }

  public BObject doSaveValue(BObject oldValue, Context cx)
  {
    int index = typeSelect.getSelectedIndex();
    if (index == NULL)
      return BColumnIdentifier.NULL;
    else if (index == ROW_INDEX)
      return BColumnIdentifier.makeRowIndexColumn();
    else if (index == TABLE_COLUMN)
      return BColumnIdentifier.makeTableColumn(columnNameField.getText().trim());
    else
      throw new IllegalStateException("Invalid type index: " + index);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BColumnIdentifierFE()
  {
    // Items are added in index order, 0 null, 1 rowIndex and 2 tableColumn, which is what the int
    // constants rely on.
    BList list = typeSelect.getList();
    list.addItem(lex.getText("null"));
    list.addItem(lex.getText("rowIndex"));
    list.addItem(lex.getText("tableColumn"));
    add("typeSelect", typeSelect);
    columnNameField = new BTextField("", 20);
    add("nameField", columnNameField);

    // link to view Modified events
    add("typeLink", new BLink(typeSelect, BListDropDown.valueModified, BWbFieldEditor.setModified));
    // The same valueModified event drives two links: one marks the editor modified and this one
    // triggers a relayout.
    add("layoutLink", new BLink(typeSelect, BListDropDown.valueModified, updateLayout));
    add("nameLink", new BLink(columnNameField, BTextField.textModified, BWbFieldEditor.setModified));
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BListDropDown typeSelect = new BListDropDown();
  private BTextField columnNameField;

  /**
   * Positions of the entries in the type drop-down list.
   */
  private static final int NULL = 0;
  private static final int ROW_INDEX = 1;
  private static final int TABLE_COLUMN = 2;

  private static final int GAP = 4;

////////////////////////////////////////////////////////////////
// Lex
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("chart");

  //////////////////////////////////////////////////////////////////
  // generated
  //////////////////////////////////////////////////////////////////

   static Class classForName(String className, boolean isArray)
   {
      try
      {
         // When isArray is false the loaded class is replaced by its component type, so an array
         // class name yields its element class, while a non-array name yields null.
         Class cls = Class.forName(className);
         if(!isArray) cls = cls.getComponentType();
         return cls;
      }
      catch(ClassNotFoundException e)
      {
         String msg = e.getMessage();
         // The checked ClassNotFoundException becomes an unchecked error that carries only its
         // message.
         NoClassDefFoundError err = new NoClassDefFoundError(msg);
         throw err;
      }
   }

   static Class typeClass;

}
