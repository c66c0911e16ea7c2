/*
 * Collects the concrete side bar types from the registry on first use, caches them with their
 * display names passed to SortUtil.sort, and returns the same array afterwards. Side bars by
 * default report a close command and do nothing when the active view changes.
 */
package javax.baja.workbench.sidebar;

import java.util.ArrayList;

import javax.baja.nre.util.SortUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbPlugin;

public abstract class BWbSideBar
    extends BWbPlugin
{


  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbSideBar.class);



  /**
   * Stays null until the first getInstalled call fills it, and is never refreshed, so types
   * registered later are not listed.
   */
  private static TypeInfo[] installed;
  
  public static TypeInfo[] getInstalled()
  {
    if (installed == null)
    {
      TypeInfo[] types = Sys.getRegistry().getTypes(BWbSideBar.TYPE.getTypeInfo());
      
      ArrayList list = new ArrayList();
      for (int i = 0; i < types.length; i++)
      {
        TypeInfo info = types[i];
        
        if (info.isAbstract()) { continue; }
        
        list.add(info);
      }

      installed = (TypeInfo[])list.toArray(new TypeInfo[list.size()]);
      
      // Holds each entry's display name at the same index as in installed, with a null context.
      String[] names = new String[installed.length];
      for (int i=0; i<names.length; ++i) names[i] = installed[i].getDisplayName(null);
      SortUtil.sort(names, installed);
    }
    return installed;
  }
  
  public boolean hasCloseCommand() { return true; }
  
  public void activeViewChanged() {} 
}
