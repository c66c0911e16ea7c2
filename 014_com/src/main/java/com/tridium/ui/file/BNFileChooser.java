/*
 * Runs a modal file chooser dialog over nav spaces, in either open or save mode. The constructor
 * builds every widget around one shared FileChooserModel, which holds the current space,
 * directory, filter and selection. The inner FileChooserSupport is installed on that model and
 * supplies its pathModified, selectionModified and chooseSelectedFiles hooks; these refresh the
 * views, record back-navigation history, fill the file-name field, and finally close the dialog.
 * show() applies any pending directory, positions and opens the dialog, and once open() returns it
 * reads the chosen ords from the model, or from savedFileOrd when file creation on save is turned
 * off.
 */
package com.tridium.ui.file;

import java.io.File;
import java.util.Hashtable;
import java.util.Stack;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.gx.Size;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.sys.Action;
import javax.baja.sys.BModule;
import javax.baja.sys.BModuleSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BFrame;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.bookmark.BBookmark;
import javax.baja.ui.bookmark.BBookmarkFolder;
import javax.baja.ui.bookmark.BBookmarkItem;
import javax.baja.ui.bookmark.BBookmarkOptions;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.options.BMruButton;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.pane.BToolPane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.util.UiLexicon;

/**
 * BNFileChooser is nav, implemented framework for selecting file/files.
 *
 */

@SuppressWarnings("unchecked")
public class BNFileChooser extends BFileChooser
{
  /**
   * Slot action that the constructor links to the filter drop-down's listActionPerformed; invoking
   * it runs doChangeFilter, which applies the newly selected filter to the model.
   */
  public static final Action changeFilter = newAction(0, null);
  /**
   * Slot action that the constructor links to the file-name field's actionPerformed, so pressing
   * enter in the field runs doActionPerformed the same way the confirm button does.
   */
  public static final Action actionPerformed = newAction(0, null);
  public static final Type TYPE;
  /**
   * Directory requested through setCurrentDirectory(BOrd). It is held here until the next show()
   * applies it and then resets it to null, so the request only takes effect when the dialog is
   * shown.
   */
  BOrd tempOrd;
  UiLexicon lex;
  FileChooserModel model;
  boolean confirmOverwrite;
  /**
   * When false, save mode does not create the file: chooseSelectedFiles stores the target ord in
   * savedFileOrd and show() returns that ord instead of the model's selection.
   */
  boolean createOnSave;
  BOrd savedFileOrd;
  BEdgePane content;
  BListView listView;
  BFilePreview preview;
  BFilePathBar pathBar;
  BTextField filename;
  BListDropDown filterList;

  BFileSpaceList spaceList;
  /**
   * Maps each description shown in the filter drop-down to its filter. The description is the key,
   * so two filters with the same description share one entry and the later one wins.
   */
  Hashtable filterMap;
  ConfirmCommand confirmCommand;
  CancelCommand cancelCommand;
  /**
   * Stack of HistoryArtifact entries whose top is the location last recorded by pathModified;
   * BackCommand pops from it.
   */
  Stack history;
  BackCommand backCommand;
  UpLevelCommand upLevelCommand;
  CreateDirCommand createDirCommand;
  HomeCommand homeCommand;
  ListCommand listCommand;
  DetailsCommand detailsCommand;
  TogglePreviewCommand togglePreviewCommand;
  BookmarkCommand bookmarkCommand;
  BTree bookmarks;
  BMruButton recentDirs;
  /**
   * Bounds recorded on every paint and reused by show() and computePreferredSize, so a reopened
   * chooser keeps its last size and position. A null lastLocation means the dialog has never been
   * painted, and show() centers it on the owner.
   */
  Size lastSize;
  Point lastLocation;

  public void changeFilter() { invoke(changeFilter, null, null); }
  public void actionPerformed() { invoke(actionPerformed, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  static { TYPE = Sys.loadType(BNFileChooser.class); }

////////////////////////////////////////////////////////////////
// Prototyped API
////////////////////////////////////////////////////////////////

  public static BFileChooser makeOpen(BWidget owner)
  {
    // Builds an open-mode chooser on the local file system, using the localized "open" text for
    // the confirm button.
    return new BNFileChooser(owner, UiLexicon.bajaui().getText("fileChooser.open"));
  }

  public static BFileChooser makeSave(BWidget owner)
  {
    // Passing false selects save mode, which makes the file-name field editable and gives the
    // support type SAVE.
    return new BNFileChooser(owner, UiLexicon.bajaui().getText("fileChooser.save"), false);
  }

  public static BOrd showOpen(BWidget owner)
  {
    return makeOpen(owner).show();
  }

  public static BOrd showSave(BWidget owner)
  {
    return makeSave(owner).show();
  }

////////////////////////////////////////////////////////////////
// Widget layout
////////////////////////////////////////////////////////////////

  private final BWidget buildPreview()
  {
    // Built again each time the preview is toggled on, so the list view and the preview are always
    // placed into new border panes. The divider position puts the list on the left and the preview
    // on the right.
    BSplitPane splitPane = new BSplitPane();
    splitPane.setDividerPosition(55.0);
    splitPane.setWidget1(new BBorderPane(
      listView, BBorder.inset,
      BInsets.make(0, 0, 0, 0)));
    splitPane.setWidget2(new BBorderPane(
      preview, BBorder.inset,
      BInsets.make(0, 0, 0, 0))); // BFilePreview
    return splitPane;
  }

  /**
   * Layout used when the preview is toggled off: the list view alone, framed in the same inset
   * border.
   */
  private final BWidget buildNoPreview()
  {
    return new BBorderPane(
      listView, BBorder.inset,
      BInsets.make(0, 0, 0, 0));
  }

////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////

  private final void init()
  {
    // Defaults shared by both construction paths. The 630 by 430 size only applies until the first
    // paint records the real bounds.
    tempOrd = null;
    lex = UiLexicon.bajaui();
    confirmOverwrite = true;
    createOnSave = true;
    savedFileOrd = null;
    lastSize = new Size(630.0, 430.0);
    lastLocation = null;
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private BNFileChooser(BWidget owner) { this(owner, UiLexicon.bajaui().getText("fileChooser.open")); }
  /**
   * Every convenience constructor ends in the four-argument one; the open flag is true unless the
   * caller passes it, and the space defaults to the local file system.
   */
  private BNFileChooser(BWidget owner, BFileSpace space) { this(owner, space, UiLexicon.bajaui().getText("fileChooser.open"), true); }
  private BNFileChooser(BWidget owner, String title) { this(owner, BFileSystem.INSTANCE, title, true); }
  private BNFileChooser(BWidget owner, String title, boolean open) { this(owner, BFileSystem.INSTANCE, title, open); }

  private BNFileChooser(BWidget owner, BFileSpace fileSpace, String title, boolean open)
  {
    // The dialog title is always the generic chooser title; the title argument becomes the confirm
    // button's label at ConfirmCommand.
    super(owner, UiLexicon.bajaui().getText("fileChooser.title"));

    init();

    model = new FileChooserModel(fileSpace);
    // The support type is derived from the flag: 1 (OPEN) when open is true, otherwise 2 (SAVE).
    // This matches the constants declared in FileChooserSupport.
    model.setSupport(new FileChooserSupport( open ? 1 : 2));

    // Create widgets
    filename     = new BTextField();
    filterList   = new BListDropDown();
    listView     = new BListView(model);
    preview      = new BFilePreview(model);
    pathBar      = new BFilePathBar(model);

    recentDirs   = new BMruButton("fileChooserRecentDir");
    recentDirs.setMruController(new MruController());
    bookmarks    = new BTree(new BookmarkModel());
    bookmarks.setController(new BookmarkController());

    // Hook up relationships
    linkTo(null, filename, BTextField.actionPerformed, actionPerformed);
    // In open mode the user cannot type a name; the field only shows the text that
    // selectionModified writes into it.
    filename.setEditable( open ? false : true );

    // The all-files entry always comes first, at index 0, and is mapped to IFileFilter.all, so
    // doChangeFilter can resolve it like any other filter.
    String allFiles = lex.getText("fileChooser.allFiles") + " (*.*)";
    filterList.getList().addItem(allFiles);
    filterList.getList().setSelectedIndex(0);
    filterMap = new Hashtable();
    filterMap.put(allFiles, IFileFilter.all);

    linkTo(null, filterList, BListDropDown.listActionPerformed, changeFilter);

    confirmCommand = new ConfirmCommand(title);
    cancelCommand  = new CancelCommand(lex.getText("fileChooser.cancel"));

    // Create toolbar commands
    history          = new Stack();
    // The stack is seeded with the starting location so that pathModified always has an entry on
    // top to compare against.
    history.push(new HistoryArtifact(model.getSpace(), model.getDirectory()));
    backCommand = new BackCommand();
    // Back stays disabled until history holds at least two entries; pathModified keeps this rule,
    // so both pops in BackCommand always find an element.
    backCommand.setEnabled(false);
    upLevelCommand   = new UpLevelCommand();
    upLevelCommand.setEnabled(model.getDirectory() != null);
    createDirCommand = new CreateDirCommand();
    // Creating a folder needs a BFileSpace, because CreateDirCommand casts the current space to
    // one.
    createDirCommand.setEnabled(model.getSpace() instanceof BFileSpace);
    homeCommand      = new HomeCommand();

    listCommand      = new ListCommand();
    detailsCommand   = new DetailsCommand();
    // List view is the initial style. The toggle group below makes the list and details commands
    // exclusive.
    listCommand.setSelected(true);
    bookmarkCommand   = new BookmarkCommand();

    togglePreviewCommand = new TogglePreviewCommand();
    // Starts selected to match the preview layout installed at content.setCenter(buildPreview()).
    togglePreviewCommand.setSelected(true);

    ToggleCommandGroup viewStyleGroup = new ToggleCommandGroup();
    viewStyleGroup.add(listCommand);
    viewStyleGroup.add(detailsCommand);

    // Lay out layoutPanel widgets
    BToolBar toolBar = new BToolBar();
    toolBar.add(null, backCommand);
    toolBar.add(null, upLevelCommand);
    toolBar.add(null, homeCommand);
    toolBar.add(null, createDirCommand);
    toolBar.add(null, new BSeparator());
    toolBar.add(null, listCommand);
    toolBar.add(null, detailsCommand);
    toolBar.add(null, new BSeparator());
    toolBar.add(null, recentDirs);
    toolBar.add(null, bookmarkCommand);
    toolBar.add(null, togglePreviewCommand);

    BEdgePane topPanel = new BEdgePane();
    topPanel.setTop(new BBorderPane(
      pathBar, BBorder.inset,
      BInsets.make(0, 0, 0, 0)));
    topPanel.setBottom(toolBar);

    BGridPane fieldPanel = new BGridPane(2);
    fieldPanel.setStretchColumn(1);
    fieldPanel.setColumnAlign(BHalign.fill);
    fieldPanel.add(null, new BLabel(lex.getText("fileChooser.fileName"), BHalign.left));
    fieldPanel.add(null, filename);
    fieldPanel.add(null, new BLabel(lex.getText("fileChooser.fileType"), BHalign.left));
    fieldPanel.add(null, filterList);

    BGridPane buttonPanel = new BGridPane(1);
    buttonPanel.setColumnAlign(BHalign.fill);
    buttonPanel.add(null, new BButton(confirmCommand));
    buttonPanel.add(null, new BButton(cancelCommand));

    BEdgePane layoutPanel = new BEdgePane();
    layoutPanel.setCenter(new BBorderPane(fieldPanel, 0, 10, 0, 0));
    layoutPanel.setRight(buttonPanel);

    // Lay out content
    content = new BEdgePane();
    content.setTop(topPanel);
    content.setCenter(buildPreview());
    content.setBottom(new BBorderPane(layoutPanel, 5, 0, 0, 0));

    // File Spaces Pane
    BImage spacesBrush = BImage.make("module://icons/x16/computer.png");
    BImage bookmarksBrush = BImage.make("module://icons/x16/bookmark.png");

    BLabel spacesLabel    = new BLabel (spacesBrush,    lex.getText("fileChooser.spaces"));
    BLabel bookmarksLabel = new BLabel (bookmarksBrush, lex.getText("fileChooser.bookmarks"));

    BToolPane toolPane = new BToolPane();
    // The space list is assigned inside the addPane call; it is built with true in save mode and
    // false in open mode.
    toolPane.addPane(spacesLabel, spaceList = new BFileSpaceList(model, open == false));
    toolPane.addPane(bookmarksLabel, bookmarks);

    BSplitPane splitPane = new BSplitPane();
    splitPane.setDividerPosition(25.0);
    splitPane.setWidget1(new BBorderPane(
      toolPane, BBorder.inset,
      BInsets.make(0, 0, 0, 0)));
    splitPane.setWidget2(content);

    setContent(new BBorderPane(splitPane, 5, 5, 5, 5));
  }

////////////////////////////////////////////////////////////////
// Show
////////////////////////////////////////////////////////////////

  public BOrd[] show(boolean allowMultiSelection)
  {
    // The bookmark tree model takes a snapshot when it is built, so it is rebuilt on every show to
    // pick up bookmarks added since the last one.
    bookmarks.setModel(new BookmarkModel()); // refresh
    bookmarks.relayout();

    // Re-applies the model's current directory before any pending ord is applied.
    model.setDirectory(model.getDirectory());

    // Any failure while resolving the pending ord is ignored, leaving the chooser at its previous
    // location. The pending ord is cleared in either case.
    if (tempOrd != null)
    {
      try
      {
        xSetCurrentDirectory(tempOrd);
      }
      catch (Exception e) {}

      tempOrd = null;
    }

    if (lastLocation == null)
    {
      setBoundsCenteredOnOwner();
    }
    else
    {
      setScreenBounds(lastLocation.x, lastLocation.y, lastSize.width, lastSize.height);
    }
    // If the current space is no longer mounted, the chooser falls back to the local file system
    // with no directory selected.
    if (!getCurrentSpace().isMounted())
    {
      setCurrentSpace(BFileSystem.INSTANCE);
      setCurrentNavDirectory(null);
    }

    listView.setMultipleSelection(allowMultiSelection);

    // The result is read only after open() returns.
    open();

    // With creation turned off, the result is always a one-element array holding whatever
    // chooseSelectedFiles last stored in savedFileOrd, or null if nothing was stored.
    if (createOnSave == false)
    {
      return new BOrd[] { savedFileOrd };
    }
    else
    {
      // Otherwise each selected file's absolute ord is returned. Cancel deselects everything
      // first, so a cancelled dialog yields an empty array.
      BIFile[] selectedFs = model.getSelectedFiles();
      BOrd[] ords = new BOrd[ selectedFs.length ];
      for (int i = 0; i < selectedFs.length; i++)
      {
        ords[i] = selectedFs[i].getAbsoluteOrd();
      }
      return ords;
    }
  }

  public BOrd getCurrentDirectory()
  {
    // Returns null while the model has no directory, for example at the root of a space.
    BINavNode temp = model.getDirectory();
    return temp == null ? null : temp.getNavOrd();
  }

  public void setCurrentDirectory(BOrd ord)
  {
    tempOrd = ord;
  }

  /**
   * Resolves the ord against the first space of the space list. A directory becomes the current
   * directory. A file opens its parent directory and selects the file. Anything else resets to the
   * first space with no directory. A null ord changes nothing. Resolve or cast failures propagate
   * to the caller; show() swallows them.
   */
  void xSetCurrentDirectory(BOrd ord)
  {
    if (ord.isNull())
    {
      return;
    }

    BINavNode node = (BINavNode) ord.resolve(spaceList.getSpaces()[0]).get();
    if (node instanceof BIDirectory)
    {
      model.setSpace(BOrd.toSpace((BObject) node));
      model.setDirectory(node);
    }
    else if (node instanceof BIFile)
    {
      model.setSpace(BOrd.toSpace((BObject) node));
      model.setDirectory(node.getNavParent());
      model.select((BIFile) node);
    }
    else
    {
      model.setSpace(spaceList.getSpaces()[0]);
      model.setDirectory(null);
    }
  }

  /**
   * Runs only when the model has no directory. It resolves the current space's own nav ord: a
   * directory becomes current, a file gives its parent, and anything else, including a failed
   * resolve that leaves obj null, keeps the directory null.
   */
  void findCurrentDirectory()
  {
    if (model.getDirectory() != null) return;

    BObject obj = null;
    try
    {
      obj = model.getSpace().getNavOrd().resolve().get();
    }
    catch (Exception e) {}

    if (obj instanceof BIDirectory)
    {
      model.setDirectory((BINavNode)obj);
    }
    else
    {
      if (obj instanceof BIFile)
      {
        model.setDirectory(((BINavNode)obj).getNavParent());
      }
    }
  }

////////////////////////////////////////////////////////////////
// Configuration
////////////////////////////////////////////////////////////////

  public void setDefaultFileName(String name)
  {
    filename.setText(name);
  }

  public void setCreateFileOnSave(boolean create)
  {
    createOnSave = create;
  }

  public void setConfirmOverwrite(boolean overwrite)
  {
    confirmOverwrite = overwrite;
  }

  /**
   * Appends the description to the drop-down, maps it, and then makes this filter current, so the
   * last filter added ends up selected. The call into setCurrentFilter does not recurse, because
   * the map entry now exists. A duplicate description adds a second list item, while the map keeps
   * only the newer filter.
   */
  public void addFilter(IFileFilter f)
  {
    String d = f.getDescription(null);
    filterList.getList().addItem(d);
    filterMap.put(d, f);
    setCurrentFilter(f);
  }

  /**
   * Filters are added in array order, so the final element becomes the current filter.
   */
  public void addFilters(IFileFilter[] filters)
  {
    for (int i = 0; i < filters.length; i++)
    {
      addFilter(filters[i]);
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BSpace[] getSpaces() { return spaceList.getSpaces(); }
  public void setSpaces(BSpace[] spaces) { spaceList.setSpaces(spaces); }

  public FileChooserModel getModel() { return model; }

  public BSpace getCurrentSpace() { return model.getSpace(); }
  public void setCurrentSpace(BSpace fileSpace) { model.setSpace(fileSpace); }

  public BINavNode getCurrentNavDirectory() { return model.getDirectory(); }
  public void setCurrentNavDirectory(BINavNode node)
  {
    model.setDirectory(node);
  }

  /**
   * Converts the local file to an ord in the local file system and resolves it; the result must be
   * a BIFile or the cast fails.
   */
  public void setCurrentDirectory(File directory)
  {
    model.setDirectory(
      (BIFile)BFileSystem.INSTANCE.localFileToOrd(directory).get());
  }

  public IFileFilter getCurrentFilter() { return model.getFilter(); }

  /**
   * A filter whose description is not yet mapped is added first. The drop-down index is then found
   * by description, so with duplicate descriptions the first matching item is selected. Finally
   * doChangeFilter pushes the mapped filter to the model.
   */
  public void setCurrentFilter(IFileFilter filter)
  {
    String str = filter.getDescription(null);
    if (filterMap.get(str) == null)
    {
      addFilter(filter);
    }
    int elem = filterList.getList().indexOfItem(str);
    filterList.getList().setSelectedIndex(elem);
    doChangeFilter();
  }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    // Preferred size follows the last painted size, falling back to the 630 by 430 default from
    // init.
    setPreferredSize(this.lastSize.width, this.lastSize.height);
  }

  /**
   * Each paint copies the dialog's screen bounds into lastLocation and lastSize. Any failure while
   * reading the bounds is ignored, which keeps the previous values.
   */
  public void paint(Graphics g)
  {
    super.paint(g);

    // keep track of last location
    try
    {
      if (lastLocation == null) lastLocation = new Point(0, 0);
      IRectGeom geom = getScreenBounds();
      this.lastLocation.x = geom.x();
      this.lastLocation.y = geom.y();
      this.lastSize.width = geom.width();
      this.lastSize.height = geom.height();
    }
    catch (Exception e) {}
  }

////////////////////////////////////////////////////////////////
// Event dispatching
////////////////////////////////////////////////////////////////

  public void windowClosing(BWindowEvent event)
  {
    // Closing the window behaves exactly like Cancel: the selection is cleared and the dialog
    // closes.
    cancelCommand.invoke();
  }

  public void doChangeFilter()
  {
    // The drop-down holds descriptions, so the selected text is looked up in filterMap to get the
    // filter. A null selection leaves the model's filter unchanged.
    String filter = (String)filterList.getList().getSelectedItem();
    if (filter != null)
    {
      model.setFilter((IFileFilter)filterMap.get(filter));
    }
  }

  public void doActionPerformed()
  {
    getModel().chooseSelectedFiles();
  }

  /**
   * Resolves the bookmark, moves to its space, and makes it the current directory. A bookmark
   * outside a BFileSpace, or one that fails to resolve, is reported through the same error dialog
   * and leaves the location unchanged.
   */
  void openBookmark(BBookmark b)
  {
    try
    {
      BINavNode obj = (BINavNode) b.getBookmarkOrd().resolve().get();
      BSpace space = BOrd.toSpace((BObject) obj);

      if (!(space instanceof BFileSpace))
        throw new Exception("Space not instance of BFileSpace");

      model.setSpace(space);
      model.setDirectory(obj);
    }
    catch (Exception ex)
    {
      BDialog.error(this, lex.getText("fileChooser.error"),
                          lex.getText("fileChooser.bookmarkResolveError"), ex);
    }
  }

  /**
   * Requires a current directory; BookmarkCommand is enabled only while one exists. The label is
   * normally the directory's display name. When the space is a module and the directory is its
   * root (no nav parent), the label becomes the module name and the bookmark points at the module
   * space's child with that name.
   */
  BBookmark makeForCurrentContext()
  {
    BSpace space = model.getSpace();
    BINavNode dir = model.getDirectory();

    String label = dir.getNavDisplayName(null);

    if ((Object)space instanceof BModule && dir.getNavParent() == null)
    {
      BModule mod = (BModule)(Object)space;
      label = mod.getModuleName();

      dir = (BINavNode)((BModuleSpace)BModuleSpace.INSTANCE).getNavChild(label);
    }

    BBookmark b = new BBookmark(label, dir.getNavOrd(), dir.getNavIcon());
    return b;
  }

  /**
   * Returns the root folder's "file" child, creating it when absent. The new folder is only added
   * in memory here; BookmarkCommand saves the options afterwards.
   */
  static BBookmarkFolder getFileBookmarks()
  {
    BBookmarkOptions bookmarkOptions = BBookmarkOptions.make();
    BBookmarkFolder folder = (BBookmarkFolder)bookmarkOptions.getRootFolder().get("file");
    if (folder == null)
    {
      folder = new BBookmarkFolder("File");
      bookmarkOptions.getRootFolder().add("file", folder);
    }

    return folder;
  }

////////////////////////////////////////////////////////////////
// Main
////////////////////////////////////////////////////////////////

  /**
   * A utility to test the file chooser.
   */
  public static void main(String[] args)
  {
    // Opens a multi-selection open dialog with two extension filters, prints each chosen ord, and
    // exits.
    BFrame frame = new BFrame();

    IFileFilter[] filters = new IFileFilter[2];
    filters[0] = new ExtFileFilter("Print files (*.print)", "print");
    filters[1] = new ExtFileFilter("XML files (*.xml, *.bog)", new String[] { "xml", "bog" });

    ExtFileFilter imageFilter = new ExtFileFilter("Image files (*.gif, *.jpeg, *.png)", "gif,jpg,png");

    BFileChooser chooser = makeOpen(frame);
    chooser.addFilters(filters);
    BOrd[] files = chooser.show(true);
    for (int i = 0; i < files.length; i++)
    {
      System.out.println("  " + files[i]);
    }
    System.exit(0);
  }

////////////////////////////////////////////////////////////////
// Contstructor
////////////////////////////////////////////////////////////////

  public BNFileChooser()
  {
    // Runs only init; none of the widgets, the model or the commands are created by this
    // constructor.
    super(null, "");
    init();
  }

////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////

//////////////////////////////////////////////////////////////
// Tree Nodes
//////////////////////////////////////////////////////////////

  static class BookmarkModel extends TreeModel
  {
    /**
     * Builds one root node per bookmark item in the file bookmark folder. Each node loads its
     * whole subtree when it is constructed.
     */
    public BookmarkModel()
    {
      BBookmarkFolder folder = BNFileChooser.getFileBookmarks();
      BBookmarkItem[] items = (BBookmarkItem[])folder.getChildren(BBookmarkItem.class);
      roots = new Node[ items.length ];
      for (int i = 0; i < roots.length; i++)
      {
        roots[i] = new Node(this, items[i]);
      }
    }

    public int getRootCount() { return roots.length; }
    public TreeNode getRoot(int index) { return roots[index]; }
    Node[] roots;
  }

  static class Node extends TreeNode
  {
    public Node(TreeNode parent, BBookmarkItem item)
    {
      super(parent);
      this.item = item;
      load();
    }

    public Node(TreeModel model, BBookmarkItem item)
    {
      super(model);
      this.item = item;
      load();
    }

    /**
     * Builds child nodes recursively and eagerly, so the tree reflects the bookmarks as they were
     * when the model was built.
     */
    public void load()
    {
      BBookmarkItem[] items = (BBookmarkItem[])item.getChildren(BBookmarkItem.class);
      kids = new Node[ items.length ];
      for (int i = 0; i < items.length; i++)
      {
        kids[i] = new Node(this, items[i]);
      }
    }

    BBookmarkItem item;
    Node[] kids;

    public String getText() { return item.getText(); }
    public BImage getIcon() { return BImage.make(item.getIcon()); }
    public Object getSubject() { return item; }
    public int getChildCount() { return kids.length; }
    public TreeNode getChild(int index) { return kids[index]; }

  }

  class BookmarkController extends TreeController
  {
    /**
     * Only BBookmark items navigate; selecting a folder node does nothing.
     */
    protected void doSelectAction(TreeNode node, double x, double y)
    {
      Node btn = (Node)node;
      if (btn.item instanceof BBookmark)
      {
        openBookmark((BBookmark)btn.item);
      }
    }
  }

//////////////////////////////////////////////////////////////
// MRU List
//////////////////////////////////////////////////////////////

  class MruController extends BMruButton.MruController
  {
    /**
     * The string is an ord saved by chooseSelectedFiles. It must resolve to a BIFile, whose file
     * space and node become the current location; failure shows an error dialog instead.
     */
    public void select(String ordAsString)
    {
      try
      {
        BIFile file = (BIFile)BOrd.make(ordAsString).resolve().get();
        setCurrentSpace(file.getFileSpace());
        setCurrentNavDirectory(file);
      }
      catch (Exception e)
      {
        BDialog.error(BNFileChooser.this, lex.getText("fileChooser.error"),
                                          lex.getText("fileChooser.noDirectoryError"), e);
      }
    }
  }

//////////////////////////////////////////////////////////////
// Commands
//////////////////////////////////////////////////////////////

  class ConfirmCommand extends Command
  {
    public CommandArtifact doInvoke()
    {
      // Delegates to the model, which reaches FileChooserSupport.chooseSelectedFiles; the dialog
      // stays open when that method returns early.
      model.chooseSelectedFiles();
      return null;
    }

    ConfirmCommand(String text)
    {
      super(BNFileChooser.this, text);
    }
  }

  class CancelCommand extends Command
  {
    public CommandArtifact doInvoke()
    {
      // Clearing the selection first is what makes show() return an empty array after a cancel.
      model.deselectAll();
      close();
      return null;
    }

    CancelCommand(String text)
    {
      super(BNFileChooser.this, text);
    }
  }

  class BackCommand extends Command
  {
    public CommandArtifact doInvoke()
    {
      // drop the current entry, then go to the one before it
      history.pop();
      // The entry that remains on top after the first pop is the previous location, which is
      // restored into the model.
      HistoryArtifact arti = (HistoryArtifact)history.pop();
      model.setSpace(arti.space);
      model.setDirectory(arti.dir);
      return null;
    }

    BackCommand()
    {
      super(BNFileChooser.this, lex.module, "fileChooser.back");
    }
  }

  class UpLevelCommand extends Command
  {
    public CommandArtifact doInvoke()
    {
      model.moveUpDirectory();
      return null;
    }

    UpLevelCommand()
    {
      super(BNFileChooser.this, lex.module, "fileChooser.upLevel");
    }
  }

  class CreateDirCommand extends Command
  {
    /**
     * Prompts for a name, where a null result means the user cancelled. The name is merged onto
     * the current directory's file path, the folder is created, and the chooser moves into it. Any
     * failure, including a missing directory or a space that is not a BFileSpace, is reported
     * through an error dialog.
     */
    public CommandArtifact doInvoke()
    {
      String title = lex.getText("fileChooser.title");
      try
      {
        BFileSpace fs = (BFileSpace)model.getSpace();
        BIFile dir = (BIFile)model.getDirectory();
        String msg = lex.getText("fileChooser.newFolder");
        String name = BDialog.prompt(BNFileChooser.this, title, msg, 20);
        if (name != null)
        {
          BDirectory newDir = fs.makeDir(dir.getFilePath().merge(name));
          model.setDirectory(newDir);

        }
      }
      catch (Exception e)
      {
        BDialog.error(BNFileChooser.this, title, lex.getText("fileChooser.createDirFailed"), e);
      }
      return null;
    }

    CreateDirCommand()
    {
      super(BNFileChooser.this, lex.module, "fileChooser.createDir");
    }
  }

  class HomeCommand extends Command
  {
    public CommandArtifact doInvoke()
    {
      // Switches to the local file system and opens the entry found at the path "!".
      model.setSpace(BFileSystem.INSTANCE);
      model.setDirectory(
        BFileSystem.INSTANCE.findFile(new FilePath("!")));
      return null;
    }

    HomeCommand()
    {
      super(BNFileChooser.this, lex.module, "fileChooser.home");
    }
  }

  class ListCommand extends ToggleCommand
  {
    public CommandArtifact doInvoke()
    {
      listView.setListView();
      return null;
    }

    ListCommand()
    {
      super(BNFileChooser.this, lex.module, "fileChooser.list");
    }
  }

  class DetailsCommand extends ToggleCommand
  {
    public CommandArtifact doInvoke()
    {
      listView.setDetailsView();
      return null;
    }

    DetailsCommand()
    {
      super(BNFileChooser.this, lex.module, "fileChooser.details");
    }
  }

  class BookmarkCommand extends Command
  {
    /**
     * Adds a bookmark for the current location to the file folder, saves the bookmark options, and
     * rebuilds the tree. If any step fails, the error is shown and the notification step is
     * skipped.
     */
    public CommandArtifact doInvoke()
    {
      try
      {
        BBookmark bookmark = makeForCurrentContext();
        BNFileChooser.getFileBookmarks().add(null, bookmark);
        BBookmarkOptions options = BBookmarkOptions.make();
        options.save();
        // refresh the tree
        bookmarks.setModel(new BookmarkModel());
        bookmarks.relayout();
      }
      catch (Exception e)
      {
        BDialog.error(getOwner(), "Error", "Add failed", e);
        return null;
      }

      try
      {
        // Loads a bookmark-events class by name from another module and calls its no-argument
        // fireBookmarkChanged; any failure, such as the class being absent, is ignored.
        Class c = Sys.loadClass("workbench", "com.tridium.workbench.bookmark.BookmarkEvents");
        Object o = c.newInstance();
        c.getDeclaredMethod("fireBookmarkChanged", null).invoke(o, null);
      }
      catch(Exception e)
      {
        // ignored, no bookmark change event
      }

      return null;
    }

    BookmarkCommand()
    {
      super(BNFileChooser.this, lex.module, "fileChooser.bookmarks");
    }
  }

  class TogglePreviewCommand extends ToggleCommand
  {
    public CommandArtifact doInvoke()
    {
      BBorderPane tmp;

      // Take the listView out of the layout
      tmp = (BBorderPane)listView.getParentWidget();
      if (tmp != null) tmp.setContent(new BNullWidget());

      // Take the Preview out of the layout
      tmp = (BBorderPane)preview.getParentWidget();
      if (tmp != null) tmp.setContent(new BNullWidget());

      // Add the content back in depending upon the toggled state
      content.setCenter(isSelected() ? buildPreview() : buildNoPreview());
      content.relayout();

      return null;
    }

    TogglePreviewCommand()
    {
      super(BNFileChooser.this, lex.module, "fileChooser.togglePreview");
    }
  }

//////////////////////////////////////////////////////////////
// HistoryStack
//////////////////////////////////////////////////////////////

  class HistoryArtifact
  {
    /**
     * One recorded location: the space and its directory. The directory may be null, meaning the
     * space's root view.
     */
    BSpace space;
    BINavNode dir;

    HistoryArtifact(BSpace space, BINavNode dir)
    {
      this.space = space;
      this.dir = dir;
    }
  }

//////////////////////////////////////////////////////////////
// FileChooserSupport
//////////////////////////////////////////////////////////////

  class FileChooserSupport extends FileChooserModel.Support
  {
    static final int OPEN = 1;
    static final int SAVE = 2;

    int type = OPEN;

    public FileChooserSupport(int type)
    {
      this.type = type;
    }

    /**
     * Runs after the model's space or directory changes. It clears the selection, tries to find a
     * directory when none is set, and then pushes a history entry only when the new location
     * differs from the top entry. A difference means a different space object, a directory
     * appearing or vanishing, or a different nav name: moving from a directory named "docs" to one
     * named "src" in the same space pushes one entry. It then refreshes the commands and the
     * views.
     */
    public void pathModified()
    {
      model.deselectAll();
      if (model.getDirectory() == null)
      {
        findCurrentDirectory();
      }
      upLevelCommand.setEnabled(model.getDirectory() != null);

      if (history.size() > 0)
      {
        BINavNode dir = model.getDirectory();
        HistoryArtifact arti = (HistoryArtifact)history.peek();

        if (arti.space != model.getSpace())
        {
          history.push(new HistoryArtifact(model.getSpace(), dir));
        }
        else if (arti.dir == null && dir != null)
        {
          history.push(new HistoryArtifact(model.getSpace(), dir));
        }
        else if (arti.dir != null && dir == null)
        {
          history.push(new HistoryArtifact(model.getSpace(), dir));
        }
        else if (arti.dir != null && dir != null &&
                 arti.dir.getNavName().equals(dir.getNavName()) == false)
        {
          history.push(new HistoryArtifact(model.getSpace(), model.getDirectory()));
        }
      }
      else
      {
        history.push(new HistoryArtifact(model.getSpace(), model.getDirectory()));
      }
      backCommand.setEnabled(history.size() > 1);

      createDirCommand.setEnabled(model.getSpace() instanceof BFileSpace);
      spaceList.relayout();
      // The list view is cleared and repopulated from the model's new directory before relayout.
      listView.getSelection().deselectAll();
      listView.populateChildren();
      listView.relayout();
      pathBar.relayout();
    }

    /**
     * Mirrors the model's selection into the list view and joins the display names of the
     * non-directory files with ";". For example, a.txt, a folder and b.txt give "a.txt;b.txt".
     * Open mode always replaces the field text, even with an empty string; save mode updates it
     * only when at least one file is selected, so a typed name survives clicking a folder.
     */
    public void selectionModified()
    {
      BIFile[] files = model.getSelectedFiles();

      StringBuffer sb = new StringBuffer();
      int count = 0;
      for (int i = 0; i < files.length; i++)
      {
        listView.select(files[i]);
        if (!(files[i] instanceof BIDirectory))
        {
          if (count > 0)
          {
            sb.append(";");
          }
          sb.append(files[i].getNavDisplayName(null));
          count++;
        }
      }

      // only relayout if preview is visible
      if (preview.isVisible())
      {
        preview.relayout();
      }
      // Bookmarking needs a current directory, because makeForCurrentContext reads it.
      bookmarkCommand.setEnabled(model.getDirectory() != null);
      
      if (type == OPEN)
      {
        filename.setText(sb.toString());
      }
      else if (count > 0)
      {
        filename.setText(sb.toString());
      }
      filename.repaint();
    }

    /**
     * In open mode, an empty selection does nothing and the dialog stays open. If any selected
     * item is a directory, the first one found is entered instead of being chosen. Otherwise
     * control falls through to record the recent directory and close.
     */
    public void chooseSelectedFiles()
    {
      if (type == OPEN)
      {
        BIFile[] files = model.getSelectedFiles();
        if (files.length == 0)
        {
          return;
        }

        // a selected directory is opened instead of being chosen
        for (int i = 0; i < files.length; i++)
        {
          if (files[i] instanceof BIDirectory)
          {
            model.setDirectory(files[i]);
            return;
          }
        }
      }
      else if (type == SAVE)
      {
        // validate input filename
        FilePath path = null;
        try
        {
          // The target path is the current directory's file path merged with the typed name. A
          // missing directory, or one that is not a BIFile, shows an error and keeps the dialog
          // open.
          path = ((BIFile)model.getDirectory()).getFilePath().merge(filename.getText());
        }
        catch (Exception e)
        {
          BDialog.error(BNFileChooser.this,  lex.getText("fileChooser.error"), lex.getText("fileChooser.noDirectoryError"), e);
          return;
        }

        try
        {
          // ask the user to confirm overwrite
          if (confirmOverwrite)
          {
            try
            {
              // A successful resolve means the file already exists. An UnresolvedException means
              // it does not exist, which is the normal case, and the save proceeds without asking.
              BOrd.make(path).resolve(model.getSpace()).get();

              // ask the user if he/she wants to overwrite the existing file
              int response = BDialog.open(BNFileChooser.this, lex.getText("fileChooser.fileExists"), lex.getText("fileChooser.fileExistsPrompt"), 14, BDialog.WARNING_ICON);
              // Any dialog response other than 4 abandons the save and keeps the chooser open.
              if (4 != response)
              {
                return;
              }
            }
            catch (UnresolvedException e) { } // this is OK, expect this
          }

          // With creation on, the file is made in the current BFileSpace and becomes the sole
          // selection, which show() then returns. With creation off, only the normalized ord of
          // space plus path is recorded.
          if (createOnSave)
          {
            // make the file
            BIFile f = null;
            try
            {
              BFileSpace fs = (BFileSpace)model.getSpace();
              f = fs.makeFile(path);
            }
            catch (Exception e)
            {
              BDialog.error(BNFileChooser.this,  lex.getText("fileChooser.error"), lex.getText("fileChooser.cannotCreateFile"), e);
              return;
            }

            model.deselectAll();
            model.select(f);
          }
          else
          {
            savedFileOrd = BOrd.make(model.getSpace().getNavOrd(), path).normalize();
          }
        }
        catch(Exception e)
        {
          // Any other failure during the save steps is only printed, and control still reaches the
          // recent-directory update and close below.
          e.printStackTrace();
        }
      }

      // With creation on (the default, so open mode too), the parent of the first selected file is
      // remembered as a recent directory. With creation off, the current directory is remembered
      // instead.
      if (createOnSave)
      {
        BIFile[] files = model.getSelectedFiles();
        if (files.length > 0)
        {
          recentDirs.getMruOptions().save(files[0].getNavParent().getNavOrd().toString());
        }
      }
      else
      {
        recentDirs.getMruOptions().save(model.getDirectory().getNavOrd().toString());
      }
      close();
    }
  }

}
