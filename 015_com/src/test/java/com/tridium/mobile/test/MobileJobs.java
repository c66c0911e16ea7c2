package com.tridium.mobile.test;

import java.util.Arrays;

import javax.baja.mobile.theme.BMobileTheme;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;

import com.tridium.mobile.px.ui.BBasicMobilePane;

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
    // Concrete types only, so an abstract base theme is never instantiated.
    TypeInfo[] infos = Sys.getRegistry().getConcreteTypes(BMobileTheme.TYPE.getTypeInfo());
    String[] lines = new String[infos.length];
    for (int i=0; i<infos.length; ++i)
    {
      BMobileTheme theme = (BMobileTheme)infos[i].getInstance();
      StringBuilder s = new StringBuilder(theme.getType().toString()).append(':');
      // All arguments are null; a theme that answers null prints no ords.
      BOrd[] css = theme.getCssResources(null, null, null);
      for (int j=0; css != null && j<css.length; ++j) s.append(' ').append(css[j]);
      lines[i] = s.toString();
    }
    // Sorted so the line order does not depend on the registry's order.
    Arrays.sort(lines);
    return String.join("\n", lines);
  }

  /** "pane WxH, rows WxH ..." of a mobile pane of two label rows, the first wider than 200. */
  public static String paneSize()
  {
    BBasicMobilePane pane = new BBasicMobilePane();
    // A long text, so this row is the widest one and sets the pane's width.
    pane.add("wide", new BLabel("A label row of the pane that is wider than its floor of two hundred"));
    pane.add("short", new BLabel("Temp"));
    // The preferred sizes of the pane and its rows are read only after this call.
    pane.computePreferredSize();
    StringBuilder s = new StringBuilder("pane ").append(pane.getPreferredWidth()).append('x').append(pane.getPreferredHeight()).append(", rows");
    for (BWidget w : new BWidget[] { (BWidget)pane.get("wide"), (BWidget)pane.get("short") })
      s.append(' ').append(w.getPreferredWidth()).append('x').append(w.getPreferredHeight());
    return s.toString();
  }
}
