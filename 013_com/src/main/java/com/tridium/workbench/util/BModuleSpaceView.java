/*
 * Lists the modules of a module space in a sortable table, and from each row's popup menu opens a
 * dialog listing that module's dependencies. doLoadValue builds one Row per nav child of the space
 * and puts a Model and a Controller over them in a new table. Model and Controller both read the
 * view's rows field directly, so sorting reorders that shared array and every later row index
 * refers to the new order. Double-clicking a row hyperlinks to the module's nav ord, and
 * doSaveValue always throws, so the view only displays.
 */
package com.tridium.workbench.util;

import com.tridium.sys.module.BModuleNavNode;
import com.tridium.sys.registry.NModuleInfo;

import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.SortUtil;
import javax.baja.registry.DependencyInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BModule;
import javax.baja.sys.BModuleSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSubject;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.view.BIExportableTableView;
import javax.baja.workbench.view.BWbView;

/**
 * BModuleSpaceView
 *
 */
public class BModuleSpaceView extends BWbView
  implements BIExportableTableView
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleSpaceView.class);

  ////////////////////////////////////////////////////////////////
  // Export
  ////////////////////////////////////////////////////////////////

  public BTable getExportTable() { return table; }

  ////////////////////////////////////////////////////////////////
  // Model
  ////////////////////////////////////////////////////////////////

  static class Model extends TableModel
  {
    Model(BModuleSpaceView view) { this.view = view; }

    /**
     * Follows the view's rows array, which holds no rows until doLoadValue replaces it.
     */
    public int getRowCount() { return view.rows.length; }
    /**
     * Six columns, matching COL_NAME through COL_DESCRIPTION; the DynamicTableModel built in
     * doLoadValue starts by showing only DEFAULT_COLS.
     */
    public int getColumnCount() { return 6; }

    public String getColumnName(int col)
    {
      switch(col)
      {
        case COL_NAME: return LEX_NAME;
        case COL_BAJA_VERSION: return LEX_BAJA_VERSION;
        case COL_VENDOR: return LEX_VENDOR;
        case COL_VERSION: return LEX_VERSION;
        case COL_BUILD_TIME: return LEX_BUILD_TIME;
        case COL_DESCRIPTION: return LEX_DESCRIPTION;
        default: return "?";
      }
    }

    /**
     * The subject is the Row itself, which Controller.makePopup casts back from
     * subject.getActive().
     */
    public Object getSubject(int row) { return view.rows[row]; }

    public Object getValueAt(int row, int col) { return view.rows[row].getValueAt(col); }

    public boolean isColumnSortable(int col) { return true; }

    public void sortByColumn(int col, boolean ascending)
    {
      // keys[i] is the sort key of rows[i], so SortUtil gets two parallel arrays and the rows can
      // follow their keys; there is no separate index map, so getValueAt then reads the sorted
      // order.
      Object[] keys = new Object[view.rows.length];
      for(int i=0; i<keys.length; i++)
        keys[i] = view.rows[i].getSortKey(col);
      SortUtil.sort(keys, view.rows, ascending);
    }

    public BImage getRowIcon(int row) { return BImage.make(view.rows[row].node.getIcon()); }

    private final BModuleSpaceView view;

  }

  ////////////////////////////////////////////////////////////////
  // Row
  ////////////////////////////////////////////////////////////////

  static class Row
  {
    Row(BModuleNavNode node)
    {
      this.node = node;
      this.info = node.info;
      // The build time is wrapped once here, so the table and its sort use the same BAbsTime
      // object.
      buildTime = BAbsTime.make(info.getBuildTime());
    }

    public Object getValueAt(int col)
    {
      switch(col)
      {
        case COL_NAME: return info.getModuleName();
        case COL_BAJA_VERSION: return info.getBajaVersion();
        case COL_VENDOR: return info.getVendor();
        case COL_VERSION: return info.getVendorVersion();
        case COL_BUILD_TIME: return buildTime;
        case COL_DESCRIPTION: return info.getDescription();
        default: return "?";
      }
    }

    /**
     * A column sorts on the same object it displays, so build time sorts as a BAbsTime and the
     * other columns sort on whatever the module info returns.
     */
    public Object getSortKey(int col) { return getValueAt(col); }

    BModuleNavNode node;
    NModuleInfo info;
    BAbsTime buildTime;
    String fileName;
  }

  ////////////////////////////////////////////////////////////////
  // Controller
  ////////////////////////////////////////////////////////////////

  static class Controller extends TableController
  {
    Controller(BModuleSpaceView view) { this.view = view; }

    public void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      // The row index comes from the table and refers to view.rows in its current sorted order.
      HyperlinkInfo info = new HyperlinkInfo(view.rows[row].node.getNavOrd(), event);
      view.getWbShell().hyperlink(info);
    }

    public BMenu makePopup(TableSubject subject)
    {
      Row row = (Row)subject.getActive();
      // When no row is active there is no subject to act on, so no popup menu is shown.
      if (row == null) return null;

      BMenu menu = new BMenu();
      // The command gets the Row that was active when the menu was built, not the one active when
      // it runs.
      menu.add(null, new ShowDepends(view, getTable(), row));
      return menu;
    }

    private final BModuleSpaceView view;
  }

  ////////////////////////////////////////////////////////////////
  // ShowDepends
  ////////////////////////////////////////////////////////////////

  static class ShowDepends extends Command
  {
    ShowDepends(BModuleSpaceView view, BWidget owner, Row row)
    {
      // The command's text comes from the lexicon key "module.depends".
      super(owner, lex, "module.depends");
      this.view = view;
      this.row = row;
    }

    public CommandArtifact doInvoke()
    {
      BTable table = new BTable(new DependModel(row.info));
      table.setCellRenderer(new DependRenderer());
      // The dialog title fills the module's name into the "module.dependsFor" lexicon text.
      String title = lex.getText("module.dependsFor", new Object[] { row.info.getModuleName() });
      BDialog.open(getOwner(), title, table, 1);
      return null;
    }

    Row row;
    private final BModuleSpaceView view;
  }

  ////////////////////////////////////////////////////////////////
  // DependModel
  ////////////////////////////////////////////////////////////////

  static class DependModel extends TableModel
  {
    DependModel(ModuleInfo info)
    {
      // The dependencies are read once, when the dialog's model is built.
      depends = info.getDependencies();
    }

    /**
     * At least one row is reported so the empty case can show a placeholder; with zero
     * dependencies this gives one row with LEX_NO_DEPENDS in column 0 and empty strings in the
     * other columns.
     */
    public int getRowCount() { return Math.max(depends.length, 1); }
    public int getColumnCount() { return 5; }

    public String getColumnName(int col)
    {
      switch(col)
      {
        case 0:  return LEX_NAME;
        case 1:  return LEX_BAJA_VERSION;
        case 2:  return LEX_VENDOR;
        case 3:  return LEX_VERSION;
        case 4:  return LEX_DESCRIPTION;
        default: return "?";
      }
    }

    public Object getSubject(int row)
    {
      // the placeholder row shown for no dependencies has no subject
      if (depends.length == 0) return null;
      return depends[row];
    }

    public Object getValueAt(int row, int col)
    {
      if (depends.length == 0)
      {
        // Only the first column of the placeholder row carries text.
        if (col == 0) return LEX_NO_DEPENDS;
        else return "";
      }

      DependencyInfo info = depends[row];
      switch(col)
      {
        case 0:  return info.getModuleName();
        case 1:  return format(info.getBajaVersion());
        case 2:  return format(info.getVendor());
        case 3:  return format(info.getVendorVersion());
        // The description is read through the dependency's module info and is not passed through
        // format, unlike columns 1 to 3.
        case 4:  return info.getModuleInfo().getDescription();
        default: return "?";
      }
    }

    String format(Object val)
    {
      // Null vendor or version fields appear as "-" instead of an empty cell.
      if (val == null) return "-";
      return val.toString();
    }

    public BImage getRowIcon(int row)
    {
      // The placeholder row gets no icon because there is no module name to load.
      if (depends.length == 0) return null;
      // The module is loaded by its dependency name, and its icon is used for the row.
      BModule module = Sys.loadModule(depends[row].getModuleName());
      return BImage.make(module.getIcon());
    }

    DependencyInfo[] depends;
  }

  ////////////////////////////////////////////////////////////////
  // DependRenderer
  ////////////////////////////////////////////////////////////////

  static class DependRenderer extends TableCellRenderer
  {
    /**
     * Selection colours are set equal to the normal colours, so a selected row in the dependency
     * dialog looks like any other row.
     */
    public BBrush getSelectionForeground(Cell cell) { return getForeground(cell); }
    public BBrush getSelectionBackground(Cell cell) { return getBackground(cell); }
  }

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject c, Context cx) throws Exception
  {
    BModuleSpace space = (BModuleSpace)c;
    BINavNode[] kids = space.getNavChildren();
    // Each nav child is cast to BModuleNavNode, so a child of any other type ends the load with a
    // ClassCastException.
    rows = new Row[kids.length];
    for(int i=0; i<kids.length; i++)
      rows[i] = new Row((BModuleNavNode)kids[i]);

    // Every load builds a new table, and getExportTable returns whichever table was built last.
    table = new BTable(new DynamicTableModel(new Model(this), DEFAULT_COLS), new Controller(this));
    setContent(BTitlePane.makePane(lex.getText("modules"), table));
  }

  /**
   * Saving always throws; the view has no editable state.
   */
  protected BObject doSaveValue(BObject c, Context cx) { throw new IllegalStateException(); }

  static final int COL_NAME = 0;
  static final int COL_BAJA_VERSION = 1;
  static final int COL_VENDOR = 2;
  static final int COL_VERSION = 3;
  static final int COL_BUILD_TIME = 4;
  static final int COL_DESCRIPTION = 5;

  /**
   * Baja version and build time start hidden; the table can still show them because the Model
   * serves all six columns.
   */
  static final int[] DEFAULT_COLS = { COL_NAME, COL_VENDOR, COL_VERSION, COL_DESCRIPTION };

  /**
   * All column headers and messages come from the bajaui lexicon and are looked up once, when the
   * class loads.
   */
  static final UiLexicon lex = UiLexicon.bajaui;
  static final String LEX_NAME = lex.getText("module.name");
  static final String LEX_BAJA_VERSION = lex.getText("module.bajaVersion");
  static final String LEX_VENDOR = lex.getText("module.vendor");
  static final String LEX_VERSION = lex.getText("module.version");
  static final String LEX_BUILD_TIME = lex.getText("module.buildTime");
  static final String LEX_DESCRIPTION = lex.getText("module.description");
  static final String LEX_NO_DEPENDS = lex.getText("module.noDepends");

  /**
   * Starts as an empty array so the Model reports zero rows before the first load.
   */
  Row[] rows = {};
  BTable table;
}
