/*
 * Writes a spy page holding one table titled Listeners, with a row for each entry in
 * BookmarkEvents.list, in the order the entries were added.
 */
package com.tridium.workbench.bookmark;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;

public class BookmarkSpy
  extends Spy
{
////////////////////////////////////////////////////////////////
// dump
////////////////////////////////////////////////////////////////

  public void write(SpyWriter out)
    throws Exception
  {
    dumpListeners(out);
  }
  
  public void dumpListeners(SpyWriter out)
    throws Exception
  {
    out.startTable(false);
    out.trTitle("Listeners", 1);
    // Reads the package-visible list directly, so the rows show whatever is registered at write
    // time.
    for (int i=0; i<BookmarkEvents.list.size(); i++)
    {
      out.tr(BookmarkEvents.list.get(i));
    }
    out.endTable();
  }
}
