package javax.baja.naming;

import javax.baja.nre.util.TextUtil;

/**
 * ViewQuery is the query of the "view:" scheme.  Its body
 * is an optional view id followed by optional parameters:
 * <pre>
 *   view:workbench:PropertySheet
 *   view:?mode=edit;foo=bar
 *   view:hx:HxView?mode=edit
 * </pre>
 * A view query does not change the target it is applied to;
 * it only names how the target is to be viewed.
 */
public class ViewQuery
  implements OrdQuery
{
  public ViewQuery(String scheme, String body)
  {
    // Scheme is lowercased and trimmed, so "VIEW" and "view" give the same toString, equals and
    // hashCode.
    this.scheme = TextUtil.toLowerCase(scheme).trim();
    this.body = body.trim();
    // Only the first '?' splits: "hx:HxView?mode=edit" gives view id "hx:HxView" and params
    // "mode=edit"; later '?' stay in params.
    int q = this.body.indexOf('?');
    if (q < 0)
    {
      viewId = this.body;
      params = "";
    }
    else
    {
      viewId = this.body.substring(0, q);
      params = this.body.substring(q+1);
    }
  }

  public ViewQuery(String body)
  {
    this("view", body);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the view id, which is typically a type spec or
   * agent id; return null if the query has no view id.
   */
  public String getViewId()
  {
    // A body such as "?mode=edit" has an empty view id, reported as null.
    return viewId.length() == 0 ? null : viewId;
  }

  /**
   * Get the parameters after the '?', or "" if none.
   */
  public String getParameters()
  {
    return params;
  }

  /**
   * Get the value of a named parameter, or null if missing.
   * Parameters are name=value pairs separated by ';'.
   */
  public String getParameter(String name, String def)
  {
    // Returns def only when the name is absent; a name given without '=' yields "", not def.
    String v = getParameter(name);
    return v == null ? def : v;
  }

  /**
   * Get the value of a named parameter, or null if missing.
   */
  public String getParameter(String name)
  {
    // Names are trimmed and matched case-sensitively, and the first match wins. Every ';' splits,
    // so a value cannot contain ';'. Example: "mode=edit; foo" gives "" for "foo".
    if (params.length() == 0) return null;
    String[] pairs = TextUtil.split(params, ';');
    for (int i=0; i<pairs.length; ++i)
    {
      String pair = pairs[i];
      int eq = pair.indexOf('=');
      String n = eq < 0 ? pair : pair.substring(0, eq);
      if (n.trim().equals(name)) return eq < 0 ? "" : pair.substring(eq+1).trim();
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// OrdQuery
////////////////////////////////////////////////////////////////

  public String getScheme() { return scheme; }

  public String getBody() { return body; }

  public boolean isHost() { return false; }

  public boolean isSession() { return false; }

  /**
   * Only the last view query of an ord counts, so a view
   * query followed later by another view query is removed.
   */
  public void normalize(OrdQueryList list, int index)
  {
    // Only queries after index are checked, so of two view queries only the later one survives.
    for (int i=index+1; i<list.size(); ++i)
    {
      if (list.get(i) instanceof ViewQuery)
      {
        list.remove(index);
        return;
      }
    }
  }

  public String toString() { return scheme + ':' + body; }

  /**
   * Hash and equality both come from toString, so they stay consistent.
   */
  public int hashCode() { return toString().hashCode(); }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof ViewQuery)) return false;
    return toString().equals(obj.toString());
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private String scheme;
  private String body;
  private String viewId;
  private String params;
}
