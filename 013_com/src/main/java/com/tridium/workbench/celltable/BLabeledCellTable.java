/*
 * Lays out a table whose first column shows a text label for each row and whose other columns each
 * hold one cell editor widget per column name. Rows are kept as Row records in an Array, and the
 * anonymous table model reads labels and editors from it. insertRow and removeRow add or drop each
 * editor as a child with a modification link, then renumber the rows. Preferred column widths are
 * cached, and any row change clears the cache.
 */
package com.tridium.workbench.celltable;

import com.tridium.ui.theme.Theme;

import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.celleditor.BWbCellEditor;

public class BLabeledCellTable extends BAbstractCellTable
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLabeledCellTable.class);


////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BLabeledCellTable()
  {
    super(null, false);
    // Only the column-name constructor gives a usable table; this one always throws once the
    // superclass is built.
    throw new IllegalStateException();
  }

  public BLabeledCellTable(final String[] columnNames)
  {
    super(columnNames, true);
    setModel(new TableModel()
    {
      public int getRowCount()                { return rows.size(); }
      // Column 0 is the row label, so model column c maps to editor c-1; for example, two column
      // names give three columns.
      public int getColumnCount()             { return columnNames.length+1; }
      public String getColumnName(int col)    { return col == 0 ? "" : columnNames[col-1]; }
      public Object getSubject(int row)       { return getRowCells(row); }
      public Object getValueAt(int r, int c)
      {
        if (c == 0) return getRowName(r);
        return getRowCells(r)[c-1];
      }
    });
  }
  Array rows = new Array(Row.class);
  private double[] prefCellWidths = null;

  public void doLayout(BWidget[] kids)
  {
    super.doLayout(kids);
    double ty = getCellRenderer().getCellHeight();
    // The first editor row starts one pixel above the header's bottom edge.
    double y = getHeaderRenderer().getHeaderHeight() - 1;
    for(int i = 0; i < rows.size(); i++)
    {
      BWbCellEditor[] row = getRowCells(i);

      // editors start after the row label column
      double x = 0, layoutRow = getCellWidth(0);
      int layoutCol = 1;
      for(int j = 0; j < row.length; j++)
      {
        // Editor j sits in table column j+1 because column 0 holds the label.
        double w = getCellWidth(j+layoutCol);
        row[j].setBounds(layoutRow, y, w, ty);
        layoutRow += w;
      }
      y += ty;
    }
  }

  public void computePreferredSize()
  {
    // The width cache is built before the superclass computes the size.
    preferredCellWidths();
    super.computePreferredSize();
  }

  public void addRow(String name, BWbCellEditor[] editors)
  {
    checkEnabled(editors);
    insertRow(rows.size(), name, editors);
  }

  public void insertRow(int index, String name, BWbCellEditor[] editors)
  {
    checkEnabled(editors);
    rows.add(index, new Row(name, editors));
    prefCellWidths = null;
    // Each editor gets a child name made from its column name plus the shared counter stemCtr; for
    // example, column "Value" with counter 4 gives child "ceValue4" and link "modValue4". The
    // editors array needs at least colNames.length entries.
    for(int i = 0; i < colNames.length; i++)
    {
      String colName = colNames[i] + (stemCtr++);
      add("ce"+colName, editors[i]);
      linkTo("mod"+colName, editors[i], BWbCellEditor.pluginModified, modified);
      // rowLinks maps each editor to its link name so that removeRow and clearRows can remove the
      // link later.
      rowLinks.put(editors[i], "mod"+colName);

    }
    // Inserting a row shifts the rows after it, so every editor's row index is renumbered.
    resetRowIndexes();
    getModel().updateTable(true);
  }

  public String getRowName(int index)
  {
    return row(index).name;
  }

  public void setRowName(int index, String name)
  {
    row(index).name = name;
  }

  public void removeRow(int index)
  {
    // The editors are fetched before the row is removed, because afterwards index refers to the
    // next row.
    BWbCellEditor[] editors = getRowCells(index);
    rows.remove(index);
    prefCellWidths = null;
    for(int i = 0; i < editors.length; i++)
    {
      remove(editors[i].getPropertyInParent());
      remove((String)rowLinks.get(editors[i]));
      rowLinks.remove(editors[i]);
    }
    resetRowIndexes();
  }

  public int getRowCount()
  {
    return rows.size();
  }

  public void clearRows()
  {
    for(int i = 0; i < rows.size(); i++)
    {
      BWbCellEditor[] editors = getRowCells(i);
      for(int j = 0; j < editors.length; j++)
      {
        remove(editors[j].getPropertyInParent());
        remove((String)rowLinks.get(editors[j]));
      }
    }
    rows.clear();
    prefCellWidths = null;
    // The child widgets and links are removed first, because their names are looked up through
    // rowLinks before it is cleared.
    rowLinks.clear();
  }

  public BWbCellEditor[] getRowCells(int index)
  {
    return row(index).cells;
  }

  private void resetRowIndexes()
  {
    for(int i = 0; i < rows.size(); i++)
    {
      BWbCellEditor[] r = getRowCells(i);
      for(int j = 0; j < r.length; j++)
        r[j].setRowIndex(i);
    }
  }

  private Row row(int index) { return (Row)rows.get(index); }

  protected double[] preferredCellWidths()
  {
    // The widths are built on demand; each row change sets the cache to null so that the next call
    // rebuilds it.
    if (prefCellWidths==null)
    {
      int colCount = getModel().getColumnCount();
      prefCellWidths = new double[colCount];
      for(int i = 0; i < colCount; i++)
        prefCellWidths[i] = columnWidth(i);
    }
    return prefCellWidths;
  }

  private double columnWidth(int column)
  {
    // With no rows, every column is 10 wide.
    if (rows.size() == 0) return 10;
    if (column == 0)
    {
      // The label column takes the widest row name in the label font plus 10; for example, names
      // 40 and 55 wide give 65.
      double cow = stringWidth(getRowName(0));
      for(int i = 1; i < rows.size(); i++)
      {
        double w = stringWidth(getRowName(i));
        cow = Math.max(cow, w);
      }
      return cow + 10;
    }
    // An editor column takes the preferred width of the first row's editor only.
    return cellEditorWidth(getRowCells(0)[column-1]);
  }

  private static double cellEditorWidth(BWbCellEditor ce)
  {
    // The preferred size is recomputed before it is read.
    ce.computePreferredSize();
    return ce.getPreferredWidth();
  }

  private static double stringWidth(String s)
  {
    return Theme.label().getTextFont().width(s);
  }


///////////////////////////////////////////////////////////////
// Row
///////////////////////////////////////////////////////////////

  private static class Row
  {
    private Row(String name, BWbCellEditor[] cells)
    {
      this.name = name;
      this.cells = cells;
    }
    private String name;
    private BWbCellEditor[] cells;
  }
}
