/*
 * Keeps a sorted view of an EasTable's rows as two index maps, viewToModel and modelToView, which
 * are inverses of each other. The constructor registers this object with the table's model, and
 * every model change calls sortRows, which rebuilds both maps from scratch. Rows are compared
 * either by their model values through compareTo or by the text the table shows, depending on the
 * sort column's class. The convert methods then translate row indexes between the two orders.
 */
package com.tridium.eas.ui.widgets;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class SortedRowModel implements RowModel, TableModelListener
{
    /**
     * Index is the view position and value is the model row; this stays null until sortRows first
     * runs, so convertRowIndexToModel needs a sort to have happened first.
     */
    private int[] viewToModel;
    /**
     * Inverse of viewToModel; while it is null, convertRowIndexToView returns its argument
     * unchanged.
     */
    private int[] modelToView;

    private EasTable table;

    /**
     * Holds a model column index; getSortViewColumn maps it to the view when needed.
     */
    private int sortColumn;
    /**
     * Multiplies each comparison result, so 1 sorts ascending and a negative value reverses the
     * order.
     */
    private int direction;

    public SortedRowModel(EasTable table, int sortColumn)
    {
        this(table, sortColumn, 1);
    }

    public SortedRowModel(EasTable table, int sortColumn, int direction)
    {
        this.table = table;
        this.sortColumn = sortColumn;
        this.direction = direction;
        //add ourselves to listen for changes
        table.getModel().addTableModelListener(this);
    }

    public void tableChanged(TableModelEvent e)
    {
        sortRows();
    }

    /**
     * Uses an exchange sort that takes quadratic time and is not stable. Example with direction 1
     * and model values [3,1,2]: position 0 swaps with 1 to give viewToModel [1,0,2], then position
     * 1 swaps with 2 to give [1,2,0]. The inverse loop then yields modelToView [2,0,1].
     */
    public void sortRows()
    {
        RowModel rModel = getTableModel().getRowModel();
        //temporary, needs caching
        Class colClass = table.getColumnClass(getSortViewColumn());
        // Columns whose class is a Number or a Comparable are compared by their model values, and
        // any other class is compared by its displayed text; the two Class objects are looked up
        // once and kept in the static fields.
        boolean bUseComparable = (numberClass == null ? (numberClass = classForName("java.lang.Number")) : numberClass).isAssignableFrom(colClass)
                || (comparableClass == null ? (comparableClass = classForName("java.lang.Comparable")) : comparableClass).isAssignableFrom(colClass);
        viewToModel = new int[table.getRowCount()];
        // Cleared so that view lookups made during the sort fall back to identity rather than use
        // a map from an earlier sort.
        modelToView = null;
        for (int i = 0; i < table.getRowCount(); i++)
            viewToModel[i] = i;
        // The swap pass is skipped when the model has no rows, and the maps are left as the
        // identity.
        if (table.getModel().getRowCount() > 0)
        {
            for (int i = 0; i < table.getRowCount() - 1; i++)
            {
                for (int j = i + 1; j < table.getRowCount(); j++)
                {
                    //might want to talk to model about this (sorting)
                    if (direction * compare(rModel, i, j, sortColumn, bUseComparable) > 0)
                    {
                        int temp = viewToModel[i];
                        viewToModel[i] = viewToModel[j];
                        viewToModel[j] = temp;
                    }
                }
            }
        }

        modelToView = new int[table.getRowCount()];
        for (int i = 0; i < modelToView.length; i++)
            modelToView[viewToModel[i]] = i;
    }

    private int compare(RowModel rModel, int row1, int row2, int column, boolean isComparable)
    {
        // Row arguments are current view positions, so they go through viewToModel to reach the
        // model rows now held at those positions.
        return (isComparable) ? compareComparable(rModel, viewToModel[row1], viewToModel[row2], column) :
                compareText(rModel, viewToModel[row1], viewToModel[row2], column);
    }

    private int compareComparable(RowModel rModel, int row1, int row2, int column)
    {
        return ((Comparable) getTableModel().getModelValueAt(row1, column)).compareTo((Comparable) getTableModel().getModelValueAt(row2, column));
    }

    private int compareText(RowModel rModel, int row1, int row2, int column)
    {
        return getText(rModel, row1, column).compareTo(getText(rModel, row2, column));
    }

    private String getText(RowModel rModel, int row, int column)
    {
        // Converts back to view coordinates because the table reads displayed text by view row and
        // view column.
        return table.getText(rModel.convertRowIndexToView(row), table.convertColumnIndexToView(column));
    }

    public int convertRowIndexToModel(int row)
    {
        return viewToModel[row];
    }

    public int convertRowIndexToView(int row)
    {
        return (modelToView == null) ? row : modelToView[row];
    }

    private RowMappedTableModel getTableModel()
    {
        return (RowMappedTableModel) table.getModel();
    }

    public int getSortColumn()
    {
        return sortColumn;
    }

    public int getSortViewColumn()
    {
        return table.convertColumnIndexToView(sortColumn);
    }

    public int getDirection()
    {
        return direction;
    }

    ///////////////////////////////////////////////////////////////////////
    // Class management
    ///////////////////////////////////////////////////////////////////////

    static Class numberClass;
    static Class comparableClass;

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError, so callers do not need a checked
     * catch.
     */
    static Class classForName(String classname)
    {
        Class c = null;
        try
        {
            c = Class.forName(classname);
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
        return c;
    }
}
