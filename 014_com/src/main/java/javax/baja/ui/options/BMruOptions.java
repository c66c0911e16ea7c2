package javax.baja.ui.options;

import java.util.ArrayList;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMruOptions keeps a most recently used list of strings, newest
 * first, at most max entries long, with no duplicates.
 */
public class BMruOptions
  extends BOptions
{
  /** The entries, one per line, newest first. */
  public static final Property entries = newProperty(0, "", null);
  public String getEntries() { return getString(entries); }
  public void setEntries(String v) { setString(entries, v, null); }

  public static final Property max = newProperty(0, 10, null);

  public int getMax() { return getInt(max); }
  public void setMax(int v) { setInt(max, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMruOptions.class);

  public BMruOptions() {}

  /**
   * Load the MRU options of the name.
   */
  public static BMruOptions make(String name)
  {
    return (BMruOptions)BOptions.load(name, TYPE);
  }

  /**
   * Get the entries, newest first.
   */
  public String[] getHistory()
  {
    String s = getEntries();
    // "".split("\n") yields one empty entry, so an empty value must return no entries instead.
    if (s.length() == 0) return new String[0];
    return s.split("\n");
  }

  /**
   * Get the entries the filter accepts (all for a null filter),
   * newest first.
   */
  public String[] getHistory(javax.baja.nre.util.IFilter filter)
  {
    String[] h = getHistory();
    if (filter == null) return h;
    java.util.ArrayList<String> acc = new java.util.ArrayList<>();
    for (int i=0; i<h.length; ++i)
      if (filter.accept(h[i])) acc.add(h[i]);
    return acc.toArray(new String[acc.size()]);
  }

  /**
   * Get the newest entry, or null.
   */
  public String getLast()
  {
    String[] h = getHistory();
    return h.length == 0 ? null : h[0];
  }

  /**
   * Put the entry first, dropping its older copy and the entries past max,
   * then save the options.
   */
  public void save(String entry)
  {
    if (entry == null) return;
    // Entries are stored one per line, so a newline inside an entry would split it into two;
    // spaces take their place.
    entry = entry.replace('\n', ' ');
    if (entry.length() == 0) return;
    String[] old = getHistory();
    ArrayList list = new ArrayList();
    list.add(entry);
    for (int i=0; i<old.length; ++i)
      if (!old[i].equals(entry)) list.add(old[i]);
    // A max of 0 or less still keeps one entry, the one just saved.
    int m = Math.max(1, getMax());
    StringBuffer s = new StringBuffer();
    for (int i=0; i<list.size() && i<m; ++i)
    {
      if (i > 0) s.append('\n');
      s.append(list.get(i));
    }
    setEntries(s.toString());
    // This goes through the options manager; outside a widget application the save is discarded.
    save();
  }
}
