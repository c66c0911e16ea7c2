package com.tridium.help.test;

import static org.junit.Assert.*;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

/**
 * A double click on a page in the contents tree of the help side bar, added to the main window
 * through Window > Side Bars, opens that page in the window's view.
 */
public class HelpTreeDoubleClickTest
{
  @Test public void doubleClickOnAPageOpensItInTheView() throws Throwable
  {
    org.junit.Assume.assumeFalse("needs a display (xvfb-run)", java.awt.GraphicsEnvironment.isHeadless());
    String r = (String)ModuleTestHome.run("help", "com.tridium.help.test.HelpTreeDoubleClickTest$Body", "doubleClickAPage");
    assertEquals("before: local:|module://helpdemo/doc/index.html\nafter: local:|module://helpdemo/doc/sub/rules.html\n", r);
  }

  public static final class Body
  {
    /** Double-clicks the "Rules" page of the helpdemo contents; the ords shown before and after. */
    public static String doubleClickAPage() throws Exception
    {
      // the help files are there (as after Load Help), so the side bar shows its trees
      new java.io.File(javax.baja.sys.Sys.getBajaHome(), "help").mkdirs();
      com.tridium.workbench.shell.WbMain.boot();
      com.tridium.workbench.shell.BNiagaraWbFrame frame = com.tridium.workbench.shell.WbMain.openFrame(null,
        javax.baja.naming.BOrd.make("local:|module://helpdemo/doc/index.html"), com.tridium.workbench.shell.WbMain.defaultProfileType);
      try
      {
        StringBuilder r = new StringBuilder("before: ").append(frame.getActiveOrd()).append('\n');
        // Window > Side Bars > the help side bar, and then the expansion of its tree, on the UI thread
        // as clicks there would do them: that thread lays out and paints the frame meanwhile, and the
        // tree builds a node's children there as it first shows them (from this thread, a side bar
        // added while its pane was being laid out stayed unlaid, and "Rules" could be taken from a
        // second build of the children, not the node that the tree shows)
        javax.baja.ui.BMenu window = (javax.baja.ui.BMenu)((javax.baja.ui.BMenuBar)frame.pane.getMenuBar()).get("window");
        for (javax.baja.ui.BWidget w : ((javax.baja.ui.BSubMenuItem)window.get("sidebars")).getMenu().getChildWidgets())
        {
          javax.baja.ui.ToggleCommand c = (javax.baja.ui.ToggleCommand)((javax.baja.ui.BMenuItem)w).getCommand();
          if (!String.valueOf(com.tridium.sys.TestShots.field(c, "info")).equals("help:HelpSideBar")) continue;
          c.setSelected(true);
          java.awt.EventQueue.invokeAndWait(c::invoke);
        }
        javax.baja.ui.tree.BTree tree = toc(frame.pane.sideBar.find(com.tridium.help.ui.BHelpSideBar.TYPE));
        javax.baja.ui.tree.TreeNode root = tree.getModel().getRoot(0);
        assertEquals("Helpdemo", root.getText());
        javax.baja.ui.tree.TreeNode[] page = new javax.baja.ui.tree.TreeNode[1];
        java.awt.EventQueue.invokeAndWait(() -> { tree.setExpanded(root, true); page[0] = root.getChild(1); });
        assertEquals("Rules", page[0].getText());
        // the expanded rows are laid out later, on the event thread: wait for the row of Rules
        double y = 0;
        for (int i = 0; i < 300 && tree.nodeAt(y) != page[0]; ++i)
        {
          Thread.sleep(100);
          y = 0;
          while (tree.nodeAt(y) != page[0] && y < tree.getHeight()) y += 2;
        }
        assertSame("the row of Rules", page[0], tree.nodeAt(y));

        java.awt.Robot robot = new java.awt.Robot();
        robot.setAutoDelay(30);
        robot.waitForIdle();
        javax.baja.gx.Point p = tree.translateToScreen(new javax.baja.gx.Point(tree.getWidth() / 2, y + 2));
        robot.mouseMove((int)p.x, (int)p.y);
        for (int i = 0; i < 2; ++i)
        {
          robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
          robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        }
        for (int i = 0; i < 300 && String.valueOf(frame.getActiveOrd()).endsWith("index.html"); ++i) Thread.sleep(100);
        com.tridium.sys.TestShots.shot("help.screens", "help-tree-double-click");
        assertNotNull(frame.getActiveView());
        return r.append("after: ").append(frame.getActiveOrd()).append('\n').toString();
      }
      finally
      {
        frame.close();
      }
    }

    /** The contents tree of the help side bar. */
    static javax.baja.ui.tree.BTree toc(javax.baja.ui.BWidget w)
    {
      if (w instanceof javax.baja.ui.tree.BTree && ((javax.baja.ui.tree.BTree)w).getModel() instanceof com.tridium.help.ui.TocTreeModel)
        return (javax.baja.ui.tree.BTree)w;
      for (javax.baja.ui.BWidget k : w.getChildWidgets()) { javax.baja.ui.tree.BTree t = toc(k); if (t != null) return t; }
      return null;
    }
  }
}
