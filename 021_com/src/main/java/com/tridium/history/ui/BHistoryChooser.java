/*
 * Widget for picking a set of histories: a multi-select nav tree of the history space, Add, Remove
 * and Clear buttons, and a list of picked entries. Adding a tree selection, by button or by the
 * tree's select action, skips a node that is already listed or has a listed ancestor. It also
 * drops listed entries under a newly chosen device or folder. Each entry is an Item keyed by the
 * body of its ord in space, which is also its shown text; getResult returns these ords and
 * setSelection loads them back. add fires selectionModified when it adds an entry, and remove and
 * clear always fire it.
 */
package com.tridium.history.ui;

import com.tridium.history.BHistoryFolder;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistorySpace;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nav.BINavNode;
import javax.baja.space.BISpaceNode;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeNode;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.NavTreeNode;

/**
 * BHistoryChooser is used to select multiple histories from the history space.
 */
public class BHistoryChooser extends BWidget
{
  //////////////////////////////////////////////////////////////////
  // Commands
  //////////////////////////////////////////////////////////////////

  /**
   * Call the chooser to update command enablement.
   */
  public static final Action updateCommands = newAction(4, null);

  public void updateCommands() { invoke(updateCommands, null, null); }

  //////////////////////////////////////////////////////////////////
  // Topics
  //////////////////////////////////////////////////////////////////

  /**
   * Fired when the history list changes.
   */
  public static final Topic selectionModified = newTopic(0, null);

  /**
   * add, remove and clear fire this with a new BWidgetEvent built from 1 and this chooser.
   */
  public void fireSelectionModified(BWidgetEvent event)  { fire(selectionModified, event, null); }

  public static final Type TYPE = Sys.loadType(BHistoryChooser.class);

///////////////////////////////////////////////////////////////////////
// Command classes
///////////////////////////////////////////////////////////////////////

  public class AddCommand
    extends Command
  {
    public AddCommand()  { super(BHistoryChooser.this, Sys.getModuleForClass(BHistoryChooser.class), "chooser.add"); }

    /** Add the current selection to the list */
    public CommandArtifact doInvoke()
    { add(); return null; }
  }

  public class RemoveCommand
    extends Command
  {
    public RemoveCommand()  { super(BHistoryChooser.this, Sys.getModuleForClass(BHistoryChooser.class), "chooser.remove"); }

    /** Remove the selected historys from the List */
    public CommandArtifact doInvoke()
    { remove(); return null; }
  }

  public class ClearCommand
    extends Command
  {
    public ClearCommand()  { super(BHistoryChooser.this, Sys.getModuleForClass(BHistoryChooser.class), "chooser.clear"); }

    /** Clear the list of selected historys */
    public CommandArtifact doInvoke()
    { clear(); return null; }
  }

  //////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public BHistoryChooser()
  {
    // With no space there is no tree until setHistorySpace is called.
    this(null);
  }

  public BHistoryChooser(BHistorySpace historySpace)
  {
    this.historySpace = historySpace;

    if (historySpace != null)
      tree = makeTree(historySpace);

    // treePane is always created because layout and setHistorySpace use it even when tree is null.
    if (tree != null)
      treePane = new BTreePane(tree);
    else
      treePane = new BTreePane();
    add("tree", treePane);


    // Command buttons
    addCmd    = new AddCommand();
    removeCmd = new RemoveCommand();
    clearCmd  = new ClearCommand();

    BGridPane buttons = new BGridPane(1);
    buttons.setColumnAlign(BHalign.fill);
    buttons.add("add", new BButton(addCmd));
    buttons.add("remove", new BButton(removeCmd));
    buttons.add("clear", new BButton(clearCmd));
    buttonPane = new BBorderPane(buttons, 4, 4, 4, 4);
    add("buttons", buttonPane);

    list = new BList();
    add("list", list);

    // Initialize
    if (historySpace != null)
    {
      int deviceCount = 0;
      try
      {
        // If listing fails the count stays 0, which still leads to the expand below.
        deviceCount = historySpace.listDevices().length;
      }
      catch (Exception e) { e.printStackTrace(); }

      // With zero or one device the first root is expanded up front.
      if (deviceCount < 2)
        tree.setExpanded(tree.getModel().getRoot(0), true);

      tree.relayout();
    }
  }

  private final BNavTree makeTree(BHistorySpace historySpace)
  {
    BNavTree tree = new BNavTree(historySpace);
    // Multiple selection lets add take several nodes at once; the controller routes the tree's
    // select action to add.
    tree.setMultipleSelection(true);
    tree.setController(new HistoryTreeController());
    return tree;
  }

  //////////////////////////////////////////////////////////////////
// API
//////////////////////////////////////////////////////////////////

  public void setHistorySpace(BHistorySpace historySpace)
  {
    this.historySpace = historySpace;
    // historySpace must not be null, since listDevices is called on it; the old tree is replaced,
    // not updated.
    tree = makeTree(historySpace);
    treePane.setContent(tree);
    treePane.relayout();

    if (historySpace.listDevices().length < 2)
      tree.setExpanded(tree.getModel().getRoot(0), true);

    tree.relayout();
  }

  public int getResultSize() { return list.getItemCount(); }

  public void setSelection(BOrd[] sel)
  {
    // Replaces the list contents and fires no event; each ord is resolved with get() and must
    // yield a BISpaceNode, since Item casts it.
    list.removeAllItems();
    for (int i=0; i<sel.length; i++)
    {
      BINavNode n = (BINavNode)sel[i].get();
      list.addItem(new Item(n));
    }
  }

  public BOrd[] getResult()
  {
    int count = list.getItemCount();
    BOrd[] ords = new BOrd[count];
    // The ord in space of each entry in list order; empty when nothing is listed.
    for (int i=0; i<count; i++)
      ords[i] = ((Item)list.getItem(i)).getOrd();
    return ords;
  }

//////////////////////////////////////////////////////////////////
// BComponent
//////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    treePane.computePreferredSize();
    buttonPane.computePreferredSize();
    list.computePreferredSize();
    // Reserves at least 200 for each side panel: buttons 80 wide and a list preferring 150 give w
    // = 80 + 200*2 = 480; height is at least 200.
    double w = buttonPane.getPreferredWidth() + (Math.max(list.getPreferredWidth(), 200) * 2);
    setPreferredSize(w, Math.max(buttonPane.getPreferredHeight(), 200));
  }


  public void doLayout(BWidget[] kids)
  {
    buttonPane.computePreferredSize();
    // Tree and list share the width left beside the buttons equally: width 480 with buttons 80
    // gives w = 200, tree at 0 to 200, buttons at 200 to 280 centred vertically, list from 280
    // with width 200.
    double w = (getWidth() - buttonPane.getPreferredWidth()) / 2;
    treePane.setBounds(0, 0, w, getHeight());
    buttonPane.setBounds(w, (getHeight() - buttonPane.getPreferredHeight()) / 2,
                        buttonPane.getPreferredWidth(), buttonPane.getPreferredHeight());
    w += buttonPane.getPreferredWidth();
    list.setBounds(w, 0, getWidth()-w, getHeight());
  }

  //////////////////////////////////////////////////////////////////
// Commands
//////////////////////////////////////////////////////////////////

  public void add()
  {
    TreeNode[] selNodes = tree.getSelection().getNodes();
    // A null or empty selection changes nothing and fires no event.
    if (selNodes == null || selNodes.length == 0)
      return;

    boolean fire = false;
    for (int i=0; i<selNodes.length; i++)
    {
      BINavNode node = ((NavTreeNode)selNodes[i]).getNavNode();
      if (node.getNavName().equalsIgnoreCase("history:///"))
        continue;

      Item item = new Item(node);
      boolean childListed = false;
      // Item equality compares display text, so a node whose ord body is already listed counts as
      // present.
      if (list.indexOfItem(item) != -1)
        childListed = true;

      boolean parentListed = false;
      BINavNode parent = node.getNavParent();
      // Walks up through space-node ancestors; if any of them is listed, the node is covered and
      // is not added.
      while (parent instanceof BISpaceNode)
      {
        Item parentItem = new Item(parent);
        if (list.indexOfItem(parentItem) != -1)
        {
          parentListed = true;
          break;
        }
        parent = parent.getNavParent();
      }

      // Drops listed entries whose direct nav parent has the device's ord; this happens before the
      // check that decides whether the device itself is added.
      if (node instanceof BHistoryDevice)
      {
        // remove all histories for this device
        int size = list.getItemCount();
        for (int j=size-1; j>=0; j--)
        {
          Item child = (Item)list.getItem(j);

          if (child.node.getNavParent().getNavOrd().equals(node.getNavOrd()))
            list.removeItem(j);
        }
      }
      else if (node instanceof BHistoryFolder)
      {
        // remove all children from list
        int size = list.getItemCount();
        // The trailing slash limits removal to descendants: for a folder ord a/b the prefix is
        // a/b/, so a/b/c and a/b/c/d go but a/bc stays; the length test also spares a/b/ itself.
        String prefix = node.getNavOrd().toString() +'/';
        int plen = prefix.length();
        for (int j=size-1; j>=0; j--)
        {
          Item child = (Item)list.getItem(j);
          String ord = child.node.getNavOrd().toString();
          if ((ord.length() > plen) && ord.startsWith(prefix))
            list.removeItem(j);
        }
      }

      // Added only when neither the node nor any space-node ancestor is listed already.
      if (!childListed && !parentListed)
      {
        list.addItem(item);
        fire = true;
      }

      // fire stays true once set, so after the first addition the event is fired on this pass and
      // each later one.
      if (fire)
        fireSelectionModified(new BWidgetEvent(1, this));
    }
  }

  public void remove()
  {
    // Fires even when nothing was selected; clear likewise fires on an empty list.
    list.removeSelectedItems();
    list.getSelection().deselectAll();
    fireSelectionModified(new BWidgetEvent(1, this));
  }

  public void clear()
  {
    list.removeAllItems();
    list.getSelection().deselectAll();
    fireSelectionModified(new BWidgetEvent(1, this));
  }

  public void doUpdateCommands()
  {
  }

  //////////////////////////////////////////////////////////////////
// Private
//////////////////////////////////////////////////////////////////

  private class Item
  {
    public String toString() { return  display; }

    /**
     * Recomputed from the node on each call; the node must be a BISpaceNode.
     */
    public BOrd getOrd()
    {
      BISpaceNode spaceNode = (BISpaceNode)node;
      BOrd ord = spaceNode.getOrdInSpace();
      return ord;
    }

    public boolean equals(Object o)
    {
      if (o instanceof Item)
      {
        Item item = (Item)o;
        // Two Items are equal when their display text matches, whatever their nodes.
        return (item.display).equals(display);
      }
      return false;
    }

    public Item(BINavNode node)
    {
      this.node = node;
      BISpaceNode spaceNode = (BISpaceNode)node;
      BOrd ord = spaceNode.getOrdInSpace();
      OrdQuery[] q = ord.parse();
      // display is the body of the first query of the node's ord in space, and toString shows it
      // in the list.
      display = q[0].getBody();
    }
    BINavNode node;
    String display;
  }

  private class HistoryTreeController extends TreeController
  {
    /**
     * Any select action in the tree adds the whole current tree selection, the same as the Add
     * command.
     */
    public void doSelectAction(TreeNode node, double dx, double dy)
    {
      add();
    }
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private BHistorySpace historySpace;
  private BNavTree tree;
  /**
   * Declared as a BScrollPane but always a BTreePane, so setHistorySpace can swap in a new tree
   * with setContent.
   */
  private BScrollPane treePane;
  private BPane buttonPane;
  private BList list;

  private Command addCmd;
  private Command removeCmd;
  private Command clearCmd;

  public Type getType() { return TYPE; }
}
