/*
 * Keeps one static list of listeners shared by the whole process, and calls bookmarkChanged on
 * each entry in the order it was added whenever fireBookmarkChanged runs. BookmarkSpy reads the
 * same list to show it.
 */
package com.tridium.workbench.bookmark;

import java.util.ArrayList;

public class BookmarkEvents
{
////////////////////////////////////////////////////////////////
// Sub-classes
////////////////////////////////////////////////////////////////

  public interface Listener
  {
    public void bookmarkChanged();
  }

////////////////////////////////////////////////////////////////
// Listener Management
////////////////////////////////////////////////////////////////

  static public void add(Listener l)
  {
    list.add(l);
  }

  static public void remove(Listener l)
  {
    list.remove(l);
  }

  static public void fireBookmarkChanged()
  {
    for (int i=0; i<list.size(); i++)
    {
      Listener l = (Listener)list.get(i);
      l.bookmarkChanged();
    }
  }

  /**
   * A listener added twice is called twice, and remove drops only its first occurrence.
   */
  static ArrayList list = new ArrayList();
}
