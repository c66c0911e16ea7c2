package com.tridium.obix.naming;

import com.tridium.obix.util.ObixUtils;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.Path;

/**
 * ObixQuery represents the ord body for an obix request.
 */
public class ObixQuery
  implements OrdQuery, Path
{ 

  public String getScheme() { return "obix"; }
  public String getBody() { return body; }
  public String toString() { return "obix:" + body; }
  public boolean isSession() { return false; }
  /**
   * Normalization leaves the query list unchanged.
   */
  public void normalize(OrdQueryList parent, int index) {}
  
  /**
   * Path: Return false.
   */
  public boolean isHost() { return false; }
  
  /**
   * Path: Return true if the body names its objects from the lobby's root.
   */
  public boolean isAbsolute() { return body.startsWith("/"); }

  /**
   * Path: Return name hierarchy size.
   */
  public int depth() { check(); return names.length; }
  
  /**
   * Path: Return name hierarchy.
   */
  public String[] getNames() { check(); return names; }
  
  /**
   * Path: Return parent path or null if <code>depth</code> is one or less.
   */
  public Path getParentPath()
  {
    check();

    // The result is always absolute and drops the last name. For example, names a, b, c give /a/b.
    StringBuffer sb = new StringBuffer();
    for(int i=0, max=names.length-1; i<max; ++i)
      sb.append('/').append(names[i]);

    // With one name or none, the buffer stays empty.
    if (sb.length() == 0) return null;
    else return new ObixQuery(sb.toString());
  }
  
  /**
   * Path: Return single name at index position.
   */
  public String nameAt(int n) { check(); return names[n]; }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  private final void check()
  {
    // Names are parsed on first use unless the constructor was given them. Parse passes them in
    // already split.
    if (names == null)
      names = ObixUtils.toPathArray(body);
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
 
  public ObixQuery(String body)
  {
    // The names will be parsed from the body the first time they are needed.
    this(body, null);
  }
  
  public ObixQuery(String body, String[] names)
  {
    this.body  = body;
    this.names = names;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
 
  /** Unparsed portion of the request, not including scheme name. */
  String body;
  
  /** Body parsed into path names; parsed lazily when null. */
  String[] names;
}
