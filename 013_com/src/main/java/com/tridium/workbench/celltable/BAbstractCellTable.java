package com.tridium.workbench.celltable;

import java.util.HashMap;

import javax.baja.sys.Action;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.workbench.celleditor.BWbCellEditor;

/**
 * BAbstractCellTable is a table whose cells hold cell editors as its
 * children.  A change in any editor fires the table's tableModified;
 * the cell controller hears which editor was pressed.
 */
public abstract class BAbstractCellTable
  extends BTable
{
  /** Invoked when an editor of the table is modified. */
  public static final Action modified = newAction(Flags.HIDDEN, null);
  public void modified() { invoke(modified, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractCellTable.class);

  /**
   * The table of the columns named (besides any the subclass adds),
   * with its header row shown or not.
   */
  protected BAbstractCellTable(String[] colNames, boolean headerVisible)
  {
    this.colNames = colNames;
    setHeaderVisible(headerVisible);
    setOptionsButtonVisible(false);
  }

  public void doModified()
  {
    fireTableModified(null);
  }

  /** The controller told of presses on the cell editors. */
  public CellController getCellController() { return cellController; }

  /**
   * The instance initializer calls this before any constructor body runs, so every table starts
   * with a controller of its own.
   */
  public void setCellController(CellController c)
  {
    bind(c);
    cellController = c;
  }

  /** The width of the column. */
  public double getCellWidth(int column) { return getColumnWidth(column); }

  /**
   * The editors of a row take the enabled state of the table.
   */
  protected void checkEnabled(BWbCellEditor[] editors)
  {
    // Every editor of the row takes the table's enabled state, whatever state it had before.
    for (int i=0; i<editors.length; ++i) editors[i].setEnabled(isEnabled());
  }

  /**
   * The widths the columns need, which the table keeps as their least.
   */
  protected abstract double[] preferredCellWidths();

  public void sizeColumnsToFit()
  {
    super.sizeColumnsToFit();
    double[] pref = preferredCellWidths();
    // Stops at the shorter of the widths given and the model's columns, so either may have more
    // entries.
    for (int i=0; i<pref.length && i<getModel().getColumnCount(); ++i)
      if (getColumnWidth(i) < pref[i]) setColumnWidth(i, pref[i]);
  }

  protected String[] colNames;
  protected int stemCtr;
  protected HashMap rowLinks = new HashMap();
  private CellController cellController;
  { setCellController(new CellController()); }
}
