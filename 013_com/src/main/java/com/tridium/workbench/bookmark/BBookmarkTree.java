/*
 * Shows the saved bookmarks as a tree and lets the user open, add, edit and remove them. Each
 * top-level item in the root folder becomes a root node, and building a Node builds its whole
 * subtree at once. Edits therefore show only after reload() swaps in a fresh model.
 * Double-clicking a bookmark refreshes its icon and opens it. The right-click popup reuses the Add
 * and Manage commands from BBookmarkMenu and adds Edit and Remove for the clicked item. Edit and
 * Remove change the shared bookmark options, then save them, fire a bookmark-changed event and
 * reload the tree, in that order.
 */
package com.tridium.workbench.bookmark;

import com.tridium.workbench.fieldeditors.BOrdFE;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.bookmark.BBookmark;
import javax.baja.ui.bookmark.BBookmarkFolder;
import javax.baja.ui.bookmark.BBookmarkItem;
import javax.baja.ui.bookmark.BBookmarkOptions;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSubject;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

public class BBookmarkTree
  extends BTree
{

  ///////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////

  public BBookmarkTree()
  {
    BBookmarkOptions options = BBookmarkOptions.make();
    setModel(new Model(this, options.getRootFolder()));
    setController(new Controller(this));
  }

  /**
   * Rebuilds the model from the current root folder, since nodes capture their children when
   * built, and then lays the tree out again.
   */
  public void reload()
  {
    BBookmarkOptions options = BBookmarkOptions.make();
    setModel(new Model(this, options.getRootFolder()));
    relayout();
  }

  static class Controller
    extends TreeController
  {
    /**
     * Folders do nothing on double-click. For a bookmark, the icon is refreshed from its resolved
     * ord, with failures ignored, and holding Control opens it in a new tab.
     */
    protected void nodeDoubleClicked(BMouseEvent event, TreeNode node)
    {
      Node n = (Node)node;
      if (n.item instanceof BBookmark)
      {
        BBookmark m = (BBookmark)n.item;
        try
        {
          // get latest icon from source ord
          BOrd bookmarkOrd = m.getBookmarkOrd();
          BObject obj = bookmarkOrd.resolve().get();
          m.setIcon(obj.getIcon());
        }
        catch (Exception e)
        {
        }
        BookmarkUtil.open((BWbShell)getShell(), m, event.isControlDown());
      }
    }

    /**
     * Builds a new popup on each right-click. With no active node it offers only Add and Manage.
     * Add targets the root folder unless the clicked item is a bookmark, in which case it targets
     * that bookmark's parent node's folder. Right-clicking a folder adds to the root, not into
     * that folder.
     */
    protected BMenu makePopup(TreeSubject subject)
    {
      Node n = (Node)subject.getActiveNode();

      // for a selected bookmark, add into its parent folder
      Node folder = null;
      if (n != null && !(n.item instanceof BBookmarkFolder))
        folder = (Node)n.getParent();

      BMenu m = new BMenu();

      if (folder == null)
        m.add(null, new BBookmarkMenu.Add(getTree()));
      else
        m.add(null, new BBookmarkMenu.Add(getTree(), (BBookmarkFolder)folder.item));
      m.add(null, new BBookmarkMenu.Manage(getTree()));

      if (n != null)
      {
        // edit + remove
        m.add(null, new BSeparator());
        m.add(null, new Edit(tree, getTree(), n.item));
        m.add(null, new Remove(tree, getTree(), n.item));
      }

      return m;
    }

    Controller(BBookmarkTree tree)
    {
      this.tree = tree;
    }

    private final BBookmarkTree tree;
  }

  ///////////////////////////////////////////////////////////////////////////
  // BookmarkTreeNode
  ///////////////////////////////////////////////////////////////////////////

  static class Node
    extends TreeNode
  {
    public Node(BBookmarkTree tree, TreeModel parent, BBookmarkItem item)
    {
      super(parent);
      this.tree = tree;
      this.item = item;
      load();
    }

    public Node(BBookmarkTree tree, TreeNode parent, BBookmarkItem item)
    {
      super(parent);
      this.tree = tree;
      this.item = item;
      load();
    }

    /**
     * Builds the child nodes right away and recursively, so building the model walks the whole
     * bookmark tree, and later changes to an item's children are not picked up.
     */
    public void load()
    {
      // The BBookmarkItem class is looked up once and shared through the static bookmarkItemClass
      // field.
      BBookmarkItem[] children = (BBookmarkItem[])item.getChildren(bookmarkItemClass == null ? (bookmarkItemClass = BBookmarkTree.loadClass("javax.baja.ui.bookmark.BBookmarkItem")) : bookmarkItemClass);
      kids = new Node[children.length];
      for (int i = 0; i < children.length; i++)
        kids[i] = new Node(tree, this, children[i]);
    }

    public Object getSubject()
    {
      return item;
    }

    public String getText()
    {
      return item.getText();
    }

    public BImage getIcon()
    {
      return BImage.make(item.getIcon());
    }

    public int getChildCount()
    {
      return kids.length;
    }

    public TreeNode getChild(int index)
    {
      return kids[index];
    }

    Node[] kids;
    BBookmarkItem item;
    private final BBookmarkTree tree;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Tree Model
  ///////////////////////////////////////////////////////////////////////////

  static class Model
    extends TreeModel
  {
    /**
     * Unlike the table, the root folder itself is not shown: each of its direct children becomes a
     * root node. An empty folder gives a tree with no roots.
     */
    public Model(BBookmarkTree tree, BBookmarkFolder folder)
    {
      super();
      this.tree = tree;
      BBookmarkItem[] children = (BBookmarkItem[])folder.getChildren(bookmarkItemClass == null ? (bookmarkItemClass = BBookmarkTree.loadClass("javax.baja.ui.bookmark.BBookmarkItem")) : bookmarkItemClass);
      roots = new Node[children.length];

      for (int i = 0; i < children.length; i++)
        roots[i] = new Node(tree, this, children[i]);
    }

    public int getRootCount()
    {
      return roots.length;
    }

    public TreeNode getRoot(int index)
    {
      return roots[index];
    }

    Node[] roots;
    private final BBookmarkTree tree;
  }

  static Class loadClass(String qualifiedName)
  {
    try
    {
      return Class.forName(qualifiedName);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Remove
  ///////////////////////////////////////////////////////////////////////////

  private static class Remove
    extends Command
  {
    public Remove(BBookmarkTree tree, BWidget w, BBookmarkItem item)
    {
      super(w, module, "bookmark.remove");
      this.tree = tree;
      this.item = item;
    }

    /**
     * On confirm, the selection is cleared before the item is detached, so it never points at a
     * removed node. The item's parent is assumed to be present. The options are saved and
     * listeners notified, and the tree is rebuilt last because its nodes still hold the removed
     * item.
     */
    public CommandArtifact doInvoke()
    {
      // 4 is the "yes" answer of the confirm dialog
      if (BDialog.confirm(getOwner(), lex.getText("bookmark.remove.label"), lex.getText("bookmark.removePrompt")) == 4)
      {
        tree.getSelection().deselectAll();
        item.getParent().asComponent().remove(item);
        BBookmarkOptions.make().save();

        // notify listeners of the change
        BookmarkEvents.fireBookmarkChanged();

        // refresh tree
        tree.reload();
      }

      return null;
    }

    private BBookmarkItem item;
    private final BBookmarkTree tree;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Edit
  ///////////////////////////////////////////////////////////////////////////

  private static class Edit
    extends Command
  {
    public Edit(BBookmarkTree tree, BWidget w, BBookmarkItem item)
    {
      super(w, module, "bookmark.edit");
      this.tree = tree;
      this.item = item;
    }

    /**
     * Bookmarks get a name and ord dialog, and folders get a name-only dialog. A null result means
     * cancel or failure and leaves everything unchanged. On success the item is updated, saved,
     * announced and the tree reloaded.
     */
    public CommandArtifact doInvoke()
    {
      if (item instanceof BBookmark)
      {
        BBookmark m = (BBookmark)item;
        Object[] data = doEditBookmark(m);
        if (data != null)
        {
          m.setText((String)data[0]);
          // The array indexes follow doEditBookmark: 0 is the name String and 1 is the ord from
          // the ord editor.
          m.setBookmarkOrd((BOrd)data[1]);

          // persist to disk
          BBookmarkOptions.make().save();
          BookmarkEvents.fireBookmarkChanged();
          tree.reload();
        }
      }
      else if (item instanceof BBookmarkFolder)
      {
        BBookmarkFolder folder = (BBookmarkFolder)item;
        String name = doEditFolder(folder);
        if (name != null)
        {
          folder.setText(name);

          // persist to disk
          BBookmarkOptions.make().save();
          BookmarkEvents.fireBookmarkChanged();
          tree.reload();
        }
      }
      return null;
    }

    /**
     * Opens the edit bookmark dialog.
     */
    public Object[] doEditBookmark(BBookmark bookmark)
    {
      try
      {
        BTextField nameEditor = new BTextField(bookmark.getText(), 60);

        BOrdFE ordEditor = new BOrdFE();
        // The current ord is loaded with an ordRelativize facet of FALSE.
        ordEditor.loadValue(bookmark.getBookmarkOrd(), BFacets.make("ordRelativize", BBoolean.FALSE));

        // A two-column grid puts each label beside its editor.
        BGridPane gridPane = new BGridPane(2);
        gridPane.add(null, new BLabel(lex.getText("bookmark.name")));
        gridPane.add(null, nameEditor);
        gridPane.add(null, new BLabel(lex.getText("bookmark.ord")));
        gridPane.add(null, ordEditor);

        // 3 is ok/cancel buttons, 1 is the "ok" answer
        if (BDialog.open(getOwner(), lex.getText("bookmark.edit.label"), gridPane, 3) != 1)
          return null;

        Object[] nameOrd = new Object[2];
        nameOrd[0] = nameEditor.getText();


        // saveValue may throw, which is caught below and turns into a null result.
        nameOrd[1] = ordEditor.saveValue();

        return nameOrd;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      return null;
    }

    /**
     * Opens the edit folder dialog.
     */
    public String doEditFolder(BBookmarkFolder folder)
    {
      BTextField nameEditor = new BTextField(folder.getText(), 30);
      BGridPane gridPane = new BGridPane(2);
      gridPane.add(null, new BLabel(lex.getText("bookmark.name")));
      gridPane.add(null, nameEditor);

      if (BDialog.open(getOwner(), lex.getText("bookmark.edit.label"), gridPane, 3) == 1)
        return nameEditor.getText();

      return null;
    }

    private BBookmarkItem item;
    private final BBookmarkTree tree;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////////////////

  static Class bookmarkItemClass;

  public static final Type TYPE = Sys.loadType(BBookmarkTree.class);

  public Type getType() { return TYPE; }

  /**
   * The module and workbench lexicon supply the command ids and the dialog text for Edit and
   * Remove.
   */
  private static BModule module = Sys.getModuleForClass(BBookmarkTree.class);
  private static Lexicon lex = Lexicon.make("workbench");

}
