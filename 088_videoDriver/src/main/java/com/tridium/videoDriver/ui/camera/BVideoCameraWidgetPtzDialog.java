/*
 * A non-modal dialog that shows a camera widget's pan/tilt/zoom controls, starting from a
 * placeholder made of an empty video player and a loading label. When the window opens and a
 * widget is set, a background thread asks the widget for the dialog title and its PTZ pane, then
 * swaps the placeholder out of the shared content pane for that PTZ pane. If the camera cannot be
 * resolved yet, it waits and retries until it succeeds, the window is closed, or the dialog
 * component stops running.
 */
package com.tridium.videoDriver.ui.camera;

import com.tridium.ui.theme.Theme;
import com.tridium.videoDriver.VideoDriverLexicon;
import com.tridium.videoDriver.ui.BVideoPlayer;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.log.Log;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;

/**
 * A dialog window that contains a camera's PTZ controls
 * 
 */
public class BVideoCameraWidgetPtzDialog extends BDialog {

 ///////////////////////////////////////////////////////////////
 // Type
 ///////////////////////////////////////////////////////////////

  @Override
  public Type getType(){return TYPE;}
  public static final Type TYPE = Sys.loadType(BVideoCameraWidgetPtzDialog.class);
  
  public static final Log log = Log.getLog("videoDriver.cameraWidget.dialog");
  
  /**
   * Set when the window closes and cleared when it opens; the loading thread checks it before each
   * attempt so it stops retrying once the window is closed.
   */
  protected boolean closed;
  /**
   * Supplies the title and the PTZ pane; stays null with the no-argument constructor, so that
   * dialog never leaves its loading placeholder.
   */
  protected BVideoCameraWidget videoCameraWidget;
  /**
   * Content pane whose children the loading thread replaces.
   */
  protected BVideoLayerPane myWindowContent;

  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////  
  
  private void resetClosed(){this.closed = false;}
  
  
  /**
   * Builds an ownerless dialog with only the loading placeholder.
   */
  @SuppressWarnings("unused")
  public BVideoCameraWidgetPtzDialog()
  { 
    super(null, VideoDriverLexicon.LEX.getText("PanTiltZoom"), false);
    resetClosed();
    draw();
    setBoundsCenteredOnOwner();
  }
  
  public BVideoCameraWidgetPtzDialog(BVideoCameraWidget videoCameraWidget)
  {
    super(videoCameraWidget, VideoDriverLexicon.LEX.getText("PanTiltZoom"), false);
    resetClosed();
    
    this.videoCameraWidget = videoCameraWidget;
    
    draw();
    setBoundsCenteredOnOwner();
    
  }
    
 
  
  
  /**
   * Draw the loading pane
   */
  public void draw()
  {
    myWindowContent = new BVideoLayerPane();
    // Both "videoPane" and "loadingPane" are placeholders that the loading thread later removes.
    myWindowContent.add("videoPane",  new BBorderPane(new BVideoPlayer(), BBorder.inset, BInsets.NULL));
    
    BEdgePane loadingPane = new BEdgePane();
    BLabel loadLabel = new BLabel(BImage.make(VideoDriverLexicon.LEX.getText("VideoMultistreamViewer.Loading.Icon")), VideoDriverLexicon.LEX.getText("VideoMultistreamViewer.Loading.Label"));
    loadLabel.setFont(Theme.label().getLargeBoldFont());
    loadingPane.setCenter(loadLabel);
    myWindowContent.add("loadingPane", loadingPane);
    
    setContent(myWindowContent);
  }
  
  @Override
  public void windowOpened(BWindowEvent e) 
  {
    if(videoCameraWidget != null)
    {
      // Loading runs on its own thread because resolving the camera can fail and be retried with
      // long sleeps.
      initDialogAsync();
    }
    
    closed = false;
  }
  
  @Override
  public void windowClosed(BWindowEvent we)
  {
    closed = true;
    isVisible();
  }
  
  
  
  public void initDialogAsync()
  {
    (new Thread("CameraWidget.InitPtzDialog")
    {
      public final void run()
      {
        if(log.isTraceOn()) log.trace("CameraWidget.InitPtzDialog - Thread running.");

        boolean panelDrawn = false;
        
        // Start the dialog component itself, not this thread
        if(! BVideoCameraWidgetPtzDialog.this.isRunning())
          BVideoCameraWidgetPtzDialog.this.start();
        
        // isRunning() here is the dialog's, not the thread's, since Thread has no such method.
        while(isRunning() && !panelDrawn && !closed)
        {
        	long begin = Clock.ticks();

        	try
        	{
        		if(log.isTraceOn()) log.trace("Updating dialog title.");
        		setTitle(videoCameraWidget.getPtzDialogTitle());
        		
        		// Throws an UnresolvedException if video can not be resolved.
        		if(log.isTraceOn()) log.trace("Attempting to re-draw the view.");
        		BVideoPtzDialogPane newView = videoCameraWidget.getPtzVideoPane();
        		if(log.isTraceOn()) log.trace("Finished re-drawing the view.");
        		
        		if(log.isTraceOn()) log.trace("Updating the dialog contents.");
        		// Removing all children first ensures the placeholder panes do not stay beside the
        		// new PTZ pane.
        		myWindowContent.removeAll();
        		myWindowContent.add("ptzVideoPane",  newView);
        		
        		if(log.isTraceOn()) log.trace("View should be loaded. This thread should finish in a moment.");
        		panelDrawn = true;
        	}
        	catch(UnresolvedException e)
        	{
        		if(log.isTraceOn()) log.trace("Unable to resolve video camera at this time");
        		
        		panelDrawn = false;
        		
        		try
        		{
        			long end = Clock.ticks();
        			long duration = end - begin;

        			// An attempt shorter than 15000 ms is padded so each retry starts about 16000
        			// ms after the last one began; for example, a 1000 ms failure sleeps 15000 ms,
        			// while an attempt of 15000 ms or more retries at once.
        			long sleepMax = 15000;
        			if(duration < sleepMax)
        			{
        				long sleepTime = 16000 - duration;
        				if(log.isTraceOn()) log.trace("Will sleep for "+sleepTime +" millis and then retry");
        				Thread.sleep(sleepTime);
        			}
        			else
        			{
        				if(log.isTraceOn()) log.trace("Will retry immediately");
        			}
        		}
        		catch(InterruptedException ie)
        		{
        			if(log.isTraceOn()) log.trace("CameraWidget.InitPtzDialog - Thread Interrupted");
        			// An interrupt ends the thread for good and leaves the placeholder showing.
        			return;
        		}
        	}
        	finally
        	{
        		// This runs after every attempt, so the trace appears once per retry, not only
        		// when the thread ends.
        		if(log.isTraceOn()) log.trace("Thread finished.");
        	}


        }
      }
    }
    ).start();
  }

  
  
}
