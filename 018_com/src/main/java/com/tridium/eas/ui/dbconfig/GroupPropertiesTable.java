/*
 * Swing table for the group property rows of GroupPropertiesTableModel, with single-row selection,
 * no column selection or reordering, and a cell editor chosen per column from the row's property.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.Property;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.EasTable;

import javax.baja.util.Lexicon;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;

public class GroupPropertiesTable extends EasTable
{
  private GroupPropertiesTableModel model = null;

  public GroupPropertiesTable(ResourceManager resources, GroupPropertiesTableModel model, Lexicon lex)
  {
    super(resources, model, lex);

    this.model = model;

    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setColumnSelectionAllowed(false);
    getTableHeader().setReorderingAllowed(false);
  }

  public TableCellEditor getCellEditor(int row, int column)
  {
    TableCellEditor editor = null;
    switch(column)
    {
      case GroupPropertiesTableModel.NAME_COL_IX:
        editor = getStringEditor(column);
        break;
      case GroupPropertiesTableModel.VALUE_COL_IX:
        // if the property has a unit then we want a numerical editor
        Property property = model.getPropertyAt(row);
        String unit = null;
        if (property != null)
          unit = property.getUnit();
        // A property with no unit, or with the text "null" that the model stores when a unit is
        // cleared, is edited as text; any other unit gets a number editor, matching how the
        // model's setValueAt stores the value.
        if (unit == null || unit.equals("null"))
          editor = getStringEditor(column);
        else
          editor = getNumberEditor(column);
        break;
      case GroupPropertiesTableModel.UNIT_COL_IX:
        editor = getUnitAndTypeEditor();
        break;
      default:
        editor = getStringEditor(column);
    }
    return editor;
  }

  public int getColumnMaxLength(int ix)
  {
    // Index 1 is VALUE_COL_IX, so only the value column reports a maximum length of 32; every
    // other column returns -1.
    if (ix == 1)
      return 32;
    return -1;
  }

}
