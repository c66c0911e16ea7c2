package javax.baja.xml;

/**
 * XNs is an XML namespace: its uri, and the prefix its elements are
 * written with (null or "" for the default namespace).  Namespaces are
 * equal when their uris are.
 */
public class XNs
{
  public XNs(String prefix, String uri)
  {
    if (uri == null) throw new IllegalArgumentException("namespace uri required");
    // A null prefix is stored as "", so isDefault and attrName never see null.
    this.prefix = prefix == null ? "" : prefix;
    this.uri = uri;
  }

  /**
   * The prefix, "" for the default namespace.
   */
  public String prefix() { return prefix; }

  public String uri() { return uri; }

  /**
   * Is this the default namespace (written without a prefix)?
   */
  public boolean isDefault() { return prefix.length() == 0; }

  /**
   * The attribute name that declares this namespace.
   */
  public String attrName() { return isDefault() ? "xmlns" : "xmlns:" + prefix; }

  public boolean equals(Object o)
  {
    // Only uris are compared, so one namespace under two prefixes is equal to itself, and hashCode
    // agrees.
    return o instanceof XNs && ((XNs)o).uri.equals(uri);
  }

  public int hashCode() { return uri.hashCode(); }

  public String toString() { return attrName() + "=\"" + uri + "\""; }

  private final String prefix;
  private final String uri;
}
