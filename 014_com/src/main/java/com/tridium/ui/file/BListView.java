/*
 * Lists the children of the chooser's current directory as a table, either as names with icons or,
 * in details view, with extra columns for files or modules. populateChildren pulls children from
 * the FileChooserModel, drops files or directories per the show flags, moves directories ahead of
 * files, and stores the result in the current model's kids. The Selection keeps the
 * FileChooserModel's selected files in step with the table's selection, and the Controller turns
 * Enter or a double-click into opening a directory or choosing the selected files.
 */
package com.tridium.ui.file;

import com.tridium.sys.module.BModuleNavNode;

import java.util.ArrayList;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;

////////////////////////////////////////////////////////////////
// Class ListView
////////////////////////////////////////////////////////////////

public class BListView
  extends BTable
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BListView.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BListView() {}

  public BListView(FileChooserModel fileModel)
  {
    // model and fileModel are set before populateChildren, which reads both; both show flags start
    // on, so nothing is filtered at first.
    model = new ListModel();
    this.fileModel = fileModel;
    setShowDirectories(true);
    setShowFiles(true);
    populateChildren();
    setModel(model);
    setController(new Controller());
    setSelection(new Selection());

    setHeaderVisible(false);
    setHgridVisible(false);
    setVgridVisible(false);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public boolean getShowDirectories() { return showDirs; }
  public void setShowDirectories(boolean val) { showDirs = val; }
  boolean showDirs;

  public boolean getShowFiles() { return showFiles; }
  public void setShowFiles(boolean val) { showFiles = val; }
  boolean showFiles;

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  public void populateChildren()
  {
    BINavNode[] rawKids = fileModel.getChildren();
    model.kids = sort(filter(rawKids));
  }

  private final BINavNode[] filter(BINavNode[] nodes)
  {
    // Outside a file space, such as the module space, nodes pass through unfiltered; inside one,
    // every child must be a BIFile for the cast below.
    if (!(fileModel.getSpace() instanceof BFileSpace))
      return nodes;

    ArrayList files = new ArrayList();
    for(int i=0; i<nodes.length; ++i)
    {
      BIFile file = (BIFile)nodes[i];
      // A directory is kept only when showDirs is set and a non-directory only when showFiles is
      // set; with both off the list comes back empty.
      if (showDirs  &&  file instanceof BIDirectory)
        files.add(file);
      else if (showFiles  &&  !(file instanceof BIDirectory))
        files.add(file);
    }

    return (BINavNode[])files.toArray(new BIFile[files.size()]);
  }

  private final BINavNode[] sort(BINavNode[] nodes)
  {
    // bubble sort dirs to top - only good for small sets
    if (showDirs  && showFiles )
    {
      // Each directory shifts left past non-directories until it meets another directory, keeping
      // the relative order within each group: [f1, d1, f2, d2] becomes [d1, d2, f1, f2]. With one
      // flag off there is nothing to reorder.
      for(int i=1; i<nodes.length; ++i)
      {
        if (nodes[i] instanceof BIDirectory)
        {
          for(int j=i; j>0 && !(nodes[j-1] instanceof BIDirectory); --j)
          {
            BINavNode t = nodes[j-1]; nodes[j-1] = nodes[j]; nodes[j] = t;
          }
        }
      }
      return nodes;
    }

    return nodes;
  }

  /** Selects the row whose nav name matches the given file. */
  public void select(BIFile file)
  {
    for(int i=0; i<model.kids.length; ++i)
    {
      if (file.getNavName().equals(model.kids[i].getNavName()))
      {
        // Matches by nav name only, acts on the first matching row, and leaves an already-selected
        // row alone.
        if (!getSelection().isSelected(i))
          getSelection().select(i);
        break;
      }
    }
  }

  public void setListView()
  {
    // Each view switch builds a fresh model and refills its kids from the FileChooserModel.
    setModel(model = new ListModel());
    setHeaderVisible(false);
    populateChildren();
  }

  public void setDetailsView()
  {
    setModel(model = new DetailsModel());
    setHeaderVisible(true);
    populateChildren();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  FileChooserModel fileModel;
  ListModel model;

////////////////////////////////////////////////////////////////
// ListModel
////////////////////////////////////////////////////////////////

  class ListModel
    extends TableModel
  {
    public int      getRowCount()                  { return kids.length; }
    public int      getColumnCount()               { return 1; }
    public String   getColumnName(int col)         { return ""; }
    public Object   getValueAt(int row, int col)   { return kids[row].getNavDisplayName(null); }
    public BImage   getRowIcon(int row)            { return BImage.make(kids[row].getNavIcon()); }
    public Object   getSubject(int row)            { return kids[row]; }
    public BINavNode get(int row)                  { return kids[row]; }
    BINavNode[] kids;
  }

////////////////////////////////////////////////////////////////
// DetailsModel
////////////////////////////////////////////////////////////////

  class DetailsModel
    extends ListModel
  {
    public int getColumnCount()
    {
      // Columns follow the first child: none or a file gives 3 (name, size, last modified), a
      // module node gives 4, anything else only the name column.
      return kids.length == 0 || kids[0] instanceof BIFile ? 3
           : kids[0] instanceof BModuleNavNode ? 4 : 1;
    }

    public String getColumnName(int col)
    {
      if (kids.length == 0  ||  kids[0] instanceof BIFile)
      {
        switch(col)
        {
          case 0: return UiLexicon.bajaui().getText("fileChooser.name");
          case 1: return UiLexicon.bajaui().getText("fileChooser.size");
          case 2: return UiLexicon.bajaui().getText("fileChooser.lastModified");
          default: return "";
        }
      }
      else if (kids[0] instanceof BModuleNavNode)
      {
        switch(col)
        {
          case 0: return "Name";
          case 1: return "Vender";
          case 2: return "Version";
          case 3: return "Description";
          default: return "";
        }
      }
      return UiLexicon.bajaui().getText("fileChooser.name");
    }

    public Object getValueAt(int row, int col)
    {
      if (kids[row] instanceof BIFile)
        return getFileDetail(row, col);

      if (kids[row] instanceof BModuleNavNode)
        return getModuleDetail(row, col);

      return super.getValueAt(row, col);
    }

    private final Object getFileDetail(int row, int col)
    {
      BIFile file = (BIFile)kids[row];
      switch(col)
      {
        case 0:
          return super.getValueAt(row, col);
        case 1:
          if (file instanceof BIDirectory) return "";
          long size = file.getSize();
          // Sizes are whole kilobytes by integer division, and anything under 1024 bytes shows as
          // 1 KB: 500 bytes gives 1 KB, 2500 gives 2 KB.
          return size < 1024 ? "1 KB" : (size/1024) + " KB";
        case 2:
          // A last-modified time of 0 milliseconds is shown blank.
          if (file.getLastModified().getMillis() == 0) return "";
          return ""+file.getLastModified();
      }
      return null;
    }

    private Object getModuleDetail(int row, int col)
    {
      ModuleInfo mod = ((BModuleNavNode)kids[row]).info;
      switch(col)
      {
        case 0:
          return super.getValueAt(row, col);
        case 1:
          return mod.getVendor();
        case 2:
          return mod.getVendorVersion();
        case 3:
          return mod.getDescription();
      }
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  class Controller
    extends TableController
  {
    public void handleEnter(BKeyEvent e)
    {
      int r = getTable().getSelection().getRow();
      // Enter acts only when the selection reports a non-negative row.
      if (r >= 0)
        handleSelection(model.kids[r]);
    }

    protected void cellDoubleClicked(BMouseEvent event, int row, int column)
    {
      handleSelection(model.kids[row]);
    }

    void handleSelection(BINavNode kid)
    {
      // Directories and nav containers are opened; any other node makes the FileChooserModel
      // choose its selected files, which the Selection has kept in step.
      if (kid instanceof BIDirectory  ||  kid instanceof BNavContainer)
        fileModel.setDirectory(kid);
      else
        fileModel.chooseSelectedFiles();
    }

    public void keyPressed(BKeyEvent e)
    {
      super.keyPressed(e);
      // Alt + up arrow
      if (e.getKeyCode() == 38  &&  e.isAltDown())
        fileModel.moveUpDirectory();
    }

    /**
     * Type-ahead search matches against column 0, the name.
     */
    public int getTextSearchColumn()
    {
      return 0;
    }
  }

////////////////////////////////////////////////////////////////
// Selection
////////////////////////////////////////////////////////////////

  class Selection
    extends TableSelection
  {
    public void select(int r, boolean kids)
    {
      // When kids is true the FileChooserModel's selection is cleared after the table's own
      // select; the row-count check keeps handleSelect within the children.
      super.select(r, kids);
      if (kids)
        fileModel.deselectAll();
      if (r < model.getRowCount())
        handleSelect(r);
    }

    public void select(int r0, int r1, boolean kids)
    {
      super.select(r0, r1, kids);
      if (kids)
        fileModel.deselectAll();

      // Bounds are swapped so the loop runs upward: select(5, 2, …) forwards rows 2 through 5.
      if (r1 < r0) { int t=r0; r0=r1; r1=t; } // invert
      for(int i=r0; i<=r1; ++i)
        handleSelect(i);
    }

    public void select(int[] rows)
    {
      super.select(rows);
      for(int i=0; i<rows.length; ++i)
        handleSelect(rows[i]);
    }

    public void deselect(int row)
    {
      super.deselect(row);
      BINavNode n = model.get(row);
      // Only file rows are removed from the FileChooserModel's selection, matching handleSelect,
      // which only adds files.
      if (n instanceof BIFile) fileModel.deselect((BIFile)n);
    }

    public void deselectAll()
    {
      super.deselectAll();
      fileModel.deselectAll();
    }

    private final void handleSelect(int r)
    {
      // Non-file nodes such as module nodes are not forwarded, so this table passes only BIFile
      // nodes to the FileChooserModel.
      BINavNode n = model.get(r);
      if (n instanceof BIFile)
        fileModel.select((BIFile)n);
    }
  }

}
