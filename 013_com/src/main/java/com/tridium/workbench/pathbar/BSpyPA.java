/*
 * Path bar agent for spy page paths. Unlike the base agent it never resolves its ORD: the
 * constructor sets icon and text explicitly, and the overridden setAgentOrd only stores base and
 * query. explode yields a root entry and then one folder entry per path segment.
 */
package com.tridium.workbench.pathbar;

import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.naming.BLocalScheme;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSpyPA decorates a path within the spy pages.
 *
 */
public class BSpyPA
  extends BPathBarAgent
{

  public Type getType() { return TYPE; }

  public BSpyPA() {}

  public BSpyPA(BImage icon, String text, BOrd base, OrdQuery query)
  {
    setAgentIcon(icon);
    setAgentText(text);
    setAgentOrd(base, query);
  }

  /**
   * Skips resolution and icon or text derivation; because resolved stays null, getAgentOrd builds
   * the ORD from base and query.
   */
  public void setAgentOrd(BOrd base, OrdQuery query)
  {
    setBase(base);
    setQuery(query);
  }

  public BPathBarAgent[] explode()
  {
    BOrd base = base();
    FilePath file = (FilePath)query();
    String[] names = file.getNames();
    // Example: names [a, b] give spy paths /, /a and /a/b, so the array holds one more entry than
    // there are names. The root label depends on whether base equals the local ORD.
    BPathBarAgent[] r = new BPathBarAgent[names.length+1];
    String buf = "/";
    String text = base.equals(BLocalScheme.ORD) ? "My Spy" : "Remote Spy";
    r[0] = new BSpyPA(spyIcon, text, base, new FilePath("spy", buf));
    for(int i=0; i<names.length; i++)
    {
      if (i>0) buf += "/";
      buf += names[i];
      r[i+1] = new BSpyPA(folderIcon, names[i], base, new FilePath("spy", buf));
    }
    return r;
  }

  // Support
  private static final BImage spyIcon = BImage.make("module://icons/x16/spy.png");
  private static final BImage folderIcon = BImage.make("module://icons/x16/folder.png");

////////////////////////////////////////////////////////////////
// StaticClass
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSpyPA.class);

}
