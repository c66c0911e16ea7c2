/*
 * Connects a Niagara video camera to a Milestone DVR. It checks camera status over HTTP, opens a
 * PTZ connection over the DVR's TCP session, sends pan/tilt, zoom, preset and recording requests,
 * and streams video. On start, a ConnectionMaintainer thread is launched. Every
 * milestonePtzReconnectInterval it pings the camera while milestoneDatabaseId is empty, or
 * otherwise sends a new connect request; a successful ping also sends one. The two connection
 * flags are set when an attempt begins and reset through setMilestonePtzConnectionEstablished,
 * which lets considerEstablishingMilestoneCameraConnection skip repeat attempts. Alarm records
 * start and stop recording according to stopRecordingMode.
 */
package com.tridium.nmilestone;

import com.tridium.ndriver.util.SfUtil;
import com.tridium.nmilestone.comm.BMilestoneTcpCommConfig;
import com.tridium.nmilestone.enums.BMilestoneStopRecordingModeEnum;
import com.tridium.nmilestone.event.BMilestoneEventCameraExt;
import com.tridium.nmilestone.event.BMilestoneEventRecall;
import com.tridium.nmilestone.messages.MilestoneCameraConnectReq;
import com.tridium.nmilestone.messages.MilestoneCameraConnectRsp;
import com.tridium.nmilestone.messages.MilestoneCameraInitiateRecordingReq;
import com.tridium.nmilestone.messages.MilestoneMoveToPresetReq;
import com.tridium.nmilestone.messages.MilestonePanTiltReq;
import com.tridium.nmilestone.messages.MilestoneStorePresetReq;
import com.tridium.nmilestone.messages.MilestoneVideoStreamReq;
import com.tridium.nmilestone.messages.MilestoneZoomReq;
import com.tridium.nmilestone.util.BMilestoneVideoCameraInfo;
import com.tridium.nmilestone.util.MilestoneHttpUtil;
import com.tridium.nmilestone.util.MilestoneVideoStreamUtil;
import com.tridium.nvideo.camera.BVideoCamera;
import com.tridium.nvideo.camera.BVideoSourcePreferences;
import com.tridium.nvideo.datatypes.BVideoCameraInfo;
import com.tridium.util.EscUtil;
import com.tridium.videoDriver.alarm.BIVideoAlarmRecorder;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;
import com.tridium.videoDriver.enums.BVideoZoomEnum;
import com.tridium.videoDriver.event.BIVideoEventProvider;
import com.tridium.videoDriver.event.BVideoEventRecall;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.IVideoStream;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.gardenor.ffmpeg.enums.BCodecIdEnum;

/**
 * Video camera served by a Milestone DVR.
 */
public class BMilestoneCamera extends BVideoCamera implements BIVideoEventProvider, BIVideoAlarmRecorder
{
  /**
   * getCameraId casts this value to BMilestoneCameraDeviceId, so a value of another type makes
   * that call throw ClassCastException.
   */
  public static final Property videoDeviceId = newProperty(0, new BMilestoneCameraDeviceId(), SfUtil.incl("ed"));
  /**
   * videoCameraStarted clears the store preset, iris and focus flags of this value on every start,
   * whatever was saved.
   */
  public static final Property ptzSupport = newProperty(0, new BMilestoneVideoCameraInfo(), SfUtil.incl("ed.un"));
  public static final Property cameraTcpConfig = newProperty(4, new BMilestoneTcpCommConfig(), null);
  public static final Property videoPreferences = newProperty(0,new BMilestoneVideoSourcePreferences(), SfUtil.incl("ed"));
  /**
   * An empty id makes the maintainer ping instead of connecting, and makes descendantsStarted skip
   * its connect attempt.
   */
  public static final Property milestoneDatabaseId = newProperty(68, "", null);
  public static final Property milestoneGuid = newProperty(68, "", null);
  public static final Property autoSetPtzSupport = newProperty(0, false, SfUtil.incl("ed.un"));
  public static final Property stopRecordingMode = newProperty(0, BMilestoneStopRecordingModeEnum.onTimer, SfUtil.incl("ed.un"));
  /**
   * Preset names used as the range of both preset actions; getActionParameterDefault reads the
   * current value, while the action defaults below use only this initial single-entry range.
   */
  public static final Property presetText = newProperty(1, BEnumRange.make(new String[]{EscUtil.slot.escape("???")}), null);

  /**
   * Only when this is not ffmpeg_CODEC_ID_NONE does makeVideoDecoder use the ffmpeg decoder for
   * high-compression live video.
   */
  public static final Property highCompressionCodec = newProperty(0, BCodecIdEnum.ffmpeg_CODEC_ID_MPEG4, null);
  public static final Property events = newProperty(0, new BMilestoneEventCameraExt(), null);
  /**
   * The maintainer reads this before each sleep, so a change takes effect at the next pause
   * between passes.
   */
  public static final Property milestonePtzReconnectInterval = newProperty(
    4, BRelTime.makeMinutes(2), null
  );
  public static final Property eventRecaller = newProperty(
    6, new BMilestoneEventRecall(),
    null
  );

  public static final Action moveToPreset = newAction(
    4, BDynamicEnum.make(0, (BEnumRange) presetText.getDefaultValue()),
    null
  );
  public static final Action storePreset = newAction(4, BDynamicEnum.make(0, (BEnumRange) presetText.getDefaultValue()), null);
  /**
   * Both recording actions take no argument and run doForceStartRecording or doForceStopRecording,
   * which are also called from startRecordingAlarm.
   */
  public static final Action forceStartRecording = newAction(4, null);
  public static final Action forceStopRecording = newAction(4, null);

  public static final Type TYPE = Sys.loadType(BMilestoneCamera.class);

  public BVideoCameraInfo getPtzSupport()
  {
    return (BVideoCameraInfo) get(ptzSupport);
  }

  public void setPtzSupport(BVideoCameraInfo v)
  {
    set(ptzSupport, v, null);
  }

  public BMilestoneTcpCommConfig getCameraTcpConfig()
  {
    return (BMilestoneTcpCommConfig) get(cameraTcpConfig);
  }

  public void setCameraTcpConfig(BMilestoneTcpCommConfig v)
  {
    set(cameraTcpConfig, v, null);
  }

  public BVideoSourcePreferences getVideoPreferences()
  {
    return (BVideoSourcePreferences) get(videoPreferences);
  }

  public void setVideoPreferences(BVideoSourcePreferences v)
  {
    set(videoPreferences, v, null);
  }

  public String getMilestoneDatabaseId()
  {
    return getString(milestoneDatabaseId);
  }

  public void setMilestoneDatabaseId(String v)
  {
    setString(milestoneDatabaseId, v, null);
  }

  public String getMilestoneGuid()
  {
    return getString(milestoneGuid);
  }

  public void setMilestoneGuid(String v)
  {
    setString(milestoneGuid, v, null);
  }

  public boolean getAutoSetPtzSupport()
  {
    return getBoolean(autoSetPtzSupport);
  }

  public void setAutoSetPtzSupport(boolean v)
  {
    setBoolean(autoSetPtzSupport, v, null);
  }

  public BMilestoneStopRecordingModeEnum getStopRecordingMode()
  {
    return (BMilestoneStopRecordingModeEnum) get(stopRecordingMode);
  }

  public void setStopRecordingMode(BMilestoneStopRecordingModeEnum v)
  {
    set(stopRecordingMode, v, null);
  }

  public BEnumRange getPresetText()
  {
    return (BEnumRange) get(presetText);
  }

  public void setPresetText(BEnumRange v)
  {
    set(presetText, v, null);
  }

  public BCodecIdEnum getHighCompressionCodec()
  {
    return (BCodecIdEnum) get(highCompressionCodec);
  }

  public void setHighCompressionCodec(BCodecIdEnum v)
  {
    set(highCompressionCodec, v, null);
  }

  public BPointDeviceExt getEvents()
  {
    return (BPointDeviceExt) get(events);
  }

  public void setEvents(BPointDeviceExt v)
  {
    set(events, v, null);
  }

  public BRelTime getMilestonePtzReconnectInterval()
  {
    return (BRelTime) get(milestonePtzReconnectInterval);
  }

  public void setMilestonePtzReconnectInterval(BRelTime v)
  {
    set(milestonePtzReconnectInterval, v, null);
  }

  public BVideoEventRecall getEventRecaller()
  {
    return (BVideoEventRecall) get(eventRecaller);
  }

  public void setEventRecaller(BVideoEventRecall v)
  {
    set(eventRecaller, v, null);
  }

  public void moveToPreset(BValue parameter)
  {
    invoke(moveToPreset, parameter, null);
  }

  public void storePreset(BValue parameter)
  {
    invoke(storePreset, parameter, null);
  }

  public void forceStartRecording()
  {
    invoke(forceStartRecording, null, null);
  }

  public void forceStopRecording()
  {
    invoke(forceStopRecording, null, null);
  }

  public Type getType()
  {
    return TYPE;
  }

  /**
   * True from the start of a connect attempt until setMilestonePtzConnectionEstablished is called.
   */
  protected boolean establishingMilestonePtzConnection;
  protected ConnectionMaintainer connectionMaintainer;
  /**
   * Set by both pingOk and pingFail and never cleared here, so it reports that any ping finished,
   * whatever its outcome.
   */
  protected boolean hasPingedAtLeastOnce;
  boolean initialized = false;
  boolean milestonePtzConnectionEstablished;

  /**
   * Shared by every camera in the process; read and increased only through the synchronized
   * getNextVideoRequestId.
   */
  protected static int videoRequestId = 1;

  public BMilestoneCamera()
  {
  }

  /**
   * Order matters: capability flags are reset, the network's camera limit check runs and reports a
   * message through configFatal, the maintainer thread starts, and only then does the base class
   * start.
   */
  public final void videoCameraStarted()
    throws Exception
  {
    getPtzSupport().setSupportsStorePreset(false);
    getPtzSupport().setSupportsIris(false);
    getPtzSupport().setSupportsFocus(false);

    // A non-null result is a configuration error message
    String s = (String) getNetwork().fw(501, "camera.limit", null, null, null);
    if (s != null)
    {
      configFatal(s);
    }

    milestoneCameraStarted();

    super.videoCameraStarted();
  }

  /**
   * Checked exceptions from starting the maintainer are rethrown unchecked, so they leave
   * videoCameraStarted before super.videoCameraStarted runs.
   */
  protected void milestoneCameraStarted()
  {
    try
    {
      tcpCommunicatorStarted();
    }
    catch (Exception ex)
    {
      throw new BajaRuntimeException(ex);
    }
  }
  /**
   * Any exception from the HTTP status request becomes pingFail with its localized message; on
   * success pingOk also attempts a PTZ connect.
   */
  public void doPing() {
    try {
      MilestoneHttpUtil.getCamStatus(this, getMilestoneNetwork().hcomm(), getMilestoneDvr().httpAddress(), getMilestoneDvr().getCredentials());
      pingOk();
    } catch (Exception ex) {
      pingFail(ex.getLocalizedMessage());
    }
  }

  public void stopped()
    throws Exception
  {
    // The maintainer is null if start failed before tcpCommunicatorStarted ran, so there is then
    // no thread to stop.
    if (connectionMaintainer != null)
    {
      tcpCommunicatorStopped();
    }
    // Exceptions from the superclass stop are printed and swallowed.
    try
    {
      super.stopped();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  public void changed(Property property, Context context)
  {

    super.changed(property, context);

    if (property.equals(autoSetPtzSupport))
    {
    }
  }

  /**
   * Once child components have started, a connect is tried only when a database id is already
   * known; the guard in considerEstablishingMilestoneCameraConnection drops it if an attempt is
   * under way or done.
   */
  public void descendantsStarted() throws Exception {
    String databaseId = getMilestoneDatabaseId();
    if(databaseId.length() > 0) {
      considerEstablishingMilestoneCameraConnection(databaseId);
    }
  }

  protected void tcpCommunicatorStarted()
      throws Exception {
      // A fresh thread is made on each start, because a Java thread cannot be started again once
      // it has run.
      connectionMaintainer = new ConnectionMaintainer(this, this);
      connectionMaintainer.start();
  }

  protected void tcpCommunicatorStopped()
      throws Exception {
      // Sets the stop flag and interrupts without waiting, so a pass already in progress may still
      // finish its request.
      connectionMaintainer.stopConnectionMaintainer();
  }

  public BMilestoneNetwork getMilestoneNetwork() {
    return (BMilestoneNetwork) getNetwork();
  }

  /**
   * Builds a stream request from this camera, the destination and the playback parameters, sends
   * it through MilestoneVideoStreamUtil, then asks the request for the resulting stream; if
   * makeVideoStream returns null the destination gets nothing.
   */
  public void streamToDestination(BPlaybackParams params, IVideoDestination streamTo) {

    MilestoneVideoStreamReq req = new MilestoneVideoStreamReq();
    req.setVideoSource(this);
    req.setVideoDestination(streamTo);
    req.setPlaybackParams(params);

    MilestoneVideoStreamUtil.sendStreamRequest(req, this, getMilestoneDvr());

    IVideoStream stream = req.makeVideoStream();
    if (stream != null) {
      streamTo.receiveVideoStream(stream);
    }

  }

  public void considerEstablishingMilestoneCameraConnection(String milestoneId) {
    if (!milestonePtzConnectionEstablished && !establishingMilestonePtzConnection) {
      establishMilestonePtzCameraConnection(milestoneId);
    }
  }
  /**
   * Does nothing unless the component is running. pingOk and the maintainer call this directly,
   * skipping the guard in considerEstablishingMilestoneCameraConnection. Failures are printed and
   * logged, not thrown.
   */
  public void establishMilestonePtzCameraConnection(String milestoneId) {
    if (!isRunning()) {
      return;
    }
    establishingMilestonePtzConnection = true;
    try
    {
      MilestoneCameraConnectReq camReq = makeCameraConnectReq(milestoneId);
      camReq.setAddress(getMilestoneDvr().httpAddress());
      MilestoneCameraConnectRsp rsp = (MilestoneCameraConnectRsp) getMilestoneDvr().getTcpIsSession().sendRequest(camReq);
      // The camera is attached to the response before fromInputStream parses rsp.in.
      rsp.setMilestoneCamera(this);
      rsp.fromInputStream(rsp.in);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      getLog().error("Make Camera Connect Req failed.");
    }
  }

  public MilestoneCameraConnectReq makeCameraPtzConnectReq() {
    return makeCameraConnectReq(getMilestoneDatabaseId());
  }

  /**
   * The request carries the DVR's user name and password, the given Milestone id and this camera,
   * and is addressed to the DVR's HTTP address.
   */
  public MilestoneCameraConnectReq makeCameraConnectReq(String milestoneId) {
    String password = getMilestoneDvr().getCredentials().getPassword().getString();
    String userName = getMilestoneDvr().getCredentials().getUsername();
    MilestoneCameraConnectReq camReq =
        new MilestoneCameraConnectReq(userName, password, milestoneId, true, this);
      camReq.setAddress(getMilestoneDvr().httpAddress());
    return camReq;
  }

  /**
   * Ends the in-progress state whatever the outcome, so a false value lets
   * considerEstablishingMilestoneCameraConnection start a new attempt.
   */
  public void setMilestonePtzConnectionEstablished(boolean milestonePtzConnectionEstablished) {
    this.milestonePtzConnectionEstablished = milestonePtzConnectionEstablished;
    this.establishingMilestonePtzConnection = false;
  }

  public boolean getHasPingedAtLeastOnce(){
    return hasPingedAtLeastOnce;
  }

  public void pingFail(String message)
  {
      hasPingedAtLeastOnce = true;
      super.pingFail(message);
  }
  /**
   * A successful ping also triggers a PTZ connect with the stored database id before the base
   * class records the ping.
   */
  public void pingOk()
  {
    hasPingedAtLeastOnce =true;
    establishMilestonePtzCameraConnection(getMilestoneDatabaseId());
    super.pingOk();
  }
  public BMilestoneDvr getMilestoneDvr()
  {
    return (BMilestoneDvr) getDvr();
  }

  public Action getMoveToPresetAction()
  {
    return moveToPreset;
  }

  public Action getStorePresetAction()
  {
    return storePreset;
  }

  public void initPlaybackParams(BPlaybackParams params, IVideoSession session) {
  }


  /**
   * High compression with live playback and a codec other than NONE, for example MPEG4, gives the
   * ffmpeg decoder; recorded playback or any other compression gives the MJPEG decoder.
   */
  public IVideoDecoder makeVideoDecoder(BPlaybackParams playbackParams)
  {
    if (playbackParams.getCompression() == BVideoCompressionEnum.high &&
        playbackParams.getPlaybackType() == BPlaybackTypeEnum.live &&
        getHighCompressionCodec() != BCodecIdEnum.ffmpeg_CODEC_ID_NONE)
      return new MilestoneFfmpegMpeg4Decoder(getHighCompressionCodec());
    else
      return new MilestoneMjpegVideoDecoder();
  }

  public Type getNetworkType()
  {
    return BMilestoneNetwork.TYPE;
  }

  /**
   * The none direction sends nothing; send failures are printed, not reported to the caller.
   */
  public void onMove(BVideoPanTiltEnum panTilt) {
    if (panTilt != BVideoPanTiltEnum.none) {

      try
      {
        getMilestoneDvr().getTcpIsSession().sendMessage(new MilestonePanTiltReq(panTilt));
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }
  /**
   * Same handling as onMove: none is skipped and failures are only printed.
   */
  public void onZoom(BVideoZoomEnum zoom) {
    if (zoom != BVideoZoomEnum.none) {
      try
      {
        getMilestoneDvr().getTcpIsSession().sendMessage(new MilestoneZoomReq(zoom));
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }

  /**
   * The cast runs inside the try, so a parameter that is not a BDynamicEnum is printed as an
   * exception rather than thrown.
   */
  public void doMoveToPreset(BValue parameter)
  {
    try
    {
      getMilestoneDvr().getTcpIsSession().sendMessage(new MilestoneMoveToPresetReq((BDynamicEnum) parameter));
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void doStorePreset(BValue parameter)
  {
    try
    {
      getMilestoneDvr().getTcpIsSession().sendMessage(new MilestoneStorePresetReq((BDynamicEnum) parameter));
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }


  /**
   * Preset action defaults follow the current presetText: with ordinals {3, 5} the default is
   * ordinal 3; with no ordinals it falls back to ordinal 0.
   */
  public BValue getActionParameterDefault(Action action)
  {
    if (action.equals(moveToPreset) || action.equals(storePreset))
    {
      BEnumRange presets = getPresetText();
      int[] ordinals = presets.getOrdinals();
      int defOrdinal = 0;
      if (ordinals != null && ordinals.length != 0)
        defOrdinal = ordinals[0];
      return BDynamicEnum.make(defOrdinal, presets);
    }
    else
    {
      return super.getActionParameterDefault(action);
    }
  }

  public String getCameraId()
  {
    return ((BMilestoneCameraDeviceId) getVideoDeviceId()).getCameraId();
  }


  /**
   * Gives 1, 2, 3 and so on across all cameras; after Integer.MAX_VALUE the int overflows to
   * negative values.
   */
  public static synchronized int getNextVideoRequestId()
  {
    return videoRequestId++;
  }


  /**
   * Returns the station's current clock time, not a time read from the camera; null only if
   * BAbsTime.now throws.
   */
  public BAbsTime getCameraTime()
  {
    BAbsTime absTime;
    try
    {
      absTime = BAbsTime.now();
    }
    catch (Exception ex)
    {
      absTime = null;
    }
    return absTime;
  }

  /**
   * A record in normal state clears the alarm: onTimer leaves recording alone, onAlarmToNormal
   * stops it, and any other mode throws IllegalStateException. Any other source state starts
   * recording.
   */
  public void startRecordingAlarm(BAlarmRecord record) {
    if (record.getSourceState() == BSourceState.normal)
    { // Clear Alarm
      BMilestoneStopRecordingModeEnum mode = getStopRecordingMode();
      if (mode == BMilestoneStopRecordingModeEnum.onTimer)
      {
        // Nothing to stop here.
      }
      else if (mode == BMilestoneStopRecordingModeEnum.onAlarmToNormal)
      {
        doForceStopRecording();
      }
      else
      {
        throw new IllegalStateException("Unrecognized BMilestoneStopRecordingModeEnum: " + mode);
      }
    }
    else
    { // Alarm!
      doForceStartRecording();
    }
  }

  /**
   * Sent on the DVR's TCP Cp session, addressed to its TCP address; a failure is logged without
   * the exception.
   */
  public void doForceStartRecording() {
    MilestoneCameraInitiateRecordingReq req = new MilestoneCameraInitiateRecordingReq(this);
    req.setStartRecording(true);
    try {
      req.setAddress(getMilestoneDvr().tcpAddress());
      getMilestoneDvr().getTcpCpSession().sendMessage(req);
    } catch (Exception e) {
      getLog().error("Error in Initiate Recording Req");
    }
  }

  /**
   * Same as doForceStartRecording with the start flag false.
   */
  public void doForceStopRecording() {
    MilestoneCameraInitiateRecordingReq req = new MilestoneCameraInitiateRecordingReq(this);
    req.setStartRecording(false);
    try {
      req.setAddress(getMilestoneDvr().tcpAddress());
      getMilestoneDvr().getTcpCpSession().sendMessage(req);
    } catch (Exception e) {
      getLog().error("Error in Initiate Recording Req");
    }
  }

  /**
   * Background thread that periodically re-establishes the PTZ connection,
   * or pings the camera while no database id is known.
   */
  public static class ConnectionMaintainer extends Thread
  {
    /**
     * The constructor's callers in this class pass the same camera as owner and camera; owner
     * supplies logging, the interval and connecting, and camera supplies the id and the ping.
     */
    private final BMilestoneCamera owner;

    /**
     * Volatile so that a stop requested from another thread is seen by the loop.
     */
    protected volatile boolean running;

    BMilestoneCamera camera;

    public ConnectionMaintainer(BMilestoneCamera owner, BMilestoneCamera camera)
    {
      super("MilestoneCommunicator:MaintainConnection");
      this.owner = owner;
      running = true;
      this.camera = camera;
    }

    public BMilestoneCamera getMilestoneCamera()
    {
      return camera;
    }

    /**
     * Sets running again before the thread starts, so the loop begins even after an earlier stop
     * request on this object.
     */
    public void start()
    {
      running = true;
      super.start();
    }

    public void stopConnectionMaintainer()
    {
      running = false;
      this.interrupt();
    }

    /**
     * Errors from a pass are logged and the loop goes on. An interrupt during sleep ends the loop
     * through InterruptedException. With the default interval, passes are 120000 ms apart plus the
     * time each pass takes.
     */
    public void run()
    {
      try
      {
        while (running)
        {
          try
          {
              maintainConnection();
          }
          catch (Exception e)
          {
            owner.getLog().error("Error while maintaining camera connection for ptz control", e);
          }

          // A request in the pass may swallow the interrupt of a stop, so a stop is checked again
          // before sleeping.
          if (running) sleep(owner.getMilestonePtzReconnectInterval().getMillis());
        }
      }
      catch (InterruptedException e)
      {
      }
      finally
      {
          owner.getLog().trace("Connection maintainer thread finished.");
      }
    }

    /**
     * An empty database id means only a status ping; otherwise a new connect request is sent on
     * every pass, whether or not a connection already exists.
     */
    protected void maintainConnection() {
      BMilestoneCamera milestoneCamera = getMilestoneCamera();
      String milestoneDatabaseId = milestoneCamera.getMilestoneDatabaseId();
      if (milestoneDatabaseId.length() == 0) {
        milestoneCamera.doPing();
      } else {

        owner.establishMilestonePtzCameraConnection(milestoneDatabaseId);
      }
    }
  }


}
