/*
 * Discovers stations by a learn process and lets the user pick one, returning an ord built from
 * its host and fox port. The first paint disables the enclosing option dialog's OK button and
 * starts a background thread. That thread runs Learn.learn with this object as its progress
 * callback, so completed() drives the progress bar. When learning ends, the found stations become
 * Row objects and the progress view is swapped for a sortable table. Model, Controller, Selection
 * and HostToggle each hold a back reference to the finder and read or change its shared rows,
 * cols, ok button and host toggles.
 */
package com.tridium.workbench.shell;

import com.tridium.fox.session.MulticastServer;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.fox.sys.Learn;
import com.tridium.ui.BOptionDialog;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BIcon;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BProgressBar;
import javax.baja.ui.BRadioButtonMenuItem;
import javax.baja.ui.BSeparator;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

/**
 * BStationFinder discovers stations by a learn process and shows the
 * results in a table, from which a station ord is built using either
 * the host name or the host address.
 **/
public class BStationFinder
  extends BEdgePane
  implements Runnable, MulticastServer.RollcallCallback
{
  public static final Type TYPE = Sys.loadType(BStationFinder.class);
  public Type getType() { return TYPE; }

  /**
   * Icons are loaded once per class: a heading image for the progress view, and row icons for
   * plain fox stations and for foxs stations (fox icon with a lock badge).
   */
  static BImage findIcon = BImage.make("module://icons/x32/magnifyingGlass.png");
  static BImage foxIcon = BImage.make("module://icons/x16/fox.png");
  static BImage foxsIcon = BImage.make(BIcon.make(BIcon.std("fox.png"), BIcon.std("badges/lock.png")));
  
// Private Data
///////////////////////////////////////////////////////////////////////////
  
  Lexicon lex = UiLexicon.bajaui();
  /**
   * Static, so the host name or host address choice carries over to the next finder opened in the
   * same VM; HostToggle.selected writes it.
   */
  static boolean lastUseHostName = true;

  BProgressBar progressBar;
  BTable table;
  Column[] cols;
  /**
   * Starts empty so the model reports zero rows before learning finishes; run() replaces the array
   * and Model.sortByColumn reorders it, so table row indexes always index this array directly.
   */
  Row[] rows = new Row[0];
  /**
   * Set only by hyperlink (double click or Enter); when null, result() falls back to the table
   * selection.
   */
  BOrd result;
  /**
   * Learning is deferred to the first paint because the OK button can only be fetched once this
   * pane sits inside its option dialog shell.
   */
  boolean firstPaint = true;
  BButton ok;
  ToggleCommand useHostName = new ToggleCommand(this, "Use Host Name");
  ToggleCommand useHostAddress = new ToggleCommand(this, "Use Host Address");
  
  public BStationFinder()
  {
    // get all the learn station properties and make the columns
    Property[] rp = new BLearnStation().getPropertiesArray();
    this.cols = new Column[rp.length];
    for(int i=0; i<cols.length; ++i)
      this.cols[i] = new Column(rp[i]);

    // build the table widget, initialize model and controller
    DynamicTableModel model = new DynamicTableModel(new Model(this));
    table = new BTable(model, new Controller(this));
    table.setSelection(new Selection(this));
    table.setMultipleSelection(false);

    // resolve visible columns from the default property flags
    for(int i=0; i<cols.length; ++i)
      model.setShowColumn(i, (cols[i].prop.getDefaultFlags() & 8) != 0);

    // build progress bar view
    BLabel label = new BLabel(findIcon, lex.getText("findStations.learning"));
    label.setFont(Theme.widget().getBoldText());
    progressBar = new BProgressBar();
    BGridPane p = new BGridPane(1);
    p.add(null, label);
    p.add(null, progressBar);

    setCenter(new BBorderPane(p, BBorder.inset, BInsets.make(0,0,0,0)));

    // The starting toggle comes from the static choice, so reopening the finder keeps the last
    // host mode.
    boolean useName = lastUseHostName;
    HostToggle toggle = new HostToggle(this);
    toggle.add(useHostName);
    toggle.add(useHostAddress);
    if (useName)
      useHostName.setSelected(true);
    else
      useHostAddress.setSelected(true);
  }

  public void paint(Graphics g)
  {
    if (firstPaint)
    {
      // The cast requires this pane to be hosted in a BOptionDialog; OK stays disabled until
      // Selection sees a selected row.
      ok = ((BOptionDialog)getShell()).getOkButton();
      ok.setEnabled(false);
      firstPaint = false;
      learn();
    }
    super.paint(g);
  }

  public void learn()
  {
    // Runs run() on a separate named thread so the learn wait does not block painting.
    Thread t = new Thread(this, "Ui:FindStations");
    t.start();
  }

  /**
   * Progress callback from the learn process; the null check covers calls that arrive before the
   * bar is built.
   */
  public void completed(int percentage)
  {
    if (progressBar != null)
      progressBar.setValue(percentage);
  }

  public void run()
  {
    try
    {
      // learn
      BLearnStation[] stations = Learn.learn(5000L, this);

      // convert stations array into table rows
      rows = new Row[stations.length];
      for(int i=0; i<rows.length; ++i)
        rows[i] = new Row(stations[i]);

      // setup table selection
      updateRows();
      setCenter(new BBorderPane(table, BBorder.inset, BInsets.make(0, 0, 0, 0)));

      // Initial order is ascending on column 0, which Model.sortByColumn does by reordering the
      // rows array.
      table.sortByColumn(0, true);
      relayout();
    }
    catch (LocalizableRuntimeException e)
    {
      // A localizable learn failure shows an error dialog and closes the option dialog with code
      // 2; any other exception is only printed and the progress view stays in place.
      BDialog.error(getShell(), BDialog.TITLE_ERROR, BDialog.TITLE_ERROR, e);
      ((BOptionDialog)getShell()).close(2);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Used by double click and Enter: stores the row's ord and closes the shell, so result() returns
   * that ord.
   */
  public void hyperlink(Row row)
  {
    result = row.toOrd();
    ((BDialog)getShell()).close();
  }

  /**
   * Returns the hyperlinked ord if any, otherwise the ord of the selected row, or null when no row
   * is selected.
   */
  public BOrd result()
  {
    if (result != null) return result;

    int row = table.getSelection().getRow();
    if (row >= 0)
      return rows[row].toOrd();
    else
      return null;
  }
  
  public void computePreferredSize()
  {
    setPreferredSize(500, 400);
  }

  
// Learn State
///////////////////////////////////////////////////////////////////////////

  void updateRows()
  {
    // update rows to host address or name
    Row[] r = rows;
    boolean hostName = useHostName.isSelected();
    for(int i=0; i<r.length; ++i)
    {
      r[i].station.invariant(hostName);
    }
    table.getModel().updateTable();

  }
  
// Row
///////////////////////////////////////////////////////////////////////////

  class Row
  {
    Row(BLearnStation station) { this.station = station; }
    
    public Object valueAt(int col) { return station.get(cols[col].prop); }
    public BOrd toOrd()
    {
      String host = useHostName.isSelected() ? station.getHostName() : station.getHostAddress();
      return BOrd.make("ip:"+host+"|"+station.getScheme()+":"+station.getFoxPort());
    }
    public BImage getIcon()
    {
      // A case-insensitive match on "foxs" picks the locked icon; any other scheme gets the plain
      // fox icon.
      String scheme = station.getScheme();
      if (scheme.equalsIgnoreCase("foxs"))
        return foxsIcon;
      else
        return foxIcon;
    }
    
    BLearnStation station;
  }
  
// Column
///////////////////////////////////////////////////////////////////////////

  class Column
  {
    Column(Property prop)
    {
      this.name = prop.getDefaultDisplayName(null);
      this.prop = prop;
    }
    public String name;
    public Property prop;
  }
  
// Model
///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////

  static class Model
    extends TableModel
  {
    private final BStationFinder finder;

    Model(BStationFinder finder)
    {
      this.finder = finder;
    }

    public int getRowCount()         { return finder.rows.length; }
    public int getColumnCount()      { return finder.cols.length; }
    public String getColumnName(int col) { return finder.cols[col].name; }
    public Object getValueAt(int row, int col) { return finder.rows[row].valueAt(col); }
    public Object getSubject(int row) { return finder.rows[row]; }

    public BImage getRowIcon(int row) { return finder.rows[row].getIcon(); }

    public boolean isColumnSortable(int col) { return true; }
    /**
     * Collects the column's values as sort keys and passes the rows array alongside them to
     * SortUtil, so rows follow the key order and later row indexes stay in step with the table.
     */
    public void sortByColumn(int col, boolean ascending)
    {
      Object[] keys = new Object[finder.rows.length];
      for(int i=0; i<finder.rows.length; ++i)
        keys[i] = finder.rows[i].valueAt(col);
      SortUtil.sort(keys, finder.rows, ascending);
    }
  }

// HostToggle
///////////////////////////////////////////////////////////////////////////

  static class HostToggle
    extends ToggleCommandGroup
  {
    private final BStationFinder finder;

    HostToggle(BStationFinder finder)
    {
      this.finder = finder;
    }

    /**
     * Records the chosen mode in the static default and rebuilds row values, so the table and
     * later toOrd calls both use it.
     */
    protected void selected(ToggleCommand command)
    {
      lastUseHostName = command == finder.useHostName;
      finder.updateRows();
    }
  }

// Controller
///////////////////////////////////////////////////////////////////////////

  static class Controller
    extends TableController
  {
    private final BStationFinder finder;

    Controller(BStationFinder finder)
    {
      this.finder = finder;
    }

    /**
     * After the default Enter handling, a selected row is hyperlinked; with no selection (row -1)
     * nothing happens.
     */
    public void handleEnter(BKeyEvent event)
    {
      super.handleEnter(event);
      int row = getSelection().getRow();
      if (row >= 0) finder.hyperlink(finder.rows[row]);
    }

    public void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      finder.hyperlink(finder.rows[row]);
    }

    /**
     * Adds the two host toggles as radio items under a separator in the table's options menu.
     */
    public BMenu makeOptionsMenu()
    {
      BMenu menu = super.makeOptionsMenu();
      menu.add(null, new BSeparator());
      menu.add(null, new BRadioButtonMenuItem(finder.useHostName));
      menu.add(null, new BRadioButtonMenuItem(finder.useHostAddress));
      return menu;
    }

  }
  
// Selection
///////////////////////////////////////////////////////////////////////////

  static class Selection
    extends TableSelection
  {
    private final BStationFinder finder;

    Selection(BStationFinder finder)
    {
      this.finder = finder;
    }

    /**
     * Enables OK only while a row is selected (row >= 0), so the dialog cannot confirm without a
     * station.
     */
    public void updateTable()
    {
      finder.ok.setEnabled(getRow() >= 0);
      super.updateTable();
    }
  }
}
