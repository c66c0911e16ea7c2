/*
 * Shows modal dialogs for choosing a bookmark folder, then adds, copies or moves bookmarks into
 * it; it also opens bookmarks in a workbench shell and builds bookmarks from the active ord or
 * from a view tab. Each dialog call makes a private BookmarkUtil that holds the root folder, the
 * folder tree and the last selection. makeAdd or makeMove builds that tree through Model and Node,
 * and Controller and NewFolder read and change the same instance. The chosen folder is read from
 * the tree selection only after BDialog.open returns 1; any other result leaves the folders
 * untouched.
 */
package com.tridium.workbench.bookmark;

import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.BViewTab;
import com.tridium.workbench.shell.BViewTabbedPane;
import com.tridium.workbench.shell.WbHistory;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.bookmark.BBookmark;
import javax.baja.ui.bookmark.BBookmarkFolder;
import javax.baja.ui.bookmark.BBookmarkItem;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSubject;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

public class BookmarkUtil
{
////////////////////////////////////////////////////////////////
// Public
////////////////////////////////////////////////////////////////

  public static void add(BWidget owner, BBookmarkFolder root, BBookmark bk)
  {
    // Passes no preselected folder, so the dialog opens with the root selected.
    add(owner, root, null, bk);
  }
  
  public static void add(BWidget owner, BBookmarkFolder root, BBookmarkFolder select, BBookmark bk)
  {
    BookmarkUtil util = new BookmarkUtil(owner);
    BWidget center = util.makeAdd(root, select, bk);
    // Only a result of 1 commits anything; the bookmark takes its name from the text field just
    // before it is added.
    if (1 == BDialog.open(owner, lex().getText("bookmark.add.label"), new BBorderPane(center), 3)) 
    {
      util.bookmark.setText(util.name.getText());      
      // makeAdd selects the root up front, and Controller restores a selection after a click that
      // clears it, so a node is expected here.
      Node parent = (Node)util.tree.getSelection().getNode();
      parent.folder.add(null, util.bookmark);
    }
  }
  
  /**
   * Bundles several bookmarks into one new folder named from the dialog's text field, which starts
   * as "New Folder". The folder is filled in array order and only then attached under the selected
   * parent.
   */
  public static void add(BWidget owner, BBookmarkFolder root, BBookmark[] bks)
  {
    BookmarkUtil util = new BookmarkUtil(owner);
    // This bookmark only supplies the initial name text and is not itself added.
    BWidget center = util.makeAdd(root, null, new BBookmark("New Folder"));
    if (1 == BDialog.open(owner, lex().getText("bookmark.addAll.label"), new BBorderPane(center), 3)) 
    {
      Node parent = (Node)util.tree.getSelection().getNode();
      BBookmarkFolder parentFolder = parent.folder;
      BBookmarkFolder newFolder = new BBookmarkFolder(util.name.getText());
      for(int i=0; i < bks.length; i++)
        newFolder.add(null, bks[i]);
      parentFolder.add(null, newFolder);
    }
  }
  
  /**
   * Adds a new copy of each item to the chosen folder and returns that folder, or returns null on
   * cancel; the originals stay where they were.
   */
  public static BBookmarkFolder copy(BWidget owner, BBookmarkFolder root, BComponent[] items)
  {
    BookmarkUtil util = new BookmarkUtil(owner);
    BWidget center = util.makeMove(root, lex().getText("bookmark.copyTo"));
    if (1 == BDialog.open(owner, lex().getText("bookmark.copyTo"), new BBorderPane(center), 3)) 
    {
      Node parent = (Node)util.tree.getSelection().getNode();
      BBookmarkFolder parentFolder = parent.folder;
      for(int i=0; i < items.length; i++)
        parentFolder.add(null, items[i].newCopy());
      return parentFolder;
    }
    else
    {
      return null;
    }
  }
  
  public static BBookmarkFolder move(BWidget owner, BBookmarkFolder root, BComponent[] items)
  {
    BookmarkUtil util = new BookmarkUtil(owner);
    BWidget center = util.makeMove(root, lex().getText("bookmark.moveTo"));
    if (1 == BDialog.open(owner, lex().getText("bookmark.moveTo"), new BBorderPane(center), 3)) 
    {
      Node parent = (Node)util.tree.getSelection().getNode();
      BBookmarkFolder parentFolder = parent.folder;
      
      //check for recursion
      for(int i=0; i < items.length; i++)
      {
         // Walks up from the target through its bookmark ancestors; if an item is met, the move
         // would put it inside itself. Example: moving folder A into A/B starts at B, reaches A,
         // matches, so an error is shown and null returned.
         BComponent node = parentFolder;
         while (node instanceof BBookmarkItem) 
         {
           if (node == items[i])
           {
             BDialog.error(owner, lex().getText("bookmark.manage.cannotMove"));
             return null;
           }
           node = node.getParent().asComponent();
         }
      }

      // Every item is checked before any moves, so a rejected move leaves all items in place; each
      // item is detached from its current parent before it is added to the target.
      for(int i=0; i < items.length; i++)
      {
        items[i].getParent().asComponent().remove(items[i]);
        parentFolder.add(null, items[i]);
      }
      
      return parentFolder;
    }
    else
    {
      return null;
    }
  }
  
  public static void open(BWbShell shell, BBookmark bk)
  {
    // Opens in the current tab.
    open(shell, bk, false);
  }
  
  public static void open(BWbShell shell, BBookmark bk, boolean newTab)
  {
    // newTab hyperlinks with BHyperlinkMode.newTab; otherwise the plain ord is hyperlinked.
    if (newTab)
      shell.hyperlink(new HyperlinkInfo(bk.getBookmarkOrd(), BHyperlinkMode.newTab));
    else
      shell.hyperlink(bk.getBookmarkOrd());
    
    // sync the nav tree with the newly active target
    if (shell instanceof BNiagaraWbShell)
    {
      // Only a BNiagaraWbShell has a nav tree to sync, and only when it reports an active ord
      // target after the hyperlink.
      BNiagaraWbShell nshell = (BNiagaraWbShell)shell;
      if (nshell.getActiveOrdTarget() != null)
        nshell.syncTree(true);
    }
  }
  
  /**
   * Names the bookmark with WbHistory.toName of the active ord and uses the active target object's
   * icon; the shell must have an active target, because getActiveOrdTarget() is dereferenced
   * without a check.
   */
  public static BBookmark makeForCurrentContext(BWbShell shell)
  {
    BOrd ord = shell.getActiveOrd();
    String name = WbHistory.toName(ord);
    BObject target = shell.getActiveOrdTarget().get();
    return new BBookmark(name, ord, target.getIcon());
  }
  
  /**
   * Same as makeForCurrentContext but driven by the tab's ord and target.
   */
  public static BBookmark makeForTab(BViewTab tab)
  {
    BOrd ord = tab.getOrd();
    String name = WbHistory.toName(ord);
    BObject target = tab.getTarget().get();
    return new BBookmark(name, ord, target.getIcon());
  }
  
  public static BViewTab[] tabs(BWbShell shell)
  {
    // Shells other than BNiagaraWbShell yield an empty array. Otherwise the tabs come from the
    // pane that is the parent widget of the shell's current tab.
    if (!(shell instanceof BNiagaraWbShell)) return new BViewTab[0];
    BViewTabbedPane tabPane = (BViewTabbedPane)((BNiagaraWbShell)shell).tab().getParentWidget();
    return tabPane.getTabs();
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private BookmarkUtil(BWidget owner)
  {
    this.owner = owner;
  }
  
  /**
   * Builds the add dialog body: a name field, a "create in" label with a New Folder toolbar
   * button, and a folder tree whose root starts selected. When select is given, its node is found
   * by identity, scrolled to and selected instead.
   */
  private BWidget makeAdd(BBookmarkFolder mgr, BBookmarkFolder select, BBookmark item)
  {
    this.rootFolder = mgr;
    this.bookmark   = item;
    
    // name 
    name = new BTextField(item.getText());

    // tree
    tree = new BTree(new Model(this));
    tree.setController(new Controller(this));
    // Seeding last with the root gives Controller a fallback before any click.
    tree.getSelection().select(last = (TreeNode)tree.getModel().getRoot(0));

    // tb
    BToolBar tb = new BToolBar();
    tb.add(null, new NewFolder(this, owner));

    BEdgePane namePane = new BEdgePane();
    namePane.setLeft(new BBorderPane(new BLabel(lex().getText("bookmark.name")), 0, 0, 0, 5));
    namePane.setCenter(name);
    
    BEdgePane labelPane = new BEdgePane();
    labelPane.setLeft(new BLabel(lex().getText("bookmark.createIn")));
    labelPane.setRight(tb);

    BEdgePane topPane = new BEdgePane();
    topPane.setTop(namePane);
    topPane.setBottom(new BBorderPane(labelPane, 5, 0, 0, 0));

    BEdgePane main = new BEdgePane();
    main.setTop(topPane);
    main.setCenter(new BBorderPane(new BTreePane(tree), BBorder.inset, BInsets.make(0,0,0,0)));

    if (select != null)
    {
      TreeNode node = findNode(select);
      tree.scrollNodeToVisible(node);
      tree.getSelection().select(node);
    }
    
    // Fixes the dialog body at 400 by 300.
    return makeConstrainedPane(main, 400, 300);
  }
  
  /**
   * The same tree and toolbar as makeAdd without a name field; label is the heading over the tree.
   */
  private BWidget makeMove(BBookmarkFolder mgr, String label)
  {
    this.rootFolder = mgr;
    
    // tree
    tree = new BTree(new Model(this));
    tree.setController(new Controller(this));
    tree.getSelection().select(last = (TreeNode)tree.getModel().getRoot(0));

    // tb
    BToolBar tb = new BToolBar();
    tb.add(null, new NewFolder(this, owner));

    // label
    BEdgePane labelPane = new BEdgePane();
    labelPane.setLeft(new BLabel(label));
    labelPane.setRight(tb);
    
    BEdgePane main = new BEdgePane();
    main.setTop(labelPane);
    main.setCenter(new BBorderPane(new BTreePane(tree), BBorder.inset, BInsets.make(0,0,0,0)));
    return makeConstrainedPane(main, 400, 300);
  }
  
  /**
   * Equal minimum and maximum pin the pane to exactly width by height.
   */
  private BWidget makeConstrainedPane(BWidget pane, int width, int height)
  {
    BConstrainedPane cpane = new BConstrainedPane(pane);
    cpane.setMinWidth(width);
    cpane.setMaxWidth(width);
    cpane.setMinHeight(height);
    cpane.setMaxHeight(height);
    return cpane;
  }
  
  /**
   * Get the Option Dialog that our tree is running in.
   */
  private BOptionDialog getOptionDialog()
  {
    // Climbs parent widgets from the tree; it is called only from Controller.doSelectAction while
    // the tree is inside the open dialog.
    BWidget w = tree.getParentWidget();
    while (!(w instanceof BOptionDialog)) w = w.getParentWidget();
    return (BOptionDialog)w;
  }
  
  /**
   * Depth-first search from every root for the node whose folder is the target; returns null when
   * nothing matches.
   */
  TreeNode findNode(BComponent target)
  {
    TreeModel model = tree.getModel();
    for(int i=0; i<model.getRootCount(); i++)
    {
      TreeNode root = model.getRoot(i);
      TreeNode n = findNode(root, target);
      if (n != null) return n;
    }
    return null;
  }
  
  TreeNode findNode(TreeNode node, BComponent target)
  {
    // Compares by reference, so an equal but distinct folder does not match.
    if (target == ((Node)node).folder) return node;
    for(int i=0; i< node.getChildCount(); i++)
    {
      TreeNode kid = node.getChild(i);
      TreeNode n = findNode(kid, target);
      if (n != null) return n;
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Sub-classes
////////////////////////////////////////////////////////////////
  
  static class Model extends TreeModel
  {
    /**
     * The root node's kids are built from the root folder's direct subfolders, each of which loads
     * its own subtree. The root is expanded so the first level shows at once.
     */
    public Model(BookmarkUtil util)
    {
      this.util = util;
      root = new Node(util, this, util.rootFolder);
      BBookmarkFolder[] folders = (BBookmarkFolder[])util.rootFolder.getChildren(BBookmarkFolder.class);
      root.kids = new Node[folders.length];
      for(int i=0; i<folders.length; i++) root.kids[i] = new Node(util, root, folders[i]);
      root.setExpanded(true);
    }
    
    public int getRootCount()
    {
      // There is always exactly one root: the folder passed to the static entry point.
      return 1;
    }
    
    public TreeNode getRoot(int index)
    {
      return root;
    }
    Node root;
    private final BookmarkUtil util;
  }  
  
  static class Node extends TreeNode
  {
    /**
     * The model constructor is used for the root and the parent constructor for descendants; both
     * load the whole subtree at once.
     */
    public Node(BookmarkUtil util, TreeModel model, BBookmarkFolder folder) 
    { 
      super(model);
      this.util = util;
      this.folder = folder;
      load();
    }
    
    public Node(BookmarkUtil util, TreeNode parent, BBookmarkFolder folder) 
    { 
      super(parent);
      this.util = util;
      this.folder = folder;
      load();
    }
    
    /**
     * Only subfolders become nodes, never plain bookmarks. The tree reflects the folders present
     * when a node was built, plus any that NewFolder appends itself.
     */
    public void load()
    {
      BBookmarkFolder[] folders = (BBookmarkFolder[])folder.getChildren(BBookmarkFolder.class);
      kids = new Node[folders.length];
      for(int i=0; i<folders.length; i++) kids[i] = new Node(util, this, folders[i]);      
    }
    
    public Object getSubject() { return folder; }
    public String getText() { return folder.getText(); }
    /**
     * All nodes share the one static folder icon.
     */
    public javax.baja.gx.BImage getIcon() { return folderIcon; }
    public int getChildCount() { return kids.length; }
    public TreeNode getChild(int index) { return kids[index]; }
    BBookmarkFolder folder;
    Node[] kids;
    private final BookmarkUtil util;
  }
  
  static class Controller extends TreeController
  {
    Controller(BookmarkUtil util) { this.util = util; }
    
    /**
     * Lets normal click handling run, then undoes a cleared selection so a folder stays chosen for
     * OK. If there was no earlier selection either, it picks the topmost node that is not expanded
     * on the path from last up to the root, or last itself. Example: last is C in R/A/C with A
     * collapsed and R expanded, giving A.
     */
    protected void mouseSelection(TreeNode node, BMouseEvent e)
    {
      TreeNode old = getSelection().getNode();
      super.mouseSelection(node, e);
      if (getSelection().getNode() == null) 
      {
        if (old == null)
        {
          // fall back to the topmost collapsed ancestor of the last selection
          TreeNode best = util.last;
          for(TreeNode x = util.last; x != null; x = x.getParent())
            if (!x.isExpanded()) best = x;
          old = best;
        }
        getSelection().select(old);                
      }
      // last becomes the selection held before this click (or the fallback), not the newly clicked
      // node.
      util.last = old;
    }
    
    protected void doSelectAction(TreeNode node, double x, double y)
    {
      // A select action on a node presses OK, accepting the current folder.
      util.getOptionDialog().getOkButton().invokeAction();
    }
    
    protected BMenu makePopup(TreeSubject osn)
    {
      // Adds New Folder to whatever popup the superclass builds, making a menu when it gives none;
      // the tree owns that command.
      BMenu menu = super.makePopup(osn);
      if (menu == null) menu = new BMenu();
      menu.add(null, new NewFolder(util, util.tree));
      return menu;
    }
    private final BookmarkUtil util;
  }
  
  static class NewFolder extends Command
  {
    NewFolder(BookmarkUtil util, BWidget owner)
    {
      // The key is looked up in the BBookmarkMenu module held in the static module field.
      super(owner, module, "bookmark.manage.newFolder");
      this.util = util;
    }
    
    public CommandArtifact doInvoke()
    {
      // A null result means the prompt was cancelled, so nothing changes.
      String name = BDialog.prompt(getOwner(), "New Folder", "New Folder", 20);
      if (name == null) return null;
      
      // The new folder goes into the real selected folder and is mirrored by hand in the tree,
      // because nodes load their kids only when constructed.
      Node parent = (Node)util.tree.getSelection().getNode();
      BBookmarkFolder folder = new BBookmarkFolder(name);
      parent.folder.add(null, folder);
      
      // Example: a parent with 2 kids gets a 3-slot array, with the old nodes at 0 and 1 and the
      // new node at 2.
      Node[] kids = new Node[parent.kids.length+1];
      System.arraycopy(parent.kids, 0, kids, 0, parent.kids.length);
      kids[kids.length-1] = new Node(util, parent, folder);
      parent.kids = kids;
      parent.setExpanded(true);
      util.tree.getSelection().select(parent.kids[parent.kids.length-1]);
      // Expands the parent, selects the new node and relays out the tree so the added row appears.
      util.tree.relayout();
      
      return null;
    }
    private final BookmarkUtil util;
  }

////////////////////////////////////////////////////////////////
// Field
////////////////////////////////////////////////////////////////

  private BWidget owner;
  /**
   * Set by makeAdd or makeMove before the Model is built, because the Model reads it.
   */
  private BBookmarkFolder rootFolder;
  /**
   * Set only by makeAdd; the static add renames and stores it on OK.
   */
  private BBookmark bookmark;
  private BTextField name;
  private BTree tree;
  /**
   * The selection before the latest click, used by Controller as its fallback.
   */
  private TreeNode last = null;
  
  static java.lang.Class bBookmarkMenuClass;
  /**
   * Loads BBookmarkMenu by name once and caches it, so its module can be passed to every NewFolder
   * command.
   */
  private static BModule module = Sys.getModuleForClass((bBookmarkMenuClass == null) ? (bBookmarkMenuClass = classForName("com.tridium.workbench.bookmark.BBookmarkMenu")) : bBookmarkMenuClass);
  private static BImage folderIcon = BImage.make("module://icons/x16/bookmarkFolder.png");
  /**
   * The BBookmarkMenu module's lexicon supplies every dialog title, label and error message here.
   */
  static Lexicon lex() { return BBookmarkMenu.TYPE.getModule().getLexicon(); }

  /**
   * Turns a missing class into a NoClassDefFoundError that carries the original message, an
   * unchecked error that a static field initializer can throw.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
