/*
 * Builds path bar segments for module file paths, making one BModulePA per prefix with the
 * "module" scheme. A non-relative path gets an extra root entry. Its second entry shows a module
 * name cut from the absolute base, and getAgentText reports that name instead of the default text.
 */
package com.tridium.workbench.pathbar;

import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModulePA
  extends BPathBarAgent
{
    
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModulePA.class);

  @Override
  public BPathBarAgent[] explode()
  {
    BOrd base = base();
    FilePath fp = (FilePath)query();
    String[] names = fp.getNames();
    BPathBarAgent[] list;
    String buf = fp.getAbsoluteBase();
    int start = 1;
    // A relative path gets only the base entry, so the loop fills from index 1.
    if (fp.isRelative())
    {
      list = new BPathBarAgent[names.length+1];
      list[0] = BPathBarAgent.make(new BModulePA(), base, new FilePath("module", buf));
    }
    else
    {
      // A non-relative path gets the empty root entry and the base entry, so the loop fills from
      // index 2.
      list = new BPathBarAgent[names.length+2];
      list[0] = BPathBarAgent.make(new BModulePA(), base, new FilePath("module", ""));
      list[1] = BPathBarAgent.make(new BModulePA(), base, new FilePath("module", buf));
      ((BModulePA)list[1]).moduleName = buf.substring(2, buf.length()-1);
      start++;
    }
    for (int i=0; i<names.length; ++i)
    {
      if (i>0) buf = buf + "/";
      buf = buf + names[i];
      list[i+start] = BPathBarAgent.make(new BModulePA(), base, new FilePath("module", buf));
    }
    return list;
  }

  /**
   * moduleName is set only on the second entry of a non-relative path; every other entry uses the
   * inherited text.
   */
  @Override
  public String getAgentText() { return (this.moduleName == null) ? super.getAgentText() : this.moduleName; }

  private String moduleName = null;

}
