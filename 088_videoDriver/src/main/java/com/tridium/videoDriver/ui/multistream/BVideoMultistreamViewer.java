/*
 * Workbench view for editing a BVideoPlaybackMultistream. The left side lists draggable cameras
 * above choosers for layout, aspect ratio, frame rate, resolution and compression, and the right
 * side shows a layout of video players in up to nine slots. Loading draws the widgets with
 * placeholder players, then a background thread links the choosers to the switchVideoLayout
 * action, builds the real layout and fills the camera list, retrying until it succeeds. Each
 * layout switch resolves the chosen camera ords, and cameras below the same multistream-capable
 * DVR share one multistream pane when two or more are chosen. Every other camera gets its own
 * stream binding. The switch and the per-camera description threads share switcherSynchronizer,
 * and Save copies the choosers and all sixteen camera ords back into the edited component.
 */
package com.tridium.videoDriver.ui.multistream;

import com.tridium.gx.awt.ImageManager;
import com.tridium.nd.BNiagaraStation;
import com.tridium.ui.theme.Theme;
import com.tridium.videoDriver.VideoDriverLexicon;
import com.tridium.videoDriver.camera.BIRemoteVideoCamera;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.BVideoPlaybackMultistream;
import com.tridium.videoDriver.dvr.BIVideoDvr;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoMultistreamAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoMultistreamLayoutTypesEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.ui.BIVideoPlayer;
import com.tridium.videoDriver.ui.BVideoPlayer;
import com.tridium.videoDriver.ui.camera.BVideoLayerPane;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BVideoMultistreamBinding;
import com.tridium.videoDriver.videoStream.BVideoStreamBinding;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.NHyperlinkInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
  * Workbench view that hosts the video multistream viewer.
  */
public class BVideoMultistreamViewer extends BWbComponentView
{
////////////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////////////

  public static final Action switchVideoLayout = newAction(0, null);
  /**
    * Call the doSwitchVideoLayout function when switchVideoLayout event is invoked
    */
  public void switchVideoLayout()  { invoke(switchVideoLayout, null, null); }
  /**
   * Linked from pluginModified in the constructor, so any modification of the view runs
   * doEnableSave and turns the Save button on.
   */
  public static final Action enableSave = newAction(0, null);
   public void enableSave()  { invoke(enableSave, null, null); }

////////////////////////////////////////////////////////////////////////
// Meta Data
////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoMultistreamViewer.class);
  public static final Log log = Log.getLog("videoDriver.multistreamViewer");
  protected static final Lexicon LEX = Lexicon.make(BVideoMultistreamViewer.class);
  /**
   * Used as the list item image when the resolved camera object is not a BComponent.
   */
  protected static final BImage DEFAULT_CAMERA_IMAGE = BImage.make("module://videoDriver/icons/camera.png");
  /**
   * Slot name under which each shared multistream pane receives its BVideoMultistreamBinding at
   * the end of switchVideoLayout.
   */
  public static final String MULTISTREAM_VIDEO_BINDING_PROP = "multistreamVideoBinding";
  /**
   * Shown on each camera list item until its RetrieveListItemThread resolves the camera; the image
   * location is read from the lexicon.
   */
  public static final BImage SMALL_LOADING_ICON = BImage.make(LEX.getText("MultistreamViewer.CameraList.CameraDescription.Loading.Icon"));

////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////

  ListPopulatorThreadGroup listPopulatorThreads = new ListPopulatorThreadGroup();

  /**
   * Sentinel compared by identity in makeVideoPlayerDropPanes. indexMultistreamDvrsToCameras adds
   * it for every ord that does not resolve to a camera, and that slot then gets an empty drop
   * pane.
   */
  protected BIVideoCamera NO_CAMERA = new BNoCamera();

  //widgets
  protected BEdgePane mainLeftPane;
  /**
   * Disabled when the pane is drawn, enabled by doEnableSave, and disabled again after each save.
   */
  protected SaveCommand save;
  protected RefreshCommand refresh;

  /** camera ords, one per viewer slot */
  protected BOrd[] multistreamViewerCameraOrds = new BOrd[16];

  /**
   * Replaced on every layout switch with the map from each shared multistream pane to the binding
   * that points at its DVR. It is read through getMultistreamPanesAndTheirBindings under
   * switcherSynchronizer.
   */
  protected Hashtable multistreamPanesToMultistreamBindings;

  /**
   * Drop panes placed in the current layout, in slot order. They are rebuilt in switchVideoLayout
   * and scanned to copy camera descriptions onto players.
   */
  protected Array dropPanesInUse;
  /**
    * The bottom part of mainLeftPane
    * that holds drop-down choosers
    * (layout, aspect ratio, frame rate, etc)
    */
  protected BPane layoutChooserPane;
  /**
    * The center part of mainLeftPane:
    * a scroll pane that holds the list of draggable cameras.
    */
  protected BPane cameraChooserPane;
  /**
    * The right part of cameraChooserAndMain (split pane)
    */
  protected BEdgePane viewingPane;
  /**
   * Created and loaded in drawLayoutChooserPane even when their row is hidden, because
   * doSaveValue, configureVideoPlayerFromVideoSource and makeMultistreamPane read their values.
   */
  protected BFrozenEnumFE aspectRatioFE,
                          frameRateFE,
                          resolutionFE,
                          compressionFE;
  /**
   * The edited component, set in doLoadValue. It supplies the camera ords, chooser values and
   * permissions, and is the base against which camera ords are resolved.
   */
  protected BVideoPlaybackMultistream videoPlaybackMultistream;
  /**
   * Monitor held by switchVideoLayout and by list item threads while they touch the drop panes, so
   * a description update does not walk a layout that is still being rebuilt.
   */
  public Object switcherSynchronizer = new Object();
  /**
   * Single-column grid holding the heading label and one drag-and-drop item per camera.
   */
  protected BGridPane cameraStackerGrid;
  protected BVideoMultistreamCameraChooserList videoCameraMultistreamChooserList;
  /**
    * Pop-up FE used to choose a layout for this viewer.
    * Fires on pluginModified event.
    * When pluginModified fires, the doSwitchVideoLayout() method is run.
    * (See switchVideoLayout action).
    */
  protected BWbFieldEditor videoLayoutChooserFE;
  /**
   * Root content of the view: mainLeftPane is on the left and viewingPane on the right.
   */
  protected BVideoSplitPaneSizerPane cameraChooserAndMain;

////////////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////////////

  public BVideoMultistreamViewer()
  {
    // Any modification of the view fires enableSave, so the Save button becomes active on the
    // first change.
    linkTo(this,
           pluginModified,
           enableSave);

  }

  /**
   * Draws the viewer for the loaded BVideoPlaybackMultistream and starts
   * hooking up the layout in the background.
   */
  protected void doLoadValue(BObject obj, Context cx) throws Exception
  {
    if (log.isTraceOn()) log.trace("Do load value");
    super.doLoadValue(obj, cx);
    this.videoPlaybackMultistream = (BVideoPlaybackMultistream)obj;
    // Drawing must come first, because loadViewAsync links the field editors created here and
    // replaces the placeholder layout that was set into viewingPane.
    drawView();
    loadViewAsync();
  }

  /**
   * Builds the widgets and makes them the content of this view.
   */
  private final void drawView()
  {
    drawMultistreamViewer();
    // setContent needs cameraChooserAndMain, which drawMultistreamViewer has just built.
    setContent(cameraChooserAndMain);
  }

  /**
   * Hooks up the field editors, loads the layout and fills the camera list
   * on a background thread.
   *
   * The attempt is repeated until it succeeds or the view stops running.
   * After a failed attempt that took less than 15 seconds, the thread waits
   * until about 16 seconds have passed since the attempt began; otherwise it
   * retries immediately.
   */
  private final void loadViewAsync()
   {
    if (log.isTraceOn())
    {
      log.trace("loadViewAsync");
    }

    // Runs the retry loop off the caller's thread, so doLoadValue returns while camera ords are
    // still being resolved.
    Thread updateView = new Thread("VideoMultistreamViewer.UpdateView") { // start waiting for stuff to be resolved:

      final BVideoMultistreamViewer viewer = BVideoMultistreamViewer.this;
      public final void run()
      {
        if (log.isTraceOn())
          log.trace("VideoPlayback.UpdateView - Thread running. isRunning()=" + viewer.isRunning());
        boolean resourcesResolved = false;

        // The loop below runs only while the view is running, so the view is started here if it is
        // not running yet.
        if (!viewer.isRunning()) {
          viewer.start();
        }
        // Each pass tries the whole hookup. Any exception, including the BajaRuntimeException that
        // doSwitchVideoLayout throws, marks the attempt as failed and leads to a wait or an
        // immediate retry.
        while (viewer.isRunning() && !resourcesResolved)
        {
          long beginAttemptTicks = Clock.ticks();
          try
          {
            if (log.isTraceOn()) log.trace("Attempting to hook up the view.");
            viewer.tryLoadViewAsync();
            viewer.fillCameraChooserPane();
            // Set only after both the layout switch and the camera list fill returned without
            // throwing.
            resourcesResolved = true;
            if (log.isTraceOn()) log.trace("View is loaded.");
          } catch(Exception e) {
            if (log.isTraceOn()) log.trace("Unable to resolve video camera at this time");
            resourcesResolved = false;
            try
            {
              // Elapsed milliseconds of the failed attempt, used to space attempt starts about 16
              // seconds apart.
              long aLongTime = Clock.ticks() - beginAttemptTicks;
              long delta = 1000;
              if (aLongTime < 15000)
              {
                // For example, an attempt that failed after 4000 ms sleeps 15000 + 1000 - 4000 =
                // 12000 ms. An attempt that took 15000 ms or more retries at once.
                long sleepTime = 15000 + delta - aLongTime;
                if (log.isTraceOn()) log.trace("Will sleep for " + sleepTime + " millis and then retry");
                Thread.sleep(sleepTime);
              }
              else
              {
                // the failed attempt already took a long time, so retry immediately
                if (log.isTraceOn()) log.trace("Will retry immediately");
              }
            }
            catch(InterruptedException ie)
            {
              if (log.isTraceOn())
              {
                log.trace("LiveVideo.UpdateView - Thread Interrupted");
              }
              // An interrupt ends the thread with no further attempts, leaving the view as it was
              // last drawn.
              break;
            }
          }finally{
            // Runs after every attempt, whether it succeeded or failed, so this trace appears once
            // per pass of the loop.
            if (log.isTraceOn()) log.trace("LiveVideo.UpdateView - Thread finished");
          }
        }
      }
    };
    updateView.start();
  }

  /**
   * Attempts to hook up (and syncronize) the model and view aspects of the widget.
   * If this method throws an exception, then the caller should try again.
   */
  private final void tryLoadViewAsync()
  {
    // Linking the choosers to switchVideoLayout makes each later change in them rebuild the
    // layout. These links are made again on every retry.
    linkTo(aspectRatioFE,        BFrozenEnumFE.setModified, switchVideoLayout);
    linkTo(frameRateFE,          BFrozenEnumFE.setModified, switchVideoLayout);
    linkTo(resolutionFE,         BFrozenEnumFE.setModified, switchVideoLayout);
    linkTo(compressionFE,        BFrozenEnumFE.setModified, switchVideoLayout);
    linkTo(videoLayoutChooserFE, BVideoMultistreamLayoutTypesEnumFE.pluginModified, switchVideoLayout);
    try
    {
      // The initial switch runs between lockModifiedState and unlockModifiedState. The finally
      // releases the lock even when the switch throws and the thread goes on to retry.
      lockModifiedState();
      doSwitchVideoLayout();
    }
    finally
    {
      unlockModifiedState();
    }
  }

 /**
   * Loads camera Ords from the underlying BVideoPlaybackMultistream.
   */
  public void loadCamerOrds()
  {
    // Fills all 16 slots in camera order, so index 0 holds camera 1. Layouts read only the first 1
    // to 9 entries, and doSaveValue writes all 16 back.
    multistreamViewerCameraOrds[0] = videoPlaybackMultistream.getCamera1();
    multistreamViewerCameraOrds[1] = videoPlaybackMultistream.getCamera2();
    multistreamViewerCameraOrds[2] = videoPlaybackMultistream.getCamera3();
    multistreamViewerCameraOrds[3] = videoPlaybackMultistream.getCamera4();
    multistreamViewerCameraOrds[4] = videoPlaybackMultistream.getCamera5();
    multistreamViewerCameraOrds[5] = videoPlaybackMultistream.getCamera6();
    multistreamViewerCameraOrds[6] = videoPlaybackMultistream.getCamera7();
    multistreamViewerCameraOrds[7] = videoPlaybackMultistream.getCamera8();
    multistreamViewerCameraOrds[8] = videoPlaybackMultistream.getCamera9();
    multistreamViewerCameraOrds[9] = videoPlaybackMultistream.getCamera10();
    multistreamViewerCameraOrds[10] = videoPlaybackMultistream.getCamera11();
    multistreamViewerCameraOrds[11] = videoPlaybackMultistream.getCamera12();
    multistreamViewerCameraOrds[12] = videoPlaybackMultistream.getCamera13();
    multistreamViewerCameraOrds[13] = videoPlaybackMultistream.getCamera14();
    multistreamViewerCameraOrds[14] = videoPlaybackMultistream.getCamera15();
    multistreamViewerCameraOrds[15] = videoPlaybackMultistream.getCamera16();
  }

  /**
   * Draw Video Main Pane
   *
   * Step 1: load the camera ords
   * Step 2: draw Camera Chooser Pane
   * Step 3: draw Layout Chooser Pane (with Save and Refresh buttons)
   * Step 4: put both in the left pane
   * Step 5: draw the Viewing Pane on the right
   * Step 6: tie the Viewing Pane to the choosers
   */
  public void drawMultistreamViewer()
  {
    // Step 1: the ords must be loaded before getDefaultLayoutPane and later layout switches read
    // them.
    loadCamerOrds();
    /** Step 2 */
    drawCameraChooserPane();
    /** Step 3 */
    drawLayoutChooserPane();
    /** Step 4 */
    this.mainLeftPane = new BEdgePane();
    mainLeftPane.setCenter(cameraChooserPane);
    mainLeftPane.setBottom(layoutChooserPane);
    /**
      * Split pane: camera chooser on left and viewing pane on right.
      */
    this.cameraChooserAndMain = new BVideoSplitPaneSizerPane(BOrientation.horizontal);
    cameraChooserAndMain.setWidget1(mainLeftPane);
    /** Step 5 */
    viewingPane = new BEdgePane();
    // The default layout pane holds loading placeholders in every slot until the background
    // thread's first switchVideoLayout replaces it.
    viewingPane.setCenter(getDefaultLayoutPane());
    cameraChooserAndMain.setWidget2(viewingPane);
    /** Step 6 */
    linkTo(frameRateFE,          BFrozenEnumFE.setModified, switchVideoLayout);
    linkTo(resolutionFE,         BFrozenEnumFE.setModified, switchVideoLayout);
    linkTo(compressionFE,        BFrozenEnumFE.setModified, switchVideoLayout);
    linkTo(videoLayoutChooserFE, BVideoMultistreamLayoutTypesEnumFE.pluginModified, switchVideoLayout);
  }

  /**
    * Copies the chooser selections and the camera ords
    * into the BVideoPlaybackMultistream before saving.
    */
  protected BObject doSaveValue(BObject inObject, Context cx) throws CannotSaveException, Exception
  {
	/** Get the selection from the drop-down
      * and set the value of videoPlaybackMultistream.layout
      * to that value */
    videoPlaybackMultistream.setLayout((BFrozenEnum)videoLayoutChooserFE.saveValue());
    // saveValue on each chooser returns its current enum, which is cast to the type that the
    // matching setter expects.
    videoPlaybackMultistream.setAspectRatio((BVideoMultistreamAspectRatioEnum)aspectRatioFE.saveValue());
    videoPlaybackMultistream.setFrameRate((BVideoFrameRateEnum)frameRateFE.saveValue());
    videoPlaybackMultistream.setResolution((BVideoResolutionEnum)resolutionFE.saveValue());
    videoPlaybackMultistream.setCompression((BVideoCompressionEnum)compressionFE.saveValue());

    // Writes back all 16 ords, including any changed through updateCameraOrd and those that the
    // current layout does not show.
    videoPlaybackMultistream.setCamera1(multistreamViewerCameraOrds[0]);
    videoPlaybackMultistream.setCamera2(multistreamViewerCameraOrds[1]);
    videoPlaybackMultistream.setCamera3(multistreamViewerCameraOrds[2]);
    videoPlaybackMultistream.setCamera4(multistreamViewerCameraOrds[3]);
    videoPlaybackMultistream.setCamera5(multistreamViewerCameraOrds[4]);
    videoPlaybackMultistream.setCamera6(multistreamViewerCameraOrds[5]);
    videoPlaybackMultistream.setCamera7(multistreamViewerCameraOrds[6]);
    videoPlaybackMultistream.setCamera8(multistreamViewerCameraOrds[7]);
    videoPlaybackMultistream.setCamera9(multistreamViewerCameraOrds[8]);
    videoPlaybackMultistream.setCamera10(multistreamViewerCameraOrds[9]);
    videoPlaybackMultistream.setCamera11(multistreamViewerCameraOrds[10]);
    videoPlaybackMultistream.setCamera12(multistreamViewerCameraOrds[11]);
    videoPlaybackMultistream.setCamera13(multistreamViewerCameraOrds[12]);
    videoPlaybackMultistream.setCamera14(multistreamViewerCameraOrds[13]);
    videoPlaybackMultistream.setCamera15(multistreamViewerCameraOrds[14]);
    videoPlaybackMultistream.setCamera16(multistreamViewerCameraOrds[15]);

    // The component has been updated in place; the superclass then completes the save.
    return super.doSaveValue(inObject, cx);
  }

  /**
   * Takes a slot index from 0 to 15. The view is marked modified before the ord is stored, which
   * makes Save active.
   */
  public void updateCameraOrd(int index, BOrd ord)
  {
    doSetModified();
    multistreamViewerCameraOrds[index] = ord;
  }

  /**
   * Overridable factory for the layout chooser. The returned editor must yield a
   * BVideoMultistreamLayoutTypesEnum from saveValue, because doSwitchVideoLayout and
   * getDefaultLayoutPane cast it.
   */
  protected BWbFieldEditor getLayoutChooserFE()
  {
    return new BVideoMultistreamLayoutTypesEnumFE();
  }

  protected void drawLayoutChooserPane()
  {
    videoLayoutChooserFE = getLayoutChooserFE();
    aspectRatioFE = new BFrozenEnumFE();
    frameRateFE = new BFrozenEnumFE();
    resolutionFE = new BFrozenEnumFE();
    compressionFE = new BFrozenEnumFE();
    save = new SaveCommand();
    refresh = new RefreshCommand();
    // Two columns hold label and editor pairs. Only the choosers that the component's hide flags
    // leave visible get a row.
    BGridPane layoutChooserGrid = new BGridPane(2);
    layoutChooserGrid.setColumnAlign(BHalign.left);
    layoutChooserGrid.setHalign(BHalign.left);

    if (!videoPlaybackMultistream.getHideAspectRatio())
    {
      layoutChooserGrid.add("chooseAspectRatio", new BLabel(LEX.getText("VideoMultistreamViewer.ChooseAspectRatio")));
      layoutChooserGrid.add("aspectRatioChoice", aspectRatioFE);
    }

    if (!videoPlaybackMultistream.getHideFrameRate())
    {
      layoutChooserGrid.add("chooseFrameRate", new BLabel(LEX.getText("VideoMultistreamViewer.ChooseFrameRate")));
      layoutChooserGrid.add("frameRateChoice", frameRateFE);
    }

    if (!videoPlaybackMultistream.getHideResolution())
    {
      layoutChooserGrid.add("chooseResolution", new BLabel(LEX.getText("VideoMultistreamViewer.ChooseResolution")));
      layoutChooserGrid.add("resolutionChoice", resolutionFE);
    }

    if (!videoPlaybackMultistream.getHideCompression())
    {
      layoutChooserGrid.add("chooseCompression", new BLabel(LEX.getText("VideoMultistreamViewer.ChooseCompression")));
      layoutChooserGrid.add("compressionChoice", compressionFE);
    }

	if (!videoPlaybackMultistream.getHideLayout())
    {
      layoutChooserGrid.add("chooseLayout", new BLabel(LEX.getText("VideoMultistreamViewer.ChooseLayout")));
      layoutChooserGrid.add("layoutChoice", videoLayoutChooserFE);
    }

    // The two null widgets fill one empty row so that the Save and Refresh buttons share the row
    // below, each with a top inset of 15.
    layoutChooserGrid.add("empty1", new BNullWidget());
    layoutChooserGrid.add("empty2", new BNullWidget());
    // Save starts disabled and is enabled by doEnableSave once the view is modified.
    save.setEnabled(false);
    layoutChooserGrid.add("saveButton", new BBorderPane(new BButton(save),
                                                        BInsets.make(15, 0, 0, 0)));
    layoutChooserGrid.add("refreshButton", new BBorderPane(new BButton(refresh),
                                                           BInsets.make(15, 0, 0, 0)));

    // Values are loaded after all editors are built, whether or not they are shown.
    videoLayoutChooserFE.loadValue(videoPlaybackMultistream.getLayout());
    aspectRatioFE.loadValue(videoPlaybackMultistream.getAspectRatio());
    frameRateFE.loadValue(videoPlaybackMultistream.getFrameRate());
    resolutionFE.loadValue(videoPlaybackMultistream.getResolution());
    compressionFE.loadValue(videoPlaybackMultistream.getCompression());

    // disable widgets for users without admin write permission
    if (!videoPlaybackMultistream.getPermissions(getCurrentContext()).hasAdminWrite())
    {
      // Users without admin write on the component still see every chooser but cannot change it.
      videoLayoutChooserFE.setEnabled(false);
      aspectRatioFE.setEnabled(false);
      frameRateFE.setEnabled(false);
      resolutionFE.setEnabled(false);
      compressionFE.setEnabled(false);
    }

    layoutChooserPane = new BBorderPane(layoutChooserGrid);
  } // drawLayoutChooserPane

  /**
   * Adds one drag-and-drop item per ord to the grid, each with a loading icon and text. It then
   * starts a RetrieveListItemThread per item to fill in the real description and image.
   */
  protected void populateList(BOrdList ords, BGridPane cameraStackerGrid) throws InterruptedException
  {//creates stand-alone camera widgets, not video player or stream camera
    /**
     * Since this can be a slow process,
     * stop any existing list populations before starting the new population.
     */
    listPopulatorThreads.stopAll();

    // Item names use the list index, so camera0, camera1 and so on stay unique within one
    // population.
    for (int ords_i=0; ords_i<ords.size() ; ords_i++)
    {
      int index = ords_i;
      BOrd ord = ords.get(index);
      // This resolve runs on the calling thread, and its result only feeds the loading text.
      BObject cameraObject = ord.get(this.videoPlaybackMultistream);
      // The constructor flag is true when the user lacks admin write on the component.
      BVideoMultistreamDragAndDropCamera dragAndDropItem = new BVideoMultistreamDragAndDropCamera(!videoPlaybackMultistream.getPermissions(getCurrentContext()).hasAdminWrite());
      dragAndDropItem.setVideoCameraChooserList(videoCameraMultistreamChooserList);
      dragAndDropItem.setCameraOrd(ord);
      boolean isLoading = true;
      dragAndDropItem.setImage(SMALL_LOADING_ICON);
      dragAndDropItem.setText(getDefaultCameraDragAndDropDescription(cameraObject, isLoading));
      cameraStackerGrid.add("camera" + index, dragAndDropItem);

      // resolves the camera in the background and updates the list item
      new RetrieveListItemThread(ord, dragAndDropItem).start();
    }
  }

  /**
   * Draws the scrollable list of cameras that can be dragged
   * onto the viewing pane.
   */
  protected void drawCameraChooserPane()
  {
    // The chooser list wraps the grid, and items added later by populateList go into
    // cameraStackerGrid.
    this.videoCameraMultistreamChooserList = new BVideoMultistreamCameraChooserList();
    this.cameraStackerGrid = new BGridPane(1);
    cameraStackerGrid.setValign(BValign.top);
    cameraStackerGrid.setHalign(BHalign.left);

    BLabel draggableCamerasHeading;
    // The heading font keeps the name and size of the theme's bold label font.
    BFont baseFont = Theme.label().getBoldText();
    BFont boldFont = BFont.make(baseFont.getName(), baseFont.getSize(), 5);
    draggableCamerasHeading = new BLabel(VideoDriverLexicon.LEX.getText("VideoMultistreamViewer.DraggableCameras"));
    draggableCamerasHeading.setFont(boldFont);
    cameraStackerGrid.add("heading", draggableCamerasHeading);

    this.videoCameraMultistreamChooserList.setContent(cameraStackerGrid);
    BBorderPane frame = new BBorderPane(videoCameraMultistreamChooserList);
    // The scroll pane keeps a long camera list reachable inside the left pane.
    cameraChooserPane = new BScrollPane(frame);

  }

  /**
   * The agent that populates the cameraChooserPane with the cameras that
   * are drop-able ( as compared to VideoPlayers )
   */
  protected void fillCameraChooserPane()
  {
    try
    {
    	// Users without admin write get the camera list from the station through fw, called with
    	// the reflect:getAllCamerasUsingCacheRPC argument, and the result is cast to BOrdList.
    	// Users with admin write read getAllCamerasUsingCache directly.
    	if (!videoPlaybackMultistream.getPermissions(getCurrentContext()).hasAdminWrite())
            {
              // without admin write, ask the station for the list
              Object cacheObject = videoPlaybackMultistream.getComponentSpace().fw(109, this.videoPlaybackMultistream, "reflect:getAllCamerasUsingCacheRPC", null, null);
             this.populateList((BOrdList)cacheObject, cameraStackerGrid);
            }
            else
            {
              this.populateList(videoPlaybackMultistream.getAllCamerasUsingCache(), cameraStackerGrid);
            }
    }catch(InterruptedException e)
    {
      // An interrupt while stopping earlier populators ends this fill with only a trace. Because
      // nothing is rethrown, the retry loop still counts the call as successful.
      if (log.isTraceOn()) log.trace("Interrupted while populating list");
    } catch(Exception e)
    {
      // Other failures are logged and also swallowed, so loadViewAsync does not retry the list.
      log.error("ERROR in reading the list of cameras, ", e);
    }
  }

  /**
   * A class that populates an item in an a List Pane.
   * Specifically, it does this by:
   * 1. Resolving the ord path string to a BObject in the station
   * 2. Retrieving the description from the BObject and putting it
   * in the Label part of the widget for that item.
   */
  public class RetrieveListItemThread extends Thread
  {
    /**
     * Outer view reference, used for its running state, the edited component, switcherSynchronizer
     * and the drop panes.
     */
    final BVideoMultistreamViewer viewer = BVideoMultistreamViewer.this;
    BOrd cameraOrd;
    BVideoMultistreamDragAndDropCamera cameraDragAndDropWidget;
    /**
     * Cleared by pleaseStop from ListPopulatorThreadGroup.stopAll, and by run itself after its
     * first pass.
     */
    boolean running;

    /**
     * Registers itself with the outer view's listPopulatorThreads at construction, so a later
     * populateList can ask it to stop.
     */
    public RetrieveListItemThread(BOrd inCameraOrd, BVideoMultistreamDragAndDropCamera inCameraDragAndDropWidget)
    {
      super("MultistreamViewer.RetrieveListItem");
      this.cameraOrd = inCameraOrd;
      this.cameraDragAndDropWidget = inCameraDragAndDropWidget;
      this.running = true;
      viewer.listPopulatorThreads.add(this);
    }

    /**
     * Only sets the flag. run checks it before resolving and before updating the viewing pane.
     */
    public void pleaseStop()
    {
      this.running = false;
    }

    public void run()
    {
      BObject cameraObject = null;
      try
      {
        // The finally below always clears running, so the body runs at most once. The while only
        // guards the start against a stopped view or an earlier pleaseStop.
        while((viewer.isRunning()) && running)
        {
          // Resolving against the edited component happens here, off the thread that built the
          // list.
          cameraObject = this.cameraOrd.get(viewer.videoPlaybackMultistream);
          try
          {
            // Throws IllegalStateException when the object is not a BIVideoCamera, and the catch
            // below turns that into the error icon.
            String description = getCameraDragAndDropDescription(cameraObject);
            cameraDragAndDropWidget.setText(description);
            BImage image = getCameraDragAndDropImage(cameraObject);
            cameraDragAndDropWidget.setImage(image);

            // Update description corresponding to image/videoplayer in viewing pane (if being viewed)
            if ((viewer.isRunning()) && running)
            {
              // Cleared before entering the lock so that the loop ends after this pass.
              this.running = false;
              synchronized (viewer.switcherSynchronizer)
              {
                if (log.isTraceOn()) log.trace(description + ":Entered synchronized(switcherSynhronizer) block");

                // Player bindings may hold the ord with or without the station:| prefix, so both
                // forms are compared. For example, slot:/Cams/A also matches
                // station:|slot:/Cams/A.
                BOrd viewerStyleCameraOrd = BOrd.make("station:|" + cameraOrd);
                if (log.isTraceOn()) log.trace(description + ":stationCameraOrd=" + viewerStyleCameraOrd + " cameraOrd=" + cameraOrd);

                // Read under the same monitor that this thread already holds.
                Array dropPanesInUse = viewer.getDropPanesInUse();
                BVideoMultistreamCameraDropPane pane = null;
                if (log.isTraceOn()) log.trace(description + ":Preparing to iterate over drop panes in use.");
                Iterator dropPanesInUseIterator = dropPanesInUse.iterator();
                while(dropPanesInUseIterator.hasNext())
                {
                  pane = (BVideoMultistreamCameraDropPane)dropPanesInUseIterator.next();
                  if (pane != null)
                  {
                    BVideoStreamBinding videoPlayerBinding = pane.findVideoPlayerBinding();
                    if (videoPlayerBinding != null)
                    {
                      BOrd videoPlayerBindingOrd = videoPlayerBinding.getOrd();
                      if (
                        ((videoPlayerBindingOrd != null) && (videoPlayerBindingOrd.equals(cameraOrd))) ||
                                                             videoPlayerBindingOrd.equals(viewerStyleCameraOrd)
                         )
                      {
                        // Every in-use pane whose player is bound to this camera gets the list
                        // description, so a camera shown in two slots is updated in both.
                        BVideoPlayer player = pane.findVideoPlayer();
                        player.setCameraDescription(description);
                      }
                    }
                  }
                }
              }
            }
          }
          catch(RuntimeException e)
          {
            // show the camera as unavailable
            cameraDragAndDropWidget.setImage(BImage.make(BIcon.make(BOrd.make("module://icons/x16/error.png"))));
            // The fallback text uses the non-loading key, naming the camera as unavailable.
            // cameraObject may still be null if the resolve itself threw.
            cameraDragAndDropWidget.setText(getDefaultCameraDragAndDropDescription(cameraObject, false));
            if (log.isTraceOn()) log.trace("Exception setting text of a list item.\n>> Ord = " + cameraOrd + "\n>> Exception = " + e, e);
          }
          finally
          {
            this.running = false;
          }
        }
      }finally
      {
        if (log.isTraceOn()) log.trace("List populator thread stopped. Ord = " + cameraOrd);
      }
    }
  }

  /**
    * This method gets the description for the drag-able cameras
    * with consideration to their implementation of the BIVideoCamera interface.
    */
  public static String getDefaultCameraDragAndDropDescription(Object cameraObject, boolean isLoading)
  {
    String returnValue = null;
    // Remote cameras are leased and synced first so that their station and display name can be
    // read. A sync failure is printed and the method continues.
    if ((cameraObject instanceof BIRemoteVideoCamera))
    {
      BComponent component = (BComponent)cameraObject;
      try
      {
        // Leases the component with depth Integer.MAX_VALUE for 10000 ms before syncing its
        // component space.
        component.lease(Integer.MAX_VALUE, 10000);
        component.getComponentSpace().sync();
      } catch(Exception e)
      {
        System.out.println("Unable to sync camera: " + cameraObject);
      }
      BNiagaraStation station = ((BIRemoteVideoCamera)cameraObject).getNiagaraStation();
      if (station != null)
      {
        // When a station is found, the text names the station and the camera's display name, using
        // a loading key or an offline key.
        String key = (isLoading) ? "MultistreamViewer.CameraList.RemoteCamera.Loading": "MultistreamViewer.CameraList.RemoteCamera.Offline";
        return LEX.getText(key, new Object[] { station.getStationName(),
                                               component.getDisplayName(null)
         });
      }
      else
      {
        if (log.isTraceOn()) log.trace("Unable to resolve the BNiagaraStation for the BNiagaraCameraPoint");
      }
    }
    // Otherwise the message parameter is the component's slot name, or the object itself when it
    // is not a component, with a loading key or an unavailable key.
    Object paramater = cameraObject;
    if (cameraObject instanceof BComponent)
    {
      paramater = ((BComponent) cameraObject).getName();
    }
    String key = (isLoading) ? "MultistreamViewer.CameraList.CameraDescription.Loading.Label" : "MultistreamViewer.CameraList.CameraDescription.Unavailable.Label";
    returnValue = VideoDriverLexicon.getLexString(key, paramater);
    return returnValue;
  }
  public static String getCameraDragAndDropDescription(BObject cameraObject)
  {
    String returnValue = null;
    // Only BIVideoCamera objects are accepted; anything else, including null, throws
    // IllegalStateException.
    if (cameraObject instanceof BIVideoCamera)
    {
      if (cameraObject instanceof BComponent)
      {
        BComponent component = (BComponent)cameraObject;
        try
        {
          component.lease(Integer.MAX_VALUE, 10000);
          component.getComponentSpace().sync();
        } catch(Exception e)
        {
          System.out.println("Unable to sync camera: " + cameraObject);
        }
      }
      returnValue = ((BIVideoCamera)cameraObject).getCameraDescription();
    }
    else
    {
      throw new IllegalStateException("Unrecognized cameraObject: " + cameraObject + ". Expected it to be an instance of BIVideoCamera.");
    }
    return returnValue;
  }

  /**
   * Returns the component's own icon, or DEFAULT_CAMERA_IMAGE for non-components and for null.
   */
  public static BImage getCameraDragAndDropImage(BObject cameraObject)
  {
    BImage image;
    if (cameraObject instanceof BComponent)
    {
      image = BImage.make(((BComponent) cameraObject).getIcon());
    }
    else
    {
      image = DEFAULT_CAMERA_IMAGE;
    }
    return image;
  }

  /**
   * Pairs a component with the slot path and ord used to reach it, which is the state the ancestor
   * searches below walk with.
   */
  static class ComponentAndSlotPath
  {
    BComponent c;
    SlotPath sp;
    BOrd spOrd;

    ComponentAndSlotPath(BComponent inC, SlotPath inSp, BOrd inSpOrd)
    {
      this.c = inC;
      this.sp = inSp;
      this.spOrd = inSpOrd;
      // When no slot path is given, it is derived from the slot query of the ord.
      if (sp == null)
      {
        this.sp = resolveSlotPath(inC, inSpOrd);
      }
    }
    ComponentAndSlotPath(BComponent inC, BOrd inCamOrd)
    {
      // Resolves the slot path up front from the ord.
      this(inC, resolveSlotPath(inC, inCamOrd), inCamOrd);
    }
  }

  /**
    * Searches up the tree from a given start point until a component
    * that is an instance of clazz is found.
    */
  public static ComponentAndSlotPath resolveAncestorComponent(ComponentAndSlotPath startPoint, Class clazz)
  {
    // A null input, as returned by a failed parent lookup, ends the search with null.
    if (startPoint == null) return null;

    // The start component is tested first, so a match there returns the start point unchanged.
    // Subclasses and implementers of clazz also match.
    if (clazz.isAssignableFrom(startPoint.c.getClass()))
    {
      return startPoint;
    }else
    {
      // Recurses one component level up per call until a match is found or the walk runs out of
      // parents.
      return resolveAncestorComponent(resolveParentComponent(startPoint), clazz);
    }
  }

  /**
    * Searches up the tree from a given start point until a component
    * whose class name matches className is found.
    */
  public static ComponentAndSlotPath resolveAncestorComponent(ComponentAndSlotPath startPoint, String className)
  {
    // A null input ends the search with null, as in the Class overload.
    if (startPoint == null) return null;

    String startPointClassName = startPoint.c.getClass().getName();
    // Only an exact runtime class name matches; subclasses do not.
    if (className.equals(startPointClassName))
    {
      return startPoint;
    }else
    {
      return resolveAncestorComponent(resolveParentComponent(startPoint), className);
    }
  }

  private static final SlotPath resolveSlotPath(BComponent origin, BOrd camOrd)
  {
    // Takes the body of the first slot query among the resolved ord's queries. For example, a
    // resolved station:|slot:/Video/Cam1 yields the path /Video/Cam1.
    OrdQuery[] ordQueries = camOrd.resolve(origin).getOrdQueries();
    String slotPath = null;
    for(int i=0; i<ordQueries.length && (slotPath == null); i++)
    {
      OrdQuery ordQuery = ordQueries[i];
      String urlBase = ordQuery.getScheme();
      if (urlBase.equals("slot"))
      {
        slotPath = ordQuery.getBody();
      }
    }
    // If there is no slot query, slotPath stays null and is passed to the SlotPath constructor as
    // it is.
    return new SlotPath(slotPath);
  }

  /**
    * Returns the nearest ancestor of the child that is a component,
    * or null if there is none.
    */
  protected static ComponentAndSlotPath resolveParentComponent(ComponentAndSlotPath child)
  {
    // Same slot-query extraction as resolveSlotPath, applied to the child's stored ord.
    OrdQuery[] ordQueries = child.spOrd.resolve(child.c).getOrdQueries();
    String slotPath = null;
    for(int i=0; i<ordQueries.length && (slotPath == null); i++)
    {
      OrdQuery ordQuery = ordQueries[i];
      String urlBase = ordQuery.getScheme();
      if (urlBase.equals("slot"))
      {
        slotPath = ordQuery.getBody();
      }
    }

    if (slotPath != null)
    {
      SlotPath reasonablePotentialParentSlotPath = new SlotPath(slotPath);
      while(true)
      {
        // Walks up one slot level at a time. A path with no parent ends the walk with null.
        SlotPath potentialParentSlotPath = reasonablePotentialParentSlotPath.getParent();
        if (potentialParentSlotPath == null)
        {
          break;
        }
        // Each candidate is resolved as a station ord relative to the child's component. For
        // example, /Drivers/Dvr/cams/Cam1 tries /Drivers/Dvr/cams first, then /Drivers/Dvr.
        String ordToResolve = "station:|" + potentialParentSlotPath;
        BOrd ord = BOrd.make(ordToResolve);
        BComplex complex = (BComplex)ord.get(child.c);
        if (complex == null) break;
        // Non-component complexes are skipped, and the walk continues from their parent.
        if (complex instanceof BComponent)
        {
          return new ComponentAndSlotPath((BComponent)complex, potentialParentSlotPath, ord);
        }else
        {
          reasonablePotentialParentSlotPath = new SlotPath(potentialParentSlotPath.toString());
        }
      }
    }
    return null;
  }

  /**
   * Appends one entry to cameras per ord, in ord order, so slot positions are kept; an unresolved
   * ord adds NO_CAMERA. Cameras below a multistream-capable DVR are recorded in both maps.
   */
  protected void indexMultistreamDvrsToCameras(Hashtable camerasByDvr, Hashtable dvrByCamera, Array cameras, BOrd[] ords)
  {
    for(int i=0; i<ords.length; i++)
    {
      BOrd cameraOrd = ords[i];
      BIVideoCamera camera = resolveVideoCameraOrd(ords[i]);
      if (camera == null)
      {
        cameras.add(NO_CAMERA);
      }else
      {
        cameras.add(camera);
        ComponentAndSlotPath cameraCsp = new ComponentAndSlotPath((BComponent)camera, cameraOrd);
        // Nearest ancestor implementing BIVideoDvr, or null when the camera is not below one.
        ComponentAndSlotPath cameraDvrCsp = resolveAncestorComponent(cameraCsp, BIVideoDvr.class);
        BIVideoDvr dvr = (cameraDvrCsp==null) ? null : (BIVideoDvr)cameraDvrCsp.c;
        // The device network search starts at the DVR if one was found, and at the camera
        // otherwise.
        ComponentAndSlotPath remoteDeviceCsp = (cameraDvrCsp == null) ? cameraCsp : cameraDvrCsp;
        ComponentAndSlotPath driverNetworkCsp = resolveAncestorComponent(remoteDeviceCsp, BDeviceNetwork.class);
        // Above that network, an ancestor whose class is exactly the named remote video source
        // class marks a remote source.
        ComponentAndSlotPath remoteVideoSourceCameraCsp = resolveAncestorComponent(driverNetworkCsp, "com.tridium.remoteVideo.BRemoteVideoSource");
        // Such cameras stay in the cameras list but are kept out of dvrByCamera, so
        // makeVideoPlayerDropPanes treats them as stand-alone.
        if (remoteVideoSourceCameraCsp != null)
        {
          // Don't support aggregate views of remote video sources
          continue;
        }
        if ((dvr != null) && dvr.supportsMultistream())
        {
          // A camera chosen for two slots is added twice here, and isStandAloneCamera counts it as
          // two cameras.
          Array dvrCameras = (Array)camerasByDvr.get(dvr);
          dvrByCamera.put(camera, dvr);
          if (dvrCameras == null)
          {
            dvrCameras = new Array(BIVideoCamera.class);
            dvrCameras.add(camera);
            camerasByDvr.put(dvr, dvrCameras);
          }else
          {
            dvrCameras.add(camera);
          }
        }
      }
    }
  }

  /**
   * Used for slots whose ord resolved to no camera. The player gets a cameraBinding child with no
   * ord set.
   */
  protected BVideoMultistreamCameraDropPane makeEmptyDropPane(int i)
  {
    BVideoPlayer player = new BVideoPlayer();
    BVideoMultistreamCameraDropPane dropPane = new BVideoMultistreamCameraDropPane(i);
    player.setHostTransferWidget(dropPane);
    dropPane.setContent(new BBorderPane(player, BBorder.inset, BInsets.make(0)));
    BVideoStreamBinding binding = new BVideoStreamBinding();
    player.add("cameraBinding", binding);
    return dropPane;
  }

  /**
   * Shifts the ordinal down by one, so a multistream ordinal of 3 becomes BVideoAspectRatioEnum
   * ordinal 2. It is called only for values other than inherit_from_camera.
   */
  private static final BVideoAspectRatioEnum mapMultistreamAspectRatioToAspectRatio(BVideoMultistreamAspectRatioEnum mar)
  {
    return BVideoAspectRatioEnum.make(mar.getOrdinal() - 1);
  }

  /**
   * Copies the current chooser values onto the player. With inherit_from_camera, the source's
   * preferred aspect ratio is used instead of a mapped one. Any exception from saveValue
   * propagates.
   */
  void configureVideoPlayerFromVideoSource(BVideoPlayer player, BIVideoSource source) throws CannotSaveException, Exception
  {
    BVideoMultistreamAspectRatioEnum aspectRatio = ((BVideoMultistreamAspectRatioEnum)aspectRatioFE.saveValue());
    if(aspectRatio.equals(BVideoMultistreamAspectRatioEnum.inherit_from_camera))
    {
      player.setAspectRatio(source.getPreferredAspectRatio());
    }else
    {
      player.setAspectRatio(mapMultistreamAspectRatioToAspectRatio(aspectRatio));
    }
    player.setBackgroundColor(BColor.black);
    player.setCompression((BVideoCompressionEnum)compressionFE.saveValue());
    player.setFrameRate((BVideoFrameRateEnum)frameRateFE.saveValue());
    player.setResolution((BVideoResolutionEnum)resolutionFE.saveValue());
    player.setVideoStreamFox(videoPlaybackMultistream.getVideoStreamFox());
    // The time index is shown only when the source prefers timestamps.
    player.setShowTimeIndex(source.isTimestampPreferred());
  }

  /**
   * Builds the slot for a camera that does not share a multistream pane: it has its own player,
   * configured from the choosers, and a binding that points straight at the camera.
   */
  protected BVideoMultistreamCameraDropPane makeVideoCameraDropPaneForStandAloneCamera(BIVideoCamera camera, int i)
  {
    BVideoPlayer player = new BVideoPlayer();
    BVideoMultistreamCameraDropPane dropPane;
    // Starts with the loading description. List item threads and
    // updateVideoPaneStatusBarDescriptions later copy the resolved text onto the player.
    player.setCameraDescription(getDefaultCameraDragAndDropDescription(camera, true));
    try
    {
      // A failure to read a chooser is printed, and the pane is still built with whatever settings
      // were applied before the failure.
      configureVideoPlayerFromVideoSource(player, (BIVideoSource)camera);
    } catch(CannotSaveException e)
    {
      e.printStackTrace();
    } catch(Exception e)
    {
      e.printStackTrace();
    }
    dropPane = new BVideoMultistreamCameraDropPane(i);
    player.setHostTransferWidget(dropPane);
    dropPane.setContent(new BBorderPane(player, BBorder.inset, BInsets.make(0)));
    addVideoStreamBinding(player, camera);
    return dropPane;
  }

  /**
   * Creates the shared pane and its DVR binding only the first time a DVR is seen during this
   * switch. Later cameras of the same DVR reuse them.
   */
  protected void maybeMakeMultistreamPane(Hashtable viewsByDvr, Hashtable bindingsByView, BIVideoDvr dvr)
  {
    BVideoMultistreamPaneForView multistreamViewForDvr = (BVideoMultistreamPaneForView)viewsByDvr.get(dvr);
    if (multistreamViewForDvr == null)
    {
      BVideoMultistreamBinding binding = new BVideoMultistreamBinding();
      // The binding points at the DVR's slot path ord, giving one binding per DVR.
      binding.setOrd(((BComponent)dvr).getSlotPathOrd());
      multistreamViewForDvr = makeMultistreamPane(dvr);
      bindingsByView.put(multistreamViewForDvr, binding);
      viewsByDvr.put(dvr, multistreamViewForDvr);
    }
  }

  BVideoMultistreamPaneForView makeMultistreamPane(BIVideoDvr dvr)
  {
    BVideoMultistreamPaneForView multistreamViewForDvr = new BVideoMultistreamPaneForView();
    try
    {
      multistreamViewForDvr.setCompression((BVideoCompressionEnum)compressionFE.saveValue());
      multistreamViewForDvr.setFrameRate((BVideoFrameRateEnum)frameRateFE.saveValue());
      multistreamViewForDvr.setResolution((BVideoResolutionEnum)resolutionFE.saveValue());
      multistreamViewForDvr.setVideoStreamFox(videoPlaybackMultistream.getVideoStreamFox());
    } catch(CannotSaveException e)
    {
      e.printStackTrace();
    } catch(Exception e)
    {
      e.printStackTrace();
    }
    // The shared pane is hidden. It is added as a child of the view, while its players are hosted
    // in the drop panes.
    multistreamViewForDvr.setVisible(false);
    return multistreamViewForDvr;
  }

  /**
   * Builds the slot for a camera that shares a multistream pane with others on the same DVR. The
   * player is registered in that pane's player list, linked to the pane, and given its own binding
   * to the camera's slot path ord.
   */
  protected BVideoMultistreamCameraDropPane makeVideoCameraDropPaneForMultistreamStreamCamera(Hashtable viewsByDvr, Hashtable playersByView, BIVideoDvr dvr, BIVideoCamera camera, int i)
  {
    BVideoPlayer player = new BVideoPlayer();
    player.setCameraDescription(camera.getCameraDescription());
    try
    {
      configureVideoPlayerFromVideoSource(player, (BIVideoSource)camera);
    } catch(CannotSaveException e)
    {
      e.printStackTrace();
    } catch(Exception e)
    {
      e.printStackTrace();
    }
    // maybeMakeMultistreamPane runs first for this DVR, so the shared pane already exists here.
    BVideoMultistreamPaneForView view = (BVideoMultistreamPaneForView)viewsByDvr.get(dvr);
    Array players = (Array)playersByView.get(view);
    if (players == null)
    {
      players = new Array(BVideoPlayer.class);
      playersByView.put(view, players);
    }
    players.add(player);
    player.setMultistreamPaneForView(view);
    BVideoMultistreamCameraDropPane dropPane = new BVideoMultistreamCameraDropPane(i);
    player.setHostTransferWidget(dropPane);
    BVideoStreamBinding binding = new BVideoStreamBinding();
    BOrd cameraOrd = ((BComponent)camera).getSlotPathOrd();
    binding.setOrd(cameraOrd);
    player.add("cameraBinding", binding);
    dropPane.setContent(new BBorderPane(player, BBorder.inset, BInsets.make(0)));
    return dropPane;
  }

  /**
   * A camera is stand-alone when no multistream-capable DVR was recorded for it, or when its DVR
   * serves fewer than two of the chosen slots. For example, two grid slots on DVR X share one
   * pane, while a third camera alone on DVR Y gets its own stream.
   */
  protected boolean isStandAloneCamera(Hashtable camerasByDvr, BIVideoCamera ast, BIVideoDvr dvr)
  {
    boolean standAlone = false;
    /**
      * No multistream-capable DVR was found for this camera
      */
    if (dvr == null) {
      standAlone = true;
    } else
    {
      Array dvrCameras = (Array)camerasByDvr.get(dvr);
      /**
        * A DVR that serves only one of the chosen cameras
        * gets no shared multistream pane.
        */
      if ((dvrCameras.size() < 2))
      {
        standAlone = true;
      }
    }
    return standAlone;
  }

  protected BIVideoPlayer[] getVideoPlayersToMultistreamPane(BVideoMultistreamPaneForView view, Hashtable playersByView)
  {
    // trim gives the typed BVideoPlayer array, which is copied into a BIVideoPlayer array of the
    // same length.
    BIVideoPlayer[] playersForView = (BVideoPlayer[])((Array)playersByView.get(view)).trim();
    BIVideoPlayer[] players = new BIVideoPlayer[playersForView.length];
    System.arraycopy(playersForView, 0, players, 0, playersForView.length);
    return players;
  }

  /**
   * Returns a mixed Array: first the shared multistream panes, then one drop pane per input ord in
   * ord order, and last the Hashtable from each shared pane to its DVR binding. switchVideoLayout
   * pops the Hashtable before iterating.
   */
  protected Array makeVideoPlayerDropPanes(BOrd[] multistreamViewerCameraOrds)
  {
    Hashtable camerasByDvr = new Hashtable(multistreamViewerCameraOrds.length);
    Hashtable dvrByCamera = new Hashtable(multistreamViewerCameraOrds.length);
    Array cameras = new Array(BIVideoCamera.class);
    indexMultistreamDvrsToCameras(camerasByDvr, dvrByCamera, cameras, multistreamViewerCameraOrds);
    Array allDropPanes = new Array();

    Hashtable dvrsToMultistreamPanes = new Hashtable(camerasByDvr.size());
    Hashtable multistreamPanesToPlayers = new Hashtable();
    Hashtable multistreamPanesToMultistreamBindings = new Hashtable();

    Iterator cameraIterator = cameras.iterator();
    // Slot index given to each drop pane. It advances for every camera, including NO_CAMERA, so
    // pane i matches ord i.
    int i = 0;
    while(cameraIterator.hasNext())
    {
      BIVideoCamera camera = (BIVideoCamera)cameraIterator.next();
      BVideoMultistreamCameraDropPane dropPane;
      if (camera == NO_CAMERA)
      {
        dropPane = makeEmptyDropPane(i++);
      }else
      {
        BIVideoDvr dvr = (BIVideoDvr)dvrByCamera.get(camera);
        if (isStandAloneCamera(camerasByDvr, camera, dvr))
        {
          dropPane = makeVideoCameraDropPaneForStandAloneCamera(camera, i++);
        } else
        {
          maybeMakeMultistreamPane(dvrsToMultistreamPanes, multistreamPanesToMultistreamBindings, dvr);
          dropPane = makeVideoCameraDropPaneForMultistreamStreamCamera(dvrsToMultistreamPanes, multistreamPanesToPlayers, dvr, camera, i++);
        }
      }
      allDropPanes.add(dropPane);
    }
    Array multistreamPanes = new Array();
    // Only panes that received at least one player appear as keys here, and each is handed its
    // player array before it is returned.
    Enumeration multistreamViewKeys = multistreamPanesToPlayers.keys();
    while(multistreamViewKeys.hasMoreElements())
    {
      BVideoMultistreamPaneForView view = (BVideoMultistreamPaneForView)multistreamViewKeys.nextElement();
      BIVideoPlayer[] players = getVideoPlayersToMultistreamPane(view, multistreamPanesToPlayers);
      view.setVideoPlayersForView(players);
      multistreamPanes.add(view);
    }
    multistreamPanes.addAll(allDropPanes);
    // the last element is the map of multistream panes to their bindings
    multistreamPanes.add(multistreamPanesToMultistreamBindings);
    return multistreamPanes;
  }

  /**
    * Get the map of VideoPlaybackMultistreamPanes to their VideoMultistreamBinding.
    * Synchronized on switcherSynchronizer.
    */
  public Hashtable getMultistreamPanesAndTheirBindings()
  {
    Hashtable returnValue = null;
    // Returns the map itself, not a copy; only the read is done under the monitor.
    synchronized (switcherSynchronizer)
    {
      returnValue = this.multistreamPanesToMultistreamBindings;
    }
    return returnValue;
  }

  public BVideoMultistreamDragAndDropCamera[] getDragAndDropItems()
  {
    // Only the drag-and-drop items are returned, so the heading label in the grid is left out.
    return (BVideoMultistreamDragAndDropCamera[])cameraStackerGrid.getChildren(BVideoMultistreamDragAndDropCamera.class);
  }

  public Array getDropPanesInUse()
  {
    Array returnValue = null;
    synchronized (switcherSynchronizer)
    {
      returnValue = dropPanesInUse;
    }
    return returnValue;
  }

  /**
   * Reads the chosen layout and passes its pane, its first N camera ords and its N slot properties
   * to switchVideoLayout. Any failure becomes a BajaRuntimeException, which loadViewAsync answers
   * by retrying.
   */
  public void doSwitchVideoLayout()
  {
    try
    {
      BVideoMultistreamLayoutTypesEnum layout = ((BVideoMultistreamLayoutTypesEnum)videoLayoutChooserFE.saveValue());
      switchVideoLayout(getNewVideoMultistreamPaneForLayout(layout),
                        getNewVideoCameraOrdsForLayout(layout),
                        getNewVideoMultistreamPanePropertiesLayout(layout)
                        );
    } catch(Exception e)
    {
      throw new BajaRuntimeException("Unable to switch layout: " + e);
    }
  }

  /**
   * Builds the chosen layout's pane with a placeholder in each slot: a layer pane that stacks an
   * unbound player under a large loading label.
   */
  public BPane getDefaultLayoutPane()
  {
    try
    {
      BVideoMultistreamLayoutTypesEnum layout = ((BVideoMultistreamLayoutTypesEnum)videoLayoutChooserFE.saveValue());
      BPane returnValue = getNewVideoMultistreamPaneForLayout(layout);
      Property[] multistreamVideoPanePropertiesLayout = getNewVideoMultistreamPanePropertiesLayout(layout);

      for (int i=0; i<multistreamVideoPanePropertiesLayout.length; i++)
      {
        BVideoLayerPane layerPane = new BVideoLayerPane();
        layerPane.add("dummyVideoPlayer", new BBorderPane(new BVideoPlayer(), BBorder.inset, BInsets.NULL));
        BEdgePane loadingPane = new BEdgePane();
        BLabel loadingLabel = new BLabel(BImage.make(LEX.getText("VideoMultistreamViewer.Loading.Icon")), LEX.getText("VideoMultistreamViewer.Loading.Label"));
        loadingLabel.setFont(Theme.label().getLargeBoldFont());
        loadingPane.setCenter(loadingLabel);
        layerPane.add("loadingPane", loadingPane);
        // Placeholders are set into the same slot properties that the real drop panes use later.
        returnValue.set(multistreamVideoPanePropertiesLayout[i], layerPane);
      }
      return returnValue;
    } catch(Exception e)
    {
      throw new BajaRuntimeException("Unable to switch layout: " + e);
    }
  }

  /**
   * Holds switcherSynchronizer for the whole rebuild, so list item threads wait until the new drop
   * panes and bindings are in place.
   */
  protected void switchVideoLayout(BPane videoLayoutPane, BOrd[] cameras, Property[] multistreamVideoPanePropertiesLayout)
  {
    if (log.isTraceOn()) log.trace("switchVideoLayout");
    synchronized (switcherSynchronizer)
    {
      doSetModified();
      // remove the old dynamic multistream panes
      BWidget[] children = getChildWidgets();
      // Dynamic shared panes from the previous switch are removed before new ones are added, so
      // they do not pile up as children of the view.
      for (int i=0; i<children.length; i++)
      {
        if (
            (children[i] instanceof BVideoMultistreamPaneForView) &&
            children[i].getPropertyInParent().isDynamic()
            )
        {
          remove(children[i]);
        }
      }

      Array dropPanesAndViewPanes = makeVideoPlayerDropPanes(cameras);
      // pop removes the trailing Hashtable, leaving only panes for the loop below.
      multistreamPanesToMultistreamBindings = (Hashtable)dropPanesAndViewPanes.pop();
      dropPanesInUse = new Array(BVideoMultistreamCameraDropPane.class);
      Iterator iterator = dropPanesAndViewPanes.iterator();
      int multistreamVideoPanePropertiesLayoutIndex = 0;
      while(iterator.hasNext())
      {
        Object o = iterator.next();
        if (o instanceof BVideoMultistreamCameraDropPane)
        {
          // Drop panes fill the layout's slot properties in order. Each layout has as many ords as
          // slot properties, so one drop pane per slot is expected, and a surplus throws.
          if (multistreamVideoPanePropertiesLayoutIndex < multistreamVideoPanePropertiesLayout.length)
          {
            BVideoMultistreamCameraDropPane dvpane = (BVideoMultistreamCameraDropPane)o;
            if (log.isTraceOn()) log.trace("Adding drop pane: " + dvpane.hashCode());
            dropPanesInUse.add(dvpane);
            videoLayoutPane.set(multistreamVideoPanePropertiesLayout[(multistreamVideoPanePropertiesLayoutIndex++)], dvpane);
          }else
          {
            throw new IllegalStateException("Too many drop panes for video layout.");
          }
        } else if (o instanceof BVideoMultistreamPaneForView)
        {
          // The trailing question mark lets the framework generate a unique slot name for each
          // shared pane.
          add("multistreamPaneForView?", (BVideoMultistreamPaneForView)o);
        } else {
          throw new IllegalStateException("Unsupported array object class: " + o.getClass());
        }
      }
      // Replaces the placeholder or previous layout on the right side.
      viewingPane.setCenter(videoLayoutPane);
      Enumeration multistreamViewBindingsKeys = multistreamPanesToMultistreamBindings.keys();
      if (log.isTraceOn()) log.trace("Initiate video streams");
      while(multistreamViewBindingsKeys.hasMoreElements())
      {
        BVideoMultistreamPaneForView multistreamPane = (BVideoMultistreamPaneForView)multistreamViewBindingsKeys.nextElement();
        // Each shared pane receives, under MULTISTREAM_VIDEO_BINDING_PROP, the DVR binding that
        // maybeMakeMultistreamPane created for it.
        multistreamPane.add(MULTISTREAM_VIDEO_BINDING_PROP, (BVideoMultistreamBinding)multistreamPanesToMultistreamBindings.get(multistreamPane));
      }

      // Copies the current list texts onto the new players while the monitor is still held.
      updateVideoPaneStatusBarDescriptions();
    }
  }

  /**
   * Maps each supported layout to a new pane, and any other value throws. The three layout methods
   * agree on slot counts of 1, 3, 2, 4 and 9.
   */
  protected BPane getNewVideoMultistreamPaneForLayout(BVideoMultistreamLayoutTypesEnum layout)
  {
    if (layout == BVideoMultistreamLayoutTypesEnum.oneVideoPlayer)
    {
      return new BEdgePane();
    }else if(layout == BVideoMultistreamLayoutTypesEnum.twoSmallOneLarge)
    {
      return new BVideoMultistreamTwoSmallOneLargePane();
    }else if(layout == BVideoMultistreamLayoutTypesEnum.pictureInPictureLowerLeft)
    {
      return new BVideoMultistreamPictureInPictureLowerLeftPane();
    }else if(layout == BVideoMultistreamLayoutTypesEnum.grid2x2)
    {
      return new BVideoMultistreamGrid2x2Pane();
    }else if(layout == BVideoMultistreamLayoutTypesEnum.grid3x3) 
    {
      return new BVideoMultistreamGrid3x3Pane();
    }else
    {
      throw new BajaRuntimeException("Unsupported Layout: " + layout);
    }
  }

  /**
   * Takes the first N stored ords, where N is the slot count; for example, grid2x2 uses slots 0 to
   * 3. No layout here reads ords 9 to 15.
   */
  protected BOrd[] getNewVideoCameraOrdsForLayout(BVideoMultistreamLayoutTypesEnum layout)
  {
    if (layout == BVideoMultistreamLayoutTypesEnum.oneVideoPlayer)
    {
      return new BOrd[] { this.multistreamViewerCameraOrds[0] };
    }else if(layout == BVideoMultistreamLayoutTypesEnum.twoSmallOneLarge)
    {
      return new BOrd[] { this.multistreamViewerCameraOrds[0],
                          this.multistreamViewerCameraOrds[1],
                          this.multistreamViewerCameraOrds[2]  };
    }else if(layout == BVideoMultistreamLayoutTypesEnum.pictureInPictureLowerLeft)
    {
      return new BOrd[] { this.multistreamViewerCameraOrds[0],
                          this.multistreamViewerCameraOrds[1] };
    }
    else if(layout == BVideoMultistreamLayoutTypesEnum.grid2x2)
    {
      return new BOrd[] { this.multistreamViewerCameraOrds[0],
          this.multistreamViewerCameraOrds[1],
          this.multistreamViewerCameraOrds[2],
          this.multistreamViewerCameraOrds[3]
                                };
    }
    else if(layout == BVideoMultistreamLayoutTypesEnum.grid3x3)
    {
      return new BOrd[] { this.multistreamViewerCameraOrds[0],
          this.multistreamViewerCameraOrds[1],
          this.multistreamViewerCameraOrds[2],
          this.multistreamViewerCameraOrds[3],
          this.multistreamViewerCameraOrds[4],
          this.multistreamViewerCameraOrds[5],
          this.multistreamViewerCameraOrds[6],
          this.multistreamViewerCameraOrds[7],
          this.multistreamViewerCameraOrds[8]
                                };
    }
    else 
    {
      throw new BajaRuntimeException("Unsupported Layout: " + layout);
    }
  }

  /**
   * Slot properties come in the same order as the ords. For twoSmallOneLarge, camera 1 goes to
   * bigOne and cameras 2 and 3 go to topLeft and topRight.
   */
  protected Property[] getNewVideoMultistreamPanePropertiesLayout(BVideoMultistreamLayoutTypesEnum layout)
  {
    if (layout == BVideoMultistreamLayoutTypesEnum.oneVideoPlayer)
    {
      return new Property[] { BEdgePane.center };
    } else if(layout == BVideoMultistreamLayoutTypesEnum.twoSmallOneLarge)
    {
      return new Property[] { BVideoMultistreamTwoSmallOneLargePane.bigOne,
                              BVideoMultistreamTwoSmallOneLargePane.topLeft,
                              BVideoMultistreamTwoSmallOneLargePane.topRight  };
    }else if(layout == BVideoMultistreamLayoutTypesEnum.pictureInPictureLowerLeft)
    {
      return new Property[] { BVideoMultistreamPictureInPictureLowerLeftPane.bigOne,
                              BVideoMultistreamPictureInPictureLowerLeftPane.littleOne };
    }
    else if(layout == BVideoMultistreamLayoutTypesEnum.grid2x2)
    {
      return new Property[] { BVideoMultistreamGrid2x2Pane.row1Col1,
          BVideoMultistreamGrid2x2Pane.row1Col2,
          BVideoMultistreamGrid2x2Pane.row2Col1,
          BVideoMultistreamGrid2x2Pane.row2Col2
                                };
    }
    else if(layout == BVideoMultistreamLayoutTypesEnum.grid3x3)
    {
      return new Property[] { BVideoMultistreamGrid3x3Pane.row1Col1,
          BVideoMultistreamGrid3x3Pane.row1Col2,
          BVideoMultistreamGrid3x3Pane.row1Col3,
          BVideoMultistreamGrid3x3Pane.row2Col1,
          BVideoMultistreamGrid3x3Pane.row2Col2,
          BVideoMultistreamGrid3x3Pane.row2Col3,
          BVideoMultistreamGrid3x3Pane.row3Col1,
          BVideoMultistreamGrid3x3Pane.row3Col2,
          BVideoMultistreamGrid3x3Pane.row3Col3
                                };
    }
    else 
    {
      throw new BajaRuntimeException("Unsupported Layout: " + layout);
    }
  }

  /**
   * Adds the station:| prefix when it is missing, so slot:/Cams/A resolves as
   * station:|slot:/Cams/A against the edited component. Any failure in the resolve or cast,
   * including a result that is not a BIVideoCamera, gives null.
   */
  private final BIVideoCamera resolveVideoCameraOrd(BOrd cameraOrd)
  {
    BIVideoCamera camera = null;

    // resolve the ord against the station
    String cameraOrdString = cameraOrd.toString();
    if (!cameraOrdString.startsWith("station:|"))
    {
      cameraOrdString = "station:|" + cameraOrdString;
      cameraOrd = BOrd.make(cameraOrdString);
    }

    try
    {
      camera = (BIVideoCamera)cameraOrd.get(videoPlaybackMultistream);
    }catch(Exception e) //unable to resolve
    {
      camera = null;
    }
    return camera;
  }

  /**
   * Binds the player to the camera's slot path ord with the station:| prefix and adds the binding
   * as cameraBinding. It then calls fw on the binding with the ord resolved from the camera
   * component.
   */
  protected void addVideoStreamBinding(BVideoPlayer player, BIVideoCamera camera)
  {
    BComponent cameraComponent = (BComponent)camera;
    BVideoStreamBinding binding = new BVideoStreamBinding();
    BOrd cameraOrd = cameraComponent.getSlotPathOrd();
    String cameraOrdString = cameraOrd.toString();
    if (!cameraOrdString.startsWith("station:|"))
    {
      cameraOrdString = "station:|" + cameraOrdString;
      cameraOrd = BOrd.make(cameraOrdString);
    }

    binding.setOrd(cameraOrd);
    player.add("cameraBinding", binding);
    binding.fw(303, cameraOrd.resolve(cameraComponent), null, null, null);
  }

  public BVideoPlaybackMultistream getVideoPlaybackMultistream()
  {
    return videoPlaybackMultistream;
  }

  /**
    * Called at the end of switchVideoLayout() to copy the camera
    * list descriptions onto the video players being viewed.
    */
  public void updateVideoPaneStatusBarDescriptions()
  {
    // Called while switchVideoLayout holds switcherSynchronizer, and getDropPanesInUse re-enters
    // that monitor.
    BVideoMultistreamDragAndDropCamera[] items = getDragAndDropItems();
    for (int i=0; i<items.length; i++)
    {
      BVideoMultistreamDragAndDropCamera item = items[i];
      updateDescriptionCorrespondingViewPane(item);
    }
  }

  /**
    *
    * NOTE: this is similar to the code that is in RetrieveListItemThread.
    */
  public void updateDescriptionCorrespondingViewPane(BVideoMultistreamDragAndDropCamera cameraDragAndDropWidget)
  {
    // Reads the description the list item shows now, which may still be the loading text if its
    // thread has not finished.
    String description = cameraDragAndDropWidget.getText();
    BOrd cameraOrd = cameraDragAndDropWidget.getCameraOrd();
    String thisString = "UD:";

    if (log.isTraceOn()) log.trace(thisString + description + ":Updating corresponding view pane description (if camera being viewed)");

    // Uses the same two-form match as RetrieveListItemThread: the bare ord or the ord with the
    // station:| prefix.
    BOrd viewerStyleCameraOrd = BOrd.make("station:|" + cameraOrd);
    if (log.isTraceOn()) log.trace(thisString + description + ":stationCameraOrd=" + viewerStyleCameraOrd + " cameraOrd=" + cameraOrd);

    Array dropPanesInUse = getDropPanesInUse();
    BVideoMultistreamCameraDropPane pane = null;
    if (log.isTraceOn()) log.trace(thisString + description + ":Preparing to iterate over drop panes in use.");
    Iterator dropPanesInUseIterator = dropPanesInUse.iterator();
    while(dropPanesInUseIterator.hasNext())
    {
      pane = (BVideoMultistreamCameraDropPane)dropPanesInUseIterator.next();
      if (pane != null)
      {
        BVideoStreamBinding videoPlayerBinding = pane.findVideoPlayerBinding();
        if (videoPlayerBinding != null)
        {
          BOrd videoPlayerBindingOrd = videoPlayerBinding.getOrd();
          if (
            ((videoPlayerBindingOrd != null) && (videoPlayerBindingOrd.equals(cameraOrd))) ||
                                                 videoPlayerBindingOrd.equals(viewerStyleCameraOrd)
             )
          {
            BVideoPlayer player = pane.findVideoPlayer();
            player.setCameraDescription(description);
            if (log.isTraceOn()) log.trace(thisString + description + ":Updated description");
          }
        }
      }
    }
  }
  /**
   * Target of the enableSave action linked in the constructor.
   */
  public void doEnableSave()
  {
  	save.setEnabled(true);
  }

  /**
   * Saves through the workbench shell and then disables itself until the next modification.
   */
  public class SaveCommand
    extends Command
  {
    final BVideoMultistreamViewer viewer = BVideoMultistreamViewer.this;

    SaveCommand()
    {
      super

      (BVideoMultistreamViewer.this, UiLexicon.bajaui().module, "commands.save");
    }
    public CommandArtifact doInvoke()
    {
      ((BNiagaraWbShell)viewer.getWbShell()).save(viewer);
      // After this, the button stays off until pluginModified fires again.
      viewer.save.setEnabled(false);
      return null;
    }
  }


  /**
   * Reloads the view by hyperlinking the shell to its active ord in replace mode.
   */
  public class RefreshCommand
    extends Command
  {

    final BVideoMultistreamViewer viewer = BVideoMultistreamViewer.this;


    RefreshCommand()
    {
      super                  (BVideoMultistreamViewer.this, UiLexicon.bajaui().module, "commands.refresh");
    }


    public CommandArtifact doInvoke(CommandEvent event)
    {


      BNiagaraWbShell shell = (BNiagaraWbShell)viewer.getWbShell();


      // Holding Control also calls ImageManager.trimAll before the reload.
      if(event.isControlDown())
        ImageManager.trimAll();


      NHyperlinkInfo link = new NHyperlinkInfo(shell.getActiveOrd(), BHyperlinkMode.replace, false);


      shell.hyperlink(link);


      return null;
    }


  }

    /**
     * Tracks list item threads so that a new population can stop the previous one.
     */
    public class ListPopulatorThreadGroup
    {
      LinkedList threads = new LinkedList();

      public synchronized void add(RetrieveListItemThread thread)
      {
        threads.add(thread);
      }
      /**
       * For each live thread, requests a stop and waits up to 100 ms for it to end. A thread is
       * removed from the list only if it ended within that wait. The method is synchronized with
       * add, so no thread registers during the scan.
       */
      public synchronized void stopAll() throws InterruptedException
      {
        LinkedList threadsToRemove = new LinkedList();
        RetrieveListItemThread thread = null;
        Iterator iterator = threads.iterator();
        while(iterator.hasNext())
        {
          thread = (RetrieveListItemThread)iterator.next();
          if ((thread != null) && (thread.isAlive()))
          {
            thread.pleaseStop();
            thread.join(100);
            if (!thread.isAlive())
            {
              threadsToRemove.add(thread);
            }
          }
        }
        threads.removeAll(threadsToRemove);
      }
    }
}
