/*
 * Shows the files of one directory as a grid of picture cells, with mouse selection, a popup menu,
 * clipboard transfers and image edits. load builds one BPicture per listed file and rebuildGrid
 * puts them into a BGridPane, which sits inside a border, a scroll pane and a title pane held as
 * the content property. The Selection object holds the chosen cell indexes and copies them into
 * each cell's selected flag, which then drives the command enable states. Nav events for the
 * loaded directory call refresh, which keeps existing cells that match by file name and selects
 * only the new ones. The rotate and resize commands run ImageUtil over the selected files and then
 * redraw the affected cells.
 */
package com.tridium.raster.viewer;

import com.tridium.workbench.file.BDirTable;
import com.tridium.workbench.transfer.TransferUtil;

import javax.baja.file.BDirectory;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.nre.util.Array;
import javax.baja.space.Mark;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.Subject;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.WidgetSubscriber;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

public class BPictureGrid
    extends BTransferWidget
    implements NavListener
{

  public BWidget getContent() { return (BWidget)get(content); }
  public void setContent(BWidget v) { set(content, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPictureGrid.class);

  /**
   * Builds the fixed widget tree once; load must be called afterwards before any method that reads
   * dir or the file list.
   */
  public BPictureGrid()
  {
    // Starts with 5 columns; doLayout resets the count from the widget width on every layout.
    gridPane = new BGridPane(5);
    gridPane.setValign(BValign.top);
    gridPane.setHalign(BHalign.left);
    gridPane.setRowGap(10.0);
    gridPane.setColumnGap(10.0);

    // Only presses and releases on empty grid space arrive here; cells report their own mouse
    // events through the per-picture methods below.
    WidgetSubscriber sub = new WidgetSubscriber()
    {
      public void mousePressed(BMouseEvent event) { backgroundPressed(event); }
      public void mouseReleased(BMouseEvent event) { backgroundReleased(event); }
    };
    sub.subscribe(gridPane);

    BBorderPane border = new BBorderPane(gridPane, BBorder.inset, BInsets.DEFAULT);
    border.setPadding(BInsets.make(10.0, 10.0, 10.0, 10.0));

    scroll = new BScrollPane(border);

    titlePane = new BTitlePane("", scroll);
    titlePane.setTypeName("files");
    setContent(titlePane);
  }

//////////////////////////////////////////////////////////////////
// Layout
//////////////////////////////////////////////////////////////////

  /**
   * Our preferred size is the preferred size of the content.
   */
  public void computePreferredSize()
  {
    // Preferred size is delegated entirely to the title pane tree; the grid adds no margin of its
    // own.
    BWidget content = getContent();
    content.computePreferredSize();
    setPreferredSize(content.getPreferredWidth(), content.getPreferredHeight());
  }

  /**
   * Set the number of columns based on our width.
   */
  public void doLayout(BWidget[] children)
  {
    if (gridPane != null)
    {
      // Reserves 20 pixels and allows about 100 pixels per column, minus one; e.g. a width of 1020
      // gives 1000/100 - 1 = 9 columns, while a width of 500 gives 480/100 - 1 = 3, which the
      // floor below raises to 5.
      int cols = (int)((getWidth()-20)/100) - 1;
      if (cols < 5) cols = 5;
      gridPane.setColumnCount(cols);
    }
    getContent().setBounds(0, 0, getWidth(), getHeight());
  }

//////////////////////////////////////////////////////////////////
// Load/Refresh
//////////////////////////////////////////////////////////////////

  /**
   * Load the specified directory into this grid.
   */
  public void load(BIDirectory dir)
  {
    // base setup
    this.dir = dir;
    // The ord is stored so navEvent can match change events against this directory.
    this.dirOrd = ((BINavNode)dir).getNavOrd();
    this.files = dir.listFiles();

    // update title
    this.titlePane.setTitle(((BINavNode)dir).getNavName());
    this.titlePane.setCount(files.length);

    // enable edits
    enableEdits = false;
    // Edits are allowed only for a writable BDirectory; any other BIDirectory is always shown as
    // read-only.
    if (dir instanceof BDirectory)
      enableEdits = !((BDirectory)dir).isReadonly();

    // detach the old pictures from this grid
    for(int i=0; i<pictures.length; ++i)
      pictures[i].grid = null;

    // create new pictures mapped to files
    BPicture[] pictures = new BPicture[files.length];
    // Creates a new cell for every file, with no reuse, unlike refresh.
    for (int i=0; i<pictures.length; ++i)
    {
      BPicture p = new BPicture(this, files[i]);
      pictures[i] = p;
    }

    // Replaces the field pictures; the local array of the same name shadows it until this call.
    rebuildGrid(pictures);
    // Nothing is selected in a freshly loaded directory; clearing the selection also resets the
    // command states.
    sel.deselectAll();
  }

  /**
   * Refresh the list of files in the current directory.
   */
  public void refresh()
  {
    BIFile[] files = dir.listFiles();
    BPicture[] r = new BPicture[files.length];

    // Reuse is matched by file name only, so a matched cell keeps its earlier file object and
    // thumbnail.
    BPicture[] old = pictures;
    int count = 0;

    // update title
    titlePane.setCount(files.length);

    // can old cells be reused
    for (int i=0; i<files.length; ++i)
    {
      // Nested scan costs files times old cells; e.g. old cells [a, b] and a new listing [b, c, a]
      // give r = [b, a] with c still pending.
      String name = files[i].getFileName();
      for (int j=0; j<old.length; ++j)
      {
        if (name.equals(old[j].file.getFileName()))
        {
          // Nulling a matched entry marks it as handled, so the second loop creates cells only for
          // the files that remain.
          files[i] = null;
          r[count++] = old[j];
          break;
        }
      }
    }

    // this is where the newly selected items begin
    int selStart = count;

    // create new cells for fresh files
    for (int i=0; i<files.length; ++i)
    {
      // Continuing the example, c is appended at index 2, after all reused cells, so new files
      // always sit at the end of the grid.
      if (files[i] == null) continue;
      r[count++] = new BPicture(this, files[i]);
    }

    rebuildGrid(r);

    // select just the new files
    sel.deselectAll();
    // Selects the range from the first new cell to the last cell, here just index 2; when nothing
    // is new, selStart equals the length and the selection stays empty.
    if (selStart < r.length) sel.select(selStart, this.pictures.length-1);
  }

  /**
   * Reassigns every cell index to its array position; checkSelection relies on these indexes as
   * Selection rows, so they must be set before any selection call.
   */
  void rebuildGrid(BPicture[] cells)
  {
    // map indexes
    for (int i=0; i<cells.length; ++i)
      cells[i].index = i;

    // rebuild gridpane
    this.pictures = cells;
    this.gridPane.removeAll();
    for (int i=0; i<cells.length; ++i)
      this.gridPane.add("p"+i, cells[i]);

    // relayout
    relayout();
  }

//////////////////////////////////////////////////////////////////
// Events
//////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();
    // The widget listens for nav events only while started, and stopped removes the listener
    // again.
    BNavRoot.INSTANCE.addNavListener(this);
  }

  public void stopped() throws Exception
  {
    super.stopped();
    BNavRoot.INSTANCE.removeNavListener(this);
  }

  /**
   * Listen for directory changed.
   */
  public void navEvent(NavEvent event)
  {
    // dirOrd is null until load has run, so events that arrive earlier are ignored.
    if (dirOrd != null && dirOrd.equals(event.getParentOrd()))
      refresh();
  }

  /**
   * A mouse button is down on the grid panel.
   */
  public void backgroundPressed(BMouseEvent event)
  {
    // Passing null to popup makes the menu act on the directory with no source file; a plain press
    // on empty space clears the selection unless button 3 is down.
    if (event.isPopupTrigger()) popup(null, event);
    else if (!event.isButton3Down()) sel.deselectAll();
  }

  /**
   * A mouse button is up on the grid panel.
   */
  public void backgroundReleased(BMouseEvent event)
  {
    if (event.isPopupTrigger()) popup(null, event);
  }

  /**
   * Update the shell's status label to the file's name.
   */
  public void mouseEntered(BPicture p, BMouseEvent event)
  {
    BWidgetShell shell = getShell();
    if (shell != null) shell.showStatus(p.toStatusString());
  }

  /**
   * Clear the status label.
   */
  public void mouseExited(BPicture p, BMouseEvent event)
  {
    BWidgetShell shell = getShell();
    if (shell != null) shell.showStatus("");
  }

  /**
   * A mouse button is down on an picture cell.
   */
  public void mousePressed(BPicture p, BMouseEvent event)
  {
    // Presses with button 2 down are ignored entirely.
    if (event.isButton2Down()) return;

    // When the pressed cell is already selected, the selection is left as it is and checked again
    // on release, so pressing inside a multi-selection does not collapse it to one cell.
    if (p.selected)
    {
      // already selected - recheck selection on release
      checkSelectionOnRelease = true;
    }
    else
    {
      // not already selected - do selection logic
      checkSelectionOnRelease = false;
      checkSelection(p, event);
    }

    // popup trigger
    if (event.isPopupTrigger()) popup(p, event);

    // dbl click
    if (event.isButton1Down() && event.getClickCount() == 2)
    {
      // A double click clears the deferred check, so the release that follows does not change the
      // selection after the hyperlink.
      checkSelectionOnRelease = false;
      doubleClicked(p, event);
    }
  }

  /**
   * A mouse button is up on an picture cell.
   */
  public void mouseReleased(BPicture p, BMouseEvent event)
  {
    if (event.isButton2Down()) return;

    // The deferred check runs once and resets, and it is skipped when the release is a popup
    // trigger, so the menu acts on the selection that was current at the press.
    if (checkSelectionOnRelease)
    {
      checkSelectionOnRelease = false;
      if (!event.isPopupTrigger()) checkSelection(p, event);
    }
    if (event.isPopupTrigger()) popup(p, event);
  }

  void checkSelection(BPicture p, BMouseEvent event)
  {
    // The cell index set by rebuildGrid is the Selection row.
    int index = p.index;

    // shift with button1
    if (event.isShiftDown() && event.isButton1Down())
    {
      // With no anchor, row 0 becomes the anchor, so e.g. shift-clicking cell 3 first selects the
      // range 0 to 3.
      if (sel.getAnchor() == -1) sel.select(0);
      // The flag passed is the inverse of the Ctrl state.
      sel.select(sel.getAnchor(), index, !event.isControlDown());
      return;
    }

    // button1 with control
    if (event.isControlDown())
    {
      // Ctrl toggles just the clicked cell and leaves the rest of the selection alone.
      if (sel.isSelected(index))
        sel.deselect(index);
      else
        sel.select(index);
      return;
    }

    // button1
    sel.select(index, true);
  }

  void popup(BPicture p, BMouseEvent event)
  {
    // build standard directory commands
    Subject subject = getSubject(p != null ? p.file : null);
    // The shared directory popup provides the standard file commands; the grid's own commands are
    // added after it.
    BMenu menu = BDirTable.makeDirPopup(this, dir, subject, enableEdits);

    // add our own:
    menu.add(null, new BSeparator());
    menu.add(null, refresh);
    menu.add(null, new BSeparator());
    menu.add(null, rotateLeft);
    menu.add(null, rotateRight);
    menu.add(null, resize);

    // Removes any doubled separators left where sections meet.
    menu.removeConsecutiveSeparators();
    menu.open(event);
  }

  void doubleClicked(BPicture p, BMouseEvent event)
  {
    // need to be within shell
    BWidgetShell shell = getShell();
    // Opening needs a Workbench shell for hyperlinking; in any other shell a double click does
    // nothing.
    if (!(shell instanceof BWbShell)) return;

    // Files open at their own nav ord, and folders open in the thumbnail view by adding a view to
    // the ord.
    BINavNode file = p.file;

    // nav ord associated with the file/folder
    BOrd ord = file.getNavOrd();

    // if it's a folder open folder view
    if (file instanceof BIDirectory)
      ord = BOrd.make(ord, "view:"+BDirectoryThumbnails.TYPE);

    ((BWbShell)shell).hyperlink(new HyperlinkInfo(ord, event));
  }

//////////////////////////////////////////////////////////////////
// Transfers
//////////////////////////////////////////////////////////////////

  /**
   * Update the cut, copy, paste, duplicate, delete, rename
   * and image command enabled states based on what's selected.
   */
  public void updateTransferCommands()
  {
    // The local sel holds the selected files and hides the Selection field inside this method.
    BIFile[] sel = getSelectedFiles();
    int len = sel.length;
    // ro stays true only when no selected file reports read-only, so one read-only file disables
    // every editing command below.
    boolean ro = true;
    for (int i=0; i<len; ++i)
      if (sel[i].isReadonly()) { ro = false; break; }

    setCutEnabled(len > 0 && ro && enableEdits);
    setCopyEnabled(len > 0);
    setPasteEnabled(enableEdits);
    setDuplicateEnabled(len > 0 && enableEdits);
    setDeleteEnabled(len > 0 && ro && enableEdits);
    setRenameEnabled(len > 0 && ro && enableEdits);

    rotateLeft.setEnabled(len > 0 && ro && enableEdits);
    rotateRight.setEnabled(len > 0 && ro && enableEdits);
    resize.setEnabled(len > 0 && ro && enableEdits);

    // The refresh command redraws only the selected cells, so it is enabled just when something is
    // selected.
    refresh.setEnabled(len > 0);
  }

  /**
   * Get the selected files as transfer data.
   */
  public TransferEnvelope getTransferData()
    throws Exception
  {
    // A null mark, with no directory or no selection, means there is nothing to transfer.
    Mark m = getSelectedFilesAsMark();
    if (m == null) return null;
    return TransferEnvelope.make(m);
  }

  public CommandArtifact insertTransferData(TransferContext cx)
    throws Exception
  {
    // Pasted or dropped data always goes into the loaded directory.
    return TransferUtil.insert(this, cx, (BObject)dir, null);
  }

  public CommandArtifact removeTransferData(TransferContext cx)
    throws Exception
  {
    // Returns null, so the grid itself removes nothing here.
    return null;
  }

  public CommandArtifact doDelete()
    throws Exception
  {
    Mark m = getSelectedFilesAsMark();
    if (m == null) return null;
    return TransferUtil.delete(this, m);
  }

  public CommandArtifact doRename()
    throws Exception
  {
    Mark m = getSelectedFilesAsMark();
    if (m == null) return null;
    return TransferUtil.rename(this, m);
  }

  /**
   * Redraws only the selected cells, after image edits change their files or when the refresh
   * command runs.
   */
  void refreshSelection()
  {
    BPicture[] sel = getSelectedPictures();
    for (int i=0; i<sel.length; ++i) sel[i].refresh();
    repaint();
  }

  /**
   * Returns at once on an empty selection, so ImageUtil is never called with no files.
   */
  void rotateSelection(int degrees)
  {
    BIFile[] files = getSelectedFiles();
    if (files.length == 0) return;
    // Left uses 270 degrees and right uses 90, so both turn the image a quarter turn, in opposite
    // directions.
    ImageUtil.Rotate cb = new ImageUtil.Rotate(degrees);
    ImageUtil.process(this, files, cb);
    refreshSelection();
  }

  /**
   * files and pics are filtered by the same selected flags, so they have equal length and the same
   * order, and pics[0] exists once files is non-empty.
   */
  void resizeSelection()
  {
    BIFile[] files = getSelectedFiles();
    BPicture[] pics = getSelectedPictures();
    if (files.length == 0) return;

    // make sure all pictures are loaded
    for (int i=0; i<pics.length; ++i)
    {
      // Original sizes are known only after a thumbnail loads, so any unloaded cell stops the
      // resize.
      if (!pics[i].thumb.isLoaded())
      {
        BDialog.error(this, "Not all selected images have been loaded yet");
        return;
      }
    }

    // make sure all images are same size
    double w = pics[0].thumb.getOrigWidth();
    // Every selected image must match the first image's original size, because one width and
    // height is applied to all.
    double h = pics[0].thumb.getOrigHeight();
    for (int i=0; i<pics.length; ++i)
    {
      Thumb t = pics[i].thumb;
      if (t.getOrigWidth() != w || t.getOrigHeight() != h)
      {
        BDialog.error(this, "All images must be same size as first ("+t.file.getFileName()+")");
        return;
      }
    }

    // get resize info (ok/cancel buttons, continue only on ok)
    ImageUtil.ResizeInput input = new ImageUtil.ResizeInput((int)w, (int)h);
    // The size inputs start from the first image's dimensions, truncated to int.
    if (BDialog.open(this, "Resize", input.getContent(), 3) != 1) return;
    int width  = input.getWidth();
    int height = input.getHeight();

    // process files
    ImageUtil.Resize cb = new ImageUtil.Resize(width, height);
    ImageUtil.process(this, files, cb);
    refreshSelection();
  }

//////////////////////////////////////////////////////////////////
// Selection
//////////////////////////////////////////////////////////////////

  public BPicture[] getSelectedPictures()
  {
    // Collects the selected cells in grid order; an empty selection gives an empty array, not
    // null.
    Array a = new Array(BPicture.class);
    for (int i=0; i<pictures.length; ++i)
      if (pictures[i].selected)
        a.add(pictures[i]);
    return (BPicture[])a.trim();
  }

  public BIFile[] getSelectedFiles()
  {
    Array a = new Array(BIFile.class);
    for (int i=0; i<pictures.length; ++i)
      if (pictures[i].selected)
        a.add(pictures[i].file);
    return (BIFile[])a.trim();
  }

  public Mark getSelectedFilesAsMark()
  {
    // Returns null before any load and when nothing is selected, which also stops copy, delete and
    // rename.
    if (dir == null) return null;
    BIFile[] files = getSelectedFiles();
    if (files.length == 0) return null;
    // Parallel arrays: uris[i] is the plain file name of nodes[i].
    String[] uris = new String[files.length];
    BObject[] nodes = new BObject[files.length];
    for (int i=0; i<uris.length; ++i)
    {
      uris[i] = files[i].getFileName();
      nodes[i] = (BObject)files[i];
    }
    return new Mark(nodes, uris);
  }

  public Subject getSubject(BIFile source)
  {
    // The source is the clicked file, or null for a popup on empty space.
    return new Subject(getSelectedFiles(), source);
  }

  public BMenu getViewMenu()
  {
    // The menu title comes from the thumbnail view type's display name; clearCache is offered here
    // but not in the popup.
    BMenu m = new BMenu(BDirectoryThumbnails.TYPE.getDisplayName(null));
    m.add(null, clearCache);
    m.add(null, refresh);
    m.add(null, new BSeparator());
    m.add(null, rotateLeft);
    m.add(null, rotateRight);
    m.add(null, resize);
    return m;
  }

//////////////////////////////////////////////////////////////////
// Selection
//////////////////////////////////////////////////////////////////

  static class Selection extends TableSelection
  {
    Selection(BPictureGrid grid) { this.grid = grid; }

    /**
     * Called after each selection change; it copies each row's state into its cell, then updates
     * the commands and repaints, which is how deselectAll resets the command states.
     */
    public void updateTable()
    {
      for (int r=0; r<grid.pictures.length; ++r)
        grid.pictures[r].selected = isSelected(r);
      grid.updateTransferCommands();
      grid.repaint();
    }

    private final BPictureGrid grid;
  }

//////////////////////////////////////////////////////////////////
// Change Image Commands
//////////////////////////////////////////////////////////////////

  static class RotateLeft extends Command
  {
    public RotateLeft(BPictureGrid grid, BWidget owner)
    {
      // Each command takes its label from the raster lexicon under the key given here.
      super(owner, lex, "rotateLeft");
      this.grid = grid;
    }
    public CommandArtifact doInvoke() { grid.rotateSelection(270); return null; }
    private final BPictureGrid grid;
  }

  static class RotateRight extends Command
  {
    public RotateRight(BPictureGrid grid, BWidget owner)
    {
      super(owner, lex, "rotateRight");
      this.grid = grid;
    }
    public CommandArtifact doInvoke() { grid.rotateSelection(90); return null; }
    private final BPictureGrid grid;
  }

  static class Refresh extends Command
  {
    public Refresh(BPictureGrid grid, BWidget owner)
    {
      super(owner, lex, "refresh");
      this.grid = grid;
    }
    public CommandArtifact doInvoke() { grid.refreshSelection(); return null; }
    private final BPictureGrid grid;
  }

  static class Resize extends Command
  {
    public Resize(BPictureGrid grid, BWidget owner)
    {
      super(owner, lex, "resize");
      this.grid = grid;
    }
    public CommandArtifact doInvoke() { grid.resizeSelection(); return null; }
    private final BPictureGrid grid;
  }

  static class ClearThumbCache extends Command
  {
    public ClearThumbCache(BPictureGrid grid, BWidget owner)
    {
      super(owner, lex, "clearThumbCache");
      this.grid = grid;
    }
    public CommandArtifact doInvoke()
    {
      // continue only when the user answers yes
      if (BDialog.confirm(getOwner(), getLabel(), "Clear thumbnail cache?") != 4) return null;
      // The cache is cleared for all thumbnails, and the grid repaints so its cells draw again.
      Thumb.clearCache();
      grid.repaint();
      return null;
    }
    private final BPictureGrid grid;
  }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

  public static final Property content = newProperty(0, new BNullWidget(), null);

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  BTitlePane titlePane;
  BGridPane gridPane;
  BScrollPane scroll;
  BIDirectory dir;
  BOrd dirOrd;
  BIFile[] files;
  /**
   * Starts empty so that load, refresh and the selection getters can loop over it safely before
   * the first load.
   */
  BPicture[] pictures = new BPicture[0];
  /**
   * False until load finds a writable BDirectory.
   */
  boolean enableEdits = false;
  /**
   * Its row indexes are the positions in pictures.
   */
  Selection sel = new Selection(this);
  /**
   * Set by mousePressed and read by mouseReleased; it is true only between pressing an already
   * selected cell and releasing it.
   */
  boolean checkSelectionOnRelease;
  Command clearCache = new ClearThumbCache(this, this);
  Command refresh = new Refresh(this, this);
  Command rotateLeft  = new RotateLeft(this, this);
  Command rotateRight = new RotateRight(this, this);
  Command resize = new Resize(this, this);

  /**
   * Shared by every command class for its labels.
   */
  static Lexicon lex = Lexicon.make("raster");

}
