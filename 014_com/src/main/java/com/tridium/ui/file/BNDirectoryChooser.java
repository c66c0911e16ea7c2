/*
 * A dialog for picking a directory. It shows a tree of the current space's directories, a side
 * pane with a list of spaces and a bookmark tree, and toolbar commands to create a folder or
 * bookmark the current place. One FileChooserModel holds the shared state: the tree, the space
 * list and the commands all read it, and DirChooserSupport reacts to its changes by syncing the
 * tree selection and enabling commands. show() refreshes the bookmarks, places the window, opens
 * it, and then returns the ord of the first selected file, or null after Cancel. paint records the
 * window's size and location so the next show reuses them.
 */
package com.tridium.ui.file;

import java.io.File;
import java.lang.reflect.Method;

import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.Size;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BModule;
import javax.baja.sys.BModuleSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.bookmark.BBookmark;
import javax.baja.ui.bookmark.BBookmarkOptions;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.pane.BToolPane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSelection;
import javax.baja.ui.util.UiLexicon;

/**
 * BNDirectoryChooser is used to select a directory within a BSpace or BSpaces.
 */
public class BNDirectoryChooser extends BDirectoryChooser
{

/*- Inner Class Declarations -*/

  class DirChooserSupport extends FileChooserModel.Support
  {
    /** We have selected a new path */
    public void pathModified()
    {
      // Walks the tree down to the model's new directory, replacing the tree model first if the
      // space changed. Because the selector flag is on, this also makes that directory the model's
      // selected file.
      treeView.scrollToVisible(model.getDirectory());
      TreeNode node = treeView.getSelection().getNode();
      
      // Clears a tree selection that no longer names the current directory or space, so the tree
      // does not keep highlighting a place the model has moved away from.
      if((node != null) &&
         (node.getSubject() != model.getDirectory()) &&
         (node.getSubject() != model.getSpace()))
      {
        treeView.getSelection().deselectAll();
      }

      // Folder creation needs a BFileSpace to call makeDir on and a BIFile directory to take the
      // path from; the casts in CreateDirCommand rely on this check.
      createDirCommand.setEnabled((model.getSpace())     instanceof BFileSpace &&
                                  (model.getDirectory()) instanceof BIFile);
      spaceList.relayout();
    }
    
    /** A file or files have been selected. */
    public void selectionModified()
    {
      // Selecting a file also makes it the current directory; when several are selected, only the
      // first counts.
      BIFile[] files = model.getSelectedFiles();
      if (files.length > 0)
      {        
        model.setDirectory(files[0]);
      }
    }
    
    /** The selected files have been chosen. */
    public void chooseSelectedFiles()
    {
      //Don't close if there are no files selected.
      if (model.getSelectedFiles().length == 0)
        return;
      // close ends the open() call in show, which then reads the model's selection as its result.
      close();
    }
    
/*- DirChooserSupport fields and constructor -*/
    
    DirChooserSupport() { }
  }

/*- Inner Class Declarations -*/

  class BookmarkController extends TreeController
  {
    /**
     * Only bookmark items are opened; other node items in the bookmark tree are ignored.
     */
    protected void doSelectAction(TreeNode node, double x, double y)
    {
      // The bookmark tree is built on BNFileChooser.BookmarkModel, so its nodes are cast to
      // BNFileChooser.Node; a node of any other class would throw ClassCastException here.
      BNFileChooser.Node btn = (BNFileChooser.Node)node;
      if (btn.item instanceof BBookmark)
        openBookmark((BBookmark)btn.item);
    }

/*- BookmarkController fields and constructor -*/

    BookmarkController() { }
  }

/*- Inner Class Declarations -*/

  class Selection extends TreeSelection
  {
    public void updateTree()
    {
      super.updateTree();
      // Both commands need some tree node selected. Bookmarking also needs the bookmarks pane to
      // be shown.
      boolean hasNode = (getNode() != null);
      createDirCommand.setEnabled(hasNode && (model.getSpace())     instanceof BFileSpace
                                          && (model.getDirectory()) instanceof BIFile);
      bookmarkCommand.setEnabled(hasNode && getBookmarksVisible());
    }

/*- Selection fields and constructor -*/

    Selection() { }
  }

/*- Inner Class Declarations -*/

  class BookmarkCommand extends Command
  {
    public CommandArtifact doInvoke()
    {
      try
      {
        // Builds the bookmark from the current space and directory, appends it to the shared file
        // bookmark list, saves the options, and then rebuilds the tree model so the new entry
        // appears. Any failure shows an error dialog and skips the notification below.
        BBookmark bm = makeForCurrentContext();
        BNFileChooser.getFileBookmarks().add(null, bm);
        BBookmarkOptions.make().save();
        bookmarks.setModel(new BNFileChooser.BookmarkModel());
        bookmarks.relayout();
      }
      catch(Exception e)
      {
        BDialog.error(getOwner(), "Error", "Add failed", e);
        return null;
      }

      // Notify workbench listeners, if the workbench module is available
      try
      {
        // Reaches the workbench class by reflection. Any failure, including a missing workbench
        // module, is swallowed, so adding the bookmark still counts as done.
        Class c = Sys.loadClass("workbench", "com.tridium.workbench.bookmark.BookmarkEvents");
        Object o = c.newInstance();
        Method m = c.getDeclaredMethod("fireBookmarkChanged", new Class[0]);
        m.invoke(o, new Object[0]);
      }
      catch (Exception e) {}

      return null;
    }
    
/*- BookmarkCommand fields and constructor -*/

    BookmarkCommand() { super(BNDirectoryChooser.this, lex.module, "fileChooser.bookmarks"); }
  }
  
/*- Inner Class Declarations -*/

   class ConfirmCommand extends Command
  {
    public CommandArtifact doInvoke()
    {
      // This goes through the model to DirChooserSupport.chooseSelectedFiles, which closes the
      // dialog only when something is selected.
      model.chooseSelectedFiles();
      return null;
    }

    /*- ConfirmCommand fields and constructor -*/

    ConfirmCommand(String label) { super(BNDirectoryChooser.this, label); }
  }

  /*- Inner Class Declarations -*/

  class CancelCommand extends Command
  {
    public CommandArtifact doInvoke()
    {
      // Deselecting before closing makes show() return null, which is how a caller sees
      // cancellation.
      model.deselectAll();
      close();
      return null;
    }

    /*- CancelCommand fields and constructor -*/

    CancelCommand(String label) { super(BNDirectoryChooser.this, label); }
  }

  /*- Inner Class Declarations -*/

  class CreateDirCommand extends Command
  {
    public CommandArtifact doInvoke()
    {
      String title = lex.getText("fileChooser.title");
      try
      {
        // These casts hold because the command is enabled only after the same instanceof checks.
        BFileSpace space = (BFileSpace)model.getSpace();
        BIFile dir = (BIFile)model.getDirectory();
        String prompt = lex.getText("fileChooser.newFolder");
        // prompt returns null when the dialog is dismissed, and then nothing is created.
        String name = BDialog.prompt(BNDirectoryChooser.this, title, prompt, 20);

        if (name != null)
        {
          // The new folder's path is the current directory's file path merged with the typed name,
          // so typing "logs" creates a child "logs" under the current directory.
          space.makeDir(dir.getFilePath().merge(name));
          TreeNode node = treeView.getSelection().getNode();
          
          // Clearing the cached kids makes getChild re-read the nav children on the next layout,
          // so the new folder shows up. Root and Node each keep their own kids field, hence the
          // branch.
          if (node instanceof BTreeView.Root)
            ((BTreeView.Root)node).kids = null;
          else
            ((BTreeView.Node)node).kids = null;
          treeView.relayout();
        }
      }
      catch(Exception e)
      {
        String err = lex.getText("fileChooser.createDirFailed");
        BDialog.error(BNDirectoryChooser.this, title, err, e);
      }

      return null;
    }

    /*- CreateDirCommand fields and constructor -*/

    CreateDirCommand() { super(BNDirectoryChooser.this, lex.module, "fileChooser.createDir"); }
  }

/*- Class fields -*/

  public static final Type TYPE = Sys.loadType(BNDirectoryChooser.class);

/*- Instance Fields -*/

  UiLexicon lex;
  /**
   * Shared state for the tree, the space list, the commands and DirChooserSupport.
   */
  FileChooserModel model;
  BTreeView treeView;
  BTree bookmarks;
  BFileSpaceList spaceList;
  BToolPane toolPane;
  BSplitPane split;
  BLabelPane spaceListPane;
  BLabelPane bookmarksPane;
  ConfirmCommand confirmCommand;
  CancelCommand cancelCommand;
  CreateDirCommand createDirCommand;
  BookmarkCommand bookmarkCommand;
  /**
   * Written by paint. A null location means the dialog has not been painted yet, so show centers
   * it instead.
   */
  Point lastLocation;
  Size lastSize;

/*- Construction -*/

  private void initFields()
  {
    lex = UiLexicon.bajaui();
    // Default size, used as the preferred size until the first paint records a real one.
    lastSize = new Size(450, 430);
  }

  /**
   * Constructor -directory chooser that browses all file spaces.
   */
  public BNDirectoryChooser(BWidget owner)
  {
    this(owner, UiLexicon.bajaui().getText("dirChooser.confirm"));
  }

  /**
   * Constructor -directory chooser that browses only
   * the specified file space.
   */
  public BNDirectoryChooser(BWidget owner, BFileSpace fileSpace)
  {
    this(owner, fileSpace, UiLexicon.bajaui().getText("dirChooser.confirm"));
  }
  
  /**
   * Constructor -directory chooser that browses all file spaces.
   */
  public BNDirectoryChooser(BWidget owner, String label)
  {
    // The all-spaces constructors land here with BFileSystem.INSTANCE as the space.
    this(owner, BFileSystem.INSTANCE, label);
  }
  
  
  public BNDirectoryChooser(BWidget owner, BFileSpace fileSpace, String label)
  {
    super(owner, UiLexicon.bajaui().getText("dirChooser.title"));
    initFields();
    
    model = new FileChooserModel(fileSpace);
    // Installs the callbacks that keep the tree and the commands in step with the model's path and
    // selection.
    model.setSupport(new DirChooserSupport());

    treeView = new BTreeView(model);
    // With the selector flag on, clicks in the tree write the clicked file into the model's
    // selection.
    treeView.setSelector(true);
    treeView.setSelection(new Selection());
    spaceList = new BFileSpaceList(model);
    
    bookmarks = new BTree(new BNFileChooser.BookmarkModel());
    bookmarks.setController(new BookmarkController());
    
    confirmCommand = new ConfirmCommand(label);
    cancelCommand = new CancelCommand(lex.getText("fileChooser.cancel"));
    createDirCommand = new CreateDirCommand();
    // Same enabling rule as in pathModified, applied once for the starting directory.
    createDirCommand.setEnabled((model.getSpace())     instanceof BFileSpace &&
                                (model.getDirectory()) instanceof BIFile);
    bookmarkCommand = new BookmarkCommand();
    
    BToolBar toolBar = new BToolBar();
    toolBar.add(null, createDirCommand);
    toolBar.add(null, new BSeparator());
    toolBar.add(null, bookmarkCommand);

    BGridPane buttons = new BGridPane(2);
    buttons.setUniformColumnWidth(true);
    buttons.add(null, new BButton(confirmCommand));
    buttons.add(null, new BButton(cancelCommand));

    BEdgePane          content = new BEdgePane();
    content.setTop(toolBar);
    content.setCenter(new BBorderPane(new BScrollPane(treeView),
      BBorder.inset, BInsets.make(0, 0, 0, 0)));
    content.setBottom(new BBorderPane(buttons, 5, 0, 0, 0));

    String singleSpaceIcon = "module://icons/x16/computer.png";
    String bookmarksIcon = "module://icons/x16/bookmark.png";
    BImage sIcon = BImage.make(singleSpaceIcon);
    BImage bIcon = BImage.make(bookmarksIcon);
    BLabel spaceListLabel = new BLabel(sIcon, lex.getText("fileChooser.spaces"));
    BLabel bmLabel = new BLabel(bIcon, lex.getText("fileChooser.bookmarks"));
    
    spaceListPane = new BLabelPane(spaceListLabel, spaceList);
    bookmarksPane = new BLabelPane(bmLabel, bookmarks);
    
    toolPane = new BToolPane();
    toolPane.add("spaceList", spaceListPane);
    toolPane.add("bookmarks", bookmarksPane);

    split = new BSplitPane();
    split.setDividerPosition(40);
    split.setWidget1(new BBorderPane(toolPane, BBorder.inset, BInsets.make(0, 0, 0, 0)));
    split.setWidget2(content);
    setContent(new BBorderPane(split, 5, 5, 5, 5));
  }
  
  /**
   * Sets only the lexicon and default size; it builds no model or widgets.
   */
  public BNDirectoryChooser()
  {
    super(null, "");
    initFields();
  }

/*- Open chooser -*/
  
  public BOrd show()
  {
    // The bookmark model is rebuilt on every show, so bookmarks added since the last show appear.
    bookmarks.setModel(new BNFileChooser.BookmarkModel());
    bookmarks.relayout();
    // Re-applies the current directory to the model before opening, so views driven by directory
    // changes start from it.
    model.setDirectory(model.getDirectory());
    
    // The first show centers on the owner; later shows reuse the bounds recorded by paint.
    if (lastLocation == null)
      setBoundsCenteredOnOwner();
    else
      setScreenBounds(lastLocation.x, lastLocation.y, lastSize.width, lastSize.height);

    // When both side panes are hidden, the divider collapses to 0 so the tree takes the whole
    // width.
    if (!getSpaceListVisible() && !getBookmarksVisible())
      split.setDividerPosition(0);

    bookmarkCommand.setEnabled(getBookmarksVisible());
    treeView.getSelection().updateTree();
    // After open() returns, the selection left in the model is the result: Cancel clears it, and
    // Confirm closes only with at least one file selected.
    open();
    BIFile[] files = model.getSelectedFiles();
    return (files.length == 0) ? null : files[0].getNavOrd();
  }

/*- Instance Methods -*/

  /**
   * Get the currently selected directory
   */
  public BOrd getCurrentDirectory()
  {
    return model.getDirectory().getNavOrd();
  }

  /**
   * Set the currently selected directory
   */
  public void setCurrentDirectory(BOrd ord)
  {
    // A null ord leaves the space and directory unchanged.
    if (ord.isNull())
      return;
    // The space is set from the resolved node before the directory, so the directory belongs to
    // the current space.
    BINavNode node = (BINavNode)ord.resolve().get();
    model.setSpace(BOrd.toSpace((BObject)node));
    // A file node is also selected, so show returns it even if the user confirms without clicking.
    if (node instanceof BIFile)
    {
      model.setDirectory(node);
      model.select((BIFile)node);
    }
    else
      model.setDirectory(node);
    
  }

  public BSpace[] getSpaces()
  {
    return spaceList.getSpaces();
  }

  public void setSpaces(BSpace[] spaces)
  {
    spaceList.setSpaces(spaces);
  }

  public FileChooserModel getModel()
  {
    return model;
  }

  public BSpace getCurrentSpace()
  {
    return model.getSpace();
  }

  public void setCurrentSpace(BSpace space)
  {
    model.setSpace(space);
  }

  public BINavNode getCurrentNavDirectory()
  {
    return model.getDirectory();
  }

  public void setCurrentNavDirectory(BINavNode dir)
  {
    model.setDirectory(dir);
  }

  public void setCurrentDirectory(File file)
  {
    // Converts a local java.io.File to an ord in the local file system; the result is cast to
    // BIFile.
    BIFile dir = (BIFile)BFileSystem.INSTANCE.localFileToOrd(file).get();
    model.setDirectory(dir);
  }

  public boolean getSpaceListVisible()
  {
    boolean visible = false;
    // A pane counts as visible when it is registered in toolPane under its key.
    if (toolPane.get("spaceList") != null)
      visible = true;

    return visible;
  }

  public void setSpaceListVisible(boolean b)
  {
    // Adds or removes only when the state actually changes, so the pane is never added twice.
    if (b && (toolPane.get("spaceList") == null))
      toolPane.add("spaceList", spaceListPane);
    else if (!b && (toolPane.get("spaceList") != null))
      toolPane.remove("spaceList");

    toolPane.relayout();
  }

  public boolean getBookmarksVisible()
  {
    boolean visible = false;
    if (toolPane.get("bookmarks") != null)
      visible = true;

    return visible;
  }

  public void setBookmarksVisible(boolean b)
  {
    if (b && (toolPane.get("bookmarks") == null))
      toolPane.add("bookmarks", bookmarksPane);
    else if (!b && (toolPane.get("bookmarks") != null))
      toolPane.remove("bookmarks");

    toolPane.relayout();
  }

/*- Updates -*/

  public void computePreferredSize()
  {
    // The preferred size follows the last painted size, so a resize carries over to the next show.
    setPreferredSize(lastSize.width, lastSize.height);
  }

  public void paint(Graphics g)
  {
    super.paint(g);

    // Each paint records the current size and screen position for the next show; if
    // translateToScreen fails, the previous location is kept.
    lastSize.width = getWidth();
    lastSize.height = getHeight();

    try
    {
      lastLocation = translateToScreen(new Point(0, 0));
    }
    catch(Exception e) {}
  }
  
/*- Overrides -*/
  
  public void windowClosing(BWindowEvent evt)
  {
    // Closing the window behaves like Cancel, so show returns null.
    cancelCommand.invoke();
  }

  void openBookmark(BBookmark bm)
  {
    try
    {
      // A bookmark is accepted only when it resolves into a BFileSpace. Otherwise, and on any
      // resolve failure, an error dialog is shown and the model is left as it was.
      BINavNode node = (BINavNode)bm.getBookmarkOrd().resolve().get();
      BSpace space = BOrd.toSpace((BObject)node);
      if (space instanceof BFileSpace)
      {
        model.setSpace(space);
        model.setDirectory(node);
      }
      else
        throw new Exception("Space not instance of BFileSpace");
    }
    catch(Exception e)
    {
      BDialog.error(this, lex.getText("fileChooser.error"), lex.getText("fileChooser.bookmarkResolveError"), e);
    }
  }

  BBookmark makeForCurrentContext()
  {
    BSpace     space = model.getSpace();
    BINavNode    dir = model.getDirectory();
    // The bookmark label defaults to the directory's display name.
    String ordHandle = dir.getNavDisplayName(null);

    // When a module is the space and the directory has no nav parent, the bookmark points at that
    // module's node under BModuleSpace instead, labeled with the module name.
    if (((Object)space instanceof BModule) && (dir.getNavParent() == null))
    {
      ordHandle = ((BModule)(Object)space).getModuleName();
      dir = ((BModuleSpace)BModuleSpace.INSTANCE).getNavChild(ordHandle);
    }

    BOrd ord = dir.getNavOrd();

    return new BBookmark(ordHandle, ord, dir.getNavIcon());
  }

  ////////////////////////////////////////////////////////////////
  // Reflection
  ////////////////////////////////////////////////////////////////

  /**
   * @return the BNDirectoryChooser Type.
   */
  public Type getType() { return TYPE; }

  /**
   * Loads the named class and returns it when isArray is true, otherwise its component type; a
   * missing class becomes NoClassDefFoundError.
   */
  static Class loadArrayClass(String typeClassName, boolean isArray)
  {
    try
    {
      Class c = Class.forName(typeClassName);
      if(isArray) return c;
      else return c.getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

  static Class typeClass;

}
