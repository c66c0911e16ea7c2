package javax.baja.naming;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOrd is an "object resolution descriptor": the text which
 * names an object.  An ord is a list of queries separated by
 * '|', each query being "scheme:body":
 * <pre>
 *   local:|station:|slot:/Drivers/Net1
 *   local:|file:^config.bog|slot:/Services
 *   slot:../a/b
 * </pre>
 * The queries are resolved left to right; each one is handed
 * the target of the queries before it (an OrdTarget) and the
 * scheme registered for its id does the work.  Normalizing an
 * ord lets each query merge or drop the queries around it,
 * for example "slot:/a|slot:b" normalizes to "slot:/a/b".
 */
public final class BOrd
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * Make an ord from its text.  A null or blank string
   * returns NULL.
   */
  public static BOrd make(String s)
  {
    if (s == null) return NULL;
    s = s.trim();
    if (s.length() == 0) return NULL;
    return new BOrd(s, null);
  }

  /**
   * Make an ord of a single query.
   */
  public static BOrd make(OrdQuery query)
  {
    return make(new OrdQuery[] { query });
  }

  /**
   * Make an ord from a list of queries.
   */
  public static BOrd make(OrdQuery[] queries)
  {
    return make(queries, 0, queries.length);
  }

  /**
   * Make an ord from the queries from index start up to,
   * not including, index end.
   */
  public static BOrd make(OrdQuery[] queries, int start, int end)
  {
    // An empty or reversed range is not an error; it gives NULL, so trimming every query away
    // yields the null ord.
    if (end <= start) return NULL;
    StringBuffer s = new StringBuffer();
    OrdQuery[] q = new OrdQuery[end-start];
    for (int i=start; i<end; ++i)
    {
      if (i > start) s.append('|');
      // The text is each query's toString joined by '|', so a query's toString must give its
      // "scheme:body" form.
      s.append(queries[i]);
      q[i-start] = queries[i];
    }
    // The queries are handed over, so parse() reuses them instead of parsing the text again.
    return new BOrd(s.toString(), q);
  }

  /**
   * Make an ord by appending child to base.  If either
   * is null, the other is returned.
   */
  public static BOrd make(BOrd base, BOrd child)
  {
    if (base == null || base.isNull()) return child == null ? NULL : child;
    if (child == null || child.isNull()) return base;
    // The text is only joined, not normalized: "slot:/a" plus "slot:b" gives "slot:/a|slot:b".
    return new BOrd(base.string + '|' + child.string, null);
  }

  /**
   * Make an ord by appending a query to base.
   */
  public static BOrd make(BOrd base, OrdQuery child)
  {
    return make(base, make(child));
  }

  /**
   * Make an ord by appending the ord text child to base.
   */
  public static BOrd make(BOrd base, String child)
  {
    return make(base, make(child));
  }

  /**
   * Make an ord by appending the ord text child to base.
   */
  public static BOrd make(String base, String child)
  {
    return make(make(base), make(child));
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return true if this is the null ord.
   */
  public boolean isNull() { return string.length() == 0; }

  /**
   * Return true if the ord holds variables, written $(name), to
   * be filled in before it is resolved.
   */
  public boolean hasVariables() { return string.indexOf("$(") >= 0; }

  /**
   * The names of the variables $(name) that the ord holds, in order.
   */
  public String[] getVariables()
  {
    java.util.ArrayList<String> names = new java.util.ArrayList<>();
    for (int start = string.indexOf("$("); start >= 0; start = string.indexOf("$(", start+2))
    {
      int end = string.indexOf(')', start);
      // An unclosed "$(" ends the scan, so it yields no name.
      if (end < 0) break;
      names.add(string.substring(start+2, end));
    }
    return names.toArray(new String[names.size()]);
  }

  /**
   * Return the ord with each variable $(name) replaced by the
   * text of the facet of that name; variables without a facet
   * stay as they are.
   */
  public BOrd substitute(javax.baja.sys.BFacets variables)
  {
    if (variables == null || !hasVariables()) return this;
    StringBuffer s = new StringBuffer();
    int i = 0;
    while (i < string.length())
    {
      int start = string.indexOf("$(", i);
      int end = start < 0 ? -1 : string.indexOf(')', start);
      // Text from an unclosed "$(" onward is copied as it is.
      if (start < 0 || end < 0) { s.append(string.substring(i)); break; }
      s.append(string.substring(i, start));
      String name = string.substring(start+2, end);
      Object value = variables.get(name);
      if (value != null) s.append(value.toString());
      else s.append(string.substring(start, end+1));
      // Scanning resumes after the ")", so a "$(" inside a substituted value is not expanded
      // again.
      i = end+1;
    }
    // make trims the result and turns all-blank text into NULL.
    return BOrd.make(s.toString());
  }

  /**
   * The ord of this ord's queries from index start up to, not
   * including, index end.
   */
  public BOrd getSubOrd(int start, int end)
    throws SyntaxException
  {
    return make(parse(), start, end);
  }

  /**
   * The ord of the parent of what this ord names: its last path query
   * without the last name, else the ord without its last query.
   */
  public BOrd getParent()
    throws SyntaxException
  {
    OrdQuery[] q = parse();
    if (q.length == 0) return this;
    OrdQuery last = q[q.length-1];
    if (last instanceof Path && ((Path)last).depth() > 0 && ((Path)last).getParentPath() instanceof OrdQuery)
    {
      q[q.length-1] = (OrdQuery)((Path)last).getParentPath();
      return make(q);
    }
    return make(q, 0, q.length-1);
  }

  /**
   * Parse the ord into its queries.  Each "scheme:body" is
   * parsed by the scheme registered for its id; a scheme that
   * is not registered gives a BasicQuery, so an ord can be
   * parsed and normalized even where its scheme is not
   * installed (it fails only on resolve).
   */
  public OrdQuery[] parse()
    throws SyntaxException
  {
    OrdQuery[] q = queries;
    if (q == null)
    {
      String[] parts = split(string);
      q = new OrdQuery[parts.length];
      for (int i=0; i<parts.length; ++i)
        q[i] = parseQuery(parts[i]);
      // The parsed queries are cached; NULL and ords built from queries start with them already
      // set.
      queries = q;
    }
    // A copy is returned because callers such as getParent write into the array, and the cache
    // must not change.
    return q.clone();
  }

  /**
   * Split ord text at each '|' into its trimmed queries.
   */
  static String[] split(String s)
  {
    if (s.length() == 0) return new String[0];
    ArrayList list = new ArrayList();
    int start = 0;
    // Running to i == length flushes the query after the last '|'.
    for (int i=0; i<=s.length(); ++i)
    {
      if (i == s.length() || s.charAt(i) == '|')
      {
        String part = s.substring(start, i).trim();
        // "a||b", a leading '|' or a trailing '|' all give an empty query and are rejected.
        if (part.length() == 0) throw new SyntaxException("Empty query in ord: " + s);
        list.add(part);
        start = i+1;
      }
    }
    return (String[])list.toArray(new String[list.size()]);
  }

  /**
   * Parse one "scheme:body" query.
   */
  static OrdQuery parseQuery(String text)
  {
    int colon = text.indexOf(':');
    // A colon at index 0 means an empty scheme, which is rejected just as a missing colon is.
    if (colon <= 0) throw new SyntaxException("Missing scheme in query: " + text);
    String scheme = text.substring(0, colon).trim();
    for (int i=0; i<scheme.length(); ++i)
    {
      char c = scheme.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '.')
        throw new SyntaxException("Invalid scheme \"" + scheme + "\" in query: " + text);
    }
    // The body is passed untrimmed; each scheme's parser decides about whitespace.
    String body = text.substring(colon+1);
    BOrdScheme s;
    try
    {
      s = BOrdScheme.lookup(scheme);
    }
    catch (UnknownSchemeException e)
    {
      return new BasicQuery(scheme, body);
    }
    return s.parse(body);
  }

  /**
   * Normalize this ord: each query in turn may merge with,
   * or remove, the queries around it, until nothing changes.
   * For example:
   * <pre>
   *   slot:/a|slot:b|slot:../c          -&gt;  slot:/a/c
   *   local:|station:|slot:/a|station:  -&gt;  local:|station:
   *   local:|file:^a|file:b.txt         -&gt;  local:|file:^a/b.txt
   *   slot:/a|root:                     -&gt;  root:
   * </pre>
   */
  public BOrd normalize()
    throws SyntaxException
  {
    if (isNull()) return this;
    OrdQueryList list = new OrdQueryList(parse());
    // The pass limit ends normalizing if queries keep rewriting each other; the list is then used
    // as it stands.
    for (int pass=0; pass<1000; ++pass)
    {
      list.clearModified();
      for (int i=0; i<list.size(); ++i)
      {
        list.get(i).normalize(list, i);
        // After any change the indices past i are stale, so the pass restarts from the first
        // query.
        if (list.isModified()) break;
      }
      if (!list.isModified()) break;
    }
    // If normalizing removed every query, this gives NULL.
    BOrd result = make(list.toArray());
    // Unchanged text returns this instance, which keeps its cached queries.
    if (result.string.equals(string)) return this;
    return result;
  }

  /**
   * Get this ord relative to its host: the queries after the
   * last host query (such as "local:") of the normalized ord.
   * If there is no host query, return this ord.
   */
  public BOrd relativizeToHost()
  {
    OrdQuery[] q = normalize().parse();
    for (int i=q.length-1; i>=0; --i)
      if (q[i].isHost()) return make(q, i+1, q.length);
    return this;
  }

  /**
   * The ord itself: a BOrd is its own ord, as an ord target or nav node gives its ord.
   */
  public BOrd getOrd()
  {
    return this;
  }

  /**
   * Get this ord relative to its session: the queries after
   * the last session query of the normalized ord.  If there
   * is no session query, return this ord.
   */
  public BOrd relativizeToSession()
  {
    OrdQuery[] q = normalize().parse();
    for (int i=q.length-1; i>=0; --i)
      if (q[i].isSession()) return make(q, i+1, q.length);
    return this;
  }

////////////////////////////////////////////////////////////////
// Resolve
////////////////////////////////////////////////////////////////

  /**
   * Resolve against the local host.
   */
  public OrdTarget resolve()
    throws SyntaxException, UnresolvedException
  {
    return resolve(null, null);
  }

  /**
   * Resolve against the specified base.
   */
  public OrdTarget resolve(BObject base)
    throws SyntaxException, UnresolvedException
  {
    return resolve(base, null);
  }

  /**
   * Resolve the normalized ord query by query: starting with
   * a target for the base (the local host if base is null),
   * each query is resolved by its scheme against the target
   * of the queries before it.
   */
  public OrdTarget resolve(BObject base, Context cx)
    throws SyntaxException, UnresolvedException
  {
    if (isNull()) throw new NullOrdException();
    if (base == null) base = BLocalHost.INSTANCE;

    // Resolving works on the normalized queries, so the ords set on the targets are in normalized
    // form.
    OrdQuery[] q = normalize().parse();
    OrdTarget target = OrdTarget.makeRoot(base, cx);
    for (int i=0; i<q.length; ++i)
    {
      // lookup is not caught here, so a query whose scheme is not registered ends the resolve with
      // that exception.
      BOrdScheme scheme = BOrdScheme.lookup(q[i].getScheme());
      OrdTarget next = scheme.resolve(target, q[i]);
      // A scheme giving null fails the whole ord, and the exception reports the full ord text.
      if (next == null) throw new UnresolvedException(toString());
      // Each target gets the prefix of the ord up to and including its query; for
      // "local:|station:|slot:/a", the second target's ord is "local:|station:".
      next.ord = make(q, 0, i+1);
      target = next;
    }
    return target;
  }

  /**
   * Convenience for resolve().get().
   */
  public BObject get()
    throws SyntaxException, UnresolvedException
  {
    return resolve(null, null).get();
  }

  /**
   * Convenience for resolve(base).get().
   */
  public BObject get(BObject base)
    throws SyntaxException, UnresolvedException
  {
    return resolve(base, null).get();
  }

  /**
   * Convenience for resolve(base, cx).get().
   */
  public BObject get(BObject base, Context cx)
    throws SyntaxException, UnresolvedException
  {
    return resolve(base, cx).get();
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  /**
   * Get the session of an object: the object itself if it is
   * a session, else the session of its space.  Return null if
   * it has none.
   */
  public static BISession toSession(BObject obj)
  {
    // A session is checked first, so an object that is both a session and a space node is its own
    // session.
    if (obj instanceof BISession) return (BISession)obj;
    if (obj instanceof BISpaceNode) return ((BISpaceNode)obj).getSession();
    if (obj instanceof BSpace) return ((BSpace)obj).getSession();
    return null;
  }

  /**
   * Get the host of an object: the object itself if it is a
   * host, else the host of its session or space.  Return null
   * if it has none.
   */
  public static BHost toHost(BObject obj)
  {
    if (obj instanceof BHost) return (BHost)obj;
    if (obj instanceof BISession) return ((BISession)obj).getHost();
    if (obj instanceof BISpaceNode) return ((BISpaceNode)obj).getHost();
    return null;
  }

  /**
   * Get the space of an object: the object itself if it is a
   * space, else the space it is mounted in.  Return null if
   * it has none.
   */
  public static BSpace toSpace(BObject obj)
  {
    if (obj instanceof BSpace) return (BSpace)obj;
    if (obj instanceof BISpaceNode) return ((BISpaceNode)obj).getSpace();
    return null;
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public int hashCode() { return string.hashCode(); }

  /**
   * Ords are equal if their text is equal.
   */
  public boolean equals(Object obj)
  {
    // Equality is by text only, so "slot:/a|slot:b" and "slot:/a/b" are not equal even though they
    // normalize alike.
    if (obj instanceof BOrd) return string.equals(((BOrd)obj).string);
    return false;
  }

  public void encode(DataOutput out)
    throws IOException
  {
    // writeUTF throws if the text's modified UTF-8 form exceeds 65535 bytes.
    out.writeUTF(string);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    // Decoding goes through make, so blank text comes back as NULL.
    return make(in.readUTF());
  }

  public String encodeToString()
  {
    return string;
  }

  public BObject decodeFromString(String s)
  {
    return make(s);
  }

  public String toString(Context cx) { return string; }

  public String toString() { return string; }

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BOrd(String string, OrdQuery[] queries)
  {
    this.string = string;
    this.queries = queries;
  }

  /**
   * NULL starts with an empty query array, so parse() of NULL never splits text.
   */
  public static final BOrd NULL = new BOrd("", new OrdQuery[0]);
  public static final BOrd DEFAULT = NULL;

  public static final Type TYPE = Sys.loadType(BOrd.class);

  private final String string;
  private OrdQuery[] queries;
}
