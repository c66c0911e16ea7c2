/*
 * Shows nav nodes as a Workbench tree widget. It wires a NavTreeModel to a controller, node
 * renderer and selection, and turns the selected tree nodes into BObjects for the paste,
 * duplicate, delete and rename commands handed to TransferUtil. While started it listens to
 * BNavRoot and forwards each nav event to the model, so the model must be a NavTreeModel.
 * expandToNavNode walks nav parents up to a model root, then expands back down and selects the
 * target. Drag and drop highlights the hovered target in dragOver and clears it on exit or drop;
 * readonly stops drags from starting and keeps targets from being highlighted.
 */
package javax.baja.workbench.nav.tree;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.file.BFoxFileSpace;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.transfer.TransferUtil;

import java.util.ArrayList;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BISpaceNode;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.SimpleDragRenderer;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeNode;

/**
 * The nav tree view for the Ord tree
 */
public class BNavTree
  extends BTree
  implements NavListener
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BNavTree(NavTreeModel model)
  {
    // The controller goes to the superclass; the renderer and selection are set right after, and
    // getSelectedObject(s) cast the selection's nodes to NavTreeNode.
    super(model, new NavTreeController());
    setNodeRenderer(new NavTreeNodeRenderer());
    setSelection(new NavTreeSelection());

    // Every clipboard command is turned on here; the do* methods below return null when nothing
    // usable is selected.
    setCutEnabled(true);
    setCopyEnabled(true);
    setPasteEnabled(true);
    setPasteSpecialEnabled(true);
    setDuplicateEnabled(true);
    setDeleteEnabled(true);
    setRenameEnabled(true);
  }

  public BNavTree(BINavNode root)
  {
    this(new DefaultNavTreeModel(root));
  }

  public BNavTree()
  {
    // With DefaultNavTreeModel the root starts hidden, so the top level shows the nav root's
    // children rather than the root itself.
    this(BNavRoot.INSTANCE);
  }

////////////////////////////////////////////////////////////////
// BTree
////////////////////////////////////////////////////////////////

  public BObject getSelectedObject()
  {
    NavTreeNode n = (NavTreeNode)getSelection().getNode();
    // Null when nothing is selected; the cast assumes each nav node in this tree is also a
    // BObject.
    return n != null ? (BObject)n.getNavNode() : null;
  }

  public BObject[] getSelectedObjects()
  {
    TreeNode[] n = getSelection().getNodes();
    // The result has the same length and order as the selected tree nodes; an empty selection
    // gives an empty array, never null.
    BObject[] rv = new BObject[n.length];
    for(int i=0; i<n.length; ++i)
      rv[i] = (BObject) ((NavTreeNode)n[i]).getNavNode();
    return rv;
  }

  /**
   * Get the parent for the currently selected nodes
   * if they are all children of the same node.  Otherwise
   * return null
   */
  public BObject getSelectionParent()
  {
    TreeNode[] nodes = getSelection().getNodes();
    if (nodes == null || nodes.length == 0) return null;

    // A top-level node has no parent, so a selection that includes one has no common parent.
    if (nodes[0].getParent() == null)
      return null;

    BObject common = (BObject) ((NavTreeNode)nodes[0].getParent()).getNavNode();

    // Parents are compared by identity. Example: siblings a and b under x give x, while a under x
    // plus c under y give null.
    for (int i = 1; i < nodes.length; ++i)
      if (nodes[i].getParent() == null ||
          (BObject) ((NavTreeNode)nodes[i].getParent()).getNavNode() != common)
        return null;

    return common;
  }

  /** Make the tree readonly so you can't drag things around */
  public void setReadonly(boolean b)
  {
    this.readonly = b;
  }

  /** Is the tree readonly so you can't drag things around */
  public boolean getReadonly()
  {
    return readonly;
  }
  /**
   * Read only by mouseDragStarted and dragOver.
   */
  boolean readonly = false;

  public void expandToOrd(BObject base, BOrd expandTo)
  {
    try
    {
      // Any failure in resolving, casting or expanding is shown in an error dialog instead of
      // being thrown.
      BINavNode expandToNode = (BINavNode)expandTo.resolve(base).get();
      expandToNavNode(expandToNode);
    }
    catch(Exception e)
    {
      BDialog.error(this, "Error", "Could not expandTo: " + expandTo, e);
    }
  }

  public void expandToNavNode(BINavNode expandTo)
    throws Exception
  {
    // walk up the nav nodes to build a stack from
    // the first node that is a root in our model
    // all the way to the node we are expanding to
    NavTreeModel model = (NavTreeModel) getModel();
    NavTreeNode root = null;
    ArrayList path = new ArrayList();
    // Collects the nodes below the first ancestor whose ord matches a root's ord, outermost first.
    // Example: target /a/b/c with a root whose ord is /a gives path [b, c]. If no ancestor
    // matches, the method returns and the tree is unchanged.
    for(BINavNode n = expandTo; n != null; n = n.getNavParent())
    {
      // compare against the ords of the root level nodes only
      for (int j = 0; j < model.getRootCount(); j++)
      {
        BINavNode rootNavNode = ((NavTreeNode) model.getRoot(j)).getNavNode();
        if (n.getNavOrd().equals(rootNavNode.getNavOrd()))
        {
          root = (NavTreeNode) model.getRoot(j);
          break;
        }
      }
      if (root != null) break;
      path.add(0, n);
    }
    if (root == null)
    {
      return;
    }

    // walk down the path, expanding each level as we go
    NavTreeNode cur = root;
    // The root is expanded only when the target lies below it; if the target is the root itself,
    // the path is empty and the root is selected.
    if(path.size() > 0)
      cur.setExpanded(true);
    String lastName = "";
    // Stops before the last entry, which is handled below so it gets selected instead of expanded.
    for(int i=0; i<path.size()-1; ++i)
    {
      BINavNode next = (BINavNode)path.get(i);

      // skip nodes with no name or the same name as the
      // node expanded last
      if (lastName.equals(next.getNavName()) || next.getNavName() == null)
      {
        continue;
      }

      // BModule
      if (next instanceof BModule)
      {
        // Module children are looked up by module name, not nav name.
        cur = cur.getChild(((BModule)next).getModuleName(), true);
        i++; // skip Palette node
      }
      else
      {
        cur = cur.getChild(next.getNavName(), true);
      }
      cur.setExpanded(true);
      // Taken from the tree node actually reached, not from next, so the next comparison uses that
      // name.
      lastName = cur.getNavNode().getNavName();
    }

    // finally try to select the last item in the path,
    // if possible
    if(path.size() > 0)
    {
      BINavNode last = (BINavNode)path.get(path.size()-1);
      if (last.getNavName() != null)
      {
        // If the last child isn't found, cur stays on its parent, so the deepest node reached is
        // selected.
        NavTreeNode child = cur.getChild(last.getNavName(), true);
        if(child != null) cur = child;
      }
    }

    // select and focus current node
    getSelection().deselectAll();
    if(cur != null)
    {
      getSelection().select(cur);
      getController().setFocus(cur);
      scrollNodeToVisible(cur);
    }

    relayout();
  }

////////////////////////////////////////////////////////////////
// BWidget
////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    super.started();
    // Registered only between started and stopped, so a stopped tree gets no nav events.
    BNavRoot.INSTANCE.addNavListener(this);
  }

  public void stopped()
    throws Exception
  {
    super.stopped();
    BNavRoot.INSTANCE.removeNavListener(this);
  }

////////////////////////////////////////////////////////////////
// NavListener
////////////////////////////////////////////////////////////////

  public void navEvent(NavEvent event)
  {
    ((NavTreeModel)getModel()).navEvent(event);
  }

////////////////////////////////////////////////////////////////
// TransferSupport
////////////////////////////////////////////////////////////////

  public TransferEnvelope getTransferData()
    throws Exception
  {
    // getSelectedObjects never returns null, so an empty selection still yields an envelope
    // holding an empty Mark.
    BObject[] objs = getSelectedObjects();
    if (objs == null) return null;
    return TransferEnvelope.make(new Mark(objs));
  }

  public CommandArtifact insertTransferData(TransferContext context)
    throws Exception
  {
    // Pastes relative to the single selected object from getSelectedObject.
    return TransferUtil.insert(this, context, getSelectedObject(), null);
  }

  public CommandArtifact removeTransferData(TransferContext context)
    throws Exception
  {
    return null;
  }

  public CommandArtifact doDuplicate()
    throws Exception
  {
    BObject[] objs = getSelectedObjects();
    BObject parent = getSelectionParent();

    // Duplicating needs every selected node under one parent, and the copies are inserted into
    // that parent.
    if (objs.length == 0 || parent == null) return null;
    Mark mark = new Mark(objs);

    return TransferUtil.insert(this, 16, mark, parent, null, null);
  }

  public CommandArtifact doDelete()
    throws Exception
  {
    BObject[] objs = getSelectedObjects();
    if (objs.length == 0)
      return null;
    return TransferUtil.delete(this, new Mark(objs));
  }

  public CommandArtifact doRename()
    throws Exception
  {
    BObject[] objs = getSelectedObjects();
    if (objs.length == 0)
      return null;
    return TransferUtil.rename(this, new Mark(objs));
  }

////////////////////////////////////////////////////////////////
// Drag/Drop
////////////////////////////////////////////////////////////////

  public void mouseDragStarted(BMouseEvent event)
  {
    // A readonly tree never starts a drag.
    if (readonly) return;

    double x = event.getX();
    double y = event.getY();
    // Only a row whose nav node is a space node, Fox session, Fox file space or component space
    // can start a drag, yet the data dragged is the whole selection.
    NavTreeNode node = transferNodeAt(x, y);
    if (node == null) return;

    SimpleDragRenderer r = new SimpleDragRenderer(node.getIcon(), node.getText());
    r.font = Theme.tree().getFont(this);
    // Aligns the drag image with the row's text, past the expander and 4 more pixels, relative to
    // the cursor.
    r.xCursorOffset = node.getX() + Theme.tree().getExpanderWidth() + 4 - x;
    r.yCursorOffset = node.getY() - y;

    // check to see if we have selections with different parent nodes
    boolean differentSelectionParent = false;
    TreeNode[] nodes = getSelection().getNodes();
    // When the selected nodes have more than one parent, the envelope is wrapped by
    // makeTransferContext before dragging; otherwise it is passed as is.
    TreeNode parent = nodes[0].getParent();
    for (int i=1; i < nodes.length; i++)
      if (parent != nodes[i].getParent()) {differentSelectionParent = true; break;}

    BObject[] objs = getSelectedObjects();
    TransferEnvelope data = TransferEnvelope.make(new Mark(objs));
    if (differentSelectionParent)
    {
      startDrag(event, makeTransferContext(data), r);
    }
    else
      startDrag(event, data, r);
  }

  public int dragOver(TransferContext transfer)
  {
    // The superclass runs first even on a readonly tree; readonly then refuses without changing
    // the highlight.
    super.dragOver(transfer);
    if (readonly) return 0;

    NavTreeNode t = transferNodeAt(transfer.getX(), transfer.getY());
    // Flags and repaint change only when the hovered target changes, so moving within one row does
    // not repaint on every event.
    if(t != dragOver)
    {
      if(dragOver != null)
        dragOver.isDragOver = false;
      dragOver = t;
      if(dragOver != null)
        dragOver.isDragOver = true;
      repaint();
    }

    // Returns 0 over rows that aren't drop targets.
    if(t == null) return 0;
    else return 48;
  }

  public void dragExit(TransferContext transfer)
  {
    // Clears the highlight so no row stays marked after the drag leaves.
    if(dragOver != null)
    {
      dragOver.isDragOver = false;
      dragOver = null;
      repaint();
    }
  }

  public CommandArtifact drop(TransferContext transfer)
    throws Exception
  {
    // Drops only onto the row highlighted by dragOver; it always returns null.
    if(dragOver != null)
    {
      NavTreeNode to = dragOver;
      dragOver.isDragOver = false;
      dragOver = null;
      repaint();
      if(to != null)
      {
        // A component target is leased before it is passed to TransferUtil.insert.
        if (to.getNavNode() instanceof BComponent && to.getNavNode() != null)
            ((BComponent)to.getNavNode()).lease();
        TransferUtil.insert(this, transfer, (BObject)to.getNavNode(), null);
      }
    }
    return null;
  }

  NavTreeNode transferNodeAt(double x, double y)
  {
    // The row is found by y alone, then isSelection checks that x also falls on it.
    NavTreeNode node = (NavTreeNode)yToTreeNode(y);
    if(node != null && node.isSelection(x, y))
    {
      BINavNode n = node.getNavNode();
      if(n instanceof BISpaceNode ||
         n instanceof BFoxSession ||
         n instanceof BFoxFileSpace ||
         n instanceof BComponentSpace)
        return node;
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavTree.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  NavTreeNode dragOver;
}
