package com.tridium.workbench.shell;

import java.io.File;
import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Sys;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * WbHistory keeps the ords a view tab visited, for back and forward:
 * going to a new ord drops the forward list, going back or forward
 * moves the cursor.  The static shell-wide instance (no shell) also
 * keeps the most recently visited ords, newest first and each once,
 * saved in history.xml of the user home.
 */
public class WbHistory
{
  /**
   * Cap on the shared recent list; addRecent drops the oldest entries beyond it.
   */
  public static final int MAX_RECENT = 40;

  public WbHistory(BNiagaraWbShell shell)
  {
    this.shell = shell;
  }

////////////////////////////////////////////////////////////////
// Back / forward
////////////////////////////////////////////////////////////////

  /**
   * Record a visit: the ord becomes the current entry, entries after
   * the old current are dropped.  Visiting the current ord again
   * changes nothing.
   */
  public synchronized void visit(BOrd ord, String name, BImage icon)
  {
    // Revisiting the current ord adds no entry and does not touch the recent list.
    if (cursor >= 0 && ((Entry)entries.get(cursor)).ord.equals(ord)) return;
    while(entries.size() > cursor+1) entries.remove(entries.size()-1);
    entries.add(new Entry(ord, name == null ? toName(ord) : name, icon));
    cursor = entries.size()-1;
    // Only histories owned by a shell feed the shared recent list, so the shared instance never
    // adds to itself.
    if (shell != null) recent.addRecent(ord, name, icon);
  }

  public void visit(BOrd ord) { visit(ord, null, null); }

  public synchronized boolean canBack() { return cursor > 0; }

  /**
   * The cursor check covers an empty history, where size-1 is -1.
   */
  public synchronized boolean canForward() { return cursor >= 0 && cursor < entries.size()-1; }

  /** Move back one entry and return its ord, or null if at the start. */
  public synchronized BOrd back()
  {
    if (!canBack()) return null;
    return ((Entry)entries.get(--cursor)).ord;
  }

  /** Move forward one entry and return its ord, or null if at the end. */
  public synchronized BOrd forward()
  {
    if (!canForward()) return null;
    return ((Entry)entries.get(++cursor)).ord;
  }

  /** The current entry's ord, or null. */
  public synchronized BOrd current()
  {
    return cursor < 0 ? null : ((Entry)entries.get(cursor)).ord;
  }

  /** The entries before the current one, nearest first. */
  public synchronized Entry[] getBackList()
  {
    // Math.max turns the empty cursor of -1 into an empty array; with the cursor at 2 the list is
    // entries 1 then 0.
    Entry[] r = new Entry[Math.max(cursor, 0)];
    for(int i=0; i<r.length; ++i) r[i] = (Entry)entries.get(cursor-1-i);
    return r;
  }

  /** The entries after the current one, nearest first. */
  public synchronized Entry[] getForwardList()
  {
    // With 5 entries and the cursor at 1, this gives 3 entries: 2, 3, 4.
    int n = cursor < 0 ? 0 : entries.size()-1-cursor;
    Entry[] r = new Entry[n];
    for(int i=0; i<n; ++i) r[i] = (Entry)entries.get(cursor+1+i);
    return r;
  }

////////////////////////////////////////////////////////////////
// Recent
////////////////////////////////////////////////////////////////

  /** Put the ord on top of the recent list (removing an older copy). */
  public synchronized void addRecent(BOrd ord, String name, BImage icon)
  {
    // The list holds each ord at most once, so the first match is the only one.
    for(int i=0; i<entries.size(); ++i)
      if (((Entry)entries.get(i)).ord.equals(ord)) { entries.remove(i); break; }
    // Index 0 is the newest; a null name becomes the ord's short name, so stored names are never
    // null.
    entries.add(0, new Entry(ord, name == null ? toName(ord) : name, icon));
    while(entries.size() > MAX_RECENT) entries.remove(entries.size()-1);
  }

  /** The recent entries, newest first. */
  public synchronized Entry[] getRecent()
  {
    // A new array, so callers cannot change the list through it.
    return (Entry[])entries.toArray(new Entry[entries.size()]);
  }

  public void load()
  {
    File f = getFile();
    if (f == null || !f.exists()) return;
    try
    {
      // The file is parsed before taking the lock; only the rebuild holds it.
      XElem[] kids = XParser.make(f).parse().elems("entry");
      synchronized(this)
      {
        entries.clear();
        // The file lists the newest first, so it is read from the end; each addRecent puts its
        // entry on top, leaving the file's first entry first. Duplicates collapse and anything
        // past MAX_RECENT is dropped. Icons are not stored, so they load as null.
        for(int i=kids.length-1; i>=0; --i)
          addRecent(BOrd.make(kids[i].get("ord")), kids[i].get("name", null), null);
      }
    }
    catch(Exception e)
    {
      // Load failures are printed, never thrown.
      System.out.println("ERROR: Cannot load " + f + ": " + e);
    }
  }

  public void save()
  {
    File f = getFile();
    if (f == null) return;
    try
    {
      XElem root = new XElem("history");
      // getRecent copies under the lock, so building and writing the file holds no lock.
      Entry[] list = getRecent();
      for(int i=0; i<list.length; ++i)
      {
        XElem x = new XElem("entry");
        x.addAttr("ord", list[i].ord.toString());
        x.addAttr("name", list[i].name);
        root.addContent(x);
      }
      root.write(f);
    }
    catch(Exception e)
    {
      System.out.println("ERROR: Cannot save " + f + ": " + e);
    }
  }

  static File getFile()
  {
    File home = Sys.getUserHome();
    // Without a user home there is no file, and load and save do nothing.
    return home == null ? null : new File(home, "history.xml");
  }

////////////////////////////////////////////////////////////////
// Names
////////////////////////////////////////////////////////////////

  /**
   * A short display name of an ord: the last name of its last query's
   * path (slot names unescaped), else that query's body, else the ord.
   */
  public static String toName(BOrd ord)
  {
    // A null or null ord gets an empty name.
    if (ord == null || ord.isNull()) return "";
    OrdQuery[] q;
    try { q = ord.parse(); }
    catch(Exception e) { return ord.toString(); }
    // Queries are walked from the last; view queries pick how to show a target, not the target, so
    // they give no name.
    for(int i=q.length-1; i>=0; --i)
    {
      String scheme = q[i].getScheme();
      if (scheme.equals("view")) continue;
      String body = q[i].getBody();
      String s = body;
      while(s.endsWith("/") && s.length() > 1) s = s.substring(0, s.length()-1);
      int slash = s.lastIndexOf('/');
      // A slash in last place is only possible for "/" itself, which is kept whole.
      if (slash >= 0 && slash < s.length()-1) s = s.substring(slash+1);
      // Slot and h bodies are slot path escaped, so the shown name is unescaped.
      if (scheme.equals("slot") || scheme.equals("h")) s = SlotPath.unescape(s);
      if (q[i] instanceof javax.baja.file.FilePath && ((javax.baja.file.FilePath)q[i]).getNames().length > 0)
        s = ((javax.baja.file.FilePath)q[i]).getName();
      // An empty name falls back to scheme and body, e.g. "slot:".
      if (s.length() == 0) s = scheme + ":" + body;
      return s;
    }
    // Reached when the ord has only view queries, or none.
    return ord.toString();
  }

////////////////////////////////////////////////////////////////
// Entry
////////////////////////////////////////////////////////////////

  public static class Entry
  {
    public Entry(BOrd ord, String name, BImage icon)
    {
      this.ord = ord;
      this.name = name;
      this.icon = icon;
    }

    public String toString() { return name + " [" + ord + "]"; }

    public final BOrd ord;
    public final String name;
    public final BImage icon;
  }

  /** The shell-wide recent list. */
  static WbHistory recent = new WbHistory(null);

  final BNiagaraWbShell shell;
  final ArrayList entries = new ArrayList();
  /**
   * -1 means no entry yet; otherwise it indexes the current entry.
   */
  int cursor = -1;
}
