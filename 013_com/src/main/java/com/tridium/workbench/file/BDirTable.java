/*
 * Shows the files of one directory as a sortable four-column table (name, type, size, modified)
 * and backs its clipboard, drag-and-drop and popup commands. load lists the directory once, builds
 * a Row per file that caches display values, and keeps a copy of the listing order for file
 * spaces. refresh runs on nav events for that directory and merges the new listing into the
 * existing rows. The nested Model, Selection, Controller and renderers all read the outer table's
 * rows, dir, enableEdits and dropActive fields. Selection changes, loads and copy-from runs call
 * updateTransferCommands so that command enablement follows the current selection.
 */
package com.tridium.workbench.file;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.nav.BFileMenuAgent;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.transfer.TransferUtil;

import java.text.DecimalFormat;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.nre.util.SortUtil;
import javax.baja.space.Mark;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.Subject;
import javax.baja.ui.commands.CopyCommand;
import javax.baja.ui.commands.CutCommand;
import javax.baja.ui.commands.DeleteCommand;
import javax.baja.ui.commands.DuplicateCommand;
import javax.baja.ui.commands.PasteCommand;
import javax.baja.ui.commands.RenameCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableHeaderRenderer;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.table.TableSubject;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.SimpleDragRenderer;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.nav.menu.NavMenuUtil;

/**
 * Dir table
 *
 */
public class BDirTable extends BTable implements NavListener
{

  public static final Type TYPE = Sys.loadType(BDirTable.class);

  public Type getType()
  {
    return TYPE;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public BDirTable()
  {
    // The model wraps Model in a DynamicTableModel, and each helper gets this table so it can read
    // the shared rows array directly.
    setModel(new DynamicTableModel(new Model(this)));
    setSelection(new Selection(this));
    setController(new Controller(this));
    setHeaderRenderer(new HeaderRenderer(this));
    setCellRenderer(new CellRenderer(this));
  }

//////////////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////////////

  public void load(BIDirectory dir, Context cx)
  {
    // Every load sorts by name, with directories first; in a file space the name sort keeps the
    // order listFiles returned instead.

    // check if can edit
    enableEdits = false;
    // Only a BDirectory that is not read-only allows edits; any other BIDirectory leaves
    // enableEdits false, and then every command that changes files stays disabled.
    if (dir instanceof BDirectory)
    {
      enableEdits = !((BDirectory)dir).isReadonly();
    }

    // build rows
    BIFile[] files = dir.listFiles();
    Row[] rows = new Row[files.length];
    for (int i = 0; i < rows.length; i++)
      rows[i] = new Row(files[i], cx);


    // commit changes
    this.dir      = dir;
    this.context  = cx;
    isSpace       = dir instanceof BFileSpace;
    dirOrd        = ((BINavNode)dir).getNavOrd();
    this.rows     = rows;
    // This snapshot is the order returned by listFiles, and sortByColumn restores it when a file
    // space is sorted by name. refresh replaces it with its own kept-then-new row order.
    origRowOrder  = this.rows.clone();
    sortByColumn(COL_NAME, true);
    sizeColumnsToFit();
    // Transfer commands are updated only after the new rows and enableEdits are in place, so
    // enablement reflects the directory just loaded.
    fireTableModified(new BWidgetEvent(1, this));
    updateTransferCommands();
  }

  /**
   * Rebuilds rows from a fresh listing, reusing the Row of every name already shown and creating
   * Rows only for new names; names no longer listed are dropped. Example: old rows a,b,c and
   * listing b,c,d give [b(old), c(old), d(new)] with oldSame 2, and row 2 is selected.
   */
  public void refresh()
  {
    // get new files
    BIFile[] files = dir.listFiles();
    Row[] changed = new Row[files.length];

    // with existing, check if the same
    Row[] oldrows = rows;
    int same = 0;
    for (int i = 0; i < files.length; i++)
    {
      String name = files[i].getFileName();
      for (int j = 0; j < oldrows.length; j++)
      {
        if (name.equals(oldrows[j].file.getFileName()))
        {
          // Nulling the matched entry marks it as already kept, so the second pass creates Rows
          // only for names that had no match.
          files[i] = null;
          changed[same++] = oldrows[j];
          break;
        }
      }
    }

    // add the changed
    int oldSame = same;
    for (int i = 0; i < files.length; i++)
    {
      if (files[i] != null)
      {
        changed[same++] = new Row(files[i], context);
      }
    }
    this.rows = changed;
    origRowOrder = changed.clone();

    // highlight delta if any
    getSelection().deselectAll();
    // Newly added files sit at the end, from index oldSame on, so selecting that range highlights
    // exactly the new entries; if nothing is new, the selection is simply cleared.
    if (oldSame < changed.length)
      getSelection().select(oldSame, rows.length-1);

    // refresh table
    sizeColumnsToFit();
    fireTableModified(new BWidgetEvent(1, this));
  }

//////////////////////////////////////////////////////////////////////////
// Lifecycle
//////////////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();
    // Registration with the nav root lasts only while the widget is started; stopped removes it,
    // so nav events do not reach a table that is not started.
    BNavRoot.INSTANCE.addNavListener(this);
  }

  public void stopped() throws Exception
  {
    super.stopped();
    BNavRoot.INSTANCE.removeNavListener(this);
  }

  public void navEvent(NavEvent event)
  {
    // Before the first load dirOrd is null and every event is ignored; afterward only events whose
    // parent ord equals the loaded directory's ord trigger a refresh.
    if (dirOrd == null) return;
    if (!dirOrd.equals(event.getParentOrd())) return;
    refresh();
  }

//////////////////////////////////////////////////////////////////////////
// Selection
//////////////////////////////////////////////////////////////////////////

  public BWbShell getWbShell()
  {
    BWidgetShell shell = getShell();
    return (shell instanceof BWbShell) ? (BWbShell)shell : null;
  }

  public BIFile getSelectedFile()
  {
    // getRow gives -1 when nothing is selected; otherwise the index maps straight into rows, which
    // is in current display order.
    int row = getSelection().getRow();
    if (row == -1) return null;
    return rows[row].file;
  }

  public BIFile[] getSelectedFiles()
  {
    int[] pos = getSelection().getRows();
    BIFile[] files = new BIFile[pos.length];
    for (int i=0; i<pos.length; ++i)
      files[i] = rows[pos[i]].file;
    return files;
  }

  public Mark getSelectedFilesAsMark()
  {
    // Returns null when no directory has been loaded or nothing is selected; otherwise names and
    // roots are parallel arrays in selection order.
    if (dir == null) return null;

    BIFile[] files = getSelectedFiles();
    if (files.length == 0) return null;

    String[] names = new String[files.length];
    BObject[] roots = new BObject[files.length];
    for (int i=0; i<names.length; ++i)
    {
      names[i] = files[i].getFileName();
      roots[i] = (BObject)files[i];
    }

    return new Mark(roots, names);
  }

  public void updateTransferCommands()
  {
    BIFile[] files = getSelectedFiles();
    int len = files.length;

    // Stays true only when no selected file is read-only; a single read-only file disables cut,
    // delete and rename for the whole selection.
    boolean canEditAnySelected = true;
    for (int i = 0; i < len; i++)
    {
      if (files[i].isReadonly())
      {
        canEditAnySelected = false;
        break;
      }
    }

    // set enabled
    setCutEnabled(len > 0 && canEditAnySelected && enableEdits);
    setCopyEnabled(len > 0);
    // Paste depends only on whether the directory is editable, not on the selection, because
    // pasted files go into the directory itself.
    setPasteEnabled(enableEdits);
    setDuplicateEnabled(len > 0 && enableEdits);
    setDeleteEnabled(len > 0 && canEditAnySelected && enableEdits);
    setRenameEnabled(len > 0 && canEditAnySelected && enableEdits);
  }

//////////////////////////////////////////////////////////////////////////
// TransferWidget
//////////////////////////////////////////////////////////////////////////

  public TransferEnvelope getTransferData() throws Exception
  {
    // copyFrom is non-null only while CopyFromCommand runs, and then it takes the place of the
    // selection as the copied data.
    if (copyFrom != null)
    {
      String[] names = { copyFrom.getFileName() };
      BObject[] ros = { (BObject)copyFrom };
      return TransferEnvelope.make(new Mark(ros, names));
    }

    Mark m = getSelectedFilesAsMark();
    if (m == null) return null;
    return TransferEnvelope.make(m);
  }

  public CommandArtifact insertTransferData(TransferContext cx) throws Exception
  {
    // Inserted data always goes into the loaded directory, whichever row is under the pointer.
    return TransferUtil.insert(this, cx, (BObject)dir, null);
  }

  public CommandArtifact removeTransferData(TransferContext cx) throws Exception
  {
    return null;
  }

  public CommandArtifact doDelete() throws Exception
  {
    Mark m = getSelectedFilesAsMark();
    if (m == null) return null;
    return TransferUtil.delete(this, m);
  }

  public CommandArtifact doRename() throws Exception
  {
    Mark m = getSelectedFilesAsMark();
    if (m == null) return null;
    return TransferUtil.rename(this, m);
  }

  public void mouseDragStarted(BMouseEvent event)
  {
    // make sure this is the starting cell
    int[] rows = getSelection().getRows();
    // A drag starts only when the row under the press point is one of the selected rows; pressing
    // on an unselected row or empty space does nothing.
    if (rows.length == 0) return;
    int row = getRowAt(event.getY());
    boolean ok = false;
    for (int i = 0; i < rows.length; i++)
    {
      if (row == rows[i])
      {
        ok = true;
        break;
      }
    }
    if (!ok) return;

    Mark m = getSelectedFilesAsMark();
    SimpleDragRenderer r = new SimpleDragRenderer(m);
    r.font = Theme.table().getCellFont();
    startDrag(event, TransferEnvelope.make(m), r);
  }

//////////////////////////////////////////////////////////////////////////
// DNDTarget
//////////////////////////////////////////////////////////////////////////

  public void dragEnter(TransferContext cx)
  {
    // switch on edits required
    if (!enableEdits) return;

    // dropActive makes HeaderRenderer paint the header in the drop-ok colors until dragExit or
    // drop clears it.
    dropActive = true;
    repaint();
  }

  public int dragOver(TransferContext cx)
  {
    // switch on edits required
    if (!enableEdits) return 0;

    // Returns 0 when the directory is read-only and a nonzero value otherwise.
    return 48;
  }

  public void dragExit(TransferContext cx)
  {
    dropActive = false;
    repaint();
  }

  public CommandArtifact drop(TransferContext cx) throws Exception
  {
    // The highlight is cleared before the edits check so it disappears even when the drop is
    // refused.
    dropActive = false;
    repaint();

    // switch on edits required
    if (!enableEdits) return null;

    return insertTransferData(cx);
  }

//////////////////////////////////////////////////////////////////////////
// Commands
//////////////////////////////////////////////////////////////////////////

  public static BMenu makeDirPopup(BTransferWidget parent,
                                   BIDirectory dir,
                                   Subject subject,
                                   boolean enableEdits)
  {
    // With more than one selected item the generic nav menu is used; the directory-specific
    // entries below apply to a single or empty selection.
    if (subject.size() > 1)
      return NavMenuUtil.makeMenu(parent, subject);

    BMenu menu = new BMenu();
    BIFile f = (BIFile)subject.getActive();
    if (f != null)
    {
      BMenu viewsMenu = NavMenuUtil.makeViewsMenu(parent, (BObject)f, f.getAbsoluteOrd());
      menu.add("views", new BSubMenuItem(viewsMenu));
    }

    // A read-only directory gets only the views submenu (if a file is active) and Copy.
    if (!enableEdits)
    {
      menu.add("copy", new CopyCommand(parent));
      return menu;
    }

    // The cast is reached only when enableEdits is true, and BDirTable sets that only for a
    // BDirectory.
    BMenu newMenu = BFileMenuAgent.makeNewMenu(parent, (BDirectory)dir);
    if (newMenu != null)
    {
      menu.add("new", new BSubMenuItem(newMenu));
      menu.add("sep0", new BSeparator());
    }

    menu.add("copy", new CopyCommand(parent));
    menu.add("cut", new CutCommand(parent));
    menu.add("paste", new PasteCommand(parent));
    menu.add("duplicate", new DuplicateCommand(parent));
    // Copy From is added only for a BDirTable parent, since it needs the table's copyFrom field
    // and shell.
    if (parent instanceof BDirTable)
    {
      BDirTable dt = (BDirTable)parent;
      menu.add("copyFrom", dt.makeCopyFromCommand());
    }
    menu.add("sep1", new BSeparator());
    menu.add("delete", new DeleteCommand(parent));
    menu.add("rename", new RenameCommand(parent));
    return menu;
  }

  Command makeCopyFromCommand()
  {
    return new CopyFromCommand(this, this);
  }

  /**
   * Copies a file picked in a chooser into the loaded directory by running the widget's own copy
   * and paste.
   */
  static class CopyFromCommand extends Command
  {
    public CopyFromCommand(BDirTable table, BTransferWidget parent)
    {
      super(parent, UiLexicon.bajaui().module, "commands.copyFrom");
      this.table = table;
    }

    public CommandArtifact doInvoke() throws Exception
    {
      BTransferWidget parent = (BTransferWidget)getOwner();
      BNiagaraWbShell shell = (BNiagaraWbShell)table.getWbShell();
      // The open chooser is created once and cached on the shell, so later runs reuse it.
      if (shell.fileChooser == null)
        shell.fileChooser = BFileChooser.makeOpen(shell);
  
      BOrd ord = shell.fileChooser.show();
      try
      {
        if (ord != null)
        {
          // Setting copyFrom before doCopy makes getTransferData return the chosen file instead of
          // the selection; Copy is forced on in case nothing is selected.
          table.copyFrom = (BIFile)ord.get();
          table.setCopyEnabled(true);
          parent.doCopy();
          parent.doPaste();
        }
      }
      finally
      {
        // The finally block always clears copyFrom and recomputes enablement, undoing the forced
        // Copy state even when the chooser is cancelled or the paste throws.
        table.copyFrom = null;
        table.updateTransferCommands();
      }
      return null;
    }

    private final BDirTable table;
  }

  /**
   * Falls back to the generic file icon whenever BImage.make gives null for the file's icon.
   */
  public static BImage icon(BIcon i) { BImage img = BImage.make(i); return img == null ? defaultIcon : img; }
  final static BImage defaultIcon = BImage.make("module://icons/x16/file.png");

  /**
   * Negative lengths give an empty string, and anything from 0 to 1023 bytes shows as 1 KB. Larger
   * sizes are divided by 1024 and formatted with grouping and one optional decimal: 1536 gives
   * "1.5 KB", 2048 gives "2 KB", and 1048576 gives "1,024 KB".
   */
  public static String size(long len)
  {
    if (len < 0) return "";
    if (len < 1024) return "1 KB";
    double k = len / 1024.0;
    return sizeFormat.format(k);
  }

  static DecimalFormat sizeFormat = new DecimalFormat("#,##0.# KB");

  public static String time(BAbsTime t, Context cx)
  {
    // A null reference and a null time value both give an empty cell.
    if (t == null || t.isNull()) return "";
    return t.toString(cx);
  }

//////////////////////////////////////////////////////////////////////////
// Row
//////////////////////////////////////////////////////////////////////////

  static class Row
  {
    /**
     * Caches every value the model displays or sorts on, so rendering does not query the file
     * again; the modified time is formatted with the load context.
     */
    Row(BIFile file, Context cx)
    {
      // If any accessor throws, the trace is printed and the fields not yet set keep their
      // defaults (null strings, size 0, null modified).
      try
      {
        this.file       = file;
        this.icon       = icon(file.getNavIcon());
        this.name       = file.getNavDisplayName(null);
        this.type       = file.asObject().getType().getTypeName();
        this.size       = file.getSize();
        this.sizeString = size(size);
        this.modified   = file.getLastModified();
        this.modifiedString = time(modified, cx);
      }
      catch (Exception err)
      {
        err.printStackTrace();
      }
    }

    public BImage getIcon()
    {
      // A file marked for a pending move, such as after Cut, shows its icon in disabled form.
      if (file.isPendingMove())
        return icon.getDisabledImage();
      else
        return icon;
    }

    /**
     * The name column sorts through NameKey so directories come first. Size is boxed as a Long,
     * and a missing modified time becomes BAbsTime.NULL so the sort never sees a null key.
     */
    public Object getSortKey(int col)
    {
      switch(col)
      {
        case COL_NAME: return new NameKey(this);
        case COL_TYPE: return type;
        case COL_SIZE: return new Long(size);
        case COL_MODIFIED: return modified == null ? BAbsTime.NULL : modified;
        default: throw new IllegalStateException();
      }
    }

    BIFile  file;
    String  name;
    BImage  icon;
    String  type;
    long    size;
    String  sizeString;
    BAbsTime  modified;
    String  modifiedString;
  }

  static class NameKey
    implements Comparable
  {
    NameKey(Row row)
    {
      this.row = row;
    }

    /**
     * Compare two NameKey instances and sort alphabetically, with directories
     * first.
     */
    public int compareTo(Object obj)
    {
      Row thisRow = row;
      Row thatRow = ((NameKey)obj).row;

      if (thisRow.file.isDirectory())
      {
        if (thatRow.file.isDirectory())
        {
          // both are directories, so sort alphabetically, case-insensitive
          return thisRow.name.compareToIgnoreCase(thatRow.name);
        }
        else
        {
          // This row is a directory, so it's first
          return -1;
        }
      }
      else
      {
        if (thatRow.file.isDirectory())
        {
          // This row is a file, so put it second
          return 1;
        }
        else
        {
          // both are files, so sort alphabetically, case-insensitive
          return thisRow.name.compareToIgnoreCase(thatRow.name);
        }
      }
    }

    Row row;
  }

//////////////////////////////////////////////////////////////////////////
// Model
//////////////////////////////////////////////////////////////////////////

  static class Model extends TableModel
  {
    Model(BDirTable table)
    {
      this.table = table;
    }

    public int getRowCount()
    {
      // rows starts as an empty array, so before any load the table reports zero rows.
      return table.rows.length;
    }

    public int getColumnCount()
    {
      return 4;
    }

    public String getColumnName(int col)
    {
      switch (col)
      {
        case COL_NAME:      return table.LEX_NAME;
        case COL_TYPE:      return table.LEX_TYPE;
        case COL_SIZE:      return table.LEX_SIZE;
        case COL_MODIFIED:  return table.LEX_MODIFIED;
      }
      // Column indices outside 0 to 3 get a "?" header; getValueAt does the same for cells.
      return "?";
    }

    public BHalign getColumnAlignment(int col)
    {
      if (col == COL_SIZE) return BHalign.right;
      return BHalign.left;
    }

    public Object getSubject(int row)
    {
      return table.rows[row].file;
    }

    public Object getValueAt(int row, int col)
    {
      switch (col)
      {
        case COL_NAME:      return table.rows[row].name;
        case COL_TYPE:      return table.rows[row].type;
        case COL_SIZE:      return table.rows[row].sizeString;
        case COL_MODIFIED:  return table.rows[row].modifiedString;
      }
      return "?";
    }

    public boolean isColumnSortable(int col)
    {
      return true;
    }

    public void sortByColumn(int col, boolean ascending)
    {
      // In a file space, sorting by name restores the saved listing order instead of comparing
      // names, and the ascending flag is not used in that case.
      if (col == COL_NAME && table.dir instanceof BFileSpace)
      {
        table.rows = table.origRowOrder.clone();
      }
      else
      {
        Object[] keys = new Object[table.rows.length];
        for (int i=0; i<keys.length; ++i)
        {
          keys[i] = table.rows[i].getSortKey(col);
        }
        // SortUtil reorders table.rows in step with keys, so the array is rearranged in place by
        // each row's key.
        SortUtil.sort(keys, table.rows, ascending);
      }
    }

    public BImage getRowIcon(int row)
    {
      return table.rows[row].getIcon();
    }

    private final BDirTable table;
  }

//////////////////////////////////////////////////////////////////////////
// Selection
//////////////////////////////////////////////////////////////////////////

  static class Selection
    extends TableSelection
  {
    Selection(BDirTable table) { this.table = table; }

    public void updateTable()
    {
      super.updateTable();
      // After every selection update the transfer commands are re-evaluated against the new
      // selection.
      table.updateTransferCommands();
    }

    private final BDirTable table;
  }

//////////////////////////////////////////////////////////////////////////
// Controller
//////////////////////////////////////////////////////////////////////////

  static class Controller
    extends TableController
  {
    Controller(BDirTable table)
    {
      this.table = table;
    }

    protected void handleEnter(BKeyEvent e)
    {
      int[] rows;

      // Enter is always consumed, but it opens a file only when exactly one row is selected.
      e.consume();
      rows = getSelection().getRows();
      if (rows.length == 1)
        hyperlink(table.rows[rows[0]].file.getNavOrd(), null);
    }

    protected void cellDoubleClicked(BMouseEvent e, int row, int col)
    {
      hyperlink(table.rows[row].file.getNavOrd(), e);
    }

    public int getTextSearchColumn()
    {
      // Column 0 is COL_NAME, so typing to search matches file names.
      return 0;
    }

    private void hyperlink(BOrd ord, BMouseEvent e)
    {
      BWbShell shell = table.getWbShell();
      // Nothing happens without an ord or outside a workbench shell; when a mouse event is given
      // it is passed into the HyperlinkInfo along with the ord.
      if (ord == null) return;
      if (shell == null) return;
      HyperlinkInfo info = (e == null) ? new HyperlinkInfo(ord) : new HyperlinkInfo(ord, e);
      shell.hyperlink(info);
    }

    protected BMenu makePopup(TableSubject subject)
    {
      // The popup uses the table's current directory and edit flag, so it matches the commands
      // enabled in updateTransferCommands.
      return makeDirPopup(table, table.dir, subject, table.enableEdits);
    }

    private final BDirTable table;
  }

//////////////////////////////////////////////////////////////////////////
// HeaderRenderer
//////////////////////////////////////////////////////////////////////////

  static class HeaderRenderer
    extends TableHeaderRenderer
  {
    HeaderRenderer(BDirTable table)   { this.table = table; }
    public BBrush getForeground(Header h)
    {
      // During an accepted drag the whole header switches to the theme's drop-ok colors, which
      // signals the directory as the drop target.
      if (table.dropActive) return Theme.widget().getDropOkForeground();
      return super.getForeground(h);
    }
    public BBrush getBackground(Header h)
    {
      if (table.dropActive) return Theme.widget().getDropOkBackground();
      return super.getBackground(h);
    }
    BDirTable table;
  }

//////////////////////////////////////////////////////////////////////////
// CellRenderer
//////////////////////////////////////////////////////////////////////////

  static class CellRenderer
    extends TableCellRenderer
  {
    CellRenderer(BDirTable table)   { this.table = table; }
    public BBrush getForeground(Cell c)
    {
      try
      {
        // Rows pending a move are drawn in the grey cutFg; an out-of-range row index falls back to
        // the default foreground.
        if (table.rows[c.row].file.isPendingMove())
          return cutFg;
      }
      catch (IndexOutOfBoundsException ioob)
      {}
      return super.getForeground(c);
    }
    BDirTable table;
  }

//////////////////////////////////////////////////////////////////////////
// Misc
//////////////////////////////////////////////////////////////////////////

  static final BBrush cutFg = BColor.make(100, 100, 100).toBrush();

  /**
   * Model indices of the four columns; Model, Row and Controller all rely on these values.
   */
  final static int COL_NAME     = 0;
  final static int COL_TYPE     = 1;
  final static int COL_SIZE     = 2;
  final static int COL_MODIFIED = 3;

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  final UiLexicon lex = UiLexicon.bajaui();
  /**
   * Localized column headers read from the bajaui lexicon when the table is built, returned by
   * Model.getColumnName.
   */
  final String LEX_NAME     = lex.getText("name");
  final String LEX_TYPE     = lex.getText("type");
  final String LEX_SIZE     = lex.getText("size");
  final String LEX_MODIFIED = lex.getText("modified");

  boolean enableEdits = false;
  BIDirectory dir;
  Context context;
  boolean isSpace;
  /**
   * Nav ord of the loaded directory, compared with each NavEvent's parent ord to decide whether to
   * refresh.
   */
  BOrd dirOrd;

  boolean dropActive;

  Row[] rows = new Row[0];
  /**
   * Listing order saved by load and refresh, read only when a file space is sorted by name.
   */
  Row[] origRowOrder;

  BIFile copyFrom = null;

}
