/*
 * Shows, in a scrolling one-column list, the progress of an RDBMS update job that the pane submits
 * itself when it starts. started() adds the updater to the network under the slot name "updater",
 * submits its update job through the object read back from that slot, keeps the returned job ord,
 * and then removes the updater. reload() rebuilds the whole list from the job services that
 * JobMonitor reports. It shows a header for each service with jobs, and a bar only for the job
 * whose slot path ord matches the stored ord. jobEvent() passes component events to the matching
 * bar through barByJob and answers any other event with a full reload.
 */
package com.tridium.rdb.util;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.job.BJobBar;
import com.tridium.workbench.job.JobEvent;
import com.tridium.workbench.job.JobListener;
import com.tridium.workbench.job.JobMonitor;

import java.util.HashMap;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.rdb.BRdbmsNetwork;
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

public class BJobMonitorPane extends BEdgePane implements JobListener
{  
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BJobMonitorPane.class);  
    /**
     * The grid has no row gap and stretches its one column, so headers and bars fill the width and
     * stack from the top.
     */
    public BJobMonitorPane(BRdbmsUpdater spUpdater, BRdbmsNetwork rdbmsNetwork) 
    {
      updater = spUpdater;
      network = rdbmsNetwork;
      list.setRowGap(0); 
      list.setStretchColumn(0); 
      list.setColumnAlign(BHalign.fill);
      list.setValign(BValign.top);
      
      setCenter(new BScrollPane(list));
    }
    
    public void started() throws Exception
    {
        network.add("updater", updater);
        // The action is invoked on the object read back from the network slot, not on the instance
        // passed to the constructor.
        updater = (BRdbmsUpdater) network.get("updater");
      
        // jobOrd must be set before reload() runs, because reload keeps only the bar whose job
        // slot path ord equals it.
        jobOrd = updater.submitUpdateJob();
        
        network.remove(updater);
      

        super.started();
        // Registered only after the job has been submitted; stopped() removes the listener so the
        // pane gets no events once it is stopped.
        JobMonitor.get().addListener(this);
        reload();
    }
    
    public void stopped() throws Exception
    {
        super.stopped();
        JobMonitor.get().removeListener(this);
    }
    
    
    public void jobEvent(JobEvent event)
    {
        if (event.getId() == 5) // forward component events to the matching bar
        {
            // A job that has no bar, which is any job other than the submitted one, gets null here
            // and its event is dropped.
            BJobBar bar = (BJobBar)barByJob.get(event.getJob());
            if( bar != null )
            {
                bar.handleComponentEvent(event.getComponentEvent());

            }
        }
        else reload(); // otherwise reload everything
    }
    
    public void reload()
    {
        // Both are cleared together so that the bars and map entries from the previous reload do
        // not linger.
        list.removeAll();       
        barByJob.clear();
        
        BJobService[] services = JobMonitor.get().list();
        
        int count = 0;
        for(int i=0; i<services.length; ++i)
        {
            final BJobService service = services[i];
            BJob[] jobs = services[i].getJobs();
            // A service with no jobs gets no header, but a service with jobs gets one even when
            // none of its jobs matches jobOrd.
            if (jobs.length == 0) continue;
            if (filterService != null) 
                if (filterService != service) 
                    continue;
            
            String serviceLabel;
            // If the host or session lookup throws, for example when the session is not a
            // BFoxSession, the header shows the service's nav ord instead.
            try
            {
                BHost host = services[i].getHost();
                BFoxSession foxSession = (BFoxSession)services[i].getSession();
                String hostDisplayName = host.getNavDisplayName(null);
                serviceLabel = foxSession.getStationName() + " on " + hostDisplayName;
            }
            catch(Exception ex)
            {
                serviceLabel = services[i].getNavOrd().toString();
            }
            
            BLabel label = new BLabel(serviceLabel);
            label.setFont(Theme.widget().getBoldText());
            
            BButton closeButton = new BButton(new CloseAll(this, this, service));
            closeButton.setButtonStyle(BButtonStyle.toolBar);
                         
            BEdgePane edge = new BEdgePane();
            edge.setLeft(label);
            edge.setRight(closeButton);
            BBorderPane border = new BBorderPane(edge, headerBorder, headerInsets);
            border.setFill(Theme.widget().getControlBackground());
            // Header keys use the service index and bar keys use a running counter across all
            // services, so child names never clash.
            list.add("label"+i, border);

            for(int j=0; j<jobs.length; ++j)
            {
                BJob job = jobs[j];
                
                // filter out all jobs except the submitted update job
                if (!job.getSlotPathOrd().equals(jobOrd))
                    continue;
                
                BJobBar bar = BJobBar.makeFor(job);

                bar.load(job);
                barByJob.put(job, bar);
                
                border = new BBorderPane(bar, BJobMonitorPane.border, insets);
                list.add("bar"+(count++), border);
            }
        }

       
    }
     
    private BRdbmsUpdater updater;
    private BRdbmsNetwork network;
    private BOrd jobOrd;
    
    static BImage image = BImage.make("module://icons/x16/close.png");
    static BBorder headerBorder = BBorder.make("bottom(solid 1 black)");
    static BInsets headerInsets = BInsets.make(5, 5, 5, 5);
    static BBorder border = BBorder.make("bottom(solid 1 #ccc)");
    static BInsets insets = BInsets.make(2, 5, 2, 5);
    
    static class CloseAll extends Command
    {
        BJobService service;

        public CloseAll(BJobMonitorPane pane, BWidget owner, BJobService service)
        {
            super(owner, "");
            this.service = service; 
        }

        public BImage getIcon() { return BJobMonitorPane.image;  }
        /**
         * Disposes each job of the service that is not running and leaves running jobs in place;
         * returns null, so no artifact is produced.
         */
        public CommandArtifact doInvoke()
        {
            BJob[] jobs = service.getJobs();
            for(int i=0; i<jobs.length; ++i)
                if (!jobs[i].getJobState().isRunning())
                    jobs[i].dispose();
                    
            return null;
        }
    }
    
    BGridPane list = new BGridPane(1);
    /**
     * Maps each shown job to its bar; reload() fills it and jobEvent() reads it.
     */
    HashMap barByJob = new HashMap();
    BJobService filterService;
}
