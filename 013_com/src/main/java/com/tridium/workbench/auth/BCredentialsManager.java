/*
 * Shows the entries of a CredentialsList as a sortable three-column table of realm, credentials
 * summary and type, with a button column for Reset, Remove, Remove All and Open. The constructor
 * copies the list into orig so Reset can restore it, then builds rows from the live list. Reset,
 * Remove and Remove All edit the live list and then rebuild rows from it and relayout, so rows are
 * never edited directly. The Model, Controller and Selection inner classes each hold the manager
 * and read its rows array or call its commands. Open closes the enclosing dialog and hyperlinks
 * the owner's shell to the selected realm, parsed as an ord.
 */
package com.tridium.workbench.auth;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.SortUtil;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.commands.ReflectCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbShell;

/*
 * This is the UI for the CredentialsList
 *
 */
public class BCredentialsManager
  extends BEdgePane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(
    com.tridium.workbench.auth.BCredentialsManager.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BCredentialsManager() { throw new IllegalStateException(); }
  /**
   * owner supplies the workbench shell that cmdOpen hyperlinks through, and list is edited in
   * place. updateRows must run before updateCommands because Remove All's enablement reads
   * rows.length. The constructor then asks for an initial ascending sort on the realm column.
   */
  public BCredentialsManager(BWidget owner, CredentialsList list)
  {
    this.owner = owner;
    this.list  = list;
    this.orig  = new CredentialsList(list);
    this.table = new BTable(new Model(this), new Controller(this));
    table.setSelection(new Selection(this));

    BGridPane bar = new BGridPane(1);
    bar.setValign(BValign.top);
    bar.setColumnAlign(BHalign.fill);
    bar.add(null, new BButton(reset = new ReflectCommand(this, LEX_RESET, "cmdReset")));
    bar.add(null, new BButton(remove = new ReflectCommand(this, LEX_REMOVE, "cmdRemove")));
    bar.add(null, new BButton(removeAll = new ReflectCommand(this, LEX_REMOVE_ALL, "cmdRemoveAll")));
    bar.add(null, new BButton(open = new ReflectCommand(this, LEX_OPEN, "cmdOpen")));

    BEdgePane content = new BEdgePane();
    content.setCenter(new BBorderPane(table, BBorder.inset, BInsets.make(0, 0, 0, 0)));
    content.setRight(new BBorderPane(bar,    0, 0, 0, 10));

    // center
    setCenter(new BBorderPane(content));

    updateRows();
    updateCommands();

    table.sortByColumn(COL_REALM, true);
  }

  public void computePreferredSize()
  {
    setPreferredSize(550, 220);
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  public void updateCommands()
  {
    // Remove needs at least one selected row, Open needs exactly one, and Remove All needs any row
    // in the table. For example, with two of five rows selected, Remove and Remove All are enabled
    // but Open is not.
    int num = table.getSelection().getRows().length;
    remove.setEnabled(num > 0);
    removeAll.setEnabled(rows.length > 0);
    open.setEnabled(num == 1);
  }

  public void cmdRemove()
  {
    int[] sel = table.getSelection().getRows();
    // Selection indices are positions in rows, which is in the table's current sort order, so each
    // index is mapped to its Row's realm before removing from the list. rows is only rebuilt after
    // the loop, so later indices still point at the intended rows.
    for (int i=0; i<sel.length; ++i)
    {
      Row row = rows[sel[i]];
      list.remove(row.realm);
    }

    updateRows();
    relayout();
  }

  public void cmdRemoveAll()
  {
    list.clear();
    updateRows();
    relayout();
  }

  public void cmdReset()
  {
    // Copies the construction-time snapshot back into the live list and then rebuilds rows from
    // it.
    list.copyFrom(orig);
    updateRows();
    relayout();
  }

  public void cmdOpen()
  {
    int[] sel = table.getSelection().getRows();
    // Only the first selected row is opened. The Enter key and double-click also call this without
    // checking enablement, so an empty selection returns here with no effect.
    if (sel.length < 1) return;

    Row row = rows[sel[0]];
    BOrd ord = null;
    try
    {
      // The realm string itself is treated as an ord. If making or parsing it throws, an error
      // dialog is shown and the manager's dialog stays open.
      ord = BOrd.make(row.realm);
      ord.parse();
    }
    catch (Exception e)
    {
      BDialog.error(this, "Realm does not map to an ord: " + row.realm);
      return;
    }

    ((BDialog)getShell()).close();

    ((BWbShell)owner.getShell()).hyperlink(ord);
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  public void updateRows()
  {
    // Replaces rows with a fresh array in the list's key order, one Row per key, with each Row's
    // credentials fetched by lookup.
    String[] keys = list.keys();
    rows = new Row[keys.length];
    for (int i=0; i<keys.length; ++i)
      rows[i] = new Row(keys[i], list.lookup(keys[i]));
  }

  /**
   * Reads straight from the manager's rows array, so a rebuilt or re-sorted array shows at the
   * next read. The column indices are the COL_ constants.
   */
  static class Model extends TableModel
  {
    Model(BCredentialsManager view) { this.view = view; }

    public int getRowCount() { return view.rows.length; }

    public int getColumnCount() { return 3; }

    public String getColumnName(int col)
    {
      switch (col)
      {
        case COL_REALM:       return view.LEX_REALM;
        case COL_CREDENTIALS: return view.LEX_CREDENTIALS;
        case COL_TYPE:        return view.LEX_TYPE;
        default:              return "?";
      }
    }

    public Object getValueAt(int row, int col)
    {
      switch (col)
      {
        case COL_REALM:       return view.rows[row].realm;
        case COL_CREDENTIALS: return view.rows[row].summary;
        case COL_TYPE:        return view.rows[row].type;
        default:              return "?";
      }
    }

    public Object getSubject(int row)
    {
      return view.rows[row];
    }

    public boolean isColumnSortable(int col)
    {
      return true;
    }

    /**
     * Builds one sort key per row from getSortKey, then passes the keys together with view.rows to
     * SortUtil.sort. This is the same array that getValueAt, getSubject and the commands index
     * into, so they all follow the new order.
     */
    public void sortByColumn(int col, boolean ascending)
    {
      Object[] sortKeys = new Object[view.rows.length];
      for (int i=0; i<sortKeys.length; ++i)
        sortKeys[i] = view.rows[i].getSortKey(col);

      SortUtil.sort(sortKeys, view.rows, ascending);
    }

    public BImage getRowIcon(int row) { return BCredentialsManager.icon; }

    private final BCredentialsManager view;
  }

  static class Controller extends TableController
  {
    Controller(BCredentialsManager view) { this.view = view; }

    /**
     * Enter opens and Delete removes the selection. The event is consumed before the command runs,
     * and super.keyPressed is still called afterwards for every key, including these two.
     */
    public void keyPressed(BKeyEvent event)
    {
      // enter
      if (event.getKeyCode() == 10)
      {
        event.consume();
        view.cmdOpen();
      }
      // delete
      else if (event.getKeyCode() == 127)
      {
        event.consume();
        view.cmdRemove();
      }

      super.keyPressed(event);
    }

    /**
     * The base controller handles the click first. cmdOpen then uses the current selection rather
     * than the row argument.
     */
    public void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      super.cellDoubleClicked(event, row, col);
      view.cmdOpen();
    }

    private final BCredentialsManager view;
  }

  static class Selection extends TableSelection
  {
    Selection(BCredentialsManager view) { this.view = view; }

    /**
     * Runs the base update first and then refreshes button enablement, so every selection change
     * updates Remove and Open.
     */
    public void updateTable()
    {
      super.updateTable();
      view.updateCommands();
    }

    private final BCredentialsManager view;
  }

////////////////////////////////////////////////////////////////
// Row
////////////////////////////////////////////////////////////////

  /** Row represents data in one row of table */
  static class Row
  {
    /**
     * realm and credentials are assigned first. type is the credentials' Type name, and summary is
     * the username for BUsernameAndPassword or toString otherwise. If creds is null or any call
     * throws, the exception is printed and type and summary can stay null.
     */
    Row(String realm, BICredentials creds)
    {
      try
      {
        this.realm = realm;
        this.credentials = creds;
        this.type = creds.getType().toString();
        if (creds instanceof BUsernameAndPassword)
          this.summary = ((BUsernameAndPassword)creds).getUsername();
        else
          this.summary = creds.toString();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    /** Get the sort key for the specified column.  */
    public Object getSortKey(int col)
    {
      // Returns the same string that is shown in that column. Any index outside the three columns
      // throws IllegalStateException.
      switch (col)
      {
        case COL_REALM:       return realm;
        case COL_CREDENTIALS: return summary;
        case COL_TYPE:        return type;
        default:              throw new IllegalStateException();
      }
    }

    String realm;
    BICredentials credentials;
    String type;
    String summary;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  final UiLexicon lex = UiLexicon.bajaui();

  /**
   * Column headers and button labels are resolved from the bajaui lexicon when each manager is
   * built; Model reads the headers through its view.
   */
  final String LEX_REALM       = lex.getText("auth.realmName");
  final String LEX_TYPE        = lex.getText("auth.type");
  final String LEX_CREDENTIALS = lex.getText("auth.credentials");
  final String LEX_REMOVE      = lex.getText("auth.credentialsManager.remove");
  final String LEX_REMOVE_ALL  = lex.getText("auth.credentialsManager.removeAll");
  final String LEX_RESET       = lex.getText("auth.credentialsManager.reset");
  final String LEX_OPEN        = lex.getText("auth.credentialsManager.open");

  BWidget owner;
  CredentialsList orig, list;
  BTable table;
  /**
   * Starts empty and is replaced wholesale by updateRows. The inner classes index it with table
   * row numbers.
   */
  Row[] rows = new Row[0];

  Command remove, removeAll, reset, open;

  /**
   * Column indices are shared by getColumnName, getValueAt and getSortKey. They must stay 0 to 2
   * to match getColumnCount's 3.
   */
  final static int COL_REALM = 0;
  final static int COL_CREDENTIALS = 1;
  final static int COL_TYPE = 2;

  static final BImage icon = BImage.make("module://icons/x16/keys.png");

}
