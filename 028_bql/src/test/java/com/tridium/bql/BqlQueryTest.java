package com.tridium.bql;

import static org.junit.Assert.*;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BDouble;
import javax.baja.sys.BString;
import javax.baja.util.BFolder;

import org.junit.BeforeClass;
import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * A bql ord run over a component tree, as a station resolves it.
 */
public class BqlQueryTest
{
  static BFolder root;

  @BeforeClass public static void tree() throws Exception
  {
    ModuleTestHome.boot();
    root = new BFolder();
    root.add("ahu1", folder(23.5, "cool"));
    ((BFolder)root.get("ahu1")).add("vav1", folder(19.0, "heat"));
    ((BFolder)root.get("ahu1")).add("vav2", folder(21.0, "cool"));
    root.add("notes", BString.make("no temp here"));
    new BComponentSpace("test", null, BOrd.make("station:")).setRootComponent(root);
  }

  static BFolder folder(double temp, String mode)
  {
    BFolder f = new BFolder();
    f.add("temp", BDouble.make(temp));
    f.add("mode", BString.make(mode));
    return f;
  }

  static String rows(String ord)
  {
    BITable t = (BITable)BOrd.make(ord).get(root);
    ColumnList cols = t.getColumns();
    StringBuilder b = new StringBuilder();
    for (int r=0; r<t.size(); ++r)
    {
      if (r > 0) b.append("; ");
      for (int c=0; c<cols.size(); ++c)
        b.append(c > 0 ? "," : "").append(t.getString(r, cols.get(c)));
    }
    return b.toString();
  }

  @Test public void queryWithFilterReturnsTheMatchingComponents()
  {
    assertEquals("ahu1,23.50; vav2,21.00",
      rows("bql:select name, temp from baja:Folder where temp > 20"));
    assertEquals("slot:/ahu1/vav2",
      rows("bql:select slotPath where name like 'vav*' and not (temp < 20)"));
    // in the order of "order by", not of the walk
    assertEquals("vav1; vav2; ahu1", rows("bql:select name from baja:Folder where temp > 0 order by temp"));
  }
}
