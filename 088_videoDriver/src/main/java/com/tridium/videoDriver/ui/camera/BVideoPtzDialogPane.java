package com.tridium.videoDriver.ui.camera;

import com.tridium.ui.theme.Theme;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.control.BIVideoFocusControl;
import com.tridium.videoDriver.camera.control.BIVideoIrisControl;
import com.tridium.videoDriver.camera.control.BIVideoMoveToPresetControl;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.camera.control.BIVideoStorePresetControl;
import com.tridium.videoDriver.camera.control.BIVideoZoomControl;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFocusEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoIrisEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.enums.BVideoZoomEnum;
import com.tridium.videoDriver.ui.BVideoPlayer;
import com.tridium.videoDriver.ui.holdDownButton.BHoldDownButton;
import com.tridium.videoDriver.ui.playback.BVideoPlayback;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.BVideoStreamBinding;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.BSize;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BPane;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Dialog UX for VideoCameraWidget
 */
public class BVideoPtzDialogPane
  extends BEdgePane
{
/*-
class BVideoPtzDialogPane
{
  topics
  {
    adjustIris(BVideoIrisEnum iris)
    adjustFocus(BVideoFocusEnum focus)
    adjustZoom(BVideoZoomEnum zoom)
  }

  actions
  {
    videoPlaybackChanged()
  }
}
-*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Actions

////////////////////////////////////////////////////////////////
// Action "videoPlaybackChanged"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code videoPlaybackChanged} action.
   * @see com.tridium.videoDriver.ui.camera.BVideoPtzDialogPane#videoPlaybackChanged()
   */
  public static final Action videoPlaybackChanged = newAction(0, null);

  /**
   * Invoke the {@code videoPlaybackChanged} action.
   * @see com.tridium.videoDriver.ui.camera.BVideoPtzDialogPane#videoPlaybackChanged
   */
  public void videoPlaybackChanged() { invoke(videoPlaybackChanged, null, null); }

  //endregion Actions

  //region Topics

////////////////////////////////////////////////////////////////
// Topic "adjustIris"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code adjustIris} topic.
   * @see com.tridium.videoDriver.ui.camera.BVideoPtzDialogPane#adjustIris
   */
  public static final Topic adjustIris = newTopic(0, null);

  /**
   * Fire an event for the {@code adjustIris} topic.
   * @see com.tridium.videoDriver.ui.camera.BVideoPtzDialogPane#adjustIris
   */
  public void fireAdjustIris(BVideoIrisEnum iris) { fire(adjustIris, iris, null); }

////////////////////////////////////////////////////////////////
// Topic "adjustFocus"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code adjustFocus} topic.
   * @see com.tridium.videoDriver.ui.camera.BVideoPtzDialogPane#adjustFocus
   */
  public static final Topic adjustFocus = newTopic(0, null);

  /**
   * Fire an event for the {@code adjustFocus} topic.
   * @see com.tridium.videoDriver.ui.camera.BVideoPtzDialogPane#adjustFocus
   */
  public void fireAdjustFocus(BVideoFocusEnum focus) { fire(adjustFocus, focus, null); }

////////////////////////////////////////////////////////////////
// Topic "adjustZoom"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code adjustZoom} topic.
   * @see com.tridium.videoDriver.ui.camera.BVideoPtzDialogPane#adjustZoom
   */
  public static final Topic adjustZoom = newTopic(0, null);

  /**
   * Fire an event for the {@code adjustZoom} topic.
   * @see com.tridium.videoDriver.ui.camera.BVideoPtzDialogPane#adjustZoom
   */
  public void fireAdjustZoom(BVideoZoomEnum zoom) { fire(adjustZoom, zoom, null); }

  //endregion Topics

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoPtzDialogPane.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static final BColor getBackgroundColor(BIVideoCamera camera) { return (camera instanceof BIVideoSource) ? ((BIVideoSource) camera).getPreferredBackgroundColor() : BColor.black; }
  private static final BVideoAspectRatioEnum getAspectRatio(BIVideoCamera camera) { return (camera instanceof BIVideoSource) ? ((BIVideoSource) camera).getPreferredAspectRatio() : BVideoAspectRatioEnum.standard_def; }
  private static final BVideoResolutionEnum getResolution(BIVideoCamera camera) { return (camera instanceof BIVideoSource) ? ((BIVideoSource) camera).getPreferredResolution() : BVideoResolutionEnum.high; }
  private static final BVideoFrameRateEnum getFrameRate(BIVideoCamera camera) { return (camera instanceof BIVideoSource) ? ((BIVideoSource) camera).getPreferredFrameRate() : BVideoFrameRateEnum.low; }
  private static final BVideoCompressionEnum getCompression(BIVideoCamera camera) { return (camera instanceof BIVideoSource) ? ((BIVideoSource) camera).getPreferredCompression() : BVideoCompressionEnum.medium; }
  private static final boolean getTimestampPreferred(BIVideoCamera camera) { return (camera instanceof BIVideoSource) ? ((BIVideoSource) camera).isTimestampPreferred() : false; }
  private static final BFoxVideoStreamEnum getFoxStreamPreferred(BIVideoCamera camera) { return (camera instanceof BIVideoSource) ? ( ((BIVideoSource)camera).isFoxVideoStreamPreferred() ? BFoxVideoStreamEnum.yes : BFoxVideoStreamEnum.no ) : BFoxVideoStreamEnum.no; }

  public static final Lexicon LEX = Lexicon.make(BVideoPtzDialogPane.class);
  public final BIVideoCamera videoCamera;             // the camera controlled by this dialog
  public BVideoPlayer videoPlayer;
  public BVideoPanTiltJoystick joystick;              // only shown during live playback
  public BVideoZoomSlider zoomSlider;                 // only shown during live playback
  public final BPane bottomPane;                      // only shown during live playback
  public BVideoStreamBinding videoStreamBinding;
  public final BSize preferedSize;

  /**
   * Static, so every dialog and the static availability helpers read whatever the most recently
   * run full constructor stored here; the static helpers take no user or context of their own.
   */
  static boolean hasOperatorInvoke = false;
  static boolean hasAdminInvoke = false;
  static boolean isMoveOperatorFlag = false;
  static boolean isZoomOperatorFlag = false;
  static boolean isIrisOperatorFlag = false;
  static boolean isFocusOperatorFlag = false;
  static boolean isMovePresetOperatorFlag = false;
  static boolean isStorePresetOperatorFlag = false;

  public BVideoPtzDialogPane()
  {
    videoCamera = null;
    bottomPane = null;
    preferedSize = BSize.make(0.0, 0.0);
  }

  public BVideoPtzDialogPane(BIVideoCamera videoCamera, BWidget initiatingWidget)
  {
    this(videoCamera, initiatingWidget, BRelTime.makeSeconds(1), BRelTime.makeSeconds(1));
  }

  public BVideoPtzDialogPane(BIVideoCamera videoCamera, BWidget widget, BRelTime refresh, BRelTime throttle)
  {
    this(
      videoCamera,       // the widget, camera, and component it represents
      widget,            // optional, if present, will pass pan/tilt/etc back to widget, or null
      BSize.make(0.0, 0.0), // this dialog's preferred size
      BBorder.inset,     // border around things
      refresh,           // keep-down interval for the joystick
      Theme.scrollBar().getControlBackground(), // Zoom background color
      throttle,          // keep-down interval for the zoom slider
      25,
      new BPlaybackParams(    // params between player/source
        getBackgroundColor(videoCamera),
        getAspectRatio(videoCamera),
        getResolution(videoCamera),
        getFrameRate(videoCamera),
        getCompression(videoCamera)
      ),
      getFoxStreamPreferred(videoCamera)
    );
  }

  public BVideoPtzDialogPane(
    BIVideoCamera videoCamera,   // the widget's camera component
    BWidget initiatingWidget,    // optional: the widget that launched this dialog, for updating click, or null
    BSize size,                  // this dialog's size
    BBorder joystickBorder,      // border of joystick ctrl
    BRelTime refresh,            // keep-down interval for the joystick
    BBrush zoomBackground,       // background color of zoom slider
    BRelTime throttle,           // keep-down interval for the zoom slider
    int refreshRate,             // player refresh rate to cap fps
    BPlaybackParams params,      // the params between player/source
    BFoxVideoStreamEnum foxStream)
  {
    this.videoCamera = videoCamera;

    preferedSize = size;

    //--------------------------------------------------------------------------
    // make user/permissions check
    BUserService usrService = (BUserService) BOrd.make("service:baja:UserService").get((BComponent) videoCamera);
    BComponent videoCam = (BComponent) videoCamera;
    usrService.lease();
    Context ctx = null;
    try {
      BISession session = BOrd.toSession(videoCam);
      if (session != null) {
        ctx = session.getSessionContext();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The session context must carry a "username" facet; it names the user whose permissions
    // decide which controls are built.
    String exportedUserName = ((BString) ctx.getFacet("username")).getString();
    BUser user = (BUser)usrService.get(exportedUserName);
    user.lease();
    // Permissions are computed against the session context, so the same user may get different
    // rights in a different context.
    BPermissions UserPermissions = user.getPermissions(ctx);

    boolean hasDoOp    = UserPermissions.hasOperatorInvoke();
    boolean hasDoAdmin = UserPermissions.hasAdminInvoke();
    // Stored before any make... call, because isPanTiltAvailable, isZoomAvailable and the other
    // availability checks read these values.
    hasOperatorInvoke = hasDoOp;
    hasAdminInvoke = hasDoAdmin;

    // Check Flags for permissions (0x100 = operator flag on the slot)
    isMoveOperatorFlag = (videoCam.getFlags(videoCam.getSlot("move")) & 0x100) != 0;

    isZoomOperatorFlag = (videoCam.getFlags(videoCam.getSlot("zoom")) & 0x100) != 0;

    isIrisOperatorFlag = (videoCam.getFlags(videoCam.getSlot("irisControl")) & 0x100) != 0;

    isFocusOperatorFlag = (videoCam.getFlags(videoCam.getSlot("focusControl")) & 0x100) != 0;

    isMovePresetOperatorFlag = (videoCam.getFlags(videoCam.getSlot("moveToPreset")) & 0x100) != 0;

    isStorePresetOperatorFlag = (videoCam.getFlags(videoCam.getSlot("storePreset")) & 0x100) != 0;

    //--------------------------------------------------------------------------
    // we want to make the video player always, as it's is the largest component
    makePanTiltJoystick(initiatingWidget, joystickBorder, refresh);
    makeZoomSlider(initiatingWidget, joystickBorder, zoomBackground, throttle);
    makeVideoPlayer(initiatingWidget, refreshRate, params, foxStream);

    this.setCenter(overlayPanTiltJoystickOnVideoPlayer());
    // zoomSlider is null when zoom is unavailable, so it is placed only under the same test that
    // created it.
    if (isZoomAvailable())
    {
      this.setRight(zoomSlider);
    }

    //--------------------------------------------------------------------------
    // the iris and focus buttons
    // Now make the Iris/Focus/Preset pane
    BPane irisFocus = BVideoPtzDialogPane.makeIrisFocusButtonPane(
        this, // the widget sending the events
        null, // no center widget, only buttons
        videoCamera, // check iris and focus is enabled
        adjustIris,
        adjustFocus,
        true);

    // Either pane may be null when nothing is permitted or enabled; both are added only if
    // present, so the grid may end up empty.
    BPane presetPane = BVideoPtzDialogPane.makePresetsPane(
        this,
        videoCamera, // check preset is enabled
        true);   // use one line presets

    BGridPane iriFocPresPane = new BGridPane(2);
    iriFocPresPane.setColumnGap(5);  // spacing between buttons
    iriFocPresPane.setRowGap(5);

    if (null != irisFocus){
      iriFocPresPane.add("buttonPane", irisFocus);
    }

    if (null != presetPane){
      iriFocPresPane.add("presetsPane", presetPane);
    }

    // Kept in a field so doVideoPlaybackChanged can hide the whole iris/focus/preset row outside
    // live playback.
    bottomPane = new BBorderPane(iriFocPresPane, BInsets.make(1));
    this.setBottom(bottomPane);  // the iris/focus/preset controls
    this.setTop(new BBorderPane(makeTitlePane(), BInsets.make(3)));        // the camera name

    // Runs after the player is placed in the layout; it adds the stream binding as a child of
    // videoPlayer.
    startVideoPlayerBinding();

    // listen for the player's reload to show/hide the ptz controls
    if (videoPlayer != null)
    {
      linkTo(videoPlayer, BVideoPlayer.reloadVideo, BVideoPtzDialogPane.videoPlaybackChanged);
      // Called once directly so the initial visibility matches the player's starting playback type,
      // before any reload fires.
      videoPlaybackChanged();
    }

  }

  public BVideoPtzDialogPane(BVideoCameraWidget videoCameraWidget, BIVideoCamera videoCamera)
  {
    this(videoCamera,                                           // video source, from camera
      videoCameraWidget,                                  // widget from slot, for updating click
      videoCameraWidget.getPtzDialogSize(),               // this dialog's size
      videoCameraWidget.getPtzBorder(),                   // border of joystick ctrl
      videoCameraWidget.getPanTiltKeepDownInterval(),     // keep-down interval for the joystick
      videoCameraWidget.getZoomBackground(),              // background color of zoom slider
      videoCameraWidget.getZoomKeepDownInterval(),        // keep-down interval for the zoom slider
      videoCameraWidget.getRefreshRate(),                 // player refresh rate to cap fps
      new BPlaybackParams(videoCameraWidget.getResolution(), // params from video source
        videoCameraWidget.getFrameRate(),
        videoCameraWidget.getStreamFacets()),
      videoCameraWidget.getVideoStreamFox()
    );
  }

  /**
   * Player-only variant: no joystick, zoom slider, presets or permission check. bottomPane stays
   * null and no playback link is made, so doVideoPlaybackChanged is not wired up here.
   */
  public BVideoPtzDialogPane(BIVideoCamera videoCamera, BWidget initiatingWidget,
                              BSize preferedSize,
                              BPlaybackParams params)
  {
    this.videoCamera = videoCamera;
    bottomPane = null;
    this.preferedSize = preferedSize;

    //--------------------------------------------------------------------------
    // make the video player
    makeVideoPlayer(initiatingWidget, 50, params, getFoxStreamPreferred(videoCamera));

    setCenter       (new BBorderPane(videoPlayer, BBorder.inset, BInsets.NULL));

    startVideoPlayerBinding();
  }

  /**
   * Sizes below 50 in either dimension count as unset; for example the 0 x 0 size from the
   * convenience constructor falls back to the layout's own preferred size.
   */
  public void computePreferredSize()
  {
    double w = preferedSize.width();
    double h = preferedSize.height();
    if ( ( w < 50.0 ) || (h < 50.0 ))
    {
      super.computePreferredSize();
    }
    else
    {
      this.setPreferredSize(preferedSize.width(), preferedSize.height());
    }
  }


  /**
   * Two columns: a disabled camera graphic, then the camera description in the stretching column.
   */
  protected BGridPane makeTitlePane()
  {
    BGridPane titlePane = new BGridPane(2);
    titlePane.setStretchColumn(1);
    titlePane.setColumnGap(20);

    BVideoCameraWidget camGraphic = new BVideoCameraWidget  ();
    camGraphic.setEnabled(false);

    titlePane.add("graphic", camGraphic);
    titlePane.add("title", new BLabel(videoCamera.getCameraDescription()));
    return (titlePane);
  }

  /**
   * True only when the camera implements iris control, has it enabled, and the user holds admin
   * invoke, or operator invoke with the operator flag on the irisControl slot.
   */
  public static boolean isIrisAvailable(BIVideoCamera videoCamera)
  {
    boolean ans = false;
    if (    videoCamera instanceof BIVideoIrisControl
      && ((BIVideoIrisControl) videoCamera).isIrisEnabled()
      && ( hasAdminInvoke || (isIrisOperatorFlag && hasOperatorInvoke) )
    ){
      ans = true;
    }
    return ans;
  }

  /**
   * Same rule as isIrisAvailable, applied to the focusControl slot and focus interface.
   */
  public static boolean isFocusAvailable(BIVideoCamera videoCamera)
  {
    boolean ans = false;
    if (    videoCamera instanceof BIVideoFocusControl
      && (( BIVideoFocusControl) videoCamera).isFocusEnabled()
      && ( hasAdminInvoke || (isFocusOperatorFlag && hasOperatorInvoke) )
    ){
      ans = true;
    }
    return ans;
  }

  public static boolean isIrisFocusOrBothAvailable(BIVideoCamera videoCamera)
  {
    boolean ans = false;
    if (    isIrisAvailable(videoCamera)
      ||  isFocusAvailable(videoCamera)
    ){
      ans = true;
    }
    return ans;
  }

  /**
   * makes a BPane with iris buttons on the left and focus buttons on the
   * right, with the given center in between
   * @param eventTarget the widget receiving the button events
   * @param center optional widget placed in the center, or null
   * @param videoCamera the camera to control
   * @return the pane, or null if neither iris, focus nor a center is available
   */
  public static BPane makeIrisFocusButtonPane(
    BWidget eventTarget,
    BWidget center,
    BIVideoCamera videoCamera,
    Topic irisTopic,
    Topic focusTopic,
    boolean shortNames)
  {
    BEdgePane pane = new BEdgePane();

    // When either control exists both sides of the edge pane are filled, using an empty border
    // pane for the missing one, so the center stays in place.
    if ( isIrisFocusOrBothAvailable(videoCamera))
    {
      BPane irisButtons = null;
      if ( isIrisAvailable(videoCamera))
      {
        irisButtons = BVideoPtzDialogPane.makeCameraControlPane(
            eventTarget,  //BWidget widget,
            " "
          + LEX.getText("Iris")
          + ' '
            , //String label,
            irisTopic,    //Topic cameraTopic,
            BVideoIrisEnum.brightenFast, // + click value
            BVideoIrisEnum.none,  // + release value
            BVideoIrisEnum.dimFast, //- click value
            BVideoIrisEnum.none,  // - release value
            shortNames);
      }

      BPane focusButtons = null;
      if ( isFocusAvailable(videoCamera))
      {
        focusButtons = BVideoPtzDialogPane.makeCameraControlPane(
            eventTarget,  //BWidget widget,
            " "
          + LEX.getText("Focus")
          + ' '
            , //String label,
            focusTopic,    //Topic cameraTopic,
            BVideoFocusEnum.focusInFast, // + click value
            BVideoFocusEnum.none,  // + release value
            BVideoFocusEnum.focusOutFast, //- click value
            BVideoFocusEnum.none,  // - release value
            shortNames);
      }

      // Re-tested here rather than checking irisButtons for null; the two tests agree because the
      // static flags do not change in between.
      if (isIrisAvailable(videoCamera)){
        pane.setLeft(new BBorderPane(irisButtons, BInsets.make(0)));
      } else {
        pane.setLeft(new BBorderPane());
      }

      if (isFocusAvailable(videoCamera)){
        pane.setRight(new BBorderPane(focusButtons, BInsets.make(0)));
      } else {
        pane.setRight(new BBorderPane());
      }
    } else {
      // With no controls and no center there is nothing to show, so null is returned and callers
      // must skip adding it.
      if (center == null)
      {
        // neither are possible
        return null;
      }
    }

    if (center != null) {
      pane.setCenter(center);
    }

    return pane;
  }

  /**
   * "+-" button pane for zoom, iris, and focus
   *
   * @param widget - Widget to handle events, for now, BVideoCameraWidget
   * @param label - the label text
   * @param cameraTopic - the Topic to fire
   * @param plusValue - the value fired when + is pressed
   * @param minusValue - the value fired when - is pressed
   */
  protected static BPane makeCameraControlPane(
    BWidget widget,
    String label,
    Topic cameraTopic,
    BValue plusValue,
    BValue plusReleaseVal,
    BValue minusValue,
    BValue minusReleaseVal,
    boolean shortName)
  {
    // the camera's all + or all - button
    BGridPane buttonsPane = new BGridPane(2 - (shortName?1:0));
    BHoldDownButton plusButton = new BHoldDownButton(
      widget,               //BWidget widget,
      cameraTopic,          //Topic cameraTopic,
      plusValue,            //BValue value,
      plusReleaseVal,       //BValue releaseValue,
      BImage.make(BIcon.std("moveUp.png")));//BImage image);

    BHoldDownButton minusButton = new BHoldDownButton(
      widget,               //BWidget widget,
      cameraTopic,          //Topic cameraTopic,
      minusValue,           //BValue value,
      minusReleaseVal,      //BValue releaseValue,
      BImage.make(BIcon.std("moveDown.png")));//BImage image);

    plusButton.setButtonStyle(BButtonStyle.toolBar);
    minusButton.setButtonStyle(BButtonStyle.toolBar);

    buttonsPane.add("plusButton",   plusButton);
    buttonsPane.add("minusButton",  minusButton);

    BBorderPane ans;
    // With short names the label becomes the border title; otherwise it is shown as "label:" in
    // front of the buttons.
    if (shortName) {
      ans = new BBorderPane(buttonsPane, label);
    } else {
      BGridPane labeledButtonsPane = new BGridPane(2,
        new BWidget[]{
          new BLabel(label+':'),
          buttonsPane});
      ans = new BBorderPane(labeledButtonsPane,
        BBorder.inset,
        BInsets.make(BVideoPlayback.TOP_TOOL_PADDING));
    }
    return ans;
  }


  public static BPane makePresetsPane(
    BWidget eventHandler, // the Widget to handle PTZ commands
    BIVideoCamera videoCamera,  // the component we're controlling
    boolean shortName  // bordered with a title instead of a leading label
    )
  {
    // Built only when the camera supports presets; returns null when neither go nor store is
    // permitted and enabled.
    BGridPane buttonsPane = new BGridPane(2 - (shortName?1:0));
    buttonsPane.setColumnAlign(BHalign.fill);
    buttonsPane.setHalign(BHalign.center);
    boolean goPresetAvail = videoCamera instanceof BIVideoMoveToPresetControl
      && ((BIVideoMoveToPresetControl) videoCamera).isMoveToPresetEnabled();
    boolean storePresetAvail = videoCamera instanceof BIVideoStorePresetControl
      && ((BIVideoStorePresetControl) videoCamera).isStorePresetEnabled();

    // Both actions must be enabled and each separately permitted; otherwise only one of the two
    // branches below, go first, is built.
    if (goPresetAvail
      && storePresetAvail
      && ( hasAdminInvoke || (isMovePresetOperatorFlag && hasOperatorInvoke))
      && ( hasAdminInvoke || (isStorePresetOperatorFlag && hasOperatorInvoke))
    ){
      Action gotoPresetAction = ((BIVideoMoveToPresetControl) videoCamera).getMoveToPresetAction();
      // The action's default parameter gives the value type for the field editor, so the editor
      // matches whatever preset type the camera uses.
      BValue  gotoValue = ((BComponent) videoCamera).getActionParameterDefault(gotoPresetAction);
      Action storePresetAction = ((BIVideoStorePresetControl) videoCamera).getStorePresetAction();
      BValue  storeValue = ((BComponent) videoCamera).getActionParameterDefault(storePresetAction);
      BWbFieldEditor gotoEditor = BWbFieldEditor.makeFor(gotoValue);
      gotoEditor.loadValue(gotoValue);

      // With matching parameter types a single editor feeds both commands, so go and store use the
      // same preset number.
      if (storeValue.getType() == gotoValue.getType()) {
        // same parameter type, so one editor serves both buttons
        buttonsPane.add("editor", gotoEditor);
        final BGridPane innerPane = new BGridPane(2);
        innerPane.setUniformColumnWidth(true);
        innerPane.setColumnAlign(BHalign.fill);
        innerPane.setHalign(BHalign.center);

        // for controling camera to called preset
        BButton gotoBtn = new BButton(
          new GotoPresetCommand(eventHandler, gotoEditor, videoCamera));

        // for controling camera store current setting to preset
        BButton storeBtn = new BButton(
          new StorePresetCommand(eventHandler, gotoEditor, videoCamera));
        innerPane.add("go", gotoBtn);
        innerPane.add("store", storeBtn);
        if (!shortName) {
          gotoBtn.setButtonStyle(BButtonStyle.toolBar);
          storeBtn.setButtonStyle(BButtonStyle.toolBar);
        }
        buttonsPane.add("presetButtonPane", innerPane);

      } else {
        BWbFieldEditor storeEditor = BWbFieldEditor.makeFor(storeValue);
        storeEditor.loadValue(storeValue);

        // Six columns in the long layout leave room for the spacer between the go and store
        // groups; two columns in the short layout wrap the editors and buttons into rows.
        final BGridPane innerPane1 = new BGridPane(shortName?2:6);
        innerPane1.add("editor", gotoEditor);
        // for controling camera to called preset
        BButton gotoBtn1 = new BButton(
          new GotoPresetCommand(eventHandler, gotoEditor, videoCamera));
        innerPane1.add("go", gotoBtn1);
        if (!shortName) {  // just do a space
          BBorderPane pane = new BBorderPane();
          pane.setPadding(BInsets.make(10,10,30,30));
          // Added without a name; it only provides a gap between the go and store controls.
          innerPane1.add(null, pane);
        }
        // handle save with different number
        innerPane1.add("storeEditor", storeEditor);
        // for controling camera store current setting to preset
        BButton storeBtn1 = new BButton(
          new StorePresetCommand(eventHandler, storeEditor, videoCamera));
        innerPane1.add("store", storeBtn1);
        if (!shortName){
          gotoBtn1.setButtonStyle(BButtonStyle.toolBar);
          storeBtn1.setButtonStyle(BButtonStyle.toolBar);
        }
        buttonsPane.add("goStorePane", innerPane1);
      }
    }
    else if (goPresetAvail
      && ( hasAdminInvoke || isMovePresetOperatorFlag && hasOperatorInvoke))
    {
      Action gotoPresetAction = ((BIVideoMoveToPresetControl) videoCamera).getMoveToPresetAction();
      BValue gotoValue = ((BComponent)videoCamera).getActionParameterDefault(gotoPresetAction);
      BWbFieldEditor editor = BWbFieldEditor.makeFor(gotoValue);
      editor.loadValue(gotoValue);
      final BGridPane innerPane = new BGridPane(2 - (shortName?1:0));
      // for controling camera to called preset

      innerPane.setColumnAlign(BHalign.fill);
      innerPane.add("editor", editor);
      BButton gotoBtn = new BButton(new GotoPresetCommand(eventHandler, editor, videoCamera));
      innerPane.add("go", gotoBtn);
      if (!shortName){
        gotoBtn.setButtonStyle(BButtonStyle.toolBar);
      }
      buttonsPane.add("goPane", innerPane);
    }
    else if (storePresetAvail
      && ( hasAdminInvoke || isStorePresetOperatorFlag && hasOperatorInvoke) )
    {
      Action storePresetAction = ((BIVideoStorePresetControl) videoCamera).getStorePresetAction();
      BValue  storeValue = ((BComponent) videoCamera).getActionParameterDefault(storePresetAction);
      BWbFieldEditor editor = BWbFieldEditor.makeFor(storeValue);
      editor.loadValue(storeValue);
      final BGridPane innerPane = new BGridPane(2 - (shortName?1:0));
      innerPane.setColumnAlign(BHalign.fill);
      innerPane.add("editor", editor);
      // for controling camera store current setting to preset
      BButton storeBtn = new BButton(new StorePresetCommand(eventHandler, editor, videoCamera));
      innerPane.add("store", storeBtn);
      if (!shortName){
        storeBtn.setButtonStyle(BButtonStyle.toolBar);
      }
      buttonsPane.add("storePane", innerPane);
    }
    else
    {
      return null;
    }
    BBorderPane ans;
    // Short names put "Presets" in the border title; otherwise it is a leading label in a
    // two-column grid wrapping the buttons.
    if (shortName) {
      // General border created with label of Presets
      ans = new BBorderPane(buttonsPane, " " + LEX.getText("Presets") + ' ');
    } else {
      // Presets label in front of the preset controls
      buttonsPane = new BGridPane(2,
        new BWidget[]{
          new BLabel(" " + LEX.getText("Presets") + " :"),buttonsPane})
      ;

      ans = new BBorderPane(buttonsPane, BBorder.inset, BInsets.make(BVideoPlayback.TOP_TOOL_PADDING));
    }
    return ans;
  }

  protected void makePanTiltJoystick(BWidget initiatingWidget, BBorder joyBorder, BRelTime refresh)
  {
    // joystick is left null when pan/tilt is not permitted or enabled; later code tests for null
    // before using it.
    if (isPanTiltAvailable()) {
      joystick = new BVideoPanTiltJoystick();               // the joystick //touch sensitive control with pan /tilt
      joystick.setBackground      (BBrush.makeSolid(BColor.transparent));
      joystick.setBorder          (joyBorder);
      // Ball and its fills are transparent so the joystick can lie over the video without hiding
      // it.
      joystick.setBallPercent     ( 0.1                  );
      joystick.setFillBallDragging(BBrush.makeSolid(BColor.transparent));
      joystick.setFillBallNormal  (BBrush.makeSolid(BColor.transparent));
      joystick.setKeepDownInterval(refresh);

      // The binding passes joystick movement back to the launching widget, only when one was
      // given.
      if (initiatingWidget != null) {
        joystick.add("cameraBinding", new BVideoPtzCameraWidgetBinding(initiatingWidget));
      }
    } else {
      joystick = null;
    }
  }

  /**
   * Same rule as isIrisAvailable: interface, enabled, and admin invoke or operator invoke with the
   * operator flag on the move slot.
   */
  protected boolean isPanTiltAvailable()
  {
    return videoCamera instanceof BIVideoPanTiltControl
      && ((BIVideoPanTiltControl) videoCamera).isPanTiltEnabled()
      && ( hasAdminInvoke || (isMoveOperatorFlag && hasOperatorInvoke) );
  }

  /**
   * Same rule, using the zoom slot's operator flag.
   */
  protected boolean isZoomAvailable()
  {
    return videoCamera instanceof BIVideoZoomControl
        && ((BIVideoZoomControl) videoCamera).isZoomEnabled()
        && ( hasAdminInvoke || (isZoomOperatorFlag && hasOperatorInvoke) );
  }

  protected void makeZoomSlider(BWidget initiatingWidget, BBorder joyBorder, BBrush zoomBackground, BRelTime refresh)
  {
    if ( isZoomAvailable()) {
      zoomSlider = new BVideoZoomSlider();                          // the zoom
      zoomSlider.setBackground(zoomBackground);
      zoomSlider.setBorder(joyBorder);

      zoomSlider.setKeepDownInterval(refresh);

      if (initiatingWidget != null)
        zoomSlider.add("cameraBinding", new BVideoPtzCameraWidgetBinding(initiatingWidget));
    } else {
      zoomSlider = null;
    }
  }


  /**
   * Only cameras that are also video sources get a player; otherwise videoPlayer stays null.
   */
  protected boolean isVideoAvailable()
  {
    return videoCamera instanceof BIVideoSource;
  }
  protected void makeVideoPlayer(BWidget initiatingWidget,
                                 int refreshRate,
                                 BPlaybackParams params,
                                 BFoxVideoStreamEnum foxStream)
  {
    if (isVideoAvailable()) {
      videoPlayer = new BVideoPlayer();                   // the player
      videoPlayer.setThrottleRefreshRate(refreshRate);
      videoPlayer.setBackgroundColor(params.getBackgroundColor());
      videoPlayer.setAspectRatio(params.getAspectRatio());
      videoPlayer.setResolution(params.getResolution());
      videoPlayer.setFrameRate(params.getFrameRate());
      videoPlayer.setCompression(params.getCompression());
      videoPlayer.setStreamFacets(params.getVideoFacets());
      videoPlayer.setVideoStreamFox(foxStream);

      // Shows the time index only when the camera is a video source that prefers timestamps.
      videoPlayer.setShowTimeIndex(getTimestampPreferred(videoCamera));

      // Use parent video camera as ptz parent, binding up the component
      BOrd videoComponentOrd = null;
      if (    videoCamera != null
        && videoCamera instanceof BComponent
      ) {
        BComponent comp = (BComponent)videoCamera;
        // Builds a station-relative ord from the camera's slot path, so bindings resolve the same
        // component from the client side.
        videoComponentOrd = BOrd.make("station:|" + comp.getSlotPathOrd());
      }

      // The pan/tilt binding goes on the launching widget, not on this pane, and only when
      // pan/tilt is allowed.
      if (isPanTiltAvailable()) {
        configurePanTiltBinding(initiatingWidget, videoComponentOrd);
      }

      if ( isIrisFocusOrBothAvailable(videoCamera)) {
        configureIrisFocusBinding(initiatingWidget, videoComponentOrd);
      }
    } else {
      videoPlayer = null;
    }
  }

  protected void startVideoPlayerBinding()
  {
    // Use parent video camera as ptz parent, binding up the component
    BOrd videoComponentOrd = null;
    // Repeats the ord construction from makeVideoPlayer; the stream binding is added only when the
    // camera is a component and a video source, the same case in which videoPlayer was made.
    if (    videoCamera != null
      && videoCamera instanceof BComponent
    ) {
      BComponent comp = (BComponent)videoCamera;
      videoComponentOrd = BOrd.make("station:|" + comp.getSlotPathOrd());
    }
    if (    videoCamera != null
      &&  videoCamera instanceof BIVideoSource
      &&  videoComponentOrd != null
    ) {
      BVideoStreamBinding videoStreamBinding = new BVideoStreamBinding();
      videoStreamBinding.setOrd(videoComponentOrd);
      this.videoPlayer.add("cameraBinding", videoStreamBinding);
    }
  }
  /**
   * make it so the player gets iris and focus clicks
   * @param initiatingWidget
   * @param videoComponentOrd
   */
  protected void configureIrisFocusBinding(BWidget initiatingWidget,
                                           BOrd videoComponentOrd)
  {
    // Binding on this pane receives the iris and focus topics fired by the buttons and forwards
    // them to the camera component.
    BVideoPtzBinding ptzBinding = new BVideoPtzBinding();
    ptzBinding.setOrd(videoComponentOrd);
    this.add("irisFocusBinding", ptzBinding);
    // also make the originating "handler" available for possible zoom updates
    this.add("parentBinding", new BVideoPtzCameraWidgetBinding(initiatingWidget));
  }

  /**
   * Adds a ptz binding to the camera on the initiating widget,
   * unless the widget is null or already has one.
   * @param initiatingWidget
   * @param videoComponentOrd
   */
  protected void configurePanTiltBinding(BWidget initiatingWidget, BOrd videoComponentOrd)
  {
    // Bindings on the launching widget are scanned so a second dialog does not add a duplicate ptz
    // binding.
    if (initiatingWidget != null) {
      boolean isBound = false;
      BBinding[] bindings = initiatingWidget. getBindings();
      for (int i = 0; i< bindings.length; i++)
      {
        if (bindings[i] instanceof BVideoPtzBinding) {
          isBound = true;
          break;
        }
      }
      // Only add one if there is none already
      if (! isBound) {
        BVideoPtzBinding ptzBinding = new BVideoPtzBinding();
        ptzBinding.setOrd(videoComponentOrd);
        // The trailing "?" in the name asks the component to make the name unique if one already
        // exists.
        initiatingWidget.add("videoPtzBinding?", ptzBinding);
        // Started by hand because it is added to an already running widget.
        ptzBinding.start();
        ptzBinding.fw(303, videoComponentOrd.resolve((BComponent) videoCamera), null, null, null);
      }
    }
  }

  protected BPane overlayPanTiltJoystickOnVideoPlayer()
  {
    // The layer pane stacks the joystick above the player so drags land on the joystick while the
    // video shows through.
    BVideoLayerPane videoLayer = new BVideoLayerPane(); // overlap Z-order for player/joystick
    if (videoPlayer != null)
      videoLayer.add("videoPlayer", videoPlayer);
    if (joystick != null)
      videoLayer.add("joystick",    joystick);

    BBorderPane playerPane = new BBorderPane(videoLayer, BBorder.inset);
    playerPane.setPadding (BInsets.make(0));

    return playerPane;
  }

  /**
   * Live playback shows the pan/tilt, zoom and preset controls; recorded playback hides them,
   * since they only act on the live camera.
   */
  public void doVideoPlaybackChanged()
  {
    if (videoPlayer.getPlaybackParams().getPlaybackType() == BPlaybackTypeEnum.live)
    {
      if (joystick   != null) { joystick   .setVisible(true); }
      if (zoomSlider != null) { zoomSlider .setVisible(true); }
      bottomPane.setVisible(true);
    }
    else
    {
      if (joystick   != null) { joystick   .setVisible(false); }
      if (zoomSlider != null) { zoomSlider .setVisible(false); }
      bottomPane.setVisible(false);
    }

    // Relayout after changing visibility so hidden controls give their space back to the player.
    relayout();
    repaint();
  }
}
