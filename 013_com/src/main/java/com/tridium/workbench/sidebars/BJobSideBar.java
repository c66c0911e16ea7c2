package com.tridium.workbench.sidebars;

import com.tridium.ui.theme.custom.nss.StyleUtils;
import com.tridium.workbench.job.BJobMonitorPane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.sidebar.BWbSideBar;

/**
 * BJobSideBar hosts a job monitor pane in the side bar.
 */
public class BJobSideBar
  extends BWbSideBar
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Generated type registration.
   */
  public static final Type TYPE = Sys.loadType(BJobSideBar.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BJobSideBar()
  {                        
    BJobMonitorPane pane = new BJobMonitorPane();
    // The style id and the sidebar-body class let theme styles target this pane.
    pane.setStyleId("job-sidebar");
    StyleUtils.addStyleClass(pane, "sidebar-body");
    setContent(pane);
  }

}
