/*
 * Workbench view that plays live or recorded video from a camera component, with playback buttons,
 * a pan/tilt joystick, a zoom slider, iris/focus/preset controls and an event browser. Loading a
 * camera resolves remote cameras, builds the widget tree once, fills it for that camera, then
 * starts a background thread that retries attaching the player until the camera resolves. Playback
 * changes from the toggle commands or changePlayback pass through changePlaybackAllowed, which
 * updates the widgets and sends a BPlaybackControlInfo to the player. Joystick, slider and
 * iris/focus topics are linked to this view's actions, whose handlers call the camera. Event lists
 * arrive later as topics from the camera's event recaller and are matched to this view by
 * workbench session id.
 */
package com.tridium.videoDriver.ui.playback;

import com.tridium.ui.theme.Theme;
import com.tridium.videoDriver.camera.BIRemoteVideoCamera;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.control.BIVideoFocusControl;
import com.tridium.videoDriver.camera.control.BIVideoIrisControl;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.camera.control.BIVideoPlaybackIndividualControls;
import com.tridium.videoDriver.camera.control.BIVideoStorePresetControl;
import com.tridium.videoDriver.camera.control.BIVideoZoomControl;
import com.tridium.videoDriver.camera.control.BPlaybackControlInfo;
import com.tridium.videoDriver.dvr.BIVideoDvr;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BPlaybackSpeedEnum;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;
import com.tridium.videoDriver.enums.BVideoFocusEnum;
import com.tridium.videoDriver.enums.BVideoIrisEnum;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;
import com.tridium.videoDriver.enums.BVideoZoomEnum;
import com.tridium.videoDriver.event.BIVideoEventProvider;
import com.tridium.videoDriver.event.BRetrieveActionParam;
import com.tridium.videoDriver.event.BRetrieveTopicEvent;
import com.tridium.videoDriver.event.BVideoEvent;
import com.tridium.videoDriver.event.BVideoEventRecall;
import com.tridium.videoDriver.ui.BVideoPlayer;
import com.tridium.videoDriver.ui.camera.BVideoCameraPickerFE;
import com.tridium.videoDriver.ui.camera.BVideoEventChooser;
import com.tridium.videoDriver.ui.camera.BVideoLayerPane;
import com.tridium.videoDriver.ui.camera.BVideoPanTiltJoystick;
import com.tridium.videoDriver.ui.camera.BVideoPtzDialogPane;
import com.tridium.videoDriver.ui.camera.BVideoZoomSlider;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.BVideoStreamBinding;
import com.tridium.videoDriver.videoStream.IVideoPlayback;
import com.tridium.videoDriver.videoStream.fox.BFoxVideoSource;

import java.util.Comparator;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.BSize;
import javax.baja.log.Log;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.BPermissions;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BPane;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * The event chooser is built with this view as its playback callback, so selecting or requesting
 * events in the chooser comes back into retrieveDriverEvents, playEvent and the time-index methods
 * here.
 */
public class BVideoPlayback extends BWbComponentView implements IVideoPlayback, BVideoEventChooser.EventPlayback
  {
///////////////////////////////////////////////////////////////////////////
// Actions
///////////////////////////////////////////////////////////////////////////

  /* Action zoom */
  public static final Action zoom = newAction(0, BVideoZoomEnum.none, null);

  /* Action move */
  public static final Action move = newAction(0, BVideoPanTiltEnum.none, null);

  /* Action adjustIrisAction */
  public static final Action adjustIrisAction = newAction(0, BVideoIrisEnum.none, null);

  /* Action adjustFocusAction */
  public static final Action adjustFocusAction = newAction(0, BVideoFocusEnum.none, null);

///////////////////////////////////////////////////////////////////////////
// Topics
///////////////////////////////////////////////////////////////////////////

  /* Topic adjustIris */
  public static final Topic adjustIris = newTopic(0, null);

  /* Topic adjustFocus */
  public static final Topic adjustFocus = newTopic(0, null);

  /* Topic adjustZoom */
  public static final Topic adjustZoom = newTopic(0, null);

////////////////////////////////////////////////////////////////
// Action/Topic handlers
////////////////////////////////////////////////////////////////

  public void zoom(BVideoZoomEnum bvze1) {
    // The framework dispatches this invocation to doZoom; the zoom slider reaches the same action
    // through the link made in hookZoomSliderToDriver.
    invoke(zoom, bvze1, null);
  }

  public void move(BVideoPanTiltEnum bvpte1) {
    // Dispatched to doMove; the joystick's move topic reaches this action only after
    // hookPanTiltJoystickToDriver has linked it.
    invoke(move, bvpte1, null);
  }

  public void adjustIrisAction(BVideoIrisEnum bvie1) {
    // Dispatched to doAdjustIrisAction, which forwards the value only if the camera supports iris
    // control.
    invoke(adjustIrisAction, bvie1, null);
  }

  public void adjustFocusAction(BVideoFocusEnum bvfe1) {
    invoke(adjustFocusAction, bvfe1, null);
  }

  /**
  * Fire an event for the adjustIris topic
  */
  public void fireAdjustIris(BVideoIrisEnum bvie1) {
    // Firing adjustIris reaches adjustIrisAction through the link made in
    // hookIrisFocusControlsToDriver; the iris/focus button pane is given this topic in
    // drawIrisFocusPresetPane.
    fire(adjustIris, bvie1, null);
  }

  /**
  * Fire an event for the adjustFocus topic
  */
  public void fireAdjustFocus(BVideoFocusEnum bvfe1) {
    // Reaches adjustFocusAction, and so doAdjustFocusAction, once hookIrisFocusControlsToDriver
    // has linked the topic to it.
    fire(adjustFocus, bvfe1, null);
  }

  /**
  * Fire an event for the adjustZoom topic
  */
  public void fireAdjustZoom(BVideoZoomEnum bvze1) {
    // The zoom slider does not go through this topic; its own zoom topic is linked straight to the
    // zoom action.
    fire(adjustZoom, bvze1, null);
  }


///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  static Class cachedTypeClass;

  /**
   * Class.forName on the array descriptor followed by getComponentType in loadClass yields this
   * view class itself; the result is kept in cachedTypeClass so LEX below reuses it instead of
   * loading again.
   */
  public static final Type TYPE =
    Sys.loadType(cachedTypeClass!=null ? cachedTypeClass : (cachedTypeClass = loadClass("[Lcom.tridium.videoDriver.ui.playback.BVideoPlayback;", false)));

  public Type getType() { return TYPE; }

///////////////////////////////////////////////////////////////
// Resources
///////////////////////////////////////////////////////////////

  public static final Lexicon LEX =
    Lexicon.make (cachedTypeClass!=null ? cachedTypeClass : (cachedTypeClass = loadClass("[Lcom.tridium.videoDriver.ui.playback.BVideoPlayback;", false)));

  /**
   * Created lazily in doBrowseEvents and only for event-provider cameras; handleComponentEvent
   * skips list updates while it is still null.
   */
  protected BVideoEventChooser videoEventChooser;
  protected Command browseEventsCmd;
  protected Command playFromTimeIndexCmd;
  protected ToggleCommand playCmd;
  protected ToggleCommand pauseCmd;
  protected ToggleCommand rwdCmd;
  protected ToggleCommand ffwdCmd;
  protected ToggleCommand srwdCmd;
  protected ToggleCommand sfwdCmd;
  protected ToggleCommand liveCmd;
  protected BPlaybackButton playButton;
  protected BPlaybackButton pauseButton;
  protected BPlaybackButton rwdButton;
  protected BPlaybackButton ffwdButton;
  protected BPlaybackButton srwdButton;
  protected BPlaybackButton sfwdButton;
  protected BPlaybackButton liveButton;

  /**
   * The last command accepted by changePlaybackAllowed; changePlaybackControlDenied reselects it,
   * and changePlaybackAllowed reads it to decide whether a play request must be resent.
   */
  protected ToggleCommand mostRecentValidSelection;

  /**
   * Toggle group holding all seven playback commands, built in drawPlaybackControlButtons.
   */
  protected PlaybackGroup group;

  protected BLabel currentEventInfo;
  protected BPane currentEventInfoPane;

  /**
   * The camera actually driven: for a remote camera this is what its remote ord resolves to, not
   * the loaded component. Set in doLoadValue before any drawing.
   */
  protected BIVideoCamera videoCamera;
  protected BVideoPlaybackCenterPane videoPlayerPane;
  protected BVideoZoomSlider videoZoomSlider;
  protected BVideoPanTiltJoystick videoPanTiltJoystick;
  protected BEdgePane viewPane;
  protected BLabel loadingLabel;
  /**
   * Holds the browse-events and play-from-time-index buttons; fillView shows it only for
   * event-provider cameras.
   */
  BPane browseEvent;
  protected BVideoLayerPane centerLayerPane;
  BEdgePane cameraPickerTop;

  protected BEdgePane centerEdgePane;
  protected BVideoPlayer videoPlayer;

  protected BPane presetIrisFocusPane;
  protected BBorderPane bottomPane;

  /**
   * Written by the loader thread; its retry loop ends once this becomes true.
   */
  protected boolean viewLoaded;

  /**
   * Binding that feeds the player; hookVideoPlayerToDriver stops any previous one before replacing
   * it.
   */
  protected BVideoStreamBinding videoStreamBinding;

  /**
   * Status text and start time used when the view should open in playback instead of live, as set
   * by the third constructor.
   */
  protected String startPlayingEventText;
  protected BAbsTime startPlayingEventTimeStamp;

  /**
   * Chooses, in tryLoadViewAsync, between going live and playing from startPlayingEventTimeStamp.
   */
  protected boolean shouldBeLive;

  protected BVideoCameraPickerFE cameraPicker;
  protected BEdgePane cameraPickerPane;

  /**
   * Cached DVR and camera description for the live status line; valid only while
   * hasSuccessfullyTriedToCache is true.
   */
  protected String cachedVideoCameraDescription;
  protected BIVideoDvr cachedDvr;
  protected boolean hasSuccessfullyTriedToCache;

  /**
   * Guards initView so the widget tree is built once per view, even when several values are
   * loaded.
   */
  boolean initialized;

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  private final void initFields()
  {
    initialized = false;
    browseEventsCmd     = new VideoPlaybackBrowseEventsCommand (this, this, LEX, "VideoEventChooser");
    playFromTimeIndexCmd     = new VideoPlaybackPlayFromTimeIndexCommand (this, this, LEX, "VideoPlaybackView.PlayFromTimeIndex");

    // Replaced by the first command accepted in changePlaybackAllowed.
    mostRecentValidSelection = liveCmd;

    viewLoaded = false;

    shouldBeLive = true;

    cachedVideoCameraDescription = "";
    // Forces the first switch to live to ask the camera for its DVR and description.
    hasSuccessfullyTriedToCache = false;
  }

  /**
   * Default form: the top widget goes into the view's own top edge and the view opens in live
   * mode.
   */
  public BVideoPlayback()
  {
    initFields();
  }

  /**
   * A non-null cameraPickerPane redirects the top widget: setViewPaneTop puts it in that pane's
   * center instead of the view's top edge.
   */
  public BVideoPlayback(BVideoCameraPickerFE cameraPicker, BEdgePane cameraPickerPane)
  {
    initFields();

    this.cameraPicker = cameraPicker;
    this.cameraPickerPane = cameraPickerPane;
  }

  /**
   * With shouldBeLive false, the loader thread starts playback at the given time stamp and shows
   * the given text rather than selecting live.
   */
  public BVideoPlayback(String startPlayingEventText, BAbsTime startPlayingEventTimeStamp, boolean shouldBeLive)
  {
    initFields();

    this.startPlayingEventText = startPlayingEventText;
    this.startPlayingEventTimeStamp = startPlayingEventTimeStamp;
    this.shouldBeLive = shouldBeLive;
  }

  public BToolBar getViewToolBar(){

    // Relies on the command objects created in drawPlaybackControlButtons, which run when the view
    // is first drawn.
    BToolBar t = new BToolBar();

    t.add("frwd",       rwdCmd);
    t.add("ffwd",       ffwdCmd);
    t.add("srwd",       srwdCmd);
    t.add("sfwd",       sfwdCmd);
    t.add("play",       playCmd);
    t.add("pause",      pauseCmd);
    t.add("live",       liveCmd);
    t.add("browseEvents",     browseEventsCmd);
    t.add("playFromTimeIndex",    playFromTimeIndexCmd);

    return t;
  }

  protected void doLoadValue(BObject newValue, Context cx)
    throws Exception
  {
    if ( log.isTraceOn() )
      log.trace("Do load value " + (newValue!=null?((BComplex)newValue).getName():"null"));

    // The superclass load runs before the camera is resolved, so getCurrentValue is already the
    // new component when drawing starts.
    super.doLoadValue(newValue,cx);

    // Reset so the new camera's DVR and description are looked up again on the next switch to
    // live.
    hasSuccessfullyTriedToCache = false;
    // The cast requires the loaded value to be a camera; a remote camera is replaced by what its
    // ord resolves to, and resolution failures leave this method as a BajaRuntimeException.
    videoCamera  = getVideoSource((BIVideoCamera) newValue);

    // Initialize or resize the thing
    drawView();

    if(videoCamera!=null) {
      if ( log.isTraceOn() )
        log.trace("Attempting to hook up the view.");
      // Attachment runs on a separate thread because resolving the camera can fail with
      // UnresolvedException until it becomes reachable, and the loader retries in that case.
      loadViewAsync();
    }
  }

  public void handleComponentEvent(BComponentEvent ch)
  {
    // 0: property changed on a preset control, so rebuild the preset pane
    if (ch.getId()==0 &&
        ch.getSourceComponent() instanceof BIVideoStorePresetControl &&
        presetIrisFocusPane!=null && presetIrisFocusPane.getParent()!=null) {
      // The rebuilt pane takes the old one's slot in the same parent, then the field is updated so
      // later swaps in updateUiForNewPlayback use the current pane.
      BPane newIrisFocusButtonPane = drawIrisFocusPresetPane();
      presetIrisFocusPane.getParent().set(presetIrisFocusPane.getPropertyInParent(), newIrisFocusButtonPane);
      presetIrisFocusPane = newIrisFocusButtonPane;
    }

    if(ch.getSourceComponent() instanceof BVideoEventRecall) {
      // 5: topic fired by the event recaller
      if (ch.getId() == 5) {
        if (ch.getSlot().equals(BVideoEventRecall.retrieveOk)) {
          BValue val = ch.getValue();
          if (val instanceof BRetrieveTopicEvent) {
            BRetrieveTopicEvent retrieveTopicEvent = (BRetrieveTopicEvent)val;
            // Replies carry the requester's session id; only those equal to this view's workbench
            // session id update the chooser, and others are ignored.
            if (retrieveTopicEvent.getRetrieveParam().getClientSessionId() == BFoxVideoSource.getFoxWorkbenchRemoteSessionId(getCurrentValue())) {
              BVideoEvent[] eventArray = retrieveTopicEvent.getEventsArray();
              if (videoEventChooser!=null) {
                videoEventChooser.updateEventList(eventArray);
                // Both bottom overlay lines show the refresh text and icon, and clearSoon removes
                // them after a delay.
                videoPlayerPane.getStatusOverlayBottom().getMessage1().setText(REFRESH_IMAGE_MSG);
                videoPlayerPane.getStatusOverlayBottom().getMessage1().setImage(REFRESH_IMAGE_ICON);
                videoPlayerPane.getStatusOverlayBottom().getMessage2().setText(REFRESH_IMAGE_MSG);
                videoPlayerPane.getStatusOverlayBottom().getMessage2().setImage(REFRESH_IMAGE_ICON);
                videoPlayerPane.getStatusOverlayBottom().clearSoon();
              }
            }
          }
        }
        else if (ch.getSlot().equals(BVideoEventRecall.retrieveFailed)) {
          BValue val = ch.getValue();
          if (val instanceof BRetrieveActionParam) {
            BRetrieveActionParam retrieveActionParam = (BRetrieveActionParam)val;
            if (retrieveActionParam.getClientSessionId() == BFoxVideoSource.getFoxWorkbenchRemoteSessionId(getCurrentValue())) {
              if (videoEventChooser!=null) {
                // The fault cause is formatted with a null context and handed to the chooser as
                // the failure text.
                videoEventChooser.updateEventListFailed(retrieveActionParam.getFaultCause().format(null));
                videoPlayerPane.getStatusOverlayBottom().getMessage1().setText(REFRESH_IMAGE_MSG);
                videoPlayerPane.getStatusOverlayBottom().getMessage1().setImage(REFRESH_IMAGE_ICON);
                // The text and image left on message1 are the empty string and the failed-job
                // icon.
                videoPlayerPane.getStatusOverlayBottom().getMessage1().setText("");
                videoPlayerPane.getStatusOverlayBottom().getMessage1().setImage(BImage.make(BIcon.std("job/failed.png")));
                videoPlayerPane.getStatusOverlayBottom().clearSoon();
              }
            }
          }
        }
      }
    }
  }

  public void retrieveDriverEvents(BAbsTime timeIndex, int numEvents)  {
    if (videoCamera instanceof BIVideoEventProvider) {
      // Registering for the recaller's events is what lets handleComponentEvent see its retrieveOk
      // and retrieveFailed topics; this happens only when the recaller is a component.
      BVideoEventRecall eventRecall = ((BIVideoEventProvider)videoCamera).getEventRecaller();
      if (eventRecall instanceof BComponent) {
        registerForComponentEvents((BComponent)eventRecall);
      }
      BRetrieveActionParam retrieveActionParam = new BRetrieveActionParam();
      retrieveActionParam.setTimeIndex(timeIndex);
      retrieveActionParam.setNumEvents(numEvents);
      // Stamping this view's session id lets handleComponentEvent pick out replies meant for this
      // view.
      retrieveActionParam.setClientSessionId(BFoxVideoSource.getFoxWorkbenchRemoteSessionId(getCurrentValue()));
      // Results do not come back from this call; they arrive through the recaller topics handled
      // in handleComponentEvent.
      eventRecall.retrieveEvents(retrieveActionParam);
    }
  }

  public void playEvent(BVideoEvent ve) {
    // Uses the event's text under a null context as the status line and its timestamp as the start
    // point.
    playFromTimeIndex(ve.toString(null), ve.getTimestamp());
  }

  public void overrideCurrentInfoMessage(String s) {
    if (currentEventInfo!=null) {
      // Safe to call before the view is drawn, when the label does not exist yet.
      currentEventInfo.setText(s);
    }
  }

  public void playFromTimeIndex(String eventString, BAbsTime timeIndex) {
    // Sends a play command at speed x1 for the given time, records play as the current selection,
    // then presses the play button so the toggle group follows. If that press reaches
    // changePlaybackAllowed without force, the selection recorded here stops a second play command
    // from being sent.
    currentEventInfo.setText(eventString);
    controlPlayback(new BPlaybackControlInfo(BPlaybackTypeEnum.play, BPlaybackSpeedEnum.x1, timeIndex));
    mostRecentValidSelection = playCmd;
    playButton.invokeAction();
  }

  /** Updates controls based on what our camera supports */
  public void updateControls() {
    /** Depending on what supported features our camera implements, disable buttons */
    if (videoCamera instanceof BIVideoPlaybackIndividualControls) {
      // Only disables buttons: a capability reported as enabled leaves the button as it is, so
      // nothing here turns a button back on.
      BIVideoPlaybackIndividualControls camera = (BIVideoPlaybackIndividualControls)videoCamera;
      if (!camera.isFastForwardEnabled())
        ffwdButton.setEnabled(false);
      if (!camera.isSlowForwardEnabled())
        sfwdButton.setEnabled(false);
      if (!camera.isFastRewindEnabled())
        rwdButton.setEnabled(false);
      if (!camera.isSlowRewindEnabled())
        srwdButton.setEnabled(false);
      if (!camera.isPauseEnabled())
        pauseButton.setEnabled(false);
    }
  }

///////////////////////////////////////////////////////////
// Drawing Methods
///////////////////////////////////////////////////////////

  public void drawView() {
    // initView must run before fillView because fillView uses the player, joystick, slider, bottom
    // pane and browse pane that initView creates.
    if (!initialized) initView();
    if (videoCamera!=null) {
      fillView();
    }
  }

  private final void initView()
  {
    // Set first so a later drawView never builds a second widget tree.
    initialized = true;

    viewPane  = new BEdgePane();

    // Top, then center, then bottom: drawBottom creates the playback commands and buttons that the
    // toolbar and later playback changes use.
    currentEventInfoPane = drawCurrentEventInfoPane();
    setViewPaneTop(currentEventInfoPane);

    BPane centerPane = drawCenter();
    viewPane.setCenter(centerPane);

    bottomPane = drawBottom();
    viewPane.setBottom(bottomPane);

    // Layers allow for stacking the loading pane on top of the view
    BVideoLayerPane layerPane = new BVideoLayerPane();
    layerPane.add("viewPane", viewPane);

    BEdgePane loadingPane = new BEdgePane();
    // Image and text come from the lexicon entries of the multistream viewer.
    loadingLabel = new BLabel(BImage.make(LEX.getText("VideoMultistreamViewer.Loading.Icon")), LEX.getText("VideoMultistreamViewer.Loading.Label"));
    loadingLabel.setFont(Theme.label().getLargeBoldFont());
    loadingPane.setCenter(loadingLabel);
    layerPane.add("loadingPane", loadingPane);
    // The loading pane is added after viewPane, so it stacks on top of the view until
    // displayLoading hides it.
    setContent(layerPane);
  }

  private final void fillView() {
    if (videoCamera instanceof BIVideoSource) {
      // The source's preferred color and aspect ratio are applied only when set, so null
      // preferences keep the player's current values.
      BIVideoSource videoSource = (BIVideoSource)videoCamera;

      if (videoSource.getPreferredBackgroundColor()!=null) {
        videoPlayer.setBackgroundColor(videoSource.getPreferredBackgroundColor());
      }
      if (videoSource.getPreferredAspectRatio()!=null) {
        videoPlayer.setAspectRatio(videoSource.getPreferredAspectRatio());
      }
      if (!videoSource.supportsPlaybackControl()) {
        // A source without playback control keeps the bottom area's size but loses its buttons.
        hideButtons(bottomPane.getContent());
      }
    }

    BOrd ord = BOrd.make("service:baja:UserService");
    // UserService is resolved relative to the camera component and leased so it is loaded before
    // the user lookup.
    BUserService userService = (BUserService)ord.get((BComponent)videoCamera);
    userService.lease();
    Context cx = null;
    try {
      // The session context provides the username facet used below; failures here are only
      // printed.
      BISession session = BOrd.toSession((BComponent)videoCamera);
      if (session!=null) {
        cx = session.getSessionContext();
      }
    }
    catch (Exception x) {
      x.printStackTrace();
    }

    // The session's username facet selects the user whose permissions decide operator or admin
    // invoke rights.
    BUser user = (BUser)userService.get(((BString)cx.getFacet("username")).getString());
    user.lease();
    BPermissions permissions = user.getPermissions(cx);

    // These flags are static, so every instance reads whatever the most recent fillView of any
    // instance stored.
    hasOperatorInvoke = permissions.hasOperatorInvoke();
    hasAdminInvoke    = permissions.hasAdminInvoke();

    // 0x100: operator flag on the camera's slot
    BComponent component = (BComponent)videoCamera;
    Slot slot = component.getSlot("move");
    // Masks the slot flags with 0x100; any nonzero result sets the flag.
    isMoveOperatorFlag = (component.getFlags(slot) & 0x100) != 0;

    slot = component.getSlot("zoom");
    isZoomOperatorFlag = (component.getFlags(slot) & 0x100) != 0;

    // Must follow the permission and flag assignments above, since both availability checks read
    // them.
    videoPanTiltJoystick.setVisible(isPanTiltAvailable());
    videoZoomSlider.setVisible(isZoomAvailable());
    // only need browse event button if this supports the IVideoEventProvider interface
    browseEvent.setVisible(videoCamera instanceof BIVideoEventProvider);

    // Built only now because the preset and iris/focus panes depend on what the current camera
    // supports.
    presetIrisFocusPane = drawIrisFocusPresetPane();

  }

  protected BPane drawCenter()
  {
    // Also fills videoPlayerPane and videoPlayer, which fillView, the overlays and controlPlayback
    // all use afterwards.
    centerEdgePane = new BEdgePane();
    videoPlayerPane = new BVideoPlaybackCenterPane();
    videoPlayer  = videoPlayerPane.getVideoPlayer();
    centerLayerPane  = new BVideoLayerPane();
    centerLayerPane.add("videoPlayer", videoPlayerPane);
    videoPanTiltJoystick = new BVideoPanTiltJoystick();
    // The joystick is layered over the video in the same layer pane, while the zoom slider sits on
    // the right edge.
    centerLayerPane.add("panTiltJoystick", videoPanTiltJoystick);
    videoZoomSlider = new BVideoZoomSlider();
    centerEdgePane.setRight(videoZoomSlider);
    centerEdgePane.setCenter(centerLayerPane);

    BBorderPane borderPane = new BBorderPane(centerEdgePane, BBorder.inset);
    // Zero padding so the inset border sits directly around the video area.
    borderPane.setPadding(BInsets.make(0));

    return borderPane;
    }

  /**
   * Inset, in the units BInsets uses, between the border and the event info row.
   */
  public static double TOP_TOOL_PADDING = 2;

  private final BPane drawCurrentEventInfoPane() {
    // Starts empty; playFromTimeIndex and the live switch fill it.
    currentEventInfo = new BLabel("");

    // The button is only used to size the space reserved on the right of the info label
    BButton recallEventsButton = new BButton(BImage.make(BIcon.std("moveDown.png")));
    recallEventsButton.setButtonStyle(BButtonStyle.toolBar);
    recallEventsButton.computePreferredSize();

    BConstrainedPane buttonHolder = new BConstrainedPane();
    // Reserving the button's preferred size keeps the info row the same height and right margin
    // whether or not a button is shown.
    buttonHolder.setMinSize(recallEventsButton.getPreferredWidth(), recallEventsButton.getPreferredHeight());

    BEdgePane p = new BEdgePane();
    p.setRight(buttonHolder);
    p.setCenter(currentEventInfo);

    BBorderPane topBorderPane = new BBorderPane(p, BBorder.inset, BInsets.make(TOP_TOOL_PADDING));

    return topBorderPane;
  }

  private final BPane drawIrisFocusPresetPane() {
    // Both panes are built with this view as owner, and the iris/focus pane receives the
    // adjustIris and adjustFocus topics that its buttons fire.
    BPane presetPane = BVideoPtzDialogPane.makePresetsPane(this, videoCamera, false);
    BPane irisFocusButtonPane = BVideoPtzDialogPane.makeIrisFocusButtonPane(this, presetPane, videoCamera,
      adjustIris, adjustFocus, false);
    // When the camera offers no iris/focus pane, the cleared info pane stands in as the live top
    // widget.
    if (irisFocusButtonPane==null) {
      currentEventInfo.setText("");
      return currentEventInfoPane;
    }
    else return irisFocusButtonPane;
  }

  private final BBorderPane drawBottom() {
    // Two columns: playback buttons on the left, browse buttons on the right.
    BGridPane southGridPane = new BGridPane(2);

    browseEvent = drawBrowseEventPane();

    southGridPane.add("playbackControlButtons", drawPlaybackControlButtons());
    southGridPane.add("browseEventPane", browseEvent);

    BBorderPane southBorderPane = new BBorderPane(southGridPane, BBorder.none);
    southBorderPane.setPadding(BInsets.make(6));
    return southBorderPane;
  }

  private final BPane drawBrowseEventPane() {
    /** Use this pane to display widgets to access the browse events button **/

    BFlowPane browseEventPane = new BFlowPane();
    browseEventPane.add(null, new BButton(browseEventsCmd));
    browseEventPane.add(null, new BButton(playFromTimeIndexCmd));
    // Both stay disabled until updateUiForNewPlayback enables them after the first playback
    // change.
    browseEventsCmd.setEnabled(false);
    playFromTimeIndexCmd.setEnabled(false);

    return browseEventPane;
  }

  private final BPane drawPlaybackControlButtons() {
    /** Use this pane to display widgets related to controlling the player **/
    BGridPane buttonsGridPane = new BGridPane(12);
    // initialize command objects
    playCmd     = new ToggleCommand(this, LEX, "videoPlaybackControls.play");
    pauseCmd    = new ToggleCommand(this, LEX, "videoPlaybackControls.pause");
    rwdCmd      = new ToggleCommand(this, LEX, "videoPlaybackControls.rwd");
    ffwdCmd     = new ToggleCommand(this, LEX, "videoPlaybackControls.ffwd");
    srwdCmd     = new ToggleCommand(this, LEX, "videoPlaybackControls.srwd");
    sfwdCmd     = new ToggleCommand(this, LEX, "videoPlaybackControls.sfwd");
    liveCmd     = new ToggleCommand(this, LEX, "videoPlaybackControls.live");

    playButton   = new BPlaybackButton(playCmd);
    pauseButton  = new BPlaybackButton(pauseCmd);
    rwdButton    = new BPlaybackButton(rwdCmd);
    ffwdButton   = new BPlaybackButton(ffwdCmd);
    srwdButton   = new BPlaybackButton(srwdCmd);
    sfwdButton   = new BPlaybackButton(sfwdCmd);
    liveButton   = new BPlaybackButton(liveCmd);

    buttonsGridPane.add("empty1", new BNullWidget()  );
    buttonsGridPane.add("rwdButton", rwdButton          );

    buttonsGridPane.add("ffwdButton", ffwdButton         );
    buttonsGridPane.add("empty2", new BNullWidget()  );
    buttonsGridPane.add("swdButton", srwdButton         );
    buttonsGridPane.add("sfwdButton", sfwdButton         );
    buttonsGridPane.add("empty3", new BNullWidget()  );
    buttonsGridPane.add("playButton", playButton         );
    buttonsGridPane.add("pauseButton", pauseButton        );
    buttonsGridPane.add("empty4", new BNullWidget()  );
    buttonsGridPane.add("liveButton", liveButton         );

    // Groups the seven commands so the group, not each command, manages which one is selected.
    group = new PlaybackGroup(this);

    group.add(liveCmd);
    group.add(rwdCmd);
    group.add(ffwdCmd);
    group.add(srwdCmd);
    group.add(sfwdCmd);
    group.add(playCmd);
    group.add(pauseCmd);

    // Capability-based enabling runs only when the camera is known at creation time;
    // updateControls can repeat the disabling later.
    if (videoCamera instanceof BIVideoPlaybackIndividualControls) {
      BIVideoPlaybackIndividualControls camera = (BIVideoPlaybackIndividualControls)videoCamera;
      ffwdButton.setEnabled(camera.isFastForwardEnabled());
      sfwdButton.setEnabled(camera.isSlowForwardEnabled());
      rwdButton.setEnabled(camera.isFastRewindEnabled());
      srwdButton.setEnabled(camera.isSlowRewindEnabled());
      pauseButton.setEnabled(camera.isPauseEnabled());
    }

    // With no camera every playback command starts disabled.
    if (videoCamera==null) {
      rwdCmd.setEnabled(false);
      ffwdCmd.setEnabled(false);
      liveCmd.setEnabled(false);
      srwdCmd.setEnabled(false);
      sfwdCmd.setEnabled(false);
      playCmd.setEnabled(false);
      pauseCmd.setEnabled(false);
    }

    return buttonsGridPane;
  }

///////////////////////////////////////////////////////////////
// Show/Hide
///////////////////////////////////////////////////////////////

  private final void setViewPaneTop(BWidget content) {
    // Without a camera picker the widget becomes the view's top edge; with one it fills the picker
    // pane's center.
    if (cameraPickerPane==null) {
      viewPane.setTop(content);
    }
    else {
      cameraPickerPane.setCenter(content);
    }
  }

  private final void displayLoading(boolean show)
  {
    try
    {
      // Hides both the label and its parent layer, so the view underneath shows once loading ends.
      loadingLabel.setVisible(show);
      BWidget w = (BWidget)loadingLabel.getParent();
      w.setVisible(show);
    }
    catch (Exception ex) {
      // Failures are only traced, so a missing label never stops the loader thread.
      if(log.isTraceOn())log.trace("VideoPlayback.UpdateView - Exception calling displayLoading().", ex);
    }
  }


  private final void hideButtons(BWidget bottomPaneContent)
  {
    // Once the content is a BConstrainedPane, later calls do nothing, so the first call's size is
    // kept.
    if (!(bottomPaneContent instanceof BConstrainedPane)) {
      BConstrainedPane constrainedPane = new BConstrainedPane();
      // The empty pane is fixed at the old content's current size; for example content 400 by 40
      // becomes an empty pane exactly 400 by 40.
      constrainedPane.setMinSize(BSize.make(bottomPaneContent.getWidth(), bottomPaneContent.getHeight()));
      constrainedPane.setMaxSize(BSize.make(bottomPaneContent.getWidth(), bottomPaneContent.getHeight()));
      bottomPane.setContent(constrainedPane);
    }
  }

  private final void loadViewAsync()
  {
    if( log.isTraceOn() ) log.trace("loadViewAsync");

    // One thread per load: it retries attaching the player until it succeeds, the view stops
    // running or the thread is interrupted.
    Thread updateView = new Thread("VideoPlayback.UpdateView")
    {
      public final void run() {
        if(log.isTraceOn())log.trace("VideoPlayback.UpdateView - Thread running.");

        viewLoaded = false;

        // Starts the view component if needed, because the loop below runs only while the view is
        // running.
        if (!BVideoPlayback.this.isRunning()) {
          BVideoPlayback.this.start();
        }

        while (BVideoPlayback.this.isRunning() && !viewLoaded) {

          // Start time of this attempt, used to space retries; the sleep below treats ticks as
          // milliseconds.
          long time = Clock.ticks();

          try
          {
            displayLoading(true);

            if ( log.isTraceOn() )
              log.trace("Attempting to hook up the view.");

            // Only an UnresolvedException escapes this call; other failures are caught inside it,
            // so the attempt still counts as loaded.
            tryLoadViewAsync();

            if( log.isTraceOn() )
              log.trace("View is loaded.");

            displayLoading(false);

            // Ends the loop after a successful attempt.
            viewLoaded = true;
          }
          catch(javax.baja.naming.UnresolvedException e) {
            if( log.isTraceOn() )
              log.trace("Unable to resolve video camera at this time");

            viewLoaded = false;

            try
            {
  // Wait until about 16 seconds have passed since this attempt started.
              long elapsedTime = Clock.ticks() - time;

              // Attempts are spaced about 16 seconds apart: an attempt that failed after 3000 ms
              // sleeps 13000 ms, while one that took 15500 ms retries at once.
              if (elapsedTime<15000) {
                long seepTime = 16000 - elapsedTime;
                if( log.isTraceOn() )
                  log.trace("Seep for "+seepTime+" millis and retry");
                Thread.sleep(seepTime);
              }
            }
            catch(InterruptedException ex)
            {
              if(log.isTraceOn())log.trace("LiveVideo.UpdateView - Thread Interrupted");
    // An interrupt ends the loader thread without loading the view.
    return;
            }
          }
          finally
          {
            // Runs after every attempt, successful or not.
            if(log.isTraceOn())log.trace("LiveVideo.UpdateView - Thread finished");
          }
        }
      }
    };
    updateView.start();
  }

  /**
   * Chooses the starting mode first, then links the widgets to the camera.
   */
  private final void tryLoadViewAsync() {
    try {
      if(videoCamera!=null) {
        if (shouldBeLive) {
          liveCmd.setSelected(true);
          // Goes live without force, through the same path the buttons use, so the UI and overlays
          // are set up for live mode.
          changePlaybackAllowed(liveCmd, BPlaybackTypeEnum.live, BPlaybackSpeedEnum.x1, false);
        }
        else {
          // jump right in and start playing from the time index, a.k.a. play event
          playFromTimeIndex(startPlayingEventText, startPlayingEventTimeStamp);
        }
        // Runs after the mode is chosen; hooking can also throw UnresolvedException, which the
        // loader retries.
        hookWidgetsToDriver();
      }
    } catch(UnresolvedException e) {
      // Rethrown so loadViewAsync treats the camera as not yet reachable and retries.
      throw e;
    } catch(Exception e) {
      // Any other failure is only traced, and the loader still marks the view as loaded.
      if(log.isTraceOn())log.trace("VideoPlayback.UpdateView - Exception calling tryLoadViewAsync().", e);
    }
  }

  // Shows that the requested playback change was denied and reselects the last valid command
  protected void changePlaybackControlDenied() {
    // The top overlay shows the previous valid command's icon and label, with the failed-job icon
    // on the second line.
    BLabel message1 = videoPlayerPane.getStatusOverlayTop().getMessage1();
    BImage image = mostRecentValidSelection.getIcon();
    if (image==null) image = BImage.NULL;
    message1.setImage(image);
    String label = mostRecentValidSelection.getLabel();
    if (label==null) label = "";
    message1.setText(label);

    BLabel message2 = videoPlayerPane.getStatusOverlayTop().getMessage2();
    message2.setText("");
    message2.setImage(BImage.make(BIcon.std("job/failed.png")));
    // Reselecting the previous command undoes the toggle change that was refused.
    mostRecentValidSelection.setSelected(true);
    videoPlayerPane.getStatusOverlayTop().clearSoon();
  }

  protected void enableWidgetRecursive(BWidget widget, boolean enable) {
    // Depth first: the widget itself, then every descendant, gets the same enabled state.
    widget.setEnabled(enable);
    BWidget[] children = widget.getChildWidgets();
    for (int i = 0; i < children.length; i++) {
      enableWidgetRecursive(children[i], enable);
    }
  }

  public void changePlayback(BPlaybackParams params) {
    ToggleCommand command = null;
    BPlaybackButton button = null;
    // ordinals of BPlaybackTypeEnum
    switch (params.getPlaybackType().getOrdinal()) {
      case 0 : command = liveCmd; button = liveButton; break;
      case 6 : command = pauseCmd; button = pauseButton; break;
      case 1 : command = playCmd; button = playButton; break;
      case 2 : command = ffwdCmd; button = ffwdButton; break;
      case 3 : command = sfwdCmd; button = sfwdButton; break;
      case 4 : command = rwdCmd; button = rwdButton; break;
      case 5 : command = srwdCmd; button = srwdButton; break;
    }

    // only act on commands that are currently enabled
    if (command.isEnabled()) {
      // An already selected command is applied directly with force true, so a new speed for the
      // same playback type is still sent.
      if (command.isSelected()) {
        changePlaybackAllowed(command, params.getPlaybackType(), params.getPlaybackSpeed(), true);
      }
      else
        {
          // Otherwise the command and button are selected and the button's action carries out the
          // change.
          command.setSelected(true);
          button.setSelected(true);
          button.invokeAction();
        }
    }
  }

  protected void controlPlayback(BPlaybackControlInfo info) {
    // The only place playback requests reach the player; every mode change ends here.
    videoPlayer.changePlaybackControl(info);
  }

  private final void updateUiForNewPlayback(BPlaybackTypeEnum newPlaybackType) {
    // Live mode shows the preset/iris/focus pane and enables the camera movement widgets.
    if (newPlaybackType==BPlaybackTypeEnum.live) {
      setViewPaneTop(presetIrisFocusPane);
      enableWidgetRecursive(viewPane.getTop(), true);
      videoPanTiltJoystick.setEnabled(true);
      videoZoomSlider.setEnabled(true);

      // In live mode play and the forward speeds are disabled, while rewind, slow rewind and pause
      // stay enabled.
      playCmd.setEnabled(false);
      ffwdCmd.setEnabled(false);
      sfwdCmd.setEnabled(false);
      rwdCmd.setEnabled(true);
      srwdCmd.setEnabled(true);
      pauseCmd.setEnabled(true);

      try {
        BIVideoDvr dvr;
        String cameraDescription;
        // After one successful lookup the DVR and description come from the cache and the camera
        // is not queried again.
        if (hasSuccessfullyTriedToCache) {
          dvr = cachedDvr;
          cameraDescription = cachedVideoCameraDescription;
        }
        else {
          dvr = cachedDvr = videoCamera.getDvr();
          cameraDescription = videoCamera.getCameraDescription();
          // Set only after both lookups succeed, so an UnresolvedException leaves it false and the
          // next switch to live asks again.
          hasSuccessfullyTriedToCache = true;
        }
        if (dvr==null) {
          // A null DVR means the camera is shown as standalone, with its description filled into
          // the lexicon pattern.
          currentEventInfo.setText(LEX.getText("LiveVideo.status.standAloneCamera", new Object[] { cameraDescription}));
        } else {
          currentEventInfo.setText(LEX.getText("LiveVideo.status.dvrCamera", new Object[] { dvr.getDvrDescription(), cameraDescription}));
        }
      }
      catch (UnresolvedException x) {
        // can't go to live mode if remote station is not online
        System.out.println("BVideoPlayback - switch to live - remote station offline - don't forget to implement some code for this");

      }
    }
    else {
      if (newPlaybackType!=BPlaybackTypeEnum.play) {
        currentEventInfo.setText("");       // don't change the message if we are playing a new file and we haven't chosen a new one
      }
      // Every non-live mode swaps the top back to the info pane and disables it together with the
      // joystick and slider.
      setViewPaneTop(currentEventInfoPane);
      enableWidgetRecursive(viewPane.getTop(), false);
      videoPanTiltJoystick.setEnabled(false);
      videoZoomSlider.setEnabled(false);
      playCmd.setEnabled(true);
      ffwdCmd.setEnabled(true);
      sfwdCmd.setEnabled(true);
      rwdCmd.setEnabled(true);
      srwdCmd.setEnabled(true);
      pauseCmd.setEnabled(true);
    }
    // these are always enabled
    browseEventsCmd.setEnabled(true);
    // Browse, time-index and live remain available in every mode once a playback change has
    // happened.
    playFromTimeIndexCmd.setEnabled(true);
    liveCmd.setEnabled(true);
    // Relayout and repaint pick up the enabled and visibility changes made above.
    centerEdgePane.relayout();
    centerEdgePane.repaint();
  }

  protected void changePlaybackAllowed(ToggleCommand command, BPlaybackTypeEnum newPlaybackType, BPlaybackSpeedEnum newPlaybackSpeed, boolean force) {
    // The UI is updated before anything is sent, so the buttons reflect the new mode even if the
    // player request fails.
    updateUiForNewPlayback(newPlaybackType);

    BLabel message1 = videoPlayerPane.getStatusOverlayTop().getMessage1();
    BLabel message2 = videoPlayerPane.getStatusOverlayTop().getMessage2();
    // Both top overlay lines show the command's icon and label; null values fall back to an empty
    // image and text.
    BImage image = command.getIcon();
    if (image==null) image = BImage.NULL;
    message1.setImage(image);
    message2.setImage(image);
    String label = command.getLabel();
    if (label==null) label = "";
    message1.setText(label);
    message2.setText(label);

    // Repeating a non-play type, such as pressing fast forward again while already fast
    // forwarding, only flashes the new speed in the bottom overlay.
    if (newPlaybackType!=BPlaybackTypeEnum.play && newPlaybackType==videoPlayer.getPlaybackParams().getPlaybackType()) {
      // just display the speed of the same playback type
      BLabel message1Bottom = videoPlayerPane.getStatusOverlayBottom().getMessage1();
      BLabel message2Bottom = videoPlayerPane.getStatusOverlayBottom().getMessage2();
      message1Bottom.setText(newPlaybackSpeed.getDisplayTag(null));
      message2Bottom.setText(newPlaybackSpeed.getDisplayTag(null));
      videoPlayerPane.getStatusOverlayBottom().clearSoon();
    }

    // special case for Play button, so that we can make sure we actually resend play command if user selected same time from the event list
    if (force || newPlaybackType!=BPlaybackTypeEnum.play || mostRecentValidSelection!=playCmd) {
      // The only case that sends nothing is force false, type play and last selection already
      // play; all other cases send the type and speed at the player's current time index.
      controlPlayback(new BPlaybackControlInfo(newPlaybackType, newPlaybackSpeed, videoPlayer.getPlaybackParams().getTimeIndex()));
    }

    // Recorded after sending, so the next request compares against this command.
    mostRecentValidSelection = command;
    // A pause keeps its message on screen; every other type clears it after a delay.
    if (newPlaybackType!=BPlaybackTypeEnum.pause) {
      videoPlayerPane.getStatusOverlayTop().clearSoon();
    }
  }

  private final void hookWidgetsToDriver()
  {
    // The player is always hooked; zoom, pan/tilt and iris/focus are linked only when the camera
    // and the user's rights allow them.
    hookVideoPlayerToDriver();
    if (isZoomAvailable()) {
      hookZoomSliderToDriver();
    }
    if (isPanTiltAvailable()) {
      hookPanTiltJoystickToDriver();
    }
    // Iris/focus links are made whenever the camera offers either control.
    if (BVideoPtzDialogPane.isIrisFocusOrBothAvailable(videoCamera)) {
      hookIrisFocusControlsToDriver();
    }
  }

  private final void hookIrisFocusControlsToDriver() {
    // Links this view's own topics to its own actions, so firing a topic from the iris/focus
    // buttons invokes the matching action handler.
    linkTo(this, adjustFocus, adjustFocusAction);
    linkTo(this, adjustIris, adjustIrisAction);
  }

  /**
  * Handler for the adjustIrisAction action.
  */
  public void doAdjustIrisAction(BVideoIrisEnum value)  {
    // A camera without iris control ignores the request.
    if (videoCamera instanceof BIVideoIrisControl) {
      ((BIVideoIrisControl)videoCamera).irisControl(value);
    }
  }

  /**
  * Handler for the adjustFocusAction action.
  */
  public void doAdjustFocusAction(BVideoFocusEnum value)  {
    if (videoCamera instanceof BIVideoFocusControl) {
      ((BIVideoFocusControl)videoCamera).focusControl(value);
    }
  }

  private final void hookZoomSliderToDriver()
  {
    // Links the slider's zoom topic to this view's zoom action, so slider events end in doZoom.
    linkTo(videoZoomSlider, BVideoZoomSlider.zoom, zoom);
  }

  /**
  * Handler for the zoom action.
  */
  public void doZoom(BVideoZoomEnum t)
  {
    if (videoCamera instanceof BIVideoZoomControl) {
      ((BIVideoZoomControl)videoCamera).zoom(t);
    }
  }

  private final void hookPanTiltJoystickToDriver()
  {
    // Links the joystick's move topic to this view's move action, so joystick events end in
    // doMove.
    linkTo(videoPanTiltJoystick, BVideoPanTiltJoystick.move, move);
  }

  /**
  * Handler for the move action.
  */
  public void doMove(BVideoPanTiltEnum value)  {
    // A camera without pan/tilt control ignores the request.
    if (videoCamera instanceof BIVideoPanTiltControl) {
      ((BIVideoPanTiltControl)videoCamera).move(value);
    }
  }

  /**
   * Shared by all instances and set in fillView; the availability checks below read them.
   */
  static boolean hasOperatorInvoke = false;
  static boolean hasAdminInvoke = false;
  static boolean isMoveOperatorFlag = false;
  static boolean isZoomOperatorFlag = false;

  private final boolean isPanTiltAvailable() {
    boolean b = false;
    try {
      if (videoCamera instanceof BIVideoPanTiltControl) {
        if (((BIVideoPanTiltControl)videoCamera).isPanTiltEnabled()) {
          // Needs a pan/tilt camera with pan/tilt enabled, plus either admin invoke or both the
          // move slot's operator flag and operator invoke; for example an operator without the
          // flag gets false.
          if (hasAdminInvoke || ((isMoveOperatorFlag && hasOperatorInvoke))) {
            b = true;
          }
        }
      }
    }
    catch(javax.baja.naming.UnresolvedException e) {
      // An unreachable camera counts as lacking the feature.
      b = false;
    }
    return b;
  }

  private final boolean isZoomAvailable() {
    boolean b = false;
    try {
      if (videoCamera instanceof BIVideoZoomControl) {
        if (((BIVideoZoomControl)videoCamera).isZoomEnabled()) {
          // Same rule as pan/tilt, using the zoom slot's operator flag.
          if (hasAdminInvoke || ((isZoomOperatorFlag && hasOperatorInvoke))) {
            b = true;
          }
        }
      }
    }
    catch(javax.baja.naming.UnresolvedException e) {
      b = false;
    }
    return b;
  }

  /**
   * Copies every playback preference from the source onto the player before the binding is
   * attached.
   */
  private final void configureVideoPlayerSettings() {
    if (videoCamera instanceof BIVideoSource) {
      videoPlayer.setCompression(((BIVideoSource)videoCamera).getPreferredCompression());
      videoPlayer.setFrameRate(((BIVideoSource)videoCamera).getPreferredFrameRate());
      videoPlayer.setResolution(((BIVideoSource)videoCamera).getPreferredResolution());
      videoPlayer.setShowTimeIndex(((BIVideoSource)videoCamera).isTimestampPreferred());
      videoPlayer.setAspectRatio(((BIVideoSource)videoCamera).getPreferredAspectRatio());
      videoPlayer.setBackgroundColor(((BIVideoSource)videoCamera).getPreferredBackgroundColor());

      // Maps the source's boolean preference onto the player's yes/no stream setting.
      if (((BIVideoSource)videoCamera).isFoxVideoStreamPreferred()) {
        videoPlayer.setVideoStreamFox(BFoxVideoStreamEnum.yes);
      } else {
        videoPlayer.setVideoStreamFox(BFoxVideoStreamEnum.no);
      }
    } else {
      log.warning("The video camera does not implement BIVideoSource!");
    }

  }

  private final void hookVideoPlayerToDriver()
  {
    BOrd ord = null;

    // Build a station ord from the camera component's slot path
    if( (videoCamera!=null) && (videoCamera instanceof BComponent) ) {
      BComponent comp = (BComponent)videoCamera;
      // The ord is the station scheme followed by the component's slot path ord, so the binding
      // can resolve the camera from the station.
      String stationOrd = "station:|"+comp.getSlotPathOrd();
      ord = BOrd.make(stationOrd);
    }

    if( (videoCamera!=null) && (videoCamera instanceof BIVideoSource) && (ord!=null) ) {

      configureVideoPlayerSettings();

      // Create a videostream binding for this video playback
      if( videoStreamBinding != null ) {
        // The previous binding is stopped before a new one replaces it, so only one binding feeds
        // the player.
        videoStreamBinding.stop();
      }

      videoStreamBinding = new BVideoStreamBinding(this);
      videoStreamBinding.setOrd(ord);

      // add is used only when the slot is absent; otherwise set replaces the existing binding in
      // the same slot.
      if( videoPlayer.get("cameraBinding") == null ) {
        videoPlayer.add("cameraBinding", videoStreamBinding);
      }
      else {
        videoPlayer.set("cameraBinding", videoStreamBinding);
      }
    }
  }

  protected void doBrowseEvents() {
    // The chooser is built once and reused on later browses.
    if (videoEventChooser==null) {
      if (videoCamera instanceof BIVideoEventProvider) {
        BVideoEventRecall eventRecall = ((BIVideoEventProvider)videoCamera).getEventRecaller();
        videoEventChooser = new BVideoEventChooser(this, eventRecall, this);
        videoEventChooser.setBoundsCenteredOnOwner();
      }
    }
    // The request goes out before the chooser opens, and its reply updates the list through
    // handleComponentEvent; the count is passed on unchanged.
    retrieveDriverEvents(BAbsTime.now(), -20);
    // videoEventChooser is created only for event-provider cameras. For other cameras it stays
    // null and nothing is opened.
    if (videoEventChooser!=null) {
      videoEventChooser.open();
    }
  }

  protected void doPlayFromTimeIndex() {
    BAbsTime initialTimestamp;

    try {
      // Any failure reading the player's time index falls back to the current time.
      initialTimestamp = videoPlayer.getPlaybackParams().getTimeIndex();
    }
    catch (Exception x) {
      initialTimestamp = BAbsTime.now();
    }

    // The dialog is seeded with local time.
    initialTimestamp = initialTimestamp.toLocalTime();

    BAbsTime timestamp;
    try {
      // Any failure in the dialog is treated as a cancel.
      timestamp = (BAbsTime)BWbFieldEditor.dialog(this, LEX.getText("VideoPlaybackView.PlayFromTimeIndex.title"), initialTimestamp, BVideoEvent.EVENT_TIME_STAMP_TO_STRING_FACETS);
    }
    catch (Exception x) {
      timestamp = BAbsTime.NULL;
    }

    // A null or null-valued time means cancel, and nothing is played.
    if (timestamp!=null && !timestamp.isNull()) {
      playFromTimeIndex(LEX.getText("VideoPlaybackView.PlayFromTimeIndex.StatusText", new Object[] {timestamp.toString(BVideoEvent.EVENT_TIME_STAMP_TO_STRING_FACETS)}), timestamp);
    }
  }

///////////////////////////////////////////////////////////////
// Icon
///////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  /**
   * Shared icon for every instance of the view.
   */
  private static final BIcon icon = BIcon.std("animate.png");

///////////////////////////////////////////////////////////////
// Helpers
///////////////////////////////////////////////////////////////

  /**
   * Resolve a remote camera through its remote ord, otherwise return the
   * camera itself. Resolution failures are rethrown as BajaRuntimeException.
   */
  public static BIVideoCamera getVideoSource( BIVideoCamera source ) {

    // Only remote cameras are resolved; the ord is resolved relative to the remote camera
    // component itself.
    if( source instanceof BIRemoteVideoCamera ) {
      try {
        return (BIVideoCamera)((BIRemoteVideoCamera)source).getRemoteVideoOrd().get((BObject)source);
      }
      catch(Exception e) {
        e.printStackTrace();
        // Any resolution failure is printed and rethrown wrapped, so the load that called this
        // fails.
        throw new BajaRuntimeException(e);
      }
    }
    else if( source instanceof BIVideoCamera )
      return source;
    else
      throw new BajaRuntimeException("uknown source:"+source.getType());

  }

  /**
   * Load the class with the given name; unless 'isComponent' is true,
   * its component type is returned instead.
   */
  static Class loadClass(String name, boolean isComponent) {
    try {
      // With isComponent false, an array descriptor such as the one used for TYPE yields the
      // element class.
      Class c = Class.forName(name);
      if (isComponent==false)
        c = c.getComponentType();
      return c;
    }
    catch(ClassNotFoundException e) {
      String message = e.getMessage();
      // A missing class becomes NoClassDefFoundError, which stops the static setup of this class.
      throw new NoClassDefFoundError(message);
    }
  }

  ///////////////////////////////////////////////////////////////
  // Logging
  ///////////////////////////////////////////////////////////////
  public static final Log log  = Log.getLog("videoDriver.videoPlaybackView");

  /**
   * Empty string when the lexicon has no entry for this key.
   */
  public static final String REFRESH_IMAGE_MSG = LEX.get("videoPlaybackControls.refreshEvents..", "");
  public static BImage REFRESH_IMAGE_ICON;

  static {
    // Without the label key the refresh icon is an empty image; otherwise the icon comes from the
    // lexicon text.
    if (LEX.get("videoPlaybackControls.refreshEvents.label", null)==null) {
      REFRESH_IMAGE_ICON = BImage.NULL;
    }
    else {
      REFRESH_IMAGE_ICON = BImage.make(BIcon.make(LEX.getText("videoPlaybackControls.refreshEvents.label")));
    }
  }

  protected static Comparator B_ABS_TIME_COMPARATOR_DESCENDING = new Comparator() {
    public final int compare(Object o1, Object o2) {
      // Negating the timestamp comparison orders newer events first: if event A is older than B,
      // the result is positive, so B sorts before A.
      return -1*((BVideoEvent)o1).getTimestamp().compareTo(((BVideoEvent)o2).getTimestamp());
    }
  };

}
