package com.tridium.videoDriver.ui.playback;

import com.tridium.videoDriver.VideoDriverLexicon;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.BVideoPlaybackChooser;
import com.tridium.videoDriver.ui.camera.BVideoCameraPickerFE;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.BPermissions;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BVideoPlaybackChooserView is the top level view of video playback. It hosts the camera picker
 * and the playback component and loads the camera chosen in the picker into the playback.
 *
 */
public class BVideoPlaybackChooserView extends BWbComponentView {

  /*-
   class BVideoPlaybackChooserView
   {
   }-*/
  
//  ////////////////////////////////////////////////////////////////
//  // Constants
//  ////////////////////////////////////////////////////////////////

  public static final Action changeCameraSelection = newAction(0, null);
   
  /////////////////////////////////////////////////////////////////
  // Method: changeCameraSelection
  /////////////////////////////////////////////////////////////////

  /**
   * @see com.tridium.videoDriver.ui.playback.BVideoPlaybackChooserView#changeCameraSelection()
   */
  public void changeCameraSelection() { invoke(changeCameraSelection, null, null); }

//  ////////////////////////////////////////////////////////////////
//  // Type
//  ////////////////////////////////////////////////////////////////

  /* This class must be non-abstract. */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoPlaybackChooserView.class);

//  ////////////////////////////////////////////////////////////////
//  // Declarations
//  ////////////////////////////////////////////////////////////////
  protected BVideoCameraPickerFE cameraPicker;
  protected BEdgePane content;
  public static final Log log = Log.getLog("videoDriver.playbackChooserView");
  protected boolean viewLoaded = false;

  protected BVideoPlaybackChooser videoPlaybackChooser;
  protected BVideoPlayback videoPlayback;

//  ////////////////////////////////////////////////////////////////
//  // Constructors
//  ////////////////////////////////////////////////////////////////

  public BVideoPlaybackChooserView() { }
  
  /**
   * Resolves the most recently viewed camera and, if it is a component, leases it for 10 seconds
   * and syncs its space before it is returned.
   */
  protected BIVideoCamera getVideoCameraForInitialLoad()
  {
    BIVideoCamera ovc = resolveVideoCameraForInitialLoad();
    
    if( ovc != null &&  ovc instanceof BComponent )
    {
      // Sync it if it can be synced
      try
      {
        BComponent cmp = (BComponent)ovc;
        cmp.lease(0, 10000);
        cmp.getComponentSpace().sync();
      } 
      catch (Exception e)
      {
        // A failed lease or sync is only printed; the camera is still returned unsynced.
        System.out.println("Unable to sync camera: " + ovc);
      }
    }
    
    return ovc;
  }
  /**
   * Returns null for a null ord, an ord that does not resolve to a BIVideoCamera, or any other
   * exception during resolution; an UnresolvedException is passed on so the caller can retry.
   */
  private final BIVideoCamera resolveVideoCameraForInitialLoad() {
    BOrd videoCameraOrd = this.videoPlaybackChooser.getMostRecentCameraViewed();
    if( videoCameraOrd == null || videoCameraOrd.isNull() ) return null;

    try
    {
      // Resolved relative to the chooser component, so a station-relative ord finds the camera in
      // the chooser's own space.
      BObject component = videoCameraOrd.get( this.videoPlaybackChooser );

      if( component == null || !( component instanceof BIVideoCamera ) ) return null;

      return (BIVideoCamera)component;
    } 
    catch (UnresolvedException ue)
    {
      throw ue;
    }
    // bad ordinal or other resolution problem
    catch (Exception e) 
    { 
      return null;
    }
  }

//  ////////////////////////////////////////////////////////////////
//  // Methods
//  ////////////////////////////////////////////////////////////////
  
  public void doChangeCameraSelection() {
    // The picker yields a bare slot path, which is prefixed with "station:|" to form the ord that
    // is both resolved and stored.
    String newVideoCameraSlotPath = this.cameraPicker.saveSlotPath();

    BOrd newVideoCameraOrd = BOrd.make("station:|" + newVideoCameraSlotPath);
    BObject bObject = newVideoCameraOrd.get(this.videoPlaybackChooser);

    if (bObject != null && bObject instanceof BIVideoCamera && bObject instanceof BObject) {
      // Remember the selected camera; without admin write this goes through the station
      BPermissions pl = this.videoPlaybackChooser.getPermissions( this.getCurrentContext() );
      
      // A user without admin write cannot set the property directly, so the new ord is sent to the
      // station as an fw call; with admin write it is set locally.
      if (!pl.hasAdminWrite()) {
        this.videoPlaybackChooser.getComponentSpace().fw(109, this.videoPlaybackChooser,
            "reflect:setMostRecentViewedRpc", newVideoCameraOrd, null);
      }
      else {
          this.videoPlaybackChooser.setMostRecentCameraViewed(newVideoCameraOrd);
      }
      // The camera is leased and synced before loading, so playback starts from current values; a
      // failure is printed and loading still goes ahead.
      if( bObject instanceof BComponent )
      {
        // Sync it if it can be synced
        try
        {
          BComponent cmp = (BComponent)bObject;
          cmp.lease(0, 10000);
          cmp.getComponentSpace().sync();
        } 
        catch (Exception e)
        {
          System.out.println("Unable to sync camera: " + bObject);
        }
      }
      this.videoPlayback.loadValue(bObject);
    }
  }


  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    // The value must be a BVideoPlaybackChooser; any other type fails this cast and the view does
    // not load.
    videoPlaybackChooser = (BVideoPlaybackChooser) value;

    this.cameraPicker = new BVideoCameraPickerFE(this, this.videoPlaybackChooser);

    BEdgePane controlPane = new BEdgePane();
    controlPane.setLeft( cameraPicker );

    BEdgePane temp = new BEdgePane();
    temp.setTop( controlPane );

    videoPlayback = new BVideoPlayback( cameraPicker, controlPane );
    // Playback first loads null so that it shows no camera until the background loader picks one.
    videoPlayback.loadValue( null );

    temp.setCenter( videoPlayback );

    setContent( temp );
    
    // Must run last: the loader thread reads cameraPicker, videoPlayback and videoPlaybackChooser,
    // which are all assigned above.
    loadViewAsync();
  }

  public void handleComponentEvent(BComponentEvent event)
  {
    // Playback sees each component event before the base view handles it.
    videoPlayback.handleComponentEvent(event);
    super.handleComponentEvent(event);
  }

  public void tryLoadViewAsync() {

    // An UnresolvedException thrown anywhere in this method makes the loader thread retry it in
    // full.
    // Load initial camera first, so a retry does not link the picker again
    BIVideoCamera ovc = getVideoCameraForInitialLoad();

    if (this.videoPlaybackChooser.getMostRecentCameraViewed().isNull()) {
      this.cameraPicker.loadValue(BString.make(VideoDriverLexicon.LEX.getText("VideoPlaybackChooserView.ChooseCameraBox.ChooseCamera") ));
    }
    else {
      String initialValue = this.videoPlaybackChooser.getMostRecentCameraViewed().toString();
      // Strips the 9-character "station:|" so the picker shows the same "slot:..." form it returns
      // in saveSlotPath.
      if (initialValue.startsWith("station:|slot:"))
        initialValue = initialValue.substring(9);
      this.cameraPicker.loadValue(BString.make(initialValue));
    }
    
    // Link is made only after the picker holds its initial value, so that loading does not fire a
    // camera change.
    this.linkTo( this.cameraPicker, 
        BVideoCameraPickerFE.listActionPerformed,
        changeCameraSelection);

    this.videoPlayback.loadValue( (BObject) ovc );

    return;
  }

  protected void loadViewAsync()
  {
    if (log.isTraceOn()) log.trace("loadViewAsync");
    final BVideoPlaybackChooserView view = this;

    // Hooks up the view on a background thread, retrying until it is loaded
    Thread t = new Thread(
        "VideoPlayback.UpdateView")
    {
      // Thread main loop
      public final void run()
      {
        if (log.isTraceOn())log.trace("VideoPlayback.UpdateView - Thread running. isRunning()=" + view.isRunning());
        view.viewLoaded = false;

        if (!view.isRunning())
        {
          view.start();
        }

        // Loops until a load succeeds or the view stops running; only UnresolvedException triggers
        // a retry, and any other exception ends the thread.
        while (view.isRunning() && !view.viewLoaded ) 
        {

          long startTicks = Clock.ticks();
          try
          {
            if (log.isTraceOn()) log.trace("Attempting to hook up the view.");
            view.tryLoadViewAsync();
            if (log.isTraceOn()) log.trace("View is loaded.");
            view.viewLoaded = true;
          } 
          catch (UnresolvedException ue)
          {

            if (log.isTraceOn()) log.trace("Unable to resolve video camera at this time");
            view.viewLoaded = false;
            try
            {
              // Retry about 16 seconds after the attempt started, or at once if it took 15 seconds or more
              long deltaTime = Clock.ticks() - startTicks;
              // Keeps attempts about 16 seconds apart: an attempt that took 4000 ms sleeps 12000
              // ms; one taking 15000 ms or more retries at once.
              if (deltaTime < (15 * 1000L))
              {
                long sleepTime = 16000L - deltaTime;
                if (log.isTraceOn()) log.trace("Will sleep for " + sleepTime + " millis and then retry");
                sleep(sleepTime);
              }
              else {
                if (log.isTraceOn()) log.trace("Will retry immediately");
              }
            } 
            catch (InterruptedException ie)
            { 
              if (log.isTraceOn()) log.trace("LiveVideo.UpdateView - Thread Interrupted");
              // An interrupt during the wait ends the thread with the view still unloaded.
              return;
            }

          }
          finally
          {
            if (log.isTraceOn()) log.trace("LiveVideo.UpdateView - Thread finished");
          }
        } // while
      }
    };

    t.start();
  }

}
