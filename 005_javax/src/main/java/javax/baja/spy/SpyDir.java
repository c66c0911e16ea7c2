package javax.baja.spy;

import java.util.ArrayList;
import java.util.HashMap;

/**
  * Spy holding named child spies, written as a list of links.
  */
public class SpyDir
  extends Spy
  implements ISpyDir
{
  public void write(SpyWriter out)
    throws Exception
  {
    out.w("<ul>");
    String[] names = list();
    for (int i=0; i<names.length; ++i)
    {
      String name = names[i];
      // Each listed name is expected to resolve; a name listed without a spy would raise
      // NullPointerException here.
      Spy child = find(name);
      String title = child.getTitle();
      if (title == null) title = name;
      out.w("<li>").a(names[i], title).w("</li>\n");
    }
    out.w("</ul>");
  }

  public String[] list()
  {
    // Both collections are created together on the first add, so a null map means an empty
    // directory.
    if (list == null) return new String[0];
    return (String[])list.toArray(new String[list.size()]);
  }

  public Spy find(String name)
  {
    if (map == null) return null;
    return (Spy)map.get(name);
  }

  public void add(String name, Spy spy)
  {
    if (map == null)
    {
      map  = new HashMap();
      list = new ArrayList();
    }
    // Adding an existing name replaces its spy and keeps its place in the list.
    if (map.put(name, spy) == null) list.add(name);
  }

  public void remove(String name)
  {
    if (map == null) return;
    map.remove(name);
    // A name is listed once, so this removes it from the list.
    list.remove(name);
  }

  private HashMap map;
  private ArrayList list;
}
