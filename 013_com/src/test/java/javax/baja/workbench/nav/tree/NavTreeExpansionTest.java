package javax.baja.workbench.nav.tree;

import static org.junit.Assert.*;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.util.BFolder;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;

/**
 * The nav tree of the shell: nodes read their children from the nav nodes when they expand,
 * hidden children stay out, nodes are found by ord once read, and nav events of a space mounted
 * under the local host change the tree.
 */
@RunWith(ModuleTestHome.InModule.class)
public class NavTreeExpansionTest
{
  public static class Checks
  {
    /**
     * Spaces are added under the local host and never removed here, so each needs a new name:
     * navtree1, navtree2 and so on.
     */
    static int spaces;

    /** A mounted tree: drivers/{bacnet,modbus}, services/{alarm}, and a hidden folder. */
    static BFolder station()
    {
      BFolder root = new BFolder();
      BFolder drivers = new BFolder();
      root.add("drivers", drivers);
      drivers.add("bacnet", new BFolder());
      drivers.add("modbus", new BFolder());
      BFolder services = new BFolder();
      root.add("services", services);
      services.add("alarm", new BFolder());
      // Hidden, so it must never appear as a row.
      root.add("secret", new BFolder(), Flags.HIDDEN);
      String name = "navtree" + (++spaces);
      BComponentSpace space = new BComponentSpace(name, null, BOrd.make(name + ":"));
      space.setRootComponent(root);
      // Mounting gives the components nav ords and sends their nav events to BNavRoot listeners.
      BLocalHost.INSTANCE.addNavChild(space);
      return root;
    }

    static String rows(TreeModel m)
    {
      StringBuilder s = new StringBuilder();
      TreeNode[] r = m.getVisibleNodes();
      // Visible node names in order, comma separated; the children of an expanded node follow it.
      for (int i=0; i<r.length; ++i) s.append(i == 0 ? "" : ",").append(((NavTreeNode)r[i]).getNavNode().getNavName());
      return s.toString();
    }

    static NavTreeNode row(TreeModel m, String name)
    {
      TreeNode[] r = m.getVisibleNodes();
      // Returns the first visible node with that name, or null; the name must be unique among
      // visible rows.
      for (int i=0; i<r.length; ++i) if (name.equals(((NavTreeNode)r[i]).getNavNode().getNavName())) return (NavTreeNode)r[i];
      return null;
    }

    /** The job: expanding a node shows its nav children under it; collapsing hides them. */
    @Test public void expandShowsNavChildren()
    {
      BFolder root = station();
      DefaultNavTreeModel m = new DefaultNavTreeModel(root);
      // The root itself is not a row and secret is hidden, which leaves drivers and services.
      assertEquals("drivers,services", rows(m));
      row(m, "drivers").setExpanded(true);
      assertEquals("drivers,bacnet,modbus,services", rows(m));
      row(m, "services").setExpanded(true);
      assertEquals("drivers,bacnet,modbus,services,alarm", rows(m));
      // Collapsing drivers hides only its children; services stays expanded.
      row(m, "drivers").setExpanded(false);
      assertEquals("drivers,services,alarm", rows(m));
    }

    /** Children are read only when asked for; once read they are found by their nav ord. */
    @Test public void nodesAreFoundByOrdOnceRead()
    {
      BFolder root = station();
      BComponent bacnet = (BComponent)((BComponent)root.get("drivers")).get("bacnet");
      DefaultNavTreeModel m = new DefaultNavTreeModel(root);
      // Only the top level has been read, so bacnet has no node yet and lookup returns null.
      m.getVisibleNodes();
      assertNull(m.lookup(bacnet.getNavOrd()));
      NavTreeNode drivers = row(m, "drivers");
      // false asks without reading children, so null; true reads them.
      assertNull(drivers.getChild("bacnet", false));
      NavTreeNode b = drivers.getChild("bacnet", true);
      assertSame(bacnet, b.getNavNode());
      assertSame(b, m.lookup(bacnet.getNavOrd()));
      // a component may have children until they are read; once read, an empty one has none
      assertTrue(b.hasChildren());
      // getChildCount reads the children, and after that the empty folder reports none.
      assertEquals(0, b.getChildCount());
      assertFalse(b.hasChildren());
      assertTrue(drivers.hasChildren());
    }

    /** Nav events from the mounted tree add, remove and refresh nodes of expanded parents. */
    @Test public void navEventsChangeTheTree()
    {
      BFolder root = station();
      final DefaultNavTreeModel m = new DefaultNavTreeModel(root);
      // The model sees nav events only through this listener; the finally block removes it so
      // later changes do not drive this model.
      NavListener l = new NavListener() { public void navEvent(NavEvent e) { m.navEvent(e); } };
      BNavRoot.INSTANCE.addNavListener(l);
      try
      {
        row(m, "drivers").setExpanded(true);
        BComponent drivers = (BComponent)root.get("drivers");
        drivers.add("lon", new BFolder());
        // An added child goes after the existing children of expanded drivers.
        assertEquals("drivers,bacnet,modbus,lon,services", rows(m));
        drivers.remove("bacnet");
        assertEquals("drivers,modbus,lon,services", rows(m));
        // A renamed child keeps its place.
        drivers.rename(drivers.getProperty("modbus"), "modbusTcp");
        assertEquals("drivers,modbusTcp,lon,services", rows(m));
      }
      finally
      {
        BNavRoot.INSTANCE.removeNavListener(l);
      }
    }

    /** A rename refreshes its parent shallowly; the open nodes below keep working. */
    @Test public void openNodesBelowARenameFollowNavEvents()
    {
      BFolder root = station();
      BComponent drivers = (BComponent)root.get("drivers");
      BComponent bacnet = (BComponent)drivers.get("bacnet");
      BFolder dev = new BFolder();
      bacnet.add("dev", dev);
      dev.add("pt1", new BFolder());
      final DefaultNavTreeModel m = new DefaultNavTreeModel(root);
      NavListener l = new NavListener() { public void navEvent(NavEvent e) { m.navEvent(e); } };
      BNavRoot.INSTANCE.addNavListener(l);
      try
      {
        row(m, "drivers").setExpanded(true);
        row(m, "bacnet").setExpanded(true);
        row(m, "dev").setExpanded(true);
        drivers.rename(drivers.getProperty("modbus"), "modbusTcp");
        // The shallow refresh of drivers keeps the same bacnet and dev nodes, still expanded.
        assertEquals("drivers,bacnet,dev,pt1,modbusTcp,services", rows(m));
        assertSame(row(m, "bacnet"), row(m, "dev").getParent());
        dev.add("pt2", new BFolder());
        assertEquals("drivers,bacnet,dev,pt1,pt2,modbusTcp,services", rows(m));
      }
      finally
      {
        BNavRoot.INSTANCE.removeNavListener(l);
      }
    }
  }
}
