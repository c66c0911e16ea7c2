/*
 * Lists the concrete tool types in the registry once and caches the result. A type is kept only if
 * its instance's license feature is null or passes its check. The display names are passed with
 * the array to SortUtil.sort. Subclasses implement invoke against a shell and may override
 * getLicenseFeature to require a license.
 */
package javax.baja.workbench.tool;

import java.util.ArrayList;

import javax.baja.license.Feature;
import javax.baja.nre.util.SortUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;

public abstract class BWbTool
  extends BComponent
{


  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbTool.class);



  
  /**
   * Stays null until the first getInstalled call and is reused after that, so a license change
   * later in the run does not alter the list.
   */
  private static TypeInfo[] installed;
  
  public static TypeInfo[] getInstalled()
  {
    if (installed == null)
    {
      TypeInfo[] types = Sys.getRegistry().getTypes(BWbTool.TYPE.getTypeInfo());

      ArrayList list = new ArrayList();
      for (int i = 0; i < types.length; i++)
      {
        TypeInfo info = types[i];

        if (info.isAbstract()) { continue; }

        try
        {
          // Each candidate is instantiated only to ask for its feature. An exception from creating
          // the instance, the cast or the check drops just that type, and the loop moves on.
          Feature f = ((BWbTool)info.getInstance()).getLicenseFeature();
          if (f != null) f.check();
          
          list.add(info);
        }
        catch(Exception e)
        {        
          // tools that are unlicensed or fail to load are left out
        }        
      }

      installed = (TypeInfo[])list.toArray(new TypeInfo[list.size()]);

      String[] names = new String[installed.length];
      for (int i=0; i<names.length; ++i) names[i] = installed[i].getDisplayName(null);
      SortUtil.sort(names, installed);
    }
    return installed;
  }  


  /**
   * A null feature means no license check, so the tool is always listed.
   */
  public Feature getLicenseFeature() { return null; }
  

  public abstract CommandArtifact invoke(BWbShell shell)
    throws Exception;  
}
