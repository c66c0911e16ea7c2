/*
 * Path bar agent for paths inside a zip file, splitting a path into one agent per prefix; it adds
 * no commands, so getCommands returns null.
 */
package com.tridium.workbench.pathbar;

import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BZipPA decorates a path within a zip file.
 *
 */
public class BZipPA
  extends BPathBarAgent
{

  public Type getType() { return TYPE; }

  public BPathBarAgent[] explode()
  {
    // Example: names [dir, f.txt] give zip paths /dir and /dir/f.txt, and each agent is resolved
    // by make. No names give an empty array.
    BOrd base = base();
    FilePath file = (FilePath)query();
    String[] names = file.getNames();
    BPathBarAgent[] r = new BPathBarAgent[names.length];
    String buf = "";
    for(int i=0; i<names.length; i++)
    {
      buf += "/" + names[i];
      r[i] = make(new BZipPA(), base, new FilePath("zip", buf));
    }
    return r;
  }

////////////////////////////////////////////////////////////////
// StaticClass
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BZipPA.class);

}
