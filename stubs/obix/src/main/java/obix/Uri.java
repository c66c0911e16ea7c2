// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

import java.net.URI;

/**
 * Uri is the oBIX "uri" value, and the type of hrefs and contract ids. A
 * contract uri of a document ("#RecordDef") may be resolved to the object of
 * that href in the same document.
 */
public class Uri
  extends Val
{
  public Uri() {}

  public Uri(String val) { this.val = val; }

  public Uri(String name, String val) { super(name); this.val = val; }

  public String getElement() { return "uri"; }

  public String get() { return val; }
  public void set(String val) { this.val = val; }

  public String encodeVal() { return val; }
  public void decodeVal(String val) { this.val = val; }

  /** The path of the uri ("/obix/config/a/" of "http://host/obix/config/a/"). */
  public String getPath()
  {
    String p = URI.create(val).getPath();
    return p == null ? val : p;
  }

  /** The uri of the parent of the path: "/a/b/" of "/a/b/c/" or "/a/b/c". */
  public Uri parent()
  {
    String s = val.endsWith("/") ? val.substring(0, val.length() - 1) : val;
    int slash = s.lastIndexOf('/');
    return new Uri(slash < 0 ? "" : s.substring(0, slash + 1));
  }

  /** This uri resolved against the base uri. */
  public Uri normalize(Uri base)
  {
    if (base == null || val.startsWith("obix:") || val.startsWith("#")) return this;
    try
    {
      return new Uri(URI.create(base.get()).resolve(URI.create(val)).toString());
    }
    catch (IllegalArgumentException e)
    {
      return this;
    }
  }

  public boolean isResolved() { return resolved != null; }
  public Obj getResolved() { return resolved; }
  public void setResolved(Obj resolved) { this.resolved = resolved; }

  public boolean equals(Object o) { return o instanceof Uri && val.equals(((Uri)o).val); }
  public int hashCode() { return val.hashCode(); }

  private String val = "";
  private Obj resolved;
}
