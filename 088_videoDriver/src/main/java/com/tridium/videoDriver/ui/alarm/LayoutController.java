/*
 * Arranges a video alarm console's widgets into one of several split-pane layouts and loads camera
 * views for alarms. layout reads the console options, captures the existing alarm table and
 * instructions panes, and detaches every cached pane from its old parent. It then rebuilds the
 * console content from the layout ordinal and replays the monitor's last signaled alarm.
 * loadVideoAlarm resolves the alarm's camera and queues live and playback loads on a background
 * worker, which replace the views inside the title panes and bind them to the camera. deactivate
 * retires the views and the worker, and a flag checked under the same lock stops queued loads from
 * creating views afterwards.
 */
package com.tridium.videoDriver.ui.alarm;

import com.tridium.ui.Binder;
import com.tridium.videoDriver.VideoDriverLexicon;
import com.tridium.videoDriver.alarm.AlarmConsoleExt;
import com.tridium.videoDriver.ui.playback.BLiveVideo;
import com.tridium.videoDriver.ui.playback.BVideoPlayback;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.log.Log;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Queue;
import javax.baja.util.Worker;
import javax.baja.workbench.view.BWbView;

public class LayoutController
{
  public static LayoutController make(AlarmConsoleController alarmConsoleController)
  { return new LayoutController(alarmConsoleController); }

  static BWidget makeSplitPane(BWidget w1, BWidget w2, BOrientation o)
  {
    BSplitPane splitPane = new BSplitPane(w1, w2);
    splitPane.setOrientation(o);
    return splitPane;
  }

  static BWidget makeTwoWidgetPaneVertical(BWidget w1, BWidget w2, double pos)
  {
    // The divider position is set on the returned split pane.
    BSplitPane splitPane = (BSplitPane)makeTwoWidgetPaneVertical(w1, w2);
    splitPane.setDividerPosition(pos);
    return splitPane;
  }

  static BWidget makeTwoWidgetPaneVertical(BWidget w1, BWidget w2)
  { return makeSplitPane(w1, w2, BOrientation.vertical); }

  static BWidget makeTwoWidgetPaneHorizontal(BWidget w1, BWidget w2)
  { return makeSplitPane(w1, w2, BOrientation.horizontal); }

  /**
   * Nests w2 and w3 in a horizontal split that becomes the second side of a vertical split with
   * w1. dividerPos applies only to the outer vertical split.
   */
  static BWidget makeThreeWidgetPane(BWidget w1, BWidget w2, BWidget w3, double dividerPos)
  {
    BSplitPane splitPane = (BSplitPane)makeThreeWidgetPane(w1, w2, w3);
    splitPane.setDividerPosition(dividerPos);
    return splitPane;
  }

  static BWidget makeThreeWidgetPane(BWidget w1, BWidget w2, BWidget w3)
  { return makeTwoWidgetPaneVertical(w1, makeTwoWidgetPaneHorizontal(w2, w3)); }

  /**
   * Joins two horizontal splits, (w1, w2) and (w3, w4), with a vertical split. No divider position
   * is set on any of the three.
   */
  static BWidget makeFourWidgetPane(BWidget w1, BWidget w2, BWidget w3, BWidget w4)
  { return makeTwoWidgetPaneVertical(makeTwoWidgetPaneHorizontal(w1, w2), makeTwoWidgetPaneHorizontal(w3, w4)); }

  private final void setVideoPanesVisibility(boolean liveVideoVisibility, boolean playbackVideoVisibility)
  {
    liveVideoPane.setVisible(liveVideoVisibility);
    videoPlaybackPane.setVisible(playbackVideoVisibility);
  }

  public void layout()
  {
    // Without options the console keeps whatever content it already has.
    BVideoAlarmConsoleOptions videoAlarmConsoleOptions = alarmConsoleController.getVideoAlarmConsoleOptions();
    if (videoAlarmConsoleOptions == null)
    {
      log.warning("No video alarm console options found. Defaulting to normal layout");
      return;
    }

    // We will always unparent all the widgets and get them ready to be parented again.
    cacheAndUnparentWidgets();

    // The panes must be captured and detached above before the content is cleared below, because
    // the first capture of the table pane reads the console's current content.
    BVideoAlarmConsoleLayoutEnum layout = videoAlarmConsoleOptions.getLayout();

    // Always replace the content in the console.
    console.setContent(new BNullWidget());

    // With video disabled, the layout choice is ignored and the plain table is rebuilt, split with
    // instructions when the console options ask for them. The monitor's last alarm is not replayed
    // on this path.
    if (!videoAlarmConsoleOptions.getEnabled())
    {
      if (console.options.getViewInstructions())
      {
        // Normal layout with instructions pane.
        BSplitPane splitPane = (BSplitPane)makeTwoWidgetPaneVertical(alarmTablePane, instructionsPane);
        console.setContent(splitPane);
      }
      else
        console.setContent(alarmTablePane);
      return;
    }

    // Each ordinal chooses which video panes are visible and how the panes are nested. Example:
    // ordinal 4 puts the table in a vertical split with a horizontal split of live and playback
    // video, the outer divider at DIVIDER_POSITION. Ordinal 5 places all four panes in three
    // splits with no divider set. Unknown ordinals fall back to the table alone.
    switch(layout.getOrdinal())
    {
      case 0:
        setVideoPanesVisibility(false, false);
        console.setContent(alarmTablePane); // Assume the table pane is setup with no instructions pane.
        break;
      case 1:
        setVideoPanesVisibility(false, false);
        console.setContent(makeTwoWidgetPaneVertical(alarmTablePane, instructionsPane));
        break;
      case 2:
        setVideoPanesVisibility(true, false);
        console.setContent(makeTwoWidgetPaneVertical(alarmTablePane, liveVideoPane, DIVIDER_POSITION));
        break;
      case 3:
        setVideoPanesVisibility(false, true);
        console.setContent(makeTwoWidgetPaneVertical(alarmTablePane, videoPlaybackPane, DIVIDER_POSITION));
        break;
      case 4:
        setVideoPanesVisibility(true, true);
        console.setContent(makeThreeWidgetPane(alarmTablePane, liveVideoPane, videoPlaybackPane, DIVIDER_POSITION));
        break;
      case 5:
        setVideoPanesVisibility(true, true);
        console.setContent(makeFourWidgetPane(alarmTablePane, instructionsPane, liveVideoPane, videoPlaybackPane));
        break;
      case 6:
        setVideoPanesVisibility(true, false);
        console.setContent(liveVideoPane);
        break;
      case 7:
        setVideoPanesVisibility(false, true);
        console.setContent(videoPlaybackPane);
        break;
      case 8:
        setVideoPanesVisibility(true, true);
        console.setContent(makeTwoWidgetPaneHorizontal(liveVideoPane, videoPlaybackPane));
        break;
      case 9:
        setVideoPanesVisibility(true, true);
        console.setContent(makeTwoWidgetPaneVertical(liveVideoPane, videoPlaybackPane));
        break;
      default:
        setVideoPanesVisibility(false, false);
        console.setContent(alarmTablePane); // Assume the table pane is setup with no instructions pane.
        break;
    }

    // The monitor's lastValueSignaled is processed again so the new arrangement reflects the most
    // recent alarm. A value of any other type is ignored.
    BComponent alarmMonitor = alarmConsoleController.getAlarmMonitor();

    if (alarmMonitor == null)
      return;

    // take the last signaled alarm record and process it.
    BValue v =alarmMonitor.get("lastValueSignaled");
    if((Object)v instanceof BAlarmRecord)
    {
       BAlarmRecord alarm = (BAlarmRecord)(Object)v;
      if (alarm != null)
        alarmConsoleController.processAlarm(alarm, true);
    }
  }

  private final void cacheAndUnparentWidgets()
  {
    // The table and instructions panes are taken from the console only on the first call and
    // reused afterwards, and both are detached on every call.
    if (alarmTablePane == null)
      alarmTablePane = getAlarmTablePane();
    unparent(alarmTablePane);

    if (instructionsPane == null)
      instructionsPane = getInstructionsPane();
    unparent(instructionsPane);

    // A freshly made video pane has no parent yet, so only a cached one needs detaching.
    if (liveVideoPane == null)
      liveVideoPane = makeLiveVideoPane();
    else
      unparent(liveVideoPane);

    if (videoPlaybackPane == null)
      videoPlaybackPane = makeVideoPlaybackPane();
    else
      unparent(videoPlaybackPane);
  }

  private final void unparent(BWidget w)
  {
    final BWidget parentWidget = w.getParentWidget();
    if (parentWidget != null)
    {
      // A view parent gets an empty content, and a split parent has both of its slots emptied,
      // which also releases the sibling pane. Any other parent type is left alone, so a pane under
      // one keeps that parent.
      if (parentWidget instanceof BWbView)
      {
        ((BWbView)parentWidget).setContent(new BNullWidget());
        // What about when first created? When first created we do nothing. Since the widget hasn't been created, there's nothing to unparent.
      }
      else if (parentWidget instanceof BSplitPane)
      {
        ((BSplitPane)parentWidget).setWidget1(new BNullWidget());
        ((BSplitPane)parentWidget).setWidget2(new BNullWidget());
      }
    }
  }

  protected BWidget getAlarmTablePane()
  {
    // We always assume that the alarmTablePane is the first child
    // in its parent SplitPane. That's how all the split panes are
    // setup.

    if (console.options.getViewInstructions())
    {
      // With instructions viewed, the console content is expected to be a split pane whose first
      // widget is the table. Otherwise the content itself is the table.
      final BSplitPane splitPane = (BSplitPane)console.getContent();
      return splitPane.getWidget1();
    }
    else
    {
      return console.getContent();
    }
  }

  protected BWidget getInstructionsPane()
  {
    return console.getInstructionsPane();
  }

  protected BWidget makeLiveVideoPane()
  {
    // Creating the pane also stores the new BLiveVideo as the current liveVideo view.
    return new BTitlePane("Live Video", liveVideo = new BLiveVideo());
  }

  protected BWidget makeVideoPlaybackPane()
  {
    return new BTitlePane("Video Playback", videoPlayback = new BVideoPlayback());
  }

  protected void loadVideoAlarm(final BAlarmRecord alarm)
  {
    // The camera ord is resolved against the console recipient. An alarm with a null or empty
    // camera ord, or whose target is not a component, leaves both video panes unchanged.
    BOrd cameraOrd = AlarmConsoleExt.resolveVideoCameraObject(console.getConsoleRecipient(), alarm);
    if ((cameraOrd == null) || cameraOrd.isNull())
    {
      return;
    }

    // ok, resolve the camera.
    BObject obj = cameraOrd.get(console.getConsoleRecipient());
    final BComponent camera = obj.asComponent();

    if (camera == null)
    {
      return;
    }

    // The camera is leased here and again in hookViewToCamera before a view binds to it.
    camera.lease();

    // Each pane gets its own task on the worker thread, and only visible panes get one. The pane
    // fields are read when the task runs, not when it is queued.
    final Runnable liveVideoTask = new Runnable()
    {
      public final void run()
      {
        loadVideoPane(liveVideoPane, alarm, camera, true);
      }
    };

    final Runnable systemRecorderTask = new Runnable()
    {
      public final void run()
      {
        loadVideoPane(videoPlaybackPane, alarm, camera, false);
      }
    };

    // No point enqueueing the task to do the loading when the widget will not be visible.
    if (liveVideoPane.isVisible())
      backgroundQueue.enqueue(liveVideoTask);

    if (videoPlaybackPane.isVisible())
      backgroundQueue.enqueue(systemRecorderTask);
  }

  protected synchronized void deactivate()
  {
    // Set first, under the same lock as loadVideoPane, so any load still queued or waiting for the
    // lock returns without creating a view.
    deactivated = true;

    if (liveVideo != null)
      deactivateView(liveVideo);

    if (videoPlayback != null)
      deactivateView(videoPlayback);

    if (backgroundWorker != null)
    {
      // Stopping the worker and clearing the queue drops pending loads. Since the flag is never
      // reset, this controller loads no more video afterwards.
      backgroundWorker.stop();
    }

    backgroundQueue.clear();
  }

  private final synchronized void loadVideoPane(BWidget targetPane, BAlarmRecord alarm, BComponent camera, boolean isLiveVideo)
  {
    if (deactivated)
      return;

    // The target must be a BTitlePane whose center is a BBorderPane holding a BEdgePane, and the
    // new view replaces that edge pane's center.
    final BTitlePane titlePane = (BTitlePane)targetPane;

    final BBorderPane borderPane = (BBorderPane)titlePane.getCenter();
    final BEdgePane edgePane = ((BEdgePane)borderPane.getContent());

    BWbView view = null;
    if (isLiveVideo)
    {
      // The previous view is deactivated before its replacement is created, so each pane has at
      // most one active view.
      if (liveVideo != null)
        deactivateView(liveVideo);

      view = liveVideo = new BLiveVideo();
      edgePane.setCenter(view);
    }
    else
    {
      // it's playback !
      BAbsTime eventTimestamp = (BAbsTime)alarm.getAlarmData().get("videoEventTimestamp");
      String msgText = toSummaryString(alarm, eventTimestamp);

      // The summary is built before this fallback. When videoEventTimestamp is missing or null,
      // playback starts at the alarm's own timestamp, and the summary is wrapped in the
      // AlarmRecallTimeApproximate text.
      if ((eventTimestamp == null) || eventTimestamp.isNull())
      {
        eventTimestamp = alarm.getTimestamp();
        msgText = VideoDriverLexicon.LEX.getText("AlarmRecallTimeApproximate", new Object[] { msgText });
      }

      if (videoPlayback != null)
        deactivateView(videoPlayback);

      view = videoPlayback = new BVideoPlayback(msgText, eventTimestamp, false);
      edgePane.setCenter(view);
    }

    hookViewToCamera(view, camera);
  }

  private final static void deactivateView(BWbView view)
  {
    // Used both for a view being replaced in loadVideoPane and for shutdown in deactivate.
    view.fw(402);
    view.deactivated();
  }

  private final static String toSummaryString(BAlarmRecord alarmRecord, BAbsTime videoEventTimestamp)
  {
    // Example: msgText "Door" with ack state A and source state S gives "Door <-> T: (A:S) ",
    // where T is the formatted timestamp. Blank msgText drops the separator, and a null event
    // timestamp falls back to the alarm timestamp.
    StringBuffer buffer = new StringBuffer(alarmRecord.getAlarmData().gets("msgText", ""));
    if (buffer.toString().trim().length() > 0)
      buffer.append(" <-> ");

    if (videoEventTimestamp == null)
      buffer.append(alarmRecord.getTimestamp().toString(BAlarmRecord.TIMESTAMP_FACETS));
    else
      buffer.append(videoEventTimestamp.toString(BAlarmRecord.TIMESTAMP_FACETS));

    buffer.append(": (").append(alarmRecord.getAckState()).append(':').append(alarmRecord.getSourceState()).append(") ");
    return buffer.toString();
  }

  private final static void hookViewToCamera(BWbView view, BComponent camera)
  {
    if (view == null) return;

    camera.lease();

    view.fw(403);

    // the context
    BISession s = null;
    Context cx = null;

    // A failed session lookup is printed and leaves the context null, so the view still loads
    // without a session context.
    try
    {
      s = BOrd.toSession(camera);
      if (s != null) cx = s.getSessionContext();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // The view is primed, laid out and started before the camera value is loaded. A load error
    // throws BajaRuntimeException and skips binding.
    view.prime();
    // drive a layout
    view.relayout();
    view.start();
    view.loadValue(camera, cx);
    if (view.getLoadError() != null) throw new BajaRuntimeException(view.getLoadError());

    // now ask the view's binder to bind to the camera
    final Binder binder = (Binder) view.fw(302);
    // The binding target is resolved from the camera's own nav ord, not from the ord used in
    // loadVideoAlarm.
    final OrdTarget ord = camera.getNavOrd().resolve();

    // finish binding the live updates
    binder.start(ord, cx);
  }

  private LayoutController(AlarmConsoleController alarmConsoleController)
  {
    this.alarmConsoleController = alarmConsoleController;
    this.console = alarmConsoleController.console;

    // On a new controller the queue field is still null, so each controller starts its own worker
    // thread, which deactivate stops.
    if (backgroundQueue == null)
    {
      backgroundQueue = new Queue();
      backgroundWorker = new Worker(backgroundQueue);
      backgroundWorker.start("LayoutController.worker");
    }
  }

  private static final Log log = Log.getLog("videoDriver.LayoutController");
  // Divider position used for the two and three widget split panes that include video.
  private static final double DIVIDER_POSITION = 35.0;

  // We'll use a worker thread for loading camera objects in the background.
  protected Worker backgroundWorker;
  /**
   * Holds the pending Runnable pane loads that backgroundWorker runs.
   */
  protected Queue backgroundQueue;

  // Owner of the layout controller
  protected AlarmConsoleController alarmConsoleController;
  /**
   * Taken from the owning controller's console field at construction.
   */
  protected BVideoAlarmConsole console;

  /**
   * Captured on the first layout call and reused by every later one.
   */
  protected BWidget alarmTablePane;
  protected BWidget instructionsPane;

  /**
   * Title panes whose edge-pane center holds the current view, created on the first layout call.
   */
  protected BWidget liveVideoPane;
  protected BWidget videoPlaybackPane;

  /**
   * The current views, each replaced and deactivated by the next load into its pane.
   */
  protected BWbView liveVideo;
  protected BWbView videoPlayback;

  // Set once deactivate has run; later loads must not create active views.
  private boolean deactivated;

}
