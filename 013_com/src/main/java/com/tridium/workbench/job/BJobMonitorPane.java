/*
 * Lists the jobs of every service known to JobMonitor, or of a single service when filterService
 * is set. The list is a scrollable column with a header per service followed by one BJobBar per
 * job. started registers the pane as a job listener and builds the list, and stopped unregisters
 * it. A JOB_CHANGED event is passed to the bar found in barByJob; every other event rebuilds the
 * whole list and, with it, that map.
 */
package com.tridium.workbench.job;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.ui.theme.Theme;

import java.util.HashMap;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.naming.BHost;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;

/**
 * BJobMonitorPane lists the jobs of the monitored
 * job services, grouped by service.
 */
public class BJobMonitorPane
  extends BEdgePane
  implements JobListener
{

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  //region Class
  /**
   * Type of the BJobMonitorPane class.
   */
  public static final Type TYPE = Sys.loadType(BJobMonitorPane.class);



  /**
   * Get the type of this instance.
   */
  public Type getType() { return TYPE; }

  //endregion Class

  //region Constructor
  /**
   * Default constructor.
   */
  public BJobMonitorPane()
  {   
    // One stretched column with no row gap; top alignment keeps a short list at the top of the
    // scroll pane.
    list = new BGridPane(1);
    list.setRowGap(0);
    list.setStretchColumn(0);
    list.setColumnAlign(BHalign.fill);
    list.setValign(BValign.top);
    setCenter(new BScrollPane(list));
  }
  //endregion Constructor

  public void started()
    throws Exception
  {
    super.started();
    // The listener is added before reload, so a structural change made while the list is being
    // built still triggers a later rebuild.
    JobMonitor.get().addListener(this);
    reload();
  }

  public void stopped()
    throws Exception
  {
    super.stopped();
    JobMonitor.get().removeListener(this);
  }

  /**
   * Forward job changes to the matching bar,
   * reload the panel on any other event.
   */
  public void jobEvent(JobEvent e)
  {
    if (e.getId() == JobEvent.JOB_CHANGED)
    {
      // A changed job with no bar in the map is ignored.
      BJobBar bar = (BJobBar)barByJob.get(e.getJob());
      if (bar != null)
        bar.handleComponentEvent(e.getComponentEvent());
    }
    else
    {
      // structural changes
      reload();
    }
  }

  /**
   * Reload panel.
   */
  public void reload()
  {
    // Widgets and the job-to-bar map are cleared together so the map never points at bars that are
    // no longer shown.
    list.removeAll();

    barByJob.clear();
    int bars = 0;

    BJobService[] services = JobMonitor.get().list();
    for (int i=0, l=services.length; i<l; ++i)
    {
      BJobService service = services[i];
      BJob[] jobs = services[i].getJobs();
      // Services with no jobs get no header, and neither does any other service when filterService
      // is set.
      if (jobs.length == 0) continue;

      if ((filterService != null) && (filterService != service)) continue;

      String label;
      // The header reads "<station> on <host>"; if the host or session lookup fails, including
      // when the session is not a BFoxSession, the service's nav ord is shown instead.
      try
      {
        BHost host = service.getHost();
        BFoxSession session = (BFoxSession)service.getSession();
        label = session.getStationName() + " on " + host.getNavDisplayName(null);
      }
      catch (Exception e)
      {
        label = service.getNavOrd().toString();
      }

      BLabel headerLabel = new BLabel(label);
      headerLabel.setFont(Theme.widget().getBoldText());

      BButton closeAllButton = new BButton(new CloseAll(this, this, service));
      closeAllButton.setButtonStyle(BButtonStyle.toolBar);

      BEdgePane edge = new BEdgePane();
      edge.setLeft(headerLabel);
      edge.setRight(closeAllButton);

      BBorderPane headerPane = new BBorderPane(
        edge,
        headerBorder,
        headerInsets);
      headerPane.setFill(Theme.widget().getControlBackground());

      // Headers are named by service index and bars by a counter that runs across all services, so
      // no child name repeats.
      list.add("label" + i, headerPane);

      for (int j=0, m=jobs.length; j<m; ++j)
      {
        BJob job = jobs[j];
        // makeFor does not attach the job, so load is called before the bar is mapped and added.
        BJobBar bar = BJobBar.makeFor(job);
        bar.load(job);
        barByJob.put(job, bar);
        list.add(
          "bar" + bars,
          new BBorderPane(
            bar,
            border,
            insets));
        bars++;
      }
    }
  }


  /**
   * Disposes all jobs of a service that are not running.
   */
  static class CloseAll
    extends Command
  {
    public CloseAll(BJobMonitorPane pane, BWidget owner, BJobService service)
    {
      // Empty label text; the button shows only the close image from getIcon.
      super(owner, "");
      this.pane = pane;
      this.service = service;
    }

    public BImage getIcon()
    {
      return image;
    }

    public CommandArtifact doInvoke()
    {
      // Reads the service's jobs at click time and disposes only those whose state is not running,
      // leaving running jobs in place.
      BJob[] job = service.getJobs();
      for (int i=0; i<job.length; ++i)
      {
        if (!job[i].getJobState().isRunning())
          job[i].dispose();
      }
      return null;
    }

    private final BJobMonitorPane pane;
    BJobService service;
  }

  BGridPane list;  
  HashMap barByJob = new HashMap();
  /**
   * Null lists every service; BJobServiceManager sets it to show one service only.
   */
  BJobService filterService;

  static
  {
    image = BImage.make("module://icons/x16/close.png");
  }

  static BImage image;
  static BBorder headerBorder = BBorder.make("bottom(solid 1 black)");
  static BInsets headerInsets = BInsets.make(5, 5, 5, 5);

  static BBorder border = BBorder.make("bottom(solid 1 #ccc)");
  static BInsets insets = BInsets.make(2, 5, 2, 5);

}
