package com.tridium.workbench.bql.builder;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.user.BUser;
import javax.baja.util.BFolder;
import javax.baja.ui.BFrame;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.workbench.nav.tree.BNavTree;

/**
 * The job of the BQL query builder, run by hand under a display (its main, loaded with
 * ModuleTestHome.load("workbench", ...) on a booted home): a station of
 * users is mounted as "local:|station:", the shell's nav tree shows it beside the query builder,
 * the builder is given a query over the tree's components (from the command line, else a
 * default), and the query it builds is printed with the rows it finds.
 *
 *   args: [seconds to keep the window open] [query ord relative to the station root]
 */
public class BqlBuilderJob
{
  /**
   * Five users: four under users (bill is disabled) and one, barry, under services.
   */
  public static BFolder station()
  {
    BFolder root = new BFolder();
    BFolder users = new BFolder();
    root.add("users", users);
    users.add("bob", user("Bob Jones", true));
    users.add("bert", user("Bert Lane", true));
    users.add("bill", user("Bill Stone", false));
    users.add("alice", user("Alice Smith", true));
    BFolder services = new BFolder();
    root.add("services", services);
    services.add("barry", user("Barry Admin", true));
    BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
    space.setRootComponent(root);
    // Mounting the space on the local host makes "local:|station:" resolve. Each call adds another
    // mount.
    BLocalHost.INSTANCE.addNavChild(space);
    return root;
  }

  static BUser user(String full, boolean enabled)
  {
    BUser u = new BUser();
    u.setFullName(full);
    u.setEnabled(enabled);
    return u;
  }

  public static void main(String[] args)
    throws Exception
  {
    // With no arguments, seconds is 0 and no window opens. A non-numeric first argument throws.
    int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    String q = args.length > 1 ? args[1] : "bql:select name, fullName from baja:User where enabled = true";
    BFolder root = station();
    // The query text is resolved against the root's nav ord.
    BOrd query = BOrd.make(root.getNavOrd(), q);
    System.out.println("given:  " + query);

    BBqlQueryBuilder builder = new BBqlQueryBuilder(root, query);
    // The ord the builder produces from its model is printed beside the given one.
    BOrd built = builder.model.toOrd();
    System.out.println("built:  " + built);

    BObject result = built.get();
    BITable t = ((BICollection)result).toTable();
    ColumnList cols = t.getColumns();
    for (int r=0; r<t.size(); ++r)
    {
      StringBuilder s = new StringBuilder("row:   ");
      for (int c=0; c<cols.size(); ++c) s.append(' ').append(t.get(r, cols.get(c)));
      System.out.println(s);
    }

    if (seconds > 0)
    {
      BNavTree tree = new BNavTree(BLocalHost.INSTANCE);
      tree.expandToNavNode((BComponent)root.get("users"));
      BSplitPane split = new BSplitPane(BOrientation.horizontal, 30);
      split.setWidget1(tree);
      split.setWidget2(builder);
      BFrame frame = new BFrame("BQL query builder over local:|station:", split);
      frame.setScreenBounds(0, 0, 1000, 650);
      frame.open();
      // 1000L keeps the product a long, so a large count of seconds does not overflow int.
      Thread.sleep(seconds * 1000L);
      frame.close();
    }
    // exit ends the process even while AWT threads are still alive.
    System.exit(0);
  }
}
