package javax.baja.ui.tree;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;

import com.tridium.ui.theme.Theme;

/**
 * BTree shows the nodes of a TreeModel one per row, each indented by
 * its depth, with an expander before every node that has children.
 */
public class BTree
  extends javax.baja.ui.transfer.BTransferWidget
{
  public static final Topic selectionModified = newTopic(0, null);
  public void fireSelectionModified(BWidgetEvent event) { fire(selectionModified, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTree.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BTree()
  {
    // The empty model has no roots, so the tree shows no rows.
    this(new EmptyModel());
  }

  public BTree(TreeModel model)
  {
    // The model is set first, while selection is still null, so setModel skips deselectAll.
    setModel(model);
    setSelection(new TreeSelection());
    setController(new TreeController());
    setRenderer(new TreeNodeRenderer());
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  public BTree(TreeModel model, TreeController controller)
  {
    setModel(model);
    setSelection(new TreeSelection());
    setController(controller);
    setRenderer(new TreeNodeRenderer());
  }

  public TreeModel getModel() { return model; }

  /** Whether control clicks add to the selection; true by default. */
  public boolean isMultipleSelection() { return multipleSelection; }
  public void setMultipleSelection(boolean b) { multipleSelection = b; }

  public void setModel(TreeModel m)
  {
    if (m == null) throw new NullPointerException();
    // The old model is detached before the new one is linked, and setting the same model again
    // keeps its link.
    if (model != null && model != m) model.tree = null;
    m.tree = this;
    model = m;
    // The selection is cleared whenever a model is set, even the same one.
    if (selection != null) selection.deselectAll();
    // This runs after m.tree is set, so the model can reach this tree.
    m.updateTree();
  }

  public TreeSelection getSelection() { return selection; }
  /**
   * The old part is detached only after bind accepts the new one, and bind throws if s belongs to
   * another tree.
   */
  public void setSelection(TreeSelection s) { if (selection != null && selection != s) selection.tree = null; bind(s); selection = s; }

  public TreeController getController() { return controller; }
  public void setController(TreeController c) { if (controller != null && controller != c) controller.tree = null; bind(c); controller = c; }

  public TreeNodeRenderer getRenderer() { return renderer; }
  /**
   * The row height and node widths come from the renderer, so a new one needs a relayout.
   */
  public void setRenderer(TreeNodeRenderer r) { if (renderer != null && renderer != r) renderer.tree = null; bind(r); renderer = r; relayout(); }

  /** Same as setRenderer. */
  public void setNodeRenderer(TreeNodeRenderer r) { setRenderer(r); }

  private void bind(TreeSupport s)
  {
    if (s == null) throw new NullPointerException();
    // A part serves one tree at a time, and reinstalling it on the same tree is allowed.
    if (s.tree != null && s.tree != this)
      throw new IllegalArgumentException("Already installed on another tree");
    s.tree = this;
  }

////////////////////////////////////////////////////////////////
// Geometry
////////////////////////////////////////////////////////////////

  public double getRowHeight() { return renderer.getHeight(); }

  /**
   * Get the x where the expander of a node of the depth starts.
   */
  public double getIndent(int depth)
  {
    // Each depth moves right by the expander width plus 8. For example, left inset 4, expander 10
    // and depth 2 give 4+2*18 = 40.
    return Theme.tree().getInsets(this).left + depth * (Theme.tree().getExpanderWidth() + 8);
  }

  double getTopInset() { return Theme.tree().getInsets(this).top; }

  /**
   * Get the node of the row at y, or null.
   */
  public TreeNode nodeAt(double y)
  {
    // floor keeps y values above the first row negative. For example, top inset 2, row height 20
    // and y 45 give row 2.
    int row = (int)Math.floor((y - getTopInset()) / getRowHeight());
    return model.rowToNode(row);
  }

  /** Same as nodeAt. */
  public TreeNode yToTreeNode(double y) { return nodeAt(y); }

  /**
   * Expand or collapse the node.
   */
  public void setExpanded(TreeNode n, boolean expanded)
  {
    n.setExpanded(expanded);
  }

  /**
   * Return if (x, y) is on the expander of the node.
   */
  public boolean inExpander(TreeNode n, double x, double y)
  {
    if (!n.hasChildren()) return false;
    int row = model.nodeToRow(n);
    // A node without a visible row has no expander to hit.
    if (row < 0) return false;
    double ex = getIndent(n.getDepth());
    // The expander is centred in its row, the same as paint draws it.
    double ey = getTopInset() + row * getRowHeight() + (getRowHeight() - Theme.tree().getExpanderHeight()) / 2;
    return Theme.tree().inExpander(ex, ey, x, y);
  }

  /**
   * Expand the ancestors of the node and scroll its row into view.
   */
  public void scrollNodeToVisible(TreeNode n)
  {
    // The ancestors are expanded first so the node has a row at all.
    for (TreeNode p = n.getParent(); p != null; p = p.getParent())
      if (!p.isExpanded()) p.setExpanded(true);
    int row = model.nodeToRow(n);
    // A node that still has no row is not scrolled to.
    if (row < 0) return;
    double h = getRowHeight();
    scrollToVisible(new RectGeom(0, getTopInset() + row * h, getWidth(), h));
  }

  /**
   * Expand the path (root first) and scroll its last node into view.
   */
  public void scrollPathToVisible(TreeNode[] path)
  {
    // Only the last node is used, because scrollNodeToVisible expands its ancestors. An empty path
    // does nothing.
    if (path.length > 0) scrollNodeToVisible(path[path.length-1]);
  }

////////////////////////////////////////////////////////////////
// Layout and paint
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    TreeNode[] rows = model.getVisibleNodes();
    BInsets in = Theme.tree().getInsets(this);
    double w = 0;
    for (int i=0; i<rows.length; ++i)
      w = Math.max(w, getIndent(rows[i].getDepth()) + Theme.tree().getExpanderWidth() + 4 + renderer.getWidth(rows[i]));
    setPreferredSize(w + in.right, in.top + in.bottom + rows.length * getRowHeight());
  }

  /**
   * The tree paints its rows itself and lays out no child widgets.
   */
  public void doLayout(BWidget[] kids) {}

  public void paint(Graphics g)
  {
    g.setBrush(Theme.tree().getBackground(this));
    g.fillRect(0, 0, getWidth(), getHeight());
    TreeNode[] rows = model.getVisibleNodes();
    double h = getRowHeight();
    double top = getTopInset();
    double ew = Theme.tree().getExpanderWidth();
    double eh = Theme.tree().getExpanderHeight();
    for (int i=0; i<rows.length; ++i)
    {
      TreeNode n = rows[i];
      double x = getIndent(n.getDepth());
      double y = top + i * h;
      if (n.hasChildren())
        Theme.tree().paintExpander(g, this, x, y + (h - eh) / 2, n.isSelected(), n.isExpanded());
      // The node keeps where its content was painted, just after the expander and the gap of 4.
      n.x = x + ew + 4;
      n.y = y;
      renderer.paintNode(g, n, x + ew + 4, y);
    }
  }

  public String getStyleSelector() { return "tree"; }

////////////////////////////////////////////////////////////////
// Input
////////////////////////////////////////////////////////////////

  public boolean isFocusTraversable() { return true; }
  public void focusGained(BFocusEvent e) { repaint(); }
  public void focusLost(BFocusEvent e) { repaint(); }
  public void mousePressed(BMouseEvent e) { controller.mousePressed(e); }
  public void mouseReleased(BMouseEvent e) { controller.mouseReleased(e); }
  public void mouseMoved(BMouseEvent e) { controller.mouseMoved(e); }
  public void mouseExited(BMouseEvent e) { controller.mouseExited(e); }
  public void keyPressed(BKeyEvent e) { controller.keyPressed(e); }

////////////////////////////////////////////////////////////////
// TreeSupport
////////////////////////////////////////////////////////////////

  /**
   * TreeSupport is the base of the parts a BTree is made of.
   */
  public static abstract class TreeSupport
  {
    public BTree getTree() { return tree; }
    /**
     * These accessors throw NullPointerException until the part is installed on a tree.
     */
    public TreeModel getModel() { return tree.model; }
    public TreeSelection getSelection() { return tree.selection; }
    public TreeController getController() { return tree.controller; }
    public TreeNodeRenderer getRenderer() { return tree.renderer; }

    BTree tree;
  }

  static class EmptyModel extends TreeModel
  {
    public int getRootCount() { return 0; }
    public TreeNode getRoot(int index) { return null; }
  }

  /**
   * Multiple selection is on by default.
   */
  private boolean multipleSelection = true;
  private TreeModel model;
  private TreeSelection selection;
  private TreeController controller;
  private TreeNodeRenderer renderer;
}
