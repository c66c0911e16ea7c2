/*
 * Shows live video for one camera in a workbench view. doLoadValue resolves the camera and at once
 * draws a default layout: a plain player with a loading label above it. It then starts a
 * background thread that calls tryLoadViewAsync to redraw with the PTZ layout. While the view is
 * running, the thread retries each time that call throws UnresolvedException. The UI calls and
 * that thread share videoCamera, viewLoaded, loadingLabel and videoPtzPane, and stopped interrupts
 * the thread.
 */
package com.tridium.videoDriver.ui.playback;

import com.tridium.ui.theme.Theme;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.ui.BVideoPlayer;
import com.tridium.videoDriver.ui.camera.BVideoLayerPane;
import com.tridium.videoDriver.ui.camera.BVideoPtzDialogPane;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.log.Log;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbView;

/**
 * Displays a VideoPlayer for a single {@link BIVideoCamera}.
 */
public class BLiveVideo extends BWbView
{
  /*-
   class BLiveVideo
   {
   properties
   {
   }
   }
   -*/

//region Class, Local and Protected Variables

  ///////////////////////////////////////////////////////////////////////////
  // Class, Local and Protected Variables
  ///////////////////////////////////////////////////////////////////////////

  public final static Type TYPE = Sys.loadType(BLiveVideo.class);

  /**
   * One icon shared by every instance and returned by getIcon.
   */
  private static final BIcon icon = BIcon.std("video.png");

  /**
   * Arguments for drawView: true builds the plain player layout, false builds the PTZ pane layout.
   */
  protected static final boolean DEFAULT_LAYOUT       = true;
  protected static final boolean FULLY_RESOLVED_LAYOUT = false;
  
  /**
   * The current loader thread; loadViewAsync replaces it on each call and stopped interrupts it.
   */
  Thread              loadViewAsyncThread;
  
  /**
   * Set in doLoadValue on the UI side, then read by drawView on the loader thread.
   */
  protected BIVideoCamera videoCamera;
  /**
   * Written by the loader thread and by tryLoadViewAsync; the retry loop ends once it is true.
   */
  protected boolean   viewLoaded;
  /**
   * Replaced by each drawView call, so hideLoadingLabel acts on the label of the most recent
   * layout only.
   */
  protected BLabel    loadingLabel;

  public static final Lexicon LEX = Lexicon.make(BLiveVideo.class);
  
  public static final Log log = Log.getLog("videoDriver.liveVideoView");

  /**
   * Assigned only when drawView builds the non-default layout.
   */
  protected BVideoPtzDialogPane videoPtzPane;
  
//endregion Class, Local and Protected Variables

//region Constructor

  public BLiveVideo()
  {
    init();
  }

  private final void init()
  {
    viewLoaded       = false;
  }

//endregion Constructor

//region Type and Icon

  public Type getType() { return TYPE; }
 
  public BIcon getIcon()
  {
    return icon;
  }

//endregion Type and Icon

//region Overrides

  protected void loadViewAsync()
  {
    // Waits up to 5 seconds for an earlier loader to finish and interrupts it if it is still
    // alive; the new thread starts either way without waiting for the old one to exit.
    if (loadViewAsyncThread != null && loadViewAsyncThread.isAlive())
    {
      try
      {
        loadViewAsyncThread.join(5000);
      }
      catch (InterruptedException e)
      {
        if( log.isTraceOn() )
          log.trace("LiveVideo.UpdateView - Thread interrupted.", e);
      }
      
      if( loadViewAsyncThread.isAlive() )
      {
        loadViewAsyncThread.interrupt();
      }
    }
    
    loadViewAsyncThread = new Thread("LiveVideo.UpdateView")
    {
      public final void run()
      {
        long timeBegin;
        long delta;
        // Target time in milliseconds from the start of one attempt to the start of the next.
        long retryInterval = 16000;

        if( log.isTraceOn() )
          log.trace("LiveVideo.UpdateView - Thread running.");
        
        viewLoaded = false;
        
        // The loop below runs only while the view is running, so the view is started first if
        // needed.
        if( !isRunning() )
        {
          BLiveVideo.this.start();
        }
        
        while( isRunning() && !viewLoaded )
        {
          timeBegin = Clock.ticks();
          try
          {
            // Attempt to re-draw the view.
            if( log.isTraceOn() )
              log.trace("Attempting to re-draw the view.");

            if( log.isTraceOn() )
              log.trace("Attempting to hook up the view.");
            
            // Only an UnresolvedException leads to a retry; tryLoadViewAsync passes it on and
            // catches and logs every other Exception itself, so the label is hidden and the loop
            // ends after one pass in that case.
            tryLoadViewAsync();

            if( log.isTraceOn() )
              log.trace("View is loaded.");
            
            hideLoadingLabel();
            viewLoaded = true;
          }
          catch( UnresolvedException ex )
          {
            if( log.isTraceOn() )
              log.trace("Unable to resolve video camera at this time", ex);
            
            viewLoaded = false;
            
            // Wait out the rest of the retry interval if the attempt failed quickly.
            try
            {
              // Example: an attempt that fails after 1000 ms gives delta 1000, which is under
              // 15000, so the thread sleeps 15000 and the next try begins 16000 after the last
              // began; an attempt that takes 15000 or more is retried at once.
              delta = Clock.ticks() - timeBegin;
              if( delta < 15000 )
              {
                long sleepInterval = retryInterval - delta;
                if( isRunning() )
                {
                  if( log.isTraceOn() )
                    log.trace( new StringBuffer("Will sleep for ").append(sleepInterval)
                                                               .append(" millis and then retry").toString() );
                  // An interrupt during this sleep, from stopped or from a later loadViewAsync,
                  // ends the thread through the catch below.
                  Thread.sleep(sleepInterval);
                }
              }
              else
              {
                if( log.isTraceOn() )
                  log.trace("Will retry immediately");
              }
            }
            catch( InterruptedException exException )
            {
              if( log.isTraceOn() )
                log.trace("LiveVideo.UpdateView - Thread Interrupted");
              return;
            }
          }
          finally
          {
            // Runs after every pass of the loop, so this trace line appears once per attempt, not
            // only when the thread exits.
            if( log.isTraceOn() )
              log.trace("LiveVideo.UpdateView - Thread Finished");
          }
        }
      }
    };
    
    loadViewAsyncThread.start();
  }
  
  /**
   * Swaps the default layout for the full PTZ layout; an UnresolvedException is passed on, other
   * failures are logged only at trace level and are not passed on.
   */
  protected void tryLoadViewAsync()
  {
    try
    {
      // draw the view
      drawView(FULLY_RESOLVED_LAYOUT);                                      
      
      // view is loaded
      viewLoaded = true; 
  
    }
    catch ( UnresolvedException e )
    {
      // Rethrown so the retry loop in loadViewAsync can catch it and schedule another attempt.
      throw e;
    }
    catch ( Exception e )
    {
      if( log.isTraceOn() )
        log.trace("LiveVideo.UpdateView - Exception calling tryLoadViewAsync", e);
    }
  }

  /**
   * Builds a new layer pane on each call; both layouts get a loading layer on top, and the whole
   * pane replaces the view's previous content.
   */
  protected void drawView(final boolean defaultLayout)
  {
    final BVideoLayerPane layerPane = new BVideoLayerPane();
    
    if (defaultLayout)
    {
      final BVideoPlayer videoPlayer = new BVideoPlayer();
      layerPane.add( "borderPane", new BBorderPane(videoPlayer, BBorder.inset, BInsets.NULL) );      
    }
    else
    {
      videoPtzPane = new BVideoPtzDialogPane( this.videoCamera, this, getPanTiltKeepDownInterval( this.videoCamera ), getZoomKeepDownInterval( this.videoCamera ) );
      layerPane.add( "videoPtzPane", videoPtzPane );
    }
    
    final BEdgePane edgePane = new BEdgePane();
    // The image and the text both come from lexicon keys.
    loadingLabel = new BLabel(BImage.make( LEX.getText("VideoMultistreamViewer.Loading.Icon") ), LEX.getText("VideoMultistreamViewer.Loading.Label"));
    loadingLabel.setFont( Theme.label().getLargeBoldFont() );
    edgePane.setCenter( loadingLabel );
    layerPane.add( "loadingPane", edgePane );

    // Replacing the content drops the previous layout, including its loading label.
    setContent( layerPane );
  }
  
  /**
   * Reads moveInterval from the camera's controlTiming struct. It falls back to 1 second when the
   * camera is null or not a component, when a slot is missing, or when a cast fails.
   */
  private final BRelTime getPanTiltKeepDownInterval( BIVideoCamera videoCamera )
  {
    try
    {
      if( videoCamera != null && videoCamera instanceof BComponent )
      {
        BStruct controlTiming = (BStruct) ((BComponent)videoCamera).get( "controlTiming" );
        if( controlTiming != null )
        {
          BRelTime moveInterval = (BRelTime) controlTiming.get( "moveInterval" );
          if( moveInterval != null )
            return moveInterval;
        }
      }
    }
    catch( Exception ex ){}
    
    return BRelTime.makeSeconds(1);
  }
  
  /**
   * Same lookup as the pan/tilt interval but reads zoomInterval, with the same 1 second fallback.
   */
  private final BRelTime getZoomKeepDownInterval( BIVideoCamera videoCamera )
  {
    try
    {
      if( videoCamera != null && videoCamera instanceof BComponent )
      {
        BStruct controlTiming = (BStruct) ((BComponent)videoCamera).get( "controlTiming" );
        if( controlTiming != null )
        {
          BRelTime zoomInterval = (BRelTime) controlTiming.get( "zoomInterval" );
          if( zoomInterval != null )
            return zoomInterval;
        }
      }
    }
    catch( Exception ex ){}
    
    return BRelTime.makeSeconds(1);
  }
  
  protected void hideLoadingLabel()
  {
    try
    {
      // Hides the label and its parent edge pane so the whole loading layer disappears; a null
      // label or a parent that is not a widget is only trace-logged.
      loadingLabel.setVisible( false );
      ((BWidget)loadingLabel.getParent()).setVisible( false );
    }
    catch( Exception ex )
    {
      if( log.isTraceOn() )
        log.trace("LiveVideo.UpdateView - Exception calling hideLoadingLabel()", ex);
    }
  }
  
  
//endregion Overrides

//region doActions

  ///////////////////////////////////////////////////////////////////////////
  // doActions
  ///////////////////////////////////////////////////////////////////////////

  protected void doLoadValue(final BObject viewComponent, final Context cx) throws Exception
  {
    // Any other component is ignored, and no layout is drawn.
    if( viewComponent instanceof BIVideoCamera )
    {
      videoCamera = BVideoPlayback.getVideoSource( (BIVideoCamera)viewComponent );
      // The default layout is drawn synchronously so the view shows something while the loader
      // thread tries the full layout.
      drawView(DEFAULT_LAYOUT);      
      
      loadViewAsync();
    }
  }
  
//endregion doActions

//region Subscriptions

  ///////////////////////////////////////////////////////////////////////////
  // Subscriptions
  ///////////////////////////////////////////////////////////////////////////

  public void stopped() throws Exception
  {
    if( log.isTraceOn() )
      log.trace("Stopped");
    
    super.stopped();
    
    // Only interrupts the loader, which wakes it from its retry sleep; this method does not wait
    // for the thread to end.
    if( loadViewAsyncThread != null && loadViewAsyncThread.isAlive() )
    {
      if( log.isTraceOn() )
        log.trace("Stopping async load thread");
      
      loadViewAsyncThread.interrupt();
    }
  }

//endregion Subscriptions

}
