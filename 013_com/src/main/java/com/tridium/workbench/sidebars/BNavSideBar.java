/*
 * Shows a workbench side bar with a navigation tree and a drop-down of open trees. The first entry
 * is the profile's nav root, and the others are bookmarks saved in the "goInto" folder of the
 * bookmark options. Each drop-down entry is a NavWrapper that maps in `hash` to a NavTreeModel
 * built on first display. doUpdateTree resolves the selected entry's ord, then shows its tree, or
 * an error panel if resolving fails. Go Into, New Tree and Close change the bookmark folder, save
 * the options, update the list and fire a bookmark change, and bookmarkChanged rebuilds the list
 * while keeping cached models.
 */
package com.tridium.workbench.sidebars;

import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;
import com.tridium.util.ThrowableUtil;
import com.tridium.workbench.bookmark.BookmarkEvents;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.WbMain;

import java.util.HashMap;
import java.util.Set;

import javax.baja.file.BIFile;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.spy.BSpySpace;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.bookmark.BBookmark;
import javax.baja.ui.bookmark.BBookmarkFolder;
import javax.baja.ui.bookmark.BBookmarkOptions;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.DefaultListModel;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.DefaultNavTreeModel;
import javax.baja.workbench.nav.tree.NavTreeController;
import javax.baja.workbench.nav.tree.NavTreeModel;
import javax.baja.workbench.nav.tree.NavTreeNode;
import javax.baja.workbench.nav.tree.NavTreeSubject;
import javax.baja.workbench.sidebar.BWbSideBar;

/**
 * BNavSideBar provides a navigation tree side bar for
 * the workbench.
 */
public class BNavSideBar
  extends BWbSideBar
  implements BookmarkEvents.Listener
{
  /**
   * Guards started() so the nav root is resolved and the list loaded only on the first start, even
   * if the bar is stopped and started again.
   */
  private boolean init = false;

  /**
   * Icons are loaded once per class: the error icon for the error panel, the others for the
   * toolbar commands.
   */
  private static BImage errorIcon =
    BImage.make("module://icons/x32/error.png");
  private static BImage newTreeIcon =
    BImage.make("module://icons/x16/newTree.png");
  private static BImage syncIcon =
    BImage.make("module://icons/x16/sync.png");
  private static BImage closeIcon =
    BImage.make("module://icons/x16/close.png");

  private static Lexicon lex = Lexicon.make("workbench"); // NOI18N

// Private

  private BEdgePane content;
  private BTreePane treePane;
  /**
   * List items are NavWrappers; after loadNavTrees, index 0 is always the root entry.
   */
  private BListDropDown openTrees;
  /**
   * Kept so doUpdateTree can disable the close command whenever the root entry is selected.
   */
  private Close close;

  private BNavTree tree;
  /**
   * Resolved from the shell profile's nav root ord in started(); makeRoot falls back to
   * BNavRoot.INSTANCE while this is null.
   */
  private BINavNode root;
  /**
   * Set by displayError and cleared at the start of doUpdateTree; while true, each
   * activeViewChanged retries the update.
   */
  private boolean inError = false;
  /**
   * Maps each NavWrapper to its NavTreeModel. Keys are the wrapper objects themselves, and an
   * entry is removed when resolving fails or a tree closes, so the next update builds a new model.
   */
  private HashMap hash = new HashMap();

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Update tree action.
   */
  public static final Action updateTree = newAction(0, null);

  /**
   * Update tree.
   */
  public void updateTree() { invoke(updateTree, null, null); }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * No-arg constructor.
   */
  public BNavSideBar()
  {
    // nav tree
    tree = new BNavTree();
    tree.setMultipleSelection(true);
    tree.setController(new Controller(this));

    openTrees = new BListDropDown();
    openTrees.getList().setModel(new NavListModel(this));
    // Picking an entry fires the updateTree action, whose handler is doUpdateTree.
    linkTo(null, openTrees, BListDropDown.listActionPerformed, updateTree);

    BButton button = new BButton(new NewTree(this, this), false, true);
    BButton syncButton = new BButton(new SyncTree(this, this), false, true);
    BButton closeButton = new BButton(close = new Close(this, this), false, true);

    button.setButtonStyle(BButtonStyle.toolBar);
    button.setFocusTraversable(false);
    syncButton.setButtonStyle(BButtonStyle.toolBar);
    syncButton.setFocusTraversable(false);
    closeButton.setButtonStyle(BButtonStyle.toolBar);
    closeButton.setFocusTraversable(false);

    // Three columns hold the new, sync and close buttons in one row to the left of the drop-down.
    BGridPane pane = new BGridPane(3);
    pane.setColumnAlign(BHalign.fill);
    pane.setRowAlign(BValign.fill);
    pane.add(null, button);
    pane.add(null, syncButton);
    pane.add(null, closeButton);

    BEdgePane leftEdgePane = new BEdgePane();
    leftEdgePane.setLeft(pane);
    leftEdgePane.setCenter(new BBorderPane(openTrees, 0, 0, 0, 5));
    BBorderPane headerPane = new BBorderPane(leftEdgePane, 5, 5, 5, 5);
    StyleUtils.addStyleClass(headerPane, "sidebar-header");
    treePane = new BTreePane(tree);
    tree.setStyleId("nav-sidebar");
    StyleUtils.addStyleClass(tree, "sidebar-body");
    content = new BEdgePane();
    content.setTop(headerPane);
    content.setCenter(treePane);
    setContent(content);
  }

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public void started()
    throws Exception
  {
    super.started();
    // doUpdateTree reads the selected wrapper, so the list must be loaded and index 0 selected
    // before it runs.
    if (!init)
    {
      // get Nav Root
      root = (BINavNode)getWbShell().getProfile().getNavRootOrd().resolve().get();

      loadNavTrees();
      openTrees.getList().setSelectedIndex(0);

      doUpdateTree();

      init = true;
    }

    // Registered on every start and removed in stopped, so bookmark edits reach bookmarkChanged
    // only while the bar runs.
    BookmarkEvents.add(this);
  }

  public void stopped() throws Exception
  {
    super.stopped();
    BookmarkEvents.remove(this);
  }

  public void activeViewChanged()
  {
    // Retries only while the error panel is showing; a view change may make a previously
    // unresolvable ord resolvable.
    if (!inError)
      return;

    doUpdateTree();
  }

  /**
   * Saves a bookmark for navNode in the goInto folder, adds it as the last drop-down entry,
   * selects and shows it, then notifies bookmark listeners.
   */
  public void goInto(BINavNode navNode)
  {
    BOptions options = getOptions();
    BBookmark bookmark = new BBookmark(navNode.getNavDisplayName(null), navNode.getNavOrd(), navNode.getNavIcon());
    getGoInto().add(null, bookmark);
    options.save();
    addTreeToList(bookmark);
    openTrees.getList().setSelectedIndex(openTrees.getList().getItemCount() - 1);

    doUpdateTree();
    BookmarkEvents.fireBookmarkChanged();
  }

  public void syncTree()
  {
    syncTree(false);
  }

  public void syncTree(boolean silent)
  {
    // Sync expands the tree to the active target, then refresh reloads the root's children; silent
    // suppresses the not-found dialog.
    new SyncCommand(this, tree, silent).invoke();
    new RefreshCommand(this, tree).invoke();
  }

  public void bookmarkChanged()
  {
    int index = openTrees.getList().getSelectedIndex();
    // loadNavTrees makes new wrapper objects, so models cached under the old wrappers would no
    // longer be found; the loop below moves each model to the new wrapper with the same bookmark
    // name (both null counts as a match) and the same ord, and stops at the first match.
    loadNavTrees();
    BList list = openTrees.getList();
    Set c = hash.keySet();
    NavWrapper[] wrappers = (NavWrapper[])c.toArray(new NavWrapper[c.size()]);

    for (int i = 0; i < wrappers.length; i++)
    {
      for (int j = 0; j < list.getItemCount(); j++)
      {
        NavWrapper wrapper = (NavWrapper)list.getItem(j);
        // Two wrappers match when both bookmark names are null or the names are equal.
        if (((wrappers[i].bookmark.getName() == null) && (wrapper.bookmark.getName() == null)) ||
            ((wrappers[i].bookmark.getName() != null) &&
             wrappers[i].bookmark.getName().equals(wrapper.bookmark.getName())))
        {
          if (wrappers[i].bookmark.getBookmarkOrd().equals(wrapper.bookmark.getBookmarkOrd()))
          {
            hash.put(wrapper, hash.remove(wrappers[i]));
            break;
          }
        }
      }
    }

    // If the list shrank below the old selection, for example index 3 with only 2 entries left,
    // fall back to the root entry.
    if (index >= openTrees.getList().getItemCount())
      index = 0;
    openTrees.getList().setSelectedIndex(index);
    doUpdateTree();
  }

// Painting
  public void paint(Graphics g)
  {
    super.paint(g);
    g.setBrush(BColor.black);
    double width = getWidth();
    double height = getHeight();
    // Stroking to width - 1 and height - 1 keeps the right and bottom edges inside the bounds; a
    // 200 wide bar is outlined from x 0 to 199.
    g.strokeRect(0, 0, width - 1, height - 1);
  }

//////////////////////////////////////////////////////////////////
// Update Tree
//////////////////////////////////////////////////////////////////

  public void doUpdateTree()
  {
    // Cleared first; displayError sets it again if this attempt fails.
    inError = false;
    NavWrapper wrapper = (NavWrapper)openTrees.getSelectedItem();
    // The root entry cannot be closed.
    close.setEnabled(!wrapper.isRoot);

    try
    {
      // Get the model
      NavTreeModel model = (NavTreeModel)hash.get(wrapper);
      if (model == null)
      {
        BNiagaraWbShell shell = (BNiagaraWbShell)getWbShell();
        BObject root;
        BOrd ord = wrapper.bookmark.getBookmarkOrd();
        // The root entry at index 0 resolves its ord directly, while other bookmarks resolve
        // through the shell; the bookmark's icon is then updated from the resolved object, which
        // the drop-down icon reflects.
        if(openTrees.getSelectedIndex() == 0)
          root = ord.resolve().get();
        else root = shell.resolve(ord, null).get();
        wrapper.bookmark.setIcon(root.getIcon());
        model = new Model(this, (BINavNode)root);
        hash.put(wrapper, model);
      }
      else
      {
        // attempt to resolve the ord. if it fails, resolve it
        // again through the shell and create a new tree.
        BOrd ord = wrapper.bookmark.getBookmarkOrd();
        try
        {
          // The ord is resolved again only to check that the cached tree is still reachable; on
          // failure the stale model is replaced by one built from shell resolution, and if that
          // also throws, the outer catch shows the error panel.
          ord.resolve(null);
        }
        catch (Exception e)
        {
          hash.remove(wrapper);
          BNiagaraWbShell shell = (BNiagaraWbShell) getWbShell();
          BObject root = shell.resolve(ord, null).get();
          model = new Model(this, (BINavNode) root);
          hash.put(wrapper, model);
        }
      }

      tree.setModel(model);
      tree.relayout();
      // Puts the tree back if an earlier error panel replaced it.
      if (!(content.getCenter() instanceof BTreePane))
        content.setCenter(treePane);
    }
    catch (Exception e)
    {
      // Drops the entry so the next update builds a new model rather than reusing one.
      hash.remove(wrapper);
      displayError(wrapper.bookmark.getText(), e);
    }
  }

  public BNavTree getTree()
  {
    return tree;
  }

  /**
   * Sets inError and replaces the tree area with an error icon, a "could not find" label, the
   * entry name and a Details button that shows e.
   */
  private void displayError(String name, Exception e)
  {
    inError = true;
    BGridPane gridPane = new BGridPane(1);
    gridPane.setRowGap(1);
    gridPane.add(null, new BLabel(lex.getText("NavSideBar.couldNotFind"), Theme.widget().getBoldText()));
    gridPane.add(null, new BLabel(name));

    BGridPane hPane = new BGridPane(2);
    hPane.add(null, new BLabel(errorIcon, ""));
    hPane.add(null, gridPane);

    BGridPane vPane = new BGridPane(1);
    vPane.setRowGap(5);
    vPane.setColumnAlign(BHalign.center);
    vPane.add(null, hPane);
    vPane.add(null, new BButton(new Details(this, this, name, e)));
    content.setCenter(vPane);
  }

  public BBookmarkOptions getOptions()
  {
    return BBookmarkOptions.make();
  }

  /**
   * Looks up the "goInto" folder under the options root, adding a new folder with text "Go Into"
   * on first use; nothing is saved here, so callers save after changing it.
   */
  public BBookmarkFolder getGoInto()
  {
    BBookmarkFolder folder = (BBookmarkFolder)getOptions().getRootFolder().get("goInto");
    if (folder == null)
    {
      folder = new BBookmarkFolder("Go Into");
      getOptions().getRootFolder().add("goInto", folder);
    }
    return folder;
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  static class Model extends DefaultNavTreeModel
  {
    /**
     * The class is static, so it reaches the side bar's drop-down and model cache through this
     * reference.
     */
    private final BNavSideBar sideBar;

// Constructor

    public Model(BNavSideBar sideBar, BINavNode root)
    {
      super(root);
      this.sideBar = sideBar;
    }

// Events

    protected void added(NavEvent event)
    {
      super.added(event);
      updateAll(event);
    }

    protected void removed(NavEvent event)
    {
      NavWrapper wrapper = (NavWrapper)sideBar.openTrees.getSelectedItem();
      // If the event removes the selected tree's bookmarked node, the event is not applied: the
      // error panel replaces the tree and its cached model is dropped.
      if (WbMain.isRemoved(event, wrapper.bookmark.getBookmarkOrd()))
      {
        sideBar.displayError(wrapper.bookmark.getText(), new Exception("Parent node removed"));
        sideBar.hash.remove(wrapper);
      }
      else
      {
        super.removed(event);
        updateAll(event);
      }
    }

    protected void reordered(NavEvent event)
    {
      super.reordered(event);
      updateAll(event);
    }

// Helper

    private void updateAll(NavEvent event)
    {
      // Only the selected tree's model passes events on, to every other cached model; those models
      // are not the selected one, so they do not pass them on again, and an event reaches each
      // model once.
      if (this == sideBar.hash.get(sideBar.openTrees.getSelectedItem()))
      {
        for (int i = 0; i < sideBar.openTrees.getList().getItemCount(); i++)
        {
          NavWrapper wrapper = (NavWrapper)sideBar.openTrees.getList().getItem(i);
          NavTreeModel c = (NavTreeModel)sideBar.hash.get(wrapper);
          if (c != null)
          {
            if (this != c)
              c.navEvent(event);
          }
        }
      }
    }
    
    public NavTreeNode makeNavTreeNode(NavTreeNode parent, 
                                       BINavNode navNode)
    {
      // Returning null hides the node, so spy spaces and files whose nav name ends in ".lock"
      // never appear in any tree.
      if (navNode instanceof BSpySpace)
      {
        return null;
      }
      else if ((navNode instanceof BIFile) && navNode.getNavName().endsWith(".lock")) //NOI18N
      {
        return null;
      }
      else 
      {
        return super.makeNavTreeNode(parent, navNode);
      }
    }
    
  }

////////////////////////////////////////////////////////////////
// Listeners
////////////////////////////////////////////////////////////////

  /**
   * Custom NavListModel
   */
  static class NavListModel
    extends DefaultListModel
  {
    private final BNavSideBar sideBar;

    NavListModel(BNavSideBar sideBar)
    {
      this.sideBar = sideBar;
    }

    public BImage getItemIcon(int index)
    {
      NavWrapper wrapper = (NavWrapper)getItem(index);
      // The icon comes from the bookmark's icon ord, which doUpdateTree updates after resolving.
      return BImage.make(wrapper.bookmark.getIcon());
    }
  }

  /**
   * Go Into command.
   */
  static class GoIntoCommand
    extends Command
  {
    /**
     * Receives the goInto call; the popup passes the side bar for both this and sideBar.
     */
    BNavSideBar owner;
    NavTreeNode node;
    
    private final BNavSideBar sideBar;
    
    GoIntoCommand(BNavSideBar sideBar, BNavSideBar owner, NavTreeNode node)
    {
      super(owner, UiLexicon.bajaui().module, "tree.goInto");
      this.sideBar = sideBar;
      this.owner = owner;
      this.node = node;
    }
    
    
    public CommandArtifact doInvoke() throws Exception
    {
      // Opens the node as a new saved tree through goInto.
      owner.goInto(node.getNavNode());
      return null;
    }
    
  }
  
  
  static class SyncCommand
    extends Command
  {   
    boolean silence = false;
    
    private final BNavSideBar sideBar;
    
    SyncCommand(BNavSideBar sideBar, BWidget owner, boolean silence)
    {
      super (owner, UiLexicon.bajaui().module, "tree.sync");
      this.sideBar = sideBar;
      this.silence = silence;
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {
        // Expands to the shell's active target; a failure to resolve it, or a target that is not a
        // nav node, lands in the catch and is reported unless silenced.
        BObject active = sideBar.getWbShell().getActiveOrdTarget().get();
        sideBar.tree.expandToNavNode((BINavNode)active);
      }
      catch (Exception e)
      {
        if (!silence) 
        {
          BGridPane pane = new BGridPane(1);
          pane.setHalign(BHalign.left);
          pane.add(null, new BLabel(lex.getText("NavSideBar.nodeNotFound"))); // NOI18N
          pane.add(null, new BLabel(sideBar.getWbShell().getActiveOrd().toString()));
          BDialog.open(getOwner(), BDialog.TITLE_ERROR, pane, 1, BDialog.ERROR_ICON, e);
        }
      }
      return null;
    }
    
  }

  static class RefreshCommand
    extends Command
  {   
    private final BNavSideBar sideBar;

    RefreshCommand(BNavSideBar sideBar, BWidget owner)
    {
      super(owner, UiLexicon.bajaui().module, "tree.refresh");
      this.sideBar = sideBar;
    }

    public CommandArtifact doInvoke() throws Exception
    {
      // Acts only on models this side bar built.
      if (sideBar.tree.getModel() instanceof Model)
      {
        Model model = (Model)sideBar.tree.getModel();
        // Root visibility is turned on only around getRoot(0) so that the call yields the model's
        // root node, then turned off again before the refresh.
        model.setRootVisible(true);
        NavTreeNode root = (NavTreeNode)model.getRoot(0);
        model.setRootVisible(false);
        root.refresh();
      }
      return null;
    }

  }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  /**
   * Custom Controller.
   */
  static class Controller
    extends NavTreeController
  {    
    private final BNavSideBar sideBar;

    Controller(BNavSideBar sideBar)
    {
      this.sideBar = sideBar;
    }

    protected BMenu makePopup(NavTreeSubject subject)
    {
      BMenu menu = super.makePopup(subject);
      BNavTree tree = (BNavTree)getTree();
      // Read-only trees get no popup at all, even if the base class built one.
      if (tree.getReadonly())
      {
        return null;
      }
      
      // With no selection, the menu offers Refresh and a non-silent Sync; with several nodes
      // selected, only the base menu is shown.
      if (subject.size() == 0) // no selection
      {
        if (menu == null) menu = new BMenu();
        menu.add(null, new RefreshCommand(sideBar, tree));
        menu.add(null, new SyncCommand(sideBar, tree, false));
      }
      else
      {
        NavTreeNode activeNode = (NavTreeNode)subject.getActiveNode();
        
        // Go Into
        if ((subject.size() == 1) && (activeNode != null) && !(activeNode.getNavNode() instanceof BSpySpace))
        {
          if (menu == null) menu = new BMenu();
          menu.add(null, new GoIntoCommand(sideBar, sideBar, activeNode));
        }
      }
            
      return menu;
    }
  }

////////////////////////////////////////////////////////////////
// Nav Tree
////////////////////////////////////////////////////////////////

  class NavWrapper
  {
    public BBookmark bookmark;
    /**
     * True only for the entry loadNavTrees puts at index 0.
     */
    public boolean isRoot = false;

    public NavWrapper(BBookmark b)
    {
      this(b, false);
    }

    public NavWrapper(BBookmark b, boolean isRoot)
    {
      bookmark = b;
      this.isRoot = isRoot;
    }

    public String toString()
    {
      // The drop-down shows the bookmark's text.
      return bookmark.getText();
    }
  }

////////////////////////////////////////////////////////////////
// Open Trees
////////////////////////////////////////////////////////////////

  static class Details
    extends Command
  {
    private String name;
    private Exception e;
    
    private final BNavSideBar sideBar;

    public Details(BNavSideBar sideBar, BWidget owner, String name, Exception e)
    {
      super(owner, lex.getText("NavSideBar.details"));
      this.sideBar = sideBar;
      this.name = name;
      this.e = e;
    }

    public CommandArtifact doInvoke()
    {
      // Shows the full exception dump in a text editor pane sized 25 by 80, with a dialog title
      // from the lexicon.
      BTextEditor editor = new BTextEditor(ThrowableUtil.dumpToString(e), false);
      BTextEditorPane pane = new BTextEditorPane(editor, 25, 80);
      BDialog.open(this.getOwner(), lex.getText("NavSideBar.details"), pane, 1);
      return null;
    }
  }

  static class Close
    extends Command
  {
    private final BNavSideBar sideBar;

    public Close(BNavSideBar sideBar, BWidget owner)
    {
      super(owner, lex.getText("NavSideBar.closeTree"));
      this.sideBar = sideBar;
    }

    public BImage getIcon()
    {
      return closeIcon;
    }

    public CommandArtifact doInvoke()
    {
      // doUpdateTree disables this command for the root entry, so through the button the selected
      // wrapper holds a bookmark from the goInto folder.
      NavWrapper wrapper = (NavWrapper)sideBar.openTrees.getList().getSelectedItem();
      wrapper.bookmark.getParent().asComponent().remove(wrapper.bookmark);
      sideBar.getOptions().save();

      sideBar.openTrees.getList().removeItem(wrapper);
      sideBar.hash.remove(wrapper);
      // Selects the root entry after removal, since the closed entry's index no longer exists.
      sideBar.openTrees.getList().setSelectedIndex(0);

      sideBar.doUpdateTree();

      BookmarkEvents.fireBookmarkChanged();

      return null;
    }
  }

  static class SyncTree
    extends Command
  {
    private final BNavSideBar sideBar;

    SyncTree(BNavSideBar sideBar, BWidget owner)
    {
      super (owner, UiLexicon.bajaui().module, "tree.sync");
      this.sideBar = sideBar;
    }

    public BImage getIcon()
    {
      return syncIcon;
    }

    public CommandArtifact doInvoke()
    {
      // The toolbar sync is always silent, unlike the popup's sync.
      sideBar.syncTree(true);
      return null;
    }
  }

  static class NewTree
    extends Command
  {
    /**
     * Numbers each new tree made by this command, for example "<root name> (1)" then "(2)"; it
     * starts at 1 for each side bar and is not saved.
     */
    private int count = 1;
    private final BNavSideBar sideBar;

    public NewTree(BNavSideBar sideBar, BWidget owner)
    {
      super(owner, lex.getText("NavSideBar.newTree"));
      this.sideBar = sideBar;
    }

    public BImage getIcon()
    {
      return newTreeIcon;
    }

    public CommandArtifact doInvoke()
    {
      BOptions options = sideBar.getOptions();
      // Follows the same steps as goInto, but with a fresh copy of the root bookmark.
      BBookmark bookmark = sideBar.makeRoot();
      bookmark.setText(bookmark.getText() + " (" + (count++) + ")");
      sideBar.getGoInto().add(null, bookmark);
      options.save();

      sideBar.addTreeToList(bookmark);
      sideBar.openTrees.getList().setSelectedIndex(sideBar.openTrees.getList().getItemCount() - 1);

      sideBar.doUpdateTree();

      BookmarkEvents.fireBookmarkChanged();

      return null;
    }
  }

  /**
   * Builds a new bookmark from the root's display name, ord and icon on each call, so renaming one
   * copy in NewTree leaves the list's root entry unchanged.
   */
  private BBookmark makeRoot()
  {
    BINavNode temp;
    if (root == null)
      temp = BNavRoot.INSTANCE;
    else
      temp = root;
    return new BBookmark(temp.getNavDisplayName(null), temp.getNavOrd(), temp.getNavIcon());
  }

  private void loadNavTrees()
  {
    // Clears the list, puts the root wrapper first with isRoot set, then adds one wrapper per
    // bookmark in the goInto folder, in order.
    openTrees.getList().removeAllItems();
    BBookmark newTree = makeRoot();
    openTrees.getList().addItem(new NavWrapper(newTree, true));

    // Load the bookmarks
    BBookmark[] bwbsBookmarks = (BBookmark[])getGoInto().getChildren(BBookmark.class);
    for (int i = 0; i < bwbsBookmarks.length; i++)
    {
      addTreeToList(bwbsBookmarks[i]);
    }
  }

  private void addTreeToList(BBookmark bookmark)
  {
    NavWrapper wrapper = new NavWrapper(bookmark);
    // Appends at the end, with the bookmark's icon shown next to its text.
    openTrees.getList().addItem(BImage.make(bookmark.getIcon()), wrapper);
  }

////////////////////////////////////////////////////////////////
// Type Info
////////////////////////////////////////////////////////////////

  /**
   * This is the static Type instance used for this class.
   */
  public static final Type TYPE =
    Sys.loadType(BNavSideBar.class);

}
