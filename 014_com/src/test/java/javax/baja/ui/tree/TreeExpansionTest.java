package javax.baja.ui.tree;

import static org.junit.Assert.*;

import javax.baja.ui.event.BKeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.ui.test.InUi;

/**
 * Tree expansion: which rows show as nodes expand and collapse, and what the selection does.
 */
@RunWith(InUi.class)
public class TreeExpansionTest
{
  /** The checks, run inside the runtime by InUi. */
  public static class Checks
  {
    static class Node extends TreeNode
    {
      /**
       * Each string names a child; parts after "/" become that child's own children, which are
       * leaves.
       */
      Node(TreeModel m, String text, String... kids) { super(m); this.text = text; make(kids); }
      Node(TreeNode p, String text, String... kids) { super(p); this.text = text; make(kids); }
      void make(String[] names)
      {
        kids = new Node[names.length];
        for (int i=0; i<names.length; ++i)
        {
          String[] parts = names[i].split("/");
          String[] grand = new String[parts.length-1];
          System.arraycopy(parts, 1, grand, 0, grand.length);
          kids[i] = new Node(this, parts[0], grand);
        }
      }
      public String getText() { return text; }
      public int getChildCount() { return kids.length; }
      public TreeNode getChild(int i) { return kids[i]; }
      final String text;
      Node[] kids;
    }

    static class Model extends TreeModel
    {
      /**
       * station has drivers (bacnet, modbus) and services (alarm).
       */
      Model() { root = new Node(this, "station", "drivers/bacnet/modbus", "services/alarm"); }
      public int getRootCount() { return 1; }
      public TreeNode getRoot(int i) { return root; }
      final Node root;
    }

    /**
     * Only visible nodes, in display order.
     */
    static String rows(TreeModel m)
    {
      StringBuilder s = new StringBuilder();
      TreeNode[] r = m.getVisibleNodes();
      for (int i=0; i<r.length; ++i) s.append(i == 0 ? "" : ",").append(r[i].getText());
      return s.toString();
    }

    /** The job: expanding shows a node's children under it, collapsing hides its subtree. */
    @Test public void expandShowsChildrenCollapseHidesSubtree()
    {
      Model m = new Model();
      BTree tree = new BTree(m);
      assertEquals("station", rows(m));
      m.root.setExpanded(true);
      assertEquals("station,drivers,services", rows(m));
      m.root.kids[0].setExpanded(true);
      assertEquals("station,drivers,bacnet,modbus,services", rows(m));
      // Rows: 0 station, 1 drivers, 2 bacnet, 3 modbus.
      assertEquals(3, m.nodeToRow(m.root.kids[0].kids[1]));
      m.root.setExpanded(false);
      assertEquals("station", rows(m));
      assertTrue(m.root.kids[0].isExpanded());          // keeps its own state while hidden
      assertFalse(m.root.kids[0].isVisible());
      m.root.setExpanded(true);
      // drivers kept its expanded state, so its children show again.
      assertEquals("station,drivers,bacnet,modbus,services", rows(m));
      assertSame(tree, m.getTree());
    }

    @Test public void leavesDoNotExpand()
    {
      Model m = new Model();
      new BTree(m);
      m.root.setExpanded(true);
      m.root.kids[1].setExpanded(true);
      TreeNode alarm = m.root.kids[1].kids[0];
      alarm.setExpanded(true);
      // alarm has no children, so it does not become expanded.
      assertFalse(alarm.isExpanded());
      assertEquals("station,drivers,services,alarm", rows(m));
    }

    @Test public void collapseTakesSelectionFromHiddenNodes()
    {
      Model m = new Model();
      BTree tree = new BTree(m);
      m.root.setExpanded(true);
      m.root.kids[0].setExpanded(true);
      TreeNode bacnet = m.root.kids[0].kids[0];
      tree.getSelection().select(bacnet);
      assertTrue(bacnet.isSelected());
      m.root.kids[0].setExpanded(false);
      // Collapsing drivers moves the selection from the hidden bacnet to drivers.
      assertSame(m.root.kids[0], tree.getSelection().getNode());
      assertFalse(bacnet.isSelected());
    }

    @Test public void scrollingToANodeExpandsItsAncestors()
    {
      Model m = new Model();
      BTree tree = new BTree(m);
      TreeNode modbus = m.root.kids[0].kids[1];
      // Nothing is expanded beforehand; root and drivers expand so that modbus can show, at row 3.
      tree.scrollNodeToVisible(modbus);
      assertTrue(m.root.isExpanded());
      assertTrue(m.root.kids[0].isExpanded());
      assertEquals(3, m.nodeToRow(modbus));
    }

    @Test public void arrowKeysExpandCollapseAndMove()
    {
      Model m = new Model();
      BTree tree = new BTree(m);
      tree.getSelection().select(m.root);
      tree.keyPressed(new BKeyEvent(BKeyEvent.KEY_PRESSED, tree, 0, 39, (char)0));   // Right expands
      assertTrue(m.root.isExpanded());
      tree.keyPressed(new BKeyEvent(BKeyEvent.KEY_PRESSED, tree, 0, 39, (char)0));   // Right again: first child
      assertSame(m.root.kids[0], tree.getSelection().getNode());
      tree.keyPressed(new BKeyEvent(BKeyEvent.KEY_PRESSED, tree, 0, 40, (char)0));   // Down
      assertSame(m.root.kids[1], tree.getSelection().getNode());
      // services is collapsed, so Left moves to the parent.
      tree.keyPressed(new BKeyEvent(BKeyEvent.KEY_PRESSED, tree, 0, 37, (char)0));   // Left on collapsed: parent
      assertSame(m.root, tree.getSelection().getNode());
      tree.keyPressed(new BKeyEvent(BKeyEvent.KEY_PRESSED, tree, 0, 37, (char)0));   // Left collapses
      assertFalse(m.root.isExpanded());
    }
  }
}
