/*
 * Builds and runs a bookmark editing panel: a tree table of the bookmark folders, a column of
 * command buttons, and a matching right-click menu. Each command edits the BBookmarkOptions
 * component tree directly, refreshes the table's model, and then reselects the affected rows. The
 * Selection subclass recomputes which commands are enabled every time the table selection changes,
 * so each command can assume the selection shape its enable rule demands. When modifyOptions is
 * true, every edit saves the options at once. The static open() instead edits a copy in a dialog
 * and writes it back only when the dialog returns 1.
 */
package com.tridium.workbench.bookmark;

import com.tridium.workbench.fieldeditors.BOrdFE;

import java.util.ArrayList;

import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BModule;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.bookmark.BBookmark;
import javax.baja.ui.bookmark.BBookmarkFolder;
import javax.baja.ui.bookmark.BBookmarkItem;
import javax.baja.ui.bookmark.BBookmarkOptions;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.treetable.TreeTableController;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.ui.treetable.TreeTableNode;
import javax.baja.ui.treetable.TreeTableSelection;
import javax.baja.ui.treetable.TreeTableSubject;
import javax.baja.util.Lexicon;

public class BBookmarkManager extends BEdgePane
{
  //region Type
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBookmarkManager.class);
  //endregion Type

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private BBookmarkOptions options;
  /**
   * When true, each command calls options.save() right after changing the tree; open() passes
   * false so edits stay on its working copy until the dialog is confirmed.
   */
  private boolean modifyOptions;

  /**
   * Workbench lexicon used for the labels and titles of the edit dialogs.
   */
  final Lexicon lex = Lexicon.make("workbench");

//////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////

  public BBookmarkManager()
  {
    // Always throws, so every instance must be built through a constructor that takes the options
    // to edit.
    throw new IllegalStateException();
  }

  /**
   * Used for live editing: changes are saved as soon as each command finishes.
   */
  public BBookmarkManager(BBookmarkOptions options)
  {
    this(options, true);
  }

  private BBookmarkManager(BBookmarkOptions options, boolean modifyOptions)
  {
    this.options = options;
    this.modifyOptions = modifyOptions;

    // The table shows the options' root folder; selection and controller are installed before the
    // commands exist, and they reach the commands only through the manager's fields.
    table = new BBookmarkTable(options.getRootFolder());
    table.setMultipleSelection(true);
    table.setSelection(new Selection(this));
    table.setController(new Controller(this));

    BBorderPane tablePane =
      new BBorderPane(table, BBorder.inset, BInsets.make(0, 0, 0, 0));

    // Fixes the table area at 500 by 350 pixels by setting minimum and maximum to the same values.
    BConstrainedPane pane = new BConstrainedPane(tablePane);
    pane.setMinWidth(500);
    pane.setMaxWidth(500);
    pane.setMinHeight(350);
    pane.setMaxHeight(350);
    setCenter(pane);

    BGridPane buttons = new BGridPane(1);
    buttons.setValign(BValign.top);
    buttons.setColumnAlign(BHalign.fill);
    // Each command is stored in a field as its button is made, so the popup menu and the Selection
    // enable logic share the same Command objects as the buttons.
    buttons.add(null, newButton(newFolder = new NewFolder(this, this)));
    buttons.add(null, newButton(add = new Add(this, this)));
    // An empty widget with a 10-pixel top border acts as a spacer between groups of buttons.
    buttons.add(null, new BBorderPane(new BNullWidget(), 10, 0, 0, 0));
    buttons.add(null, newButton(copyTo = new CopyTo(this, this)));
    buttons.add(null, newButton(moveTo = new MoveTo(this, this)));
    buttons.add(null, newButton(remove = new Remove(this, this)));
    buttons.add(null, new BBorderPane(new BNullWidget(), 10, 0, 0, 0));
    buttons.add(null, newButton(edit = new Edit(this, this)));
    buttons.add(null, newButton(moveUp = new MoveUp(this, this)));
    buttons.add(null, newButton(moveDown = new MoveDown(this, this)));
    setRight(new BBorderPane(buttons, 0, 0, 0, 10));

    // Opens the first root so its children are visible when the panel first appears.
    table.getTreeTableModel().getRoot(0).setExpanded(true);
  }

  /**
   * Creates a button for the command with its contents aligned to the left, so the labels line up
   * in the button column.
   */
  static BButton newButton(Command command)
  {
    BButton button = new BButton(command, true, true);
    button.setHalign(BHalign.left);
    return button;
  }

  /**
   * Returns the item's properties that are neither hidden nor frozen, in slot order. MoveUp and
   * MoveDown index this array by a node's child index and pass it to reorder, so its order has to
   * match the order the table shows the children in. An item with no such properties gives an
   * empty array.
   */
  Property[] getDynamicProperties(BComponent item)
  {
    ArrayList v = new ArrayList();
    SlotCursor<Property> c = item.loadSlots().getProperties();
    while(c.next())
    {
      Property prop = c.property();
      if (Flags.isHidden(item, prop)) continue;
      if (prop.isFrozen()) continue;
      v.add(prop);
    }
    Property[] props = new Property[v.size()];
    v.toArray(props);
    return props;
  }

  /**
   * Searches every root of the table model depth first and returns the first node whose item is
   * the given component, compared by identity, or null if no node shows it.
   */
  TreeTableNode findNode(BComponent item)
  {
    TreeTableModel model = table.getTreeTableModel();
    for(int i=0; i<model.getRootCount(); ++i)
    {
      TreeTableNode node = findNode(model.getRoot(i), item);
      if (node != null) return node;
    }
    return null;
  }

  /**
   * Recursive step of the search: tests this node, then each child subtree in order. Every node is
   * cast to BBookmarkTable.Node.
   */
  TreeTableNode findNode(TreeTableNode node, BComponent x)
  {
    if (x == ((BBookmarkTable.Node)node).item) return node;

    for(int i=0; i<node.getChildCount(); ++i)
    {
      TreeTableNode match = findNode(node.getChild(i), x);
      if (match != null) return match;
    }

    return null;
  }

  /**
   * Walks up the parent chain and returns the ancestor (or x itself) whose parent is a
   * BBookmarkOptions. For example, a bookmark inside a subfolder of the root folder returns that
   * root folder. x must sit beneath a BBookmarkOptions, because the loop has no other exit.
   */
  BBookmarkFolder getRootFolder(BComponent x)
  {
    while(true)
    {
      if (x.getParent() instanceof BBookmarkOptions)
        return (BBookmarkFolder)x;
      x = x.getParent().asComponent();
    }
  }

//////////////////////////////////////////////////////////////////
// Actions
//////////////////////////////////////////////////////////////////

  public static void open(BWidget owner)
  {
    // Edits a copy, so closing the dialog without a result of 1 leaves the saved bookmarks
    // unchanged.
    BBookmarkOptions options = BBookmarkOptions.make();
    BBookmarkOptions option2 = (BBookmarkOptions)options.newCopy();
    BBookmarkManager ui = new BBookmarkManager(option2, false);
    BBorderPane borderPane = new BBorderPane(ui);
    int result = BDialog.open(owner, Lexicon.make("workbench").getText("bookmark.manage.label"), borderPane, 3);
    // On a result of 1 the live root folder is emptied and rebuilt from the copy's children, then
    // saved, and listeners are told through BookmarkEvents.
    if (1 == result)
    {
      options.getRootFolder().removeAll();
      BBookmarkManager.copy(options.getRootFolder(), option2.getRootFolder().getChildComponents());
      options.save();
      BookmarkEvents.fireBookmarkChanged();
    }
  }

  /**
   * Rebuilds items under parent as new components. Bookmarks keep their ord, folders are copied
   * recursively, and both keep their text, icon ord and slot name. Any child that is neither a
   * BBookmark nor a BBookmarkFolder is skipped.
   */
  private static void copy(BBookmarkItem parent, BComponent[] items)
  {

    for(int i=0; i<items.length; ++i)
    {
      BBookmarkItem item = (BBookmarkItem)items[i];
      BBookmarkItem copy = null;
      if (items[i] instanceof BBookmark)
      {
        copy = new BBookmark();
        ((BBookmark)copy).setBookmarkOrd(((BBookmark)item).getBookmarkOrd());
      }
      else if (items[i] instanceof BBookmarkFolder)
      {
        copy = new BBookmarkFolder();
        // The new folder is filled with its copied children before it is added to parent.
        copy(copy, item.getChildComponents());
      }

      if (copy != null)
      {
        copy.setText(item.getText());
        copy.setIconOrd(item.getIconOrd());
        parent.add(item.getName(), copy);
      }
    }

  }

//////////////////////////////////////////////////////////////////
// Commands
//////////////////////////////////////////////////////////////////

  private static class Edit extends Command
  {
    public Edit(BBookmarkManager manager, BWidget owner)
    {
      super(owner, module, "bookmark.edit");
      this.manager = manager;
    }

    public CommandArtifact doInvoke()
    {
      // Selection enables this command only for a single non-root row, so getRow gives the one row
      // to edit.
      int row = manager.table.getSelection().getRow();
      BBookmarkTable.Node node = (BBookmarkTable.Node)manager.table.getTreeTableModel().rowToNode(row);

      if(node.item instanceof BBookmark)
      {
        BBookmark bm = (BBookmark)node.item;
        Object args[] = doEditBookmark(bm);
        if(args == null) return null;

        bm.setText((String)args[0]);
        bm.setBookmarkOrd((BOrd)args[1]);
        // node.load() is called after the item changes so the node picks up the new text before
        // the table is redrawn.
        node.load();
        if(manager.modifyOptions)
          manager.options.save();
        manager.table.getTreeTableModel().updateTreeTable(true);
      }
      else if(node.item instanceof BBookmarkFolder)
      {
        BBookmarkFolder bf = (BBookmarkFolder)node.item;
        String name = doEditFolder(bf);
        if(name == null) return null;

        bf.setText(name);
        node.load();
        if(manager.modifyOptions)
          manager.options.save();
        manager.table.getTreeTableModel().updateTreeTable(true);
      }
      return null;
    }

    /**
     * Shows a dialog with a name field and an ord editor. It returns {text, ord} when the dialog
     * returns 1, otherwise null. Add reuses it for new bookmarks.
     */
    public Object[] doEditBookmark(BBookmark bm)
    {
      try
      {
        BTextField text = new BTextField(bm.getText(), 60);
        BOrdFE bof = new BOrdFE();
        // The ordRelativize facet set to false is passed to the ord editor when it loads the
        // bookmark's ord.
        bof.loadValue(bm.getBookmarkOrd(), BFacets.make("ordRelativize", BBoolean.FALSE));
        BGridPane layout = new BGridPane(2);
        layout.add(null, new BLabel(manager.lex.getText("bookmark.name")));
        layout.add(null, text);
        layout.add(null, new BLabel(manager.lex.getText("bookmark.ord")));
        layout.add(null, bof);
        if (1 != BDialog.open(getOwner(), manager.lex.getText("bookmark.edit.label"), layout, 3))
          return null;

        return new Object[]
          {
            text.getText(),
            bof.saveValue(),
          };
      }
      catch (Exception e) { e.printStackTrace(); return null; }
    }

    /**
     * Returns the entered name when the dialog returns 1, otherwise null. NewFolder also uses it
     * for a blank folder.
     */
    public String doEditFolder(BBookmarkFolder bm)
    {
      BTextField text = new BTextField(bm.getText(), 30);
      BGridPane layout = new BGridPane(2);
      layout.add(null, new BLabel(manager.lex.getText("bookmark.name")));
      layout.add(null, text);
      if (1 == BDialog.open(getOwner(), manager.lex.getText("bookmark.edit.label"), layout, 3))
        return text.getText();
      else
        return null;
    }

    private final BBookmarkManager manager;
  }

  private static class Add extends Command
  {
    public Add(BBookmarkManager manager, BWidget owner)
    {
      super(owner, module, "bookmark.manage.add");
      this.manager = manager;
    }

    public CommandArtifact doInvoke()
    {
      TreeTableModel model = manager.table.getTreeTableModel();
      // Enabled only for a single selected folder, so node.item is the folder that receives the
      // new bookmark.
      BBookmarkTable.Node node = (BBookmarkTable.Node)model.rowToNode(manager.table.getSelection().getRow());

      BBookmark bm = new BBookmark();
      Object rets[] = (new Edit(manager, getOwner())).doEditBookmark(bm);
      if (rets == null) return null;

      bm.setText((String)rets[0]);
      bm.setBookmarkOrd((BOrd)rets[1]);

      // A null name is passed to add, so the folder chooses the slot name.
      node.item.add(null, bm);
      if (manager.modifyOptions)
        manager.options.save();
      // The parent is expanded before the refresh so the new child is visible.
      node.setExpanded(true);
      model.updateTreeTable(true);
      return null;
    }

    private final BBookmarkManager manager;
  }

  private static class NewFolder extends Command
  {
    public NewFolder(BBookmarkManager manager, BWidget owner)
    {
      super(owner, module, "bookmark.manage.newFolder");
      this.manager = manager;
    }

    public CommandArtifact doInvoke()
    {
      TreeTableModel model = manager.table.getTreeTableModel();
      TableSelection selection = manager.table.getSelection();
      // Like Add, enabled only for one selected folder row.
      BBookmarkTable.Node node = (BBookmarkTable.Node)model.rowToNode(selection.getRow());

      BBookmarkFolder bm = new BBookmarkFolder();
      String name = (new Edit(manager, getOwner())).doEditFolder(bm);
      if (name == null) return null;

      bm.setText(name);
      node.item.add(null, bm);
      if (manager.modifyOptions)
        manager.options.save();
      node.setExpanded(true);
      model.updateTreeTable(true);

      selection.deselectAll();
      // After the refresh the new folder is found under the parent node and becomes the only
      // selected row.
      selection.select(model.nodeToRow(manager.findNode(node, bm)));
      return null;
    }

    private final BBookmarkManager manager;
  }

  private static class Remove extends Command
  {
    public Remove(BBookmarkManager manager, BWidget owner)
    {
      super(owner, module, "bookmark.remove");
      this.manager = manager;
    }

    public CommandArtifact doInvoke()
    {
      // All rows are turned into nodes and removed before the model is refreshed, so each row
      // index still refers to the table as it was when the command started.
      int[] rows = manager.table.getSelection().getRows();
      for(int i=0; i<rows.length; ++i)
      {
        BBookmarkTable.Node node = (BBookmarkTable.Node)manager.table.getTreeTableModel().rowToNode(rows[i]);
        // Each item is detached from its own parent, so rows in different folders can be removed
        // together.
        node.item.getParent().asComponent().remove(node.item);
      }
      manager.table.getSelection().deselectAll();

      if (manager.modifyOptions)
        manager.options.save();
      manager.table.getTreeTableModel().updateTreeTable(true);
      return null;
    }

    private final BBookmarkManager manager;
  }

  private static class CopyTo extends Command
  {
    public CopyTo(BBookmarkManager manager, BWidget owner)
    {
      super(owner, module, "bookmark.copyTo");
      this.manager = manager;
    }

    public CommandArtifact doInvoke()
    {
      TreeTableModel model = manager.table.getTreeTableModel();
      TableSelection selection = manager.table.getSelection();
      int[] rows = selection.getRows();

      // Selection enables this command only when all selected rows share one parent and none is a
      // root. That makes items[0]'s root folder the scope handed to BookmarkUtil.
      BComponent[] items = new BComponent[rows.length];
      for(int i=0; i<rows.length; ++i)
      {
        items[i] = ((BBookmarkTable.Node)model.rowToNode(rows[i])).item;
      }

      BComponent target = BookmarkUtil.copy(getOwner(), manager.getRootFolder(items[0]), items);
      // A null target means nothing was copied, so there is nothing to save or reselect.
      if (target == null) return null;

      if (manager.modifyOptions)
        manager.options.save();
      model.updateTreeTable(true);
      TreeTableNode targetRow = manager.findNode(target);
      // Expands the target and every ancestor so the copied rows have visible row numbers.
      for(TreeTableNode x=targetRow; x!=null; x=x.getParent())
        x.setExpanded(true);

      // the copied items were appended at the end of the target
      selection.deselectAll();
      // loadSlots is called before counting the children. The copies are the last items.length
      // children. For example, 5 children after copying 2 gives offset 3, so children 3 and 4 are
      // selected.
      target.loadSlots();
      int offset = target.getChildComponents().length - items.length;
      for(int i=0; i<items.length; ++i)
      {
        selection.select(model.nodeToRow(targetRow.getChild(offset+i)));
      }
      return null;
    }

    private final BBookmarkManager manager;
  }

  private static class MoveTo extends Command
  {
    public MoveTo(BBookmarkManager manager, BWidget owner)
    {
      super(owner, module, "bookmark.moveTo");
      this.manager = manager;
    }

    public CommandArtifact doInvoke()
    {
      TreeTableModel model = manager.table.getTreeTableModel();
      TableSelection selection = manager.table.getSelection();
      int[] rows = selection.getRows();

      BComponent[] items = new BComponent[rows.length];
      for(int i=0; i<rows.length; ++i)
      {
        items[i] = ((BBookmarkTable.Node)model.rowToNode(rows[i])).item;
      }

      // Same flow as CopyTo, but the items leave their old folder. A null target means nothing
      // changed.
      BComponent target = BookmarkUtil.move(getOwner(), manager.getRootFolder(items[0]), items);
      if (target == null) return null;

      if (manager.modifyOptions)
        manager.options.save();
      model.updateTreeTable(true);
      TreeTableNode targetRow = manager.findNode(target);
      for(TreeTableNode x=targetRow; x!=null; x=x.getParent())
        x.setExpanded(true);

      // the moved items were appended at the end of the target
      selection.deselectAll();
      target.loadSlots();
      // The moved items are the last items.length children of the target, as with CopyTo: 4
      // children after moving 1 selects child 3.
      int offset = target.getChildComponents().length - items.length;
      for(int i=0; i<items.length; ++i)
      {
        selection.select(model.nodeToRow(targetRow.getChild(offset+i)));
      }
      return null;
    }

    private final BBookmarkManager manager;
  }

  private static class MoveUp extends Command
  {
    public MoveUp(BBookmarkManager manager, BWidget owner)
    {
      super(owner, module, "bookmark.moveUp");
      this.manager = manager;
    }

    public CommandArtifact doInvoke()
    {
      TreeTableModel model = manager.table.getTreeTableModel();
      TableSelection selection = manager.table.getSelection();
      int[] rows = selection.getRows();

      // All selected rows share one parent (enforced by Selection), so the parent of the first row
      // applies to every row.
      BBookmarkTable.Node first = (BBookmarkTable.Node)model.rowToNode(rows[0]);
      BComponent parent = first.item.getParent().asComponent();
      ArrayList movedRows = new ArrayList();

      // min counts the selected items already packed against the top, which cannot move further
      // up.
      int min = 0;
      selection.deselectAll();
      // Swaps are made on this array and applied in one reorder call, so child indices read from
      // the tree stay those from before the move.
      Property[] props = manager.getDynamicProperties(parent);
      for(int i=0; i<rows.length; ++i)
      {
        TreeTableNode node = (TreeTableNode)model.rowToNode(rows[i]);
        // Rows are taken top to bottom. Example: with children a,b,c,d and c,d selected, c at 2
        // swaps with 1 giving a,c,b,d, then d at 3 swaps with 2 giving a,c,d,b. If a and c are
        // selected instead, a fills min 0 and stays, and c swaps up to 1.
        int curPos = first.getParent().getChildIndex(node);
        // Nodes rather than row numbers are kept, because rows change after the reorder.
        movedRows.add(node);

        // items already packed against the top stay where they are
        if (curPos == min)
          ++min;
        else
        {
          Property temp = props[curPos-1];
          props[curPos-1] = props[curPos];
          props[curPos] = temp;
        }
      }
      parent.reorder(props);

      if (manager.modifyOptions)
        manager.options.save();
      // The moved nodes are selected again at their new rows after the refresh.
      model.updateTreeTable(false);

      for(int i=0; i<movedRows.size(); ++i)
      {
        selection.select(model.nodeToRow((TreeTableNode)movedRows.get(i)));
      }

      return null;
    }

    private final BBookmarkManager manager;
  }

  private static class MoveDown extends Command
  {
    public MoveDown(BBookmarkManager manager, BWidget owner)
    {
      super(owner, module, "bookmark.moveDown");
      this.manager = manager;
    }

    public CommandArtifact doInvoke()
    {
      TreeTableModel model = manager.table.getTreeTableModel();
      TableSelection selection = manager.table.getSelection();
      int[] rows = selection.getRows();

      BBookmarkTable.Node first = (BBookmarkTable.Node)model.rowToNode(rows[0]);
      BComponent parent = first.item.getParent().asComponent();
      ArrayList movedRows = new ArrayList();

      selection.deselectAll();
      Property[] props = manager.getDynamicProperties(parent);
      // max is the lowest free slot; selected items already packed against the bottom stay and
      // lower it by one.
      int max = props.length - 1;
      // Rows are taken bottom to top, mirroring MoveUp. Example: with a,b,c,d and a,b selected, b
      // swaps to 2 giving a,c,b,d, then a swaps to 1 giving c,a,b,d.
      for(int i=rows.length-1; i>=0; --i)
      {
        TreeTableNode node = (TreeTableNode)model.rowToNode(rows[i]);
        int curPos = first.getParent().getChildIndex(node);
        movedRows.add(node);

        // items already packed against the bottom stay where they are
        if (curPos == max)
          --max;
        else
        {
          Property temp = props[curPos+1];
          props[curPos+1] = props[curPos];
          props[curPos] = temp;
        }
      }
      // One reorder applies all the swaps, so each curPos above came from the unchanged tree.
      parent.reorder(props);

      if (manager.modifyOptions)
        manager.options.save();
      model.updateTreeTable(false);

      for(int i=0; i<movedRows.size(); ++i)
      {
        selection.select(model.nodeToRow((TreeTableNode)movedRows.get(i)));
      }

      return null;
    }

    private final BBookmarkManager manager;
  }

//////////////////////////////////////////////////////////////////
// Controller
//////////////////////////////////////////////////////////////////

  private static class Controller extends TreeTableController
  {
    private Controller(BBookmarkManager manager) { this.manager = manager; }

    protected void cellDoubleClicked(BMouseEvent event, int row, int column)
    {
      // A double-click on any cell runs Edit on the current selection.
      manager.edit.invoke();
    }

    public void keyPressed(BKeyEvent event)
    {
      // The default key handling runs first; the Delete key is then consumed so it has no other
      // effect.
      super.keyPressed(event);
      // Delete key
      if (event.getKeyCode() == 127)
      {
        event.consume();
        // Remove runs only when Selection has enabled it, so Delete on an empty selection or on a
        // root row does nothing.
        if (manager.remove.isEnabled())
          manager.remove.invoke();
      }
    }

    /**
     * Builds a fresh menu for each popup, holding the same command objects and grouping as the
     * button column, so enablement matches the buttons.
     */
    protected BMenu makePopup(TreeTableSubject subject)
    {
      BMenu menu = new BMenu();
      menu.add(null, manager.newFolder);
      menu.add(null, manager.add);
      menu.add(null, new BSeparator());
      menu.add(null, manager.copyTo);
      menu.add(null, manager.moveTo);
      menu.add(null, manager.remove);
      menu.add(null, new BSeparator());
      menu.add(null, manager.edit);
      menu.add(null, manager.moveUp);
      menu.add(null, manager.moveDown);
      return menu;
    }

    private final BBookmarkManager manager;
  }

//////////////////////////////////////////////////////////////////
// TreeTableSelection
//////////////////////////////////////////////////////////////////

  private static class Selection extends TreeTableSelection
  {
    private Selection(BBookmarkManager manager) { this.manager = manager; }

    /**
     * After the base update, derives the selection shape and sets every command's enabled state
     * from it. The commands' doInvoke methods rely on these rules instead of checking the
     * selection themselves.
     */
    public void updateTable()
    {
      super.updateTable();

      int[] rows = getRows();
      boolean single = (rows.length == 1);
      boolean any    = (rows.length > 0);
      // lowest starts true for any non-empty selection and becomes false when some row has a
      // different parent from the first row.
      boolean lowest = any;
      boolean folder = false;
      boolean top    = false;

      if (rows.length > 0)
      {
        TreeTableNode row0    = manager.table.getTreeTableModel().rowToNode(rows[0]);
        TreeTableNode parent0 = row0.getParent();
        // folder describes only the first row: any item that is not a BBookmark counts as a
        // folder.
        folder = !(((BBookmarkTable.Node)row0).item instanceof BBookmark);

        if (parent0 != null)
        {
          for(int i=1; i<rows.length; ++i)
          {
            if (parent0 != manager.table.getTreeTableModel().rowToNode(rows[i]).getParent())
            {
              lowest = false;
              break;
            }
          }
        }
        else
          top = true;
      }

      manager.newFolder.setEnabled(single && folder);
      manager.add.setEnabled(single && folder);
      // Example: two bookmarks in different folders give lowest false, which disables copy, move
      // and the reorder commands, while Remove stays enabled because any is true.
      manager.copyTo.setEnabled(!top && lowest);
      manager.moveTo.setEnabled(!top && lowest);
      manager.edit.setEnabled(!top && single);
      manager.remove.setEnabled(!top && any);
      manager.moveUp.setEnabled(!top && lowest);
      manager.moveDown.setEnabled(!top && lowest);
    }

    private final BBookmarkManager manager;
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private BBookmarkTable table;
  /**
   * Commands shared by the buttons, the popup menu, the controller's key and mouse handlers, and
   * the Selection enable logic.
   */
  private NewFolder newFolder;
  private Add add;
  private CopyTo copyTo;
  private MoveTo moveTo;
  private Edit edit;
  private Remove remove;
  private MoveUp moveUp;
  private MoveDown moveDown;

  /**
   * Module of this class, passed with its key to each command's constructor.
   */
  private static BModule module = Sys.getModuleForClass(BBookmarkManager.class);

}
