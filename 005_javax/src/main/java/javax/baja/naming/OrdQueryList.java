package javax.baja.naming;

import java.util.ArrayList;

/**
 * OrdQueryList is the mutable list of queries an ord is
 * normalized in.  Each query's normalize method is handed
 * the list and its own index, and may merge, remove or
 * trim queries around itself.
 *
 * @see BOrd#normalize
 */
public class OrdQueryList
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public OrdQueryList()
  {
    list = new ArrayList();
  }

  public OrdQueryList(OrdQuery[] queries)
  {
    // The extra capacity leaves room for queries inserted while normalizing.
    list = new ArrayList(queries.length + 4);
    for (int i=0; i<queries.length; ++i) list.add(queries[i]);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the number of queries in the list.
   */
  public int size() { return list.size(); }

  /**
   * Get the query at the specified index.
   */
  public OrdQuery get(int index) { return (OrdQuery)list.get(index); }

  /**
   * Get the queries as an array.
   */
  public OrdQuery[] toArray()
  {
    return (OrdQuery[])list.toArray(new OrdQuery[list.size()]);
  }

  /**
   * Return true if both indices are in the list and their
   * queries have the same scheme.
   */
  public boolean isSameScheme(int a, int b)
  {
    // Out-of-range indices give false, so a query can ask about index+1 even when it is last.
    if (a < 0 || b < 0 || a >= list.size() || b >= list.size()) return false;
    return get(a).getScheme().equals(get(b).getScheme());
  }

  /**
   * Return if the list was changed since the last
   * call to clearModified.
   */
  public boolean isModified() { return modified; }

  /**
   * Clear the modified flag.
   */
  public void clearModified() { modified = false; }

////////////////////////////////////////////////////////////////
// Modification
////////////////////////////////////////////////////////////////

  /**
   * Append a query.
   */
  public void add(OrdQuery query)
  {
    list.add(query);
    modified = true;
  }

  /**
   * Insert a query at the specified index.
   */
  public void add(int index, OrdQuery query)
  {
    list.add(index, query);
    modified = true;
  }

  /**
   * Replace the query at the specified index.
   */
  public void set(int index, OrdQuery query)
  {
    list.set(index, query);
    modified = true;
  }

  /**
   * Remove the query at the specified index.
   */
  public void remove(int index)
  {
    list.remove(index);
    modified = true;
  }

  /**
   * Replace the query at index and the one following it
   * with the single merged query.  If index is the last
   * query, only it is replaced.
   */
  public void merge(int index, OrdQuery merged)
  {
    list.set(index, merged);
    // For the last query, only a replace happens.
    if (index+1 < list.size()) list.remove(index+1);
    modified = true;
  }

  /**
   * Remove every query before the specified index, so the
   * query at index becomes the first one.
   */
  public void trim(int index)
  {
    // Returning without setting modified matters: a false change flag would make normalize loop.
    if (index <= 0) return;
    // Index 0 is removed each time because the list shifts down after every removal.
    for (int i=0; i<index; ++i) list.remove(0);
    modified = true;
  }

  /**
   * Remove the queries between the closest preceding host
   * query and the specified index.  If there is no host
   * query before it, all queries before index are removed.
   */
  public void shiftToHost(int index)
  {
    int host = -1;
    for (int i=index-1; i>=0; --i)
      if (get(i).isHost()) { host = i; break; }
    // With no host, host is -1 and everything before index goes; with a host at 0 and index 3,
    // entries 1 and 2 are removed.
    removeRange(host+1, index);
  }

  /**
   * Remove the queries between the closest preceding session
   * (or else host) query and the specified index, so the query
   * at index directly follows its session.  If there is neither
   * a session nor a host before it, all queries before index
   * are removed.
   */
  public void shiftToSession(int index)
  {
    int session = -1;
    for (int i=index-1; i>=0; --i)
    {
      OrdQuery q = get(i);
      if (q.isSession() || q.isHost()) { session = i; break; }
    }
    removeRange(session+1, index);
  }

  private void removeRange(int from, int to)
  {
    // An empty range leaves modified unset, so a no-op shift does not restart normalizing.
    if (from >= to) return;
    // Removing at from each time deletes to-from entries, because later entries shift down.
    for (int i=from; i<to; ++i) list.remove(from);
    modified = true;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * The queries separated by '|'.
   */
  public String toString()
  {
    StringBuffer s = new StringBuffer();
    for (int i=0; i<list.size(); ++i)
    {
      if (i > 0) s.append('|');
      s.append(get(i));
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private ArrayList list;
  private boolean modified;
}
