package com.tridium.mobile.test;

import java.util.Arrays;

import javax.baja.mobile.theme.BMobileTheme;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;

/**
 * The job of the mobile part that the build holds, run beneath its module's class loader
 * (ModuleTestHome.run): the themes a mobile web profile offers (the concrete types of
 * mobile:MobileTheme in the registry, as its theme setting's targetType names them), each asked
 * for the style sheets a page of a mobile view links.
 */
public class MobileJobs
{
  /** "type: ord ..." a line for each theme, sorted by type. */
  public static String themes() throws Exception
  {
    TypeInfo[] infos = Sys.getRegistry().getConcreteTypes(BMobileTheme.TYPE.getTypeInfo());
    String[] lines = new String[infos.length];
    for (int i=0; i<infos.length; ++i)
    {
      BMobileTheme theme = (BMobileTheme)infos[i].getInstance();
      StringBuilder s = new StringBuilder(theme.getType().toString()).append(':');
      BOrd[] css = theme.getCssResources(null, null, null);
      for (int j=0; css != null && j<css.length; ++j) s.append(' ').append(css[j]);
      lines[i] = s.toString();
    }
    Arrays.sort(lines);
    return String.join("\n", lines);
  }
}
