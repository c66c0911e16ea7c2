// Stands in for a part this project does not ship (com.tridium.lonworks.ui.device).
package com.tridium.lonworks.ui.device;

import javax.baja.lonworks.BNetworkConfig;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BLocalNvManager is the view of the network variables of a local LonWorks device: each with
 * its network variable index.
 */
public class BLocalNvManager
  extends BWbComponentView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalNvManager.class);

  protected void doLoadValue(BObject value, Context cx)
  {
    BGridPane grid = new BGridPane(2);
    BNetworkConfig[] nvs = (BNetworkConfig[])((BComponent)value).getChildren(BNetworkConfig.class);
    for (int i=0; i<nvs.length; ++i)
    {
      grid.add(null, new BLabel(nvs[i].getName()));
      grid.add(null, new BLabel(String.valueOf(nvs[i].getNvIndex())));
    }
    setContent(grid);
  }
}
