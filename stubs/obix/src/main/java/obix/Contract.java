// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

import java.util.ArrayList;

/**
 * Contract is the list of contract uris of an "is", "in", "out" or "of"
 * attribute (separated by spaces).
 */
public class Contract
{
  public Contract(String list)
  {
    ArrayList<Uri> v = new ArrayList<Uri>();
    for (String s : list.trim().split("\\s+")) if (s.length() > 0) v.add(new Uri(s));
    uris = v.toArray(new Uri[v.size()]);
  }

  public Contract(Uri[] uris) { this.uris = uris.clone(); }

  /** The first uri, or null. */
  public Uri primary() { return uris.length == 0 ? null : uris[0]; }

  public int size() { return uris.length; }

  public Uri get(int i) { return uris[i]; }

  public Uri[] list() { return uris.clone(); }

  public boolean contains(Uri uri)
  {
    for (int i = 0; i < uris.length; ++i) if (uris[i].equals(uri)) return true;
    return false;
  }

  public String toString()
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < uris.length; ++i) s.append(i == 0 ? "" : " ").append(uris[i].get());
    return s.toString();
  }

  private final Uri[] uris;
}
