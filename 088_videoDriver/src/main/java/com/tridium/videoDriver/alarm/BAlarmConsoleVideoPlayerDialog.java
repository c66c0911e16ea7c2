/*
 * Shows recorded video for an alarm in a dialog owned by the alarm console. The constructor sizes
 * the window and installs a placeholder playback widget with a "resolving camera" message.
 * loadAsync later replaces that widget with one positioned at the alarm's video event time, or at
 * the alarm timestamp marked as approximate, and then hooks it to the camera. hookViewToCamera
 * leases the camera, prepares and loads the widget, and starts a binder. windowClosing stops that
 * binder before closing, so the binder field and the closed flag are the state shared between
 * loading and closing.
 */
package com.tridium.videoDriver.alarm;

import com.tridium.alarm.ui.BAlarmConsole;
import com.tridium.ui.Binder;
import com.tridium.ui.UiEnv;
import com.tridium.videoDriver.VideoDriverLexicon;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.ui.camera.BVideoPtzDialogPane;
import com.tridium.videoDriver.ui.playback.BVideoPlayback;
import com.tridium.videoDriver.videoStream.BIVideoSource;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.event.BWindowEvent;

public class BAlarmConsoleVideoPlayerDialog extends BDialog
{

  ////////////////////////////////////////////////////////////////////////////////
  //Constructors
  ////////////////////////////////////////////////////////////////////////////////

  public BAlarmConsoleVideoPlayerDialog() { super(); }

  public BAlarmConsoleVideoPlayerDialog(BAlarmConsole console)
  {
    super(console,
        BVideoPtzDialogPane.LEX.getText("AlarmConsole.ShowVideo.Dialog.Title"),
        true);
    // Runs before any content is added so that preferredWidth is already set when
    // computePreferredSize derives the dialog size from it.
    layoutWindow(console);

    //Create the video playback and add it as the Content of the dialog window.
    videoPlayback2 = new BVideoPlayback();
    // The placeholder is drawn and shows a resolving message until loadAsync swaps in a widget
    // bound to the camera.
    videoPlayback2.drawView();
    videoPlayback2.overrideCurrentInfoMessage(VideoDriverLexicon.LEX.getText("AlarmConsoleExt.ResolvingCamera"));
    setContent(videoPlayback2);
  }

  ////////////////////////////////////////////////////////////////////////////////
  //Async loading
  ////////////////////////////////////////////////////////////////////////////////

  void loadAsync(BAlarmConsole console, BAlarmRecord alarm, BOrd ord, BObject value)
  {
    // Only an object that is both a camera and a video source is shown; for anything else the
    // placeholder stays with its resolving message.
    if ((value instanceof BIVideoCamera) && (value instanceof BIVideoSource))
    {
      //read the video event timestamp from the alarm data
      BAbsTime videoAlarmTimestamp = (BAbsTime) alarm.getAlarmData().get("videoEventTimestamp");
      // The timestamp may be missing from this copy of the alarm data, so the record is refreshed
      // once; the refreshed record replaces alarm for the summary, the fallback time and the
      // camera hookup below.
      if(videoAlarmTimestamp == null)
      {
        //refresh the alarm record and try again.
        alarm = AlarmConsoleExt.refreshAlarmRecord(console, alarm);
        videoAlarmTimestamp = (BAbsTime) alarm.getAlarmData().get("videoEventTimestamp");
      }
      // Built before the fallback below, so a missing event time is formatted from the alarm's own
      // timestamp by toSummaryString.
      final String metaInfo = toSummaryString(alarm, videoAlarmTimestamp);

      BAbsTime timestamp = videoAlarmTimestamp;

      //no video event timestamp available:
      //use the timestamp provided by the alarm and mark the time as approximate.
      if(timestamp == null || timestamp.isNull())
      {
        timestamp = alarm.getTimestamp();

        final String metaInfoTemp = VideoDriverLexicon.LEX.getText("AlarmRecallTimeApproximate",
            new Object[]{metaInfo});
        // The third argument is true exactly when the camera is not a BIVideoAlarmRecorder.
        videoPlayback2 = new BVideoPlayback(metaInfoTemp, timestamp, !(value instanceof BIVideoAlarmRecorder));
      }
      else
      {
        videoPlayback2 = new BVideoPlayback(metaInfo, timestamp, !(value instanceof BIVideoAlarmRecorder));
      }
      // The new widget replaces the placeholder before hooking, so hookViewToCamera acts on the
      // widget actually on screen.
      setContent(videoPlayback2);
      hookViewToCamera(value, alarm);
    }
  }

  protected void hookViewToCamera(BObject object, BAlarmRecord alarm)
  {
    // Keeps the binder so windowClosing can stop it.
    binder = hookViewToCamera(object, alarm, videoPlayback2);
  }

  /**
   * Steps run in a fixed order: lease, session lookup, prime, relayout, start, loadValue. A failed
   * session lookup is only printed and leaves cx null, so loading goes on without a session
   * context. A load error throws before any binder is started, so the caller then gets no binder.
   * On success the caller owns the returned binder and must stop it.
   */
  public static Binder hookViewToCamera(BObject object, BAlarmRecord alarm, BVideoPlayback videoPlayback)
  {
    ((BComponent) object).lease(); //lease the camera
    videoPlayback.fw(403);
    Context cx = null;
    try
    {
      BISession session = BOrd.toSession(object);
      if(session != null)
        cx = session.getSessionContext();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    videoPlayback.prime();   //prime the playback widget
    videoPlayback.relayout();//layout the playback widget
    videoPlayback.start();   //start the playback widget
    videoPlayback.loadValue(object, cx);  //load the camera into the playback widget

    if(videoPlayback.getLoadError() != null)
      throw new BajaRuntimeException(videoPlayback.getLoadError());

    final Binder binder = (Binder)videoPlayback.fw(302);
    // The binder starts against the camera's nav ord resolved afresh, under the same context used
    // for loading.
    binder.start(((BComponent) object).getNavOrd().resolve(), cx);
    return binder;
  }

  protected BAlarmService getAlarmService()
  {
    return (BAlarmService) Sys.getService(BAlarmService.TYPE);
  }

  ////////////////////////////////////////////////////////////////////////////////
  //UI
  ////////////////////////////////////////////////////////////////////////////////

  protected void layoutWindow(BAlarmConsole console)
  {
    //use half the width of the screen for the size of the videoPlayback dialog.
    preferredWidth  = UiEnv.get().getScreenBounds(console).width() / 2;
    // Example: a 1920-wide screen gives a width of 960 and a height of 720.
    preferredHeight = preferredWidth * 0.75; //default to 4x3

    //dialog size will be the same as the preferredSize
    setScreenSizeToPreferredSize();
    // Centering uses the size set just above, so the two calls must stay in this order.
    setBoundsCenteredOnOwner();
  }

  /**
   * Example: msgText "Door open" gives "Door open <-> time: (ackState:sourceState) ". A blank or
   * missing msgText adds no separator, and only a Java null eventTimestamp falls back to the alarm
   * time.
   */
  protected String toSummaryString(BAlarmRecord alarm, BAbsTime eventTimestamp)
  {
    //construct the meta summary string to show in this dialog
    final StringBuffer summary = new StringBuffer(alarm.getAlarmData().gets("msgText", ""));
    if(summary.toString().trim().length() > 0)
      summary.append(" <-> ");

    if(eventTimestamp == null)
      summary.append(alarm.getTimestamp().toString(BAlarmRecord.TIMESTAMP_FACETS));
    else
      summary.append(eventTimestamp.toString(BAlarmRecord.TIMESTAMP_FACETS));

    //window metadata with alarm state info.
    summary.append(": ").append("(")
           .append(alarm.getAckState()).append(':')
           .append(alarm.getSourceState()).append(") ");

    return summary.toString();
  }

  /**
   * A failure to stop the binder is swallowed so that the finally block always closes the dialog.
   */
  public void windowClosing(BWindowEvent event)
  {
    try
    {
      if(binder != null)
        binder.stop();
    }
    catch (Exception e)
    {
      //ignore
    }
    finally
    {
      close();
    }
  }

  public void close()
  {
    // Set before the base close so isClosed already reports true while closing runs.
    closed = true;
    super.close();
  }

  public boolean isClosed(){ return closed; }

  public void computePreferredSize()
  {
    // The height is always recomputed as three quarters of the width; preferredHeight is not read
    // here.
    setPreferredSize(preferredWidth, preferredWidth * 0.75);
  }

  ////////////////////////////////////////////////////////////////////////////////
  //Attribute members
  ////////////////////////////////////////////////////////////////////////////////

  protected BVideoPlayback videoPlayback2;
  protected double preferredWidth, preferredHeight;
  protected boolean closed;
  protected Binder binder;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAlarmConsoleVideoPlayerDialog.class);
  public Type getType() { return TYPE; }
}
