package com.tridium.videoDriver.alarm;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.alarm.BStationRecipient;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.control.BIVideoMoveToPresetControl;
import com.tridium.videoDriver.display.BIVideoDisplay;
import com.tridium.videoDriver.ui.display.BIVideoDisplayLayout;

import javax.baja.agent.AgentList;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BICollection;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

import java.util.HashSet;
import java.util.Set;

/**
 *  BVideoAlarmRecipient is an alarm recipient that can switch
 *  cameras and start recording on alarm.
 *
 */
public class BVideoAlarmRecipient
  extends BConsoleRecipient
{
  public boolean getPresetOnNormal() { return getBoolean(presetOnNormal); }
  public void setPresetOnNormal(boolean v) { setBoolean(presetOnNormal, v, null); }
  /**
  * Send the camera to its preset upon the alarm return to normal?
   */
  public static final Property presetOnNormal = newProperty(0, true, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoAlarmRecipient.class);

  /**
   * Returns those of the given station recipients that are subscribed
   * to the given alarm class.
   */
  protected static BStationRecipient[] filterStationRecipientsForAlarmClass(String alarmClass, BStationRecipient[] children)
  {
    // Filled in the order of the given children, and each child is added at most once even if
    // several of its classes match.
    Array out = new Array(BStationRecipient.class);

    for (int i = 0; i < children.length; i++)
    {
      String[] classes = getAlarmClassesForRecipient(children[i]);
      for (int j = 0; j < classes.length; j++)
      {
        if (classes[j].equals(alarmClass))
        {
          out.add(children[i]);
          break;
        }
      }
    }

    // With no children, or none subscribed to the class, this is an empty array, never null.
    return (BStationRecipient[]) out.trim();
  }


  /**
   *  Query the station for all station recipients.
   */
  protected BStationRecipient[] getStationRecipients()
  {
    // Each call runs this query anew, so the result reflects the recipients present at the moment
    // of the call.
    BICollection coll = (BICollection)
      BOrd.make("slot:/|bql:select from alarm:StationRecipient").get(this);
    Array arr = new Array(BStationRecipient.class);
    Cursor c = coll.cursor();
    while (c.next())
      arr.add(c.get());
    // Nothing is filtered here: every station recipient the query returns is included, even one
    // that is disabled.
    return (BStationRecipient[])arr.trim();
  }

  /**
   * @return All alarm classes that this recipient is subscribed to.
   */
  protected static String[] getAlarmClassesForRecipient(BAlarmRecipient rcpt)
  {
    Array out = new Array(String.class);

    // add the subscribed alarm class
    out.addAll(rcpt.getSubscribedAlarmClasses());

    // add the subscribed escalated alarm classes (levels 1 to 3)
    for (int i = 1; i <= 3; i++)
      out.addAll(rcpt.getSubscribedEscalatedAlarmClasses(i));

    // The base class comes first and escalation levels 1, 2 and 3 follow; duplicates are kept.
    return (String[]) out.trim();
  }

  /**
   * Create the background worker thread.
   */
  @Override
  public void started() throws Exception {
    super.started();
    // The queue and worker are static, so every instance shares one thread, and only the first
    // instance to start creates them.
    if (backgroundQueue == null)
    {
      backgroundQueue = new Queue();
      backgroundWorker = new Worker(backgroundQueue);
      backgroundWorker.start("VideoAlarmRecipient.worker");
    }
  }

  /**
   * Handle the alarm and perform the video actions for the camera it names.
   */
  @Override
  public void handleAlarm(BAlarmRecord alarm) {
    // The base handling runs first, so the console sees the alarm even when no camera resolves.
    super.handleAlarm(alarm);

    // With no resolvable cameraOrd, none of the video steps below run.
    BObject camera = getCameraObject(alarm);
    if (camera == null)
      return;

    // If the alarm data does not already contain a videoEventTimestamp,
    // ask the camera for its current time and add it to the alarm on the
    // background thread.
    addFieldDeviceCameraTime(alarm, camera);

    // Unless the alarm data has startRecording set to false, tell the
    // camera that raised the alarm to start recording.
    if (getStartRecording(alarm))
      startRecording(alarm, camera);

    // If this alarm names a camera ord or camera handle ord and the alarm
    // data has sendAlarmToDisplay set to true, show the camera on the
    // first display of its dvr.
    if (isVideoAlarm(alarm))
      if (getSendAlarmToDisplay(alarm))
        sendAlarmToDisplay(alarm, camera);
  }

  /**
   * Return the station's BAlarmService.
   */
  protected BAlarmService getAlarmService() {
    // Looked up lazily on first use and cached for this instance.
    if (alarmService == null)
      alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    return alarmService;
  }

  /**
   * Runnable which adds the video event time when the timestamp is requested from the camera.
   */
  public class AddFieldDeviceCameraTimeRunnable implements Runnable {
    ///////////////////////////////////
    ////  Runnable
    ///////////////////////////////////
    public void run() {
      BAbsTime cameraTime = ((BIVideoCamera) cameraObject).getCameraTime();

      // if the camera has replied with a NULL time then bail
      if (cameraTime == null || cameraTime.isNull())
        return;

      // holding on to the current facets
      BFacets alarmData = alarmRecord.getAlarmData();

      // get the difference between now and the start of this thread ticks
      long diff = Clock.ticks() - startTicks;
      // Guards against a tick counter that reads lower than at construction, so the timestamp is
      // never moved forward.
      if (diff < 0)
        diff = 0;

      // the video event timestamp facet, adjusted back to when the alarm was handled
      BFacets facets = BFacets.make("videoEventTimestamp",cameraTime.subtract(BRelTime.make(diff)));

      // combine the old and these new facets
      alarmRecord.setAlarmData(BFacets.make(alarmData, facets));

      // save this alarm record
      BAlarmService service = getAlarmService();
      try {
        // The record is written back to the alarm database before re-routing, so recipients that
        // read the database see the new facet.
        service.getAlarmDb().update(alarmRecord);

        // need to reroute this alarm record to make sure all recipients get the
        // alarm with the added videoEventTimestamp facet.
        reRouteToStationRecipients();

      } catch (Exception e) {
        // A database or routing failure only gets logged; the alarm itself has already been
        // handled.
        log.error("Cannot add field-device camera time to alarm.", e);
      }
    }

    ///////////////////////////////////
    ////  Protected Methods
    ///////////////////////////////////
    protected void reRouteToStationRecipients() {
      // Called on the worker thread, after the database update.
      BStationRecipient[] children = getStationRecipients();
      // Station recipients are matched by this recipient's classes, which include the escalation
      // levels.
      String[] alarmClasses = getAlarmClassesForRecipient(BVideoAlarmRecipient.this);
      Set<BStationRecipient> routed = new HashSet<BStationRecipient>();

      // iterate thru alarm classes of this existing local video recipient
      for (int i = 0; i < alarmClasses.length; i++) {
        // find all the matching station recipients that have the same alarm class
        // as this recipient
        BStationRecipient[] filteredRecps = filterStationRecipientsForAlarmClass(alarmClasses[i], children);

        // resend the alarm record with the added facet
        for (int j = 0; j < filteredRecps.length; j++) {
          // A recipient that matches several of these classes receives the record only once.
          if (!routed.add(filteredRecps[j]))
            continue;
          try { filteredRecps[j].routeAlarm(alarmRecord); }
          catch (RuntimeException e) {
            log.error("Unable to re-route updated alarm record to station recipient. Alarm record = [" +
                alarmRecord + "] station recipient = [" + filteredRecps[j].getSlotPath() + ']', e);
          }
        }
      }
    }

    ///////////////////////////////////
    ////  Attributes
    ///////////////////////////////////
    protected long startTicks;
    protected BAlarmRecord alarmRecord;
    protected BObject cameraObject;

    ///////////////////////////////////
    ////  Constructor
    ///////////////////////////////////
    public AddFieldDeviceCameraTimeRunnable(BAlarmRecord alarmRecord, BObject cameraObject) {
      this.alarmRecord = alarmRecord;
      this.cameraObject = cameraObject;
      // Captured when the alarm is handled; run() subtracts the queue delay plus the time the
      // camera took to reply. For example, a reply of 12:00:05 that arrives 5000 ms after this
      // point yields 12:00:00.
      startTicks = Clock.ticks();
    }
  }

  /**
   * Add the camera time (potentially obtained remotely) to the alarm facets on
   * the background thread.
   */
  protected void addFieldDeviceCameraTime(BAlarmRecord alarm, BObject camera){
    // Assumes any existing facet with this name holds a BAbsTime, since any other type makes the
    // cast throw.
    BAbsTime eventTimestamp = (BAbsTime) alarm.getAlarmData().get("videoEventTimestamp");

    // We already have an event timestamp, so bail
    if (eventTimestamp != null && !eventTimestamp.isNull())
      return;

    // Only cameras that can report their own time are queued.
    if (!(camera instanceof BIVideoCamera))
      return;

    // Add the videoEventTimestamp to the alarm record to this camera time
    backgroundQueue.enqueue(new AddFieldDeviceCameraTimeRunnable(alarm, camera));
  }

  /**
   * True when either facet is present, even if its value does not resolve.
   */
  protected static boolean isVideoAlarm(BAlarmRecord alarm){
    String ord = alarm.getAlarmData().gets("cameraOrd", null);
    String cameraHandleOrdPropName = alarm.getAlarmData().gets("cameraHandleOrd", null);

    boolean foundNeither = false;

    if (ord == null && cameraHandleOrdPropName == null)
      foundNeither = true;

    return !foundNeither;
  }

  /**
   * On the background thread, move the camera to the alarm's preset (unless
   * the alarm is normal and presetOnNormal is false) and start recording
   * the alarm on the camera.
   */
  protected void startRecording(final BAlarmRecord alarm, final BObject camera){
    Runnable startRecording =
      new Runnable() {
        public final void run() {
          BValue preset = getCameraPreset(alarm);
          if (preset != null && camera instanceof BIVideoMoveToPresetControl) {
	    // An alarm that returns to normal moves the camera only while presetOnNormal is true;
	    // offnormal alarms always move it.
	    if (!alarm.isNormal() || getPresetOnNormal()) {
	      ((BIVideoMoveToPresetControl)camera).moveToPreset(preset);
	    }
	  }

          // Recording runs after the preset move on the same worker thread, so it starts at the
          // preset position.
          if (camera instanceof BIVideoAlarmRecorder)
            ((BIVideoAlarmRecorder) camera).startRecordingAlarm(alarm);
        }
      };

      // Work goes onto the shared queue in enqueue order, so the timestamp task queued first runs
      // before this one.
      backgroundQueue.enqueue(startRecording);
  }

  /**
   * On the background thread, get the video displays of the camera's dvr.
   * If there are any, switch the first display to a single segment layout
   * with that camera and seek to the alarm's timestamp.
   */
  protected void sendAlarmToDisplay(final BAlarmRecord alarm, final BObject camera){
    Runnable sendAlarmToDisplay =
      new Runnable() {
        public final void run() {
          if (camera == null || !(camera instanceof BIVideoCamera))
            return;

          BIVideoCamera cam = (BIVideoCamera) camera;

          // get the video display
          if (cam.getDvr() == null)
            return;

          BIVideoDisplay[] displays = cam.getDvr().getDisplayExt().getAllDisplays();
          // A dvr without displays leaves the alarm off-screen, and this is not reported.
          if (displays.length <= 0)
            return;

          BIVideoDisplay display = displays[0];

          if (display == null)
            return;

          BFrozenEnum frozenLayout = display.getVideoDisplayMultistream().getLayout();

          // Layouts of other enum types cannot be reduced to one segment, so nothing is switched.
          if (!(frozenLayout instanceof BIVideoDisplayLayout))
            return;

          BIVideoDisplayLayout layout = (BIVideoDisplayLayout) frozenLayout;

          BIVideoDisplayLayout vdLayout = layout.getSingleSegmentLayout();

          // The layout switch must come before mapping, since the camera is mapped into this
          // single segment.
          display.switchToLayout(vdLayout);

          BOrd cameraOrd = camera.asComponent().getHandleOrd();

          display.mapCamerasToLayout(new BOrd[] { cameraOrd }, vdLayout);

          // seek to the timestamp of the alarm
          display.gotoPlaybackTime(alarm.getTimestamp());
        }
      };

      backgroundQueue.enqueue(sendAlarmToDisplay);
  }

  /**
   * Get the camera preset facet from the alarm record.
   * @param alarm
   * @return BValue representing the preset.
   */
  protected BValue getCameraPreset(BAlarmRecord alarm){
    return (BValue) alarm.getAlarmData().get("cameraPreset");
  }
  /**
   * Gets the startRecording facet from the alarm record as a boolean.
   * @param alarm
   * @return false only if the alarm has this property with a FALSE value.
   */
  protected boolean getStartRecording(BAlarmRecord alarm){
    // Defaults to true, so recording starts unless the facet is explicitly false.
    return alarm.getAlarmData().getb("startRecording", true);
  }

  /**
   * Gets the sendAlarmToDisplay facet from the alarm record as a boolean.
   * @param alarm
   * @return true if the alarm has this property with a TRUE value.
   */
  protected boolean getSendAlarmToDisplay(BAlarmRecord alarm){
    // Defaults to false, so display switching is opt-in.
    return alarm.getAlarmData().getb("sendAlarmToDisplay", false);
  }

  /**
   * Resolves the cameraOrd facet of the alarm record to the object which
   * raised the alarm. Returns NULL if there is no such facet or the ord
   * cannot be parsed or resolved.
   * @param alarm
   * @return the resolved camera object
   */
  protected BObject getCameraObject(BAlarmRecord alarm) {
    BObject cameraObj = null;
    // dig through the facets in the alarmRecord to find the 'ord' property...
    String ordPropValue = alarm.getAlarmData().gets("cameraOrd", null);

    if(ordPropValue != null) {
      BOrd ord = null;
      // An unparsable ord leaves the result null rather than throwing.
      try { ord = BOrd.make(ordPropValue); }
      catch (Exception e) { }

      if(ord != null && !ord.equals(BOrd.NULL)) {
        // Resolution is relative to this recipient, and any resolution failure gives null.
        try { cameraObj = ord.get(this); }
        catch (Exception e) { }
      }
    }
    return cameraObj;
  }

  /*
   * Overridden to remove AlarmConsole from the agent list
   */
  public AgentList getAgents(Context cx) {
    AgentList agents = super.getAgents(cx);
    // The console agent is hidden from this recipient's views; when the list lacks it, nothing
    // changes.
    int index = agents.indexOf("alarm:AlarmConsole");
    if (index != -1)
      agents.remove(index);
    return agents;
  }

  /////////////////////////////////////////////////////////////////
  // Back ground worker
  /////////////////////////////////////////////////////////////////
  protected static Worker backgroundWorker;
  /**
   * Stays null until started(), so a handleAlarm before started() would find no queue.
   */
  protected static Queue backgroundQueue;
  public static final Log log = Log.getLog("alarm.videoAlarmRecipient");

  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////
  protected BAlarmService alarmService;
}
