/*
 * Shows a small alarm-status window for an alarm portal tool. It holds an image whose colour
 * reflects connection state and alarm counts, a count line, and the time, source, message and
 * hyperlink of the last alarm. Callers pass data through updateLastAlarm, updateAlarmCounts and
 * setFullyConnected, which only store it. A thread started by open() invokes the update action
 * about once a second, and doUpdate turns the stored state into text, image and window size. The
 * volatile closed flag is shared between that thread and the window methods: open() clears it and
 * starts the loop, and close() sets it and ends the loop.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.ui.portal.BAlarmPortalOptions;
import com.tridium.alarm.ui.portal.BAlarmPortalTool;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.BPoint;
import javax.baja.gx.Point;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BFrame;
import javax.baja.ui.BHyperlinkLabel;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;

public class BAlarmDialog extends BFrame
{
  /**
   * The window calls go to the native library alarmDialog; where it is not installed (it is not
   * shipped) they do nothing and the dialog stays an ordinary window.
   */
  public void setAlwaysOnTop(String title, boolean flag) { try { nativeSetAlwaysOnTop(title, flag); } catch (UnsatisfiedLinkError e) {} }

  public void toTop(String title) { try { nativeToTop(title); } catch (UnsatisfiedLinkError e) {} }

  /**
   * Unlike the other native calls, this one has no catch, so an UnsatisfiedLinkError reaches the
   * caller when the library is absent.
   */
  public native int getPixel(int x, int y);

  public void releaseNativeResources(String title) { try { nativeRelease(title); } catch (UnsatisfiedLinkError e) {} }

  private native void nativeSetAlwaysOnTop(String title, boolean flag);
  private native void nativeToTop(String title);
  private native void nativeRelease(String title);

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  /**
   * Repaint the dialog
   */
  public static final Action update = newAction(4, null);
  /**
   * The framework dispatches the invoked action to doUpdate; the refresh thread calls this method
   * rather than doUpdate.
   */
  public void update()
  {
    invoke(update, null, null);
  }

  /**
   * Handle when the hyperlink is pressed.
   */
  public static final Action handleHyperlink = newAction(4, new BMouseEvent(), null);
  /**
   * Linked to the mouse events of both the status image and the last-alarm hyperlink label, and
   * dispatched to doHandleHyperlink.
   */
  public void handleHyperlink(BMouseEvent event)
  {
    invoke(handleHyperlink, event, null);
  }

////////////////////////////////////////////////////////////////
// BIStatic
////////////////////////////////////////////////////////////////
  public static final Type TYPE = Sys.loadType(BAlarmDialog.class);
  public Type getType() { return TYPE; }

  public BAlarmDialog()
  {
    // The no-argument form cannot build a dialog; only the full constructor, which needs the
    // owning tool, yields an instance.
    throw new IllegalStateException();
  }

////////////////////////////////////////////////////////////////
// AlarmDialog
////////////////////////////////////////////////////////////////
  /**
   * Constructs a new dialog with the specified portal tool owner,
   * title, icon, last alarm record, number of acked alarms, and number of unacked alarms
   */
  public BAlarmDialog(BAlarmPortalTool tool, String s, BImage icon,
                     BAlarmRecord alarmRecord,
                     int acked, int unacked, boolean alwaysOnTop, boolean uncloseable)
  {
    super(s);
    this.acked = acked;
    this.unacked = unacked;
    // Kept because every native window call names the window by this title string.
    this.title = s;
    this.alwaysOnTop = alwaysOnTop;
    this.uncloseable = uncloseable;
    this.tool = tool;
    // The starting screen position comes from the default portal options; only the size is
    // computed from the content.
    BPoint popup = BAlarmPortalOptions.getDefault().getPopupPosition();

    setVisible(true);
    setIconImage(icon);

    String lastAlarmLabel = lexicon.getText("portal.popup.lastAlarm") + ": ";
    String sourceLabel = lexicon.getText("portal.popup.source") + ": ";
    String messageLabel = lexicon.getText("portal.popup.message") + ": ";
    String hyperlinkLabel = lexicon.getText("portal.popup.hyperlink") + ": ";

    BEdgePane pane = new BEdgePane();

    BGridPane leftPane = new BGridPane(1);
    leftPane.setValign(BValign.top);
    leftPane.setHalign(BHalign.center);
    leftPane.setColumnAlign(BHalign.center);
    imgLabel = new BHyperlinkLabel();
    // The image starts gray and changes only through updateImage, which relies on it being
    // non-null.
    imgLabel.setImage(ALARM_GRAY);
    imgLabel.setBackground(BColor.white.toBrush());
    BBorderPane portalPane = new BBorderPane(imgLabel);
    portalPane.setBorder(BBorder.make(1, 1, BColor.black.toBrush()));
    portalPane.setMargin(BInsets.make(15, 20, 10, 20));
    portalPane.setPadding(BInsets.NULL);
    leftPane.add(null, portalPane);
    linkTo(imgLabel, BWidget.mouseEvent, handleHyperlink);

    status = new BLabel();
    status.setHalign(BHalign.center);
    status.setPadding(BInsets.make(0, 10, 0, 10));
    leftPane.add(null, status);

    // Two-column grid filled in caption/value pairs, so the order of the add calls decides which
    // value sits beside which caption.
    BGridPane centerPane = new BGridPane(2);
    centerPane.setRowAlign(BValign.top);
    centerPane.setColumnAlign(BHalign.left);

    BLabel label = new BLabel(lastAlarmLabel);
    label.setPadding(BInsets.make(10, 0, 0, 0));
    label.setHalign(BHalign.left);
    centerPane.add(null, label);
    lastAlarm = new BLabel();
    lastAlarm.setPadding(BInsets.make(10, 0, 0, 0));
    lastAlarm.setHalign(BHalign.left);
    centerPane.add(null, lastAlarm);

    label = new BLabel(sourceLabel);
    label.setHalign(BHalign.left);
    centerPane.add(null, label);
    lastAlarmSrc = new BLabel();
    lastAlarmSrc.setHalign(BHalign.left);
    centerPane.add(null, lastAlarmSrc);

    label = new BLabel(messageLabel);
    label.setHalign(BHalign.left);
    centerPane.add(null, label);
    lastAlarmMsg = new BLabel();
    lastAlarmMsg.setHalign(BHalign.left);
    centerPane.add(null, lastAlarmMsg);

    label = new BLabel(hyperlinkLabel);
    label.setHalign(BHalign.left);
    label.setPadding(BInsets.make(0, 0, 10, 0));
    centerPane.add(null, label);
    lastAlarmHyperlink = new BHyperlinkLabel();
    lastAlarmHyperlink.setHalign(BHalign.left);
    lastAlarmHyperlink.setPadding(BInsets.make(0, 0, 10, 0));
    centerPane.add(null, lastAlarmHyperlink);
    linkTo(lastAlarmHyperlink, BWidget.mouseEvent, handleHyperlink);

    pane.setLeft(leftPane);
    pane.setCenter(centerPane);
    // The preferred size must be computed before it is read; the window is made 50 wider and
    // taller than the content, the same margin doUpdate applies again.
    pane.computePreferredSize();
    setScreenBounds(popup.x(), popup.y(),
                    pane.getPreferredWidth() + 50, pane.getPreferredHeight() + 50);
    setContent(pane);
    // A null record leaves the value labels empty; a non-null record is only stored here and shown
    // on the first refresh.
    if (alarmRecord != null)
      updateLastAlarm(alarmRecord);
    // The native library must load before the first native call on the next line; a load failure
    // is only printed.
    try { doLoad(); }
    catch (Throwable e) { System.out.println("ERROR: Cannot load alarmDialog native library: " + e); }
    setAlwaysOnTop(title, alwaysOnTop);

    // Refresh the dialog once a second until it is closed
    updateThread = new Thread()
    {
      // This Thread is never started itself: open() wraps it in a new Thread, so each open runs
      // this loop on a fresh thread.
      public void run()
      {
        // The loop polls the closed flag; open() runs it, so it refreshes until the dialog is closed.
        while (!closed)
        {
          // The check comes before update, so one more update can run after close, and the thread
          // ends within about a second.
          update();
          try { Thread.sleep(1000); } catch (InterruptedException ie) { }
        }
      }
    };
  }

  /**
   * While uncloseable is set, the window's close request is ignored; setUncloseable can change
   * this at any time.
   */
  public void windowClosing(BWindowEvent event) {  if (!uncloseable) close(); }

  public void open()
  {
    // A second open while the dialog is already open does nothing, so it does not start another
    // refresh loop.
    if (closed)
    {
      closed = false;
      super.open();
      new Thread(updateThread).start();
    }
  }
  /**
   * Because the method is protected, a subclass can override how the library loads; anything it
   * throws is printed by the constructor, not propagated.
   */
  protected void doLoad() throws Exception { System.loadLibrary("alarmDialog"); }

  public void close()
  {
    // The tool is told first. Then closed is set so the loop stops at its next check, and the
    // title's native resources are released before the frame hides. No guard stops repeated calls,
    // so the tool is notified on each call.
    tool.onAlarmDialogClosed(this);
    closed = true;
    releaseNativeResources(title);
    setVisible(false);
    super.close();
  }

  public void windowDeactivated(BWindowEvent event)
  {
    // While the dialog is open, each activation change applies the stored always-on-top flag
    // again; after close these events are ignored.
    if (!closed)
      setAlwaysOnTop(title, alwaysOnTop);
  }

  public void windowActivated(BWindowEvent event)
  {
    if (!closed)
      setAlwaysOnTop(title, alwaysOnTop);
  }

  public void windowDeiconified(BWindowEvent event)
  {
    if (!closed)
    {
      setAlwaysOnTop(title, alwaysOnTop);
    }
  }

  public void windowIconified(BWindowEvent event)
  {
    if (!closed)
    {
      // Minimizing also applies the flag again, and it raises the window when always-on-top is
      // set.
      setAlwaysOnTop(title, alwaysOnTop);
      if (alwaysOnTop)
        toTop(title);
    }
  }

  /**
   * Adds the offset of each ancestor from the widget's parent up to, but not including, the root,
   * then subtracts 3 and 22. The widget's own position and the root's position are not added, and
   * the widget must have a parent. Example: a parent at (10,5) directly under the root, with x=2
   * and y=3, sums to (12,8) and calls getPixel(9,-14).
   */
  public int getPixel(BWidget widget, int x, int y)
  {
    Point offset;
    BWidget w = (BWidget)widget.getParent();
    while (w.getParent() != null)
    {
      offset = new Point(w.getX(), w.getY());
      x += offset.x;
      y += offset.y;
      w = (BWidget)w.getParent();
    }
    return getPixel(x - 3, y - 22);
  }

  public void doUpdate()
  {
    // The record labels are rebuilt only after updateLastAlarm has flagged a new record, and the
    // flag is cleared first. The counts, image, size and raise below run on every refresh.
    if (lastAlarmRecord != null && lastAlarmRecordChanged)
    {
      lastAlarmRecordChanged = false;
      String source = lastAlarmRecord.getSource().toString();
      // A non-empty sourceName entry is a format pattern applied to the record, and its result
      // replaces the source ord text.
      if (lastAlarmRecord.getAlarmData().get("sourceName") != null &&
          !lastAlarmRecord.getAlarmData().get("sourceName").toString().equals(""))
      {
        source = BFormat.make(lastAlarmRecord.getAlarmData().get("sourceName").toString()).format(lastAlarmRecord);
      }
      lastAlarmSrc.setText(source);
      lastAlarm.setText(lastAlarmRecord.getTimestamp().toString());
      lastAlarm.setImage(alarmImg);
      String message = "";
      if (lastAlarmRecord.getAlarmData().get("msgText") != null)
        message = lastAlarmRecord.getAlarmData().get("msgText").toString();
      // The formatted message is passed to lexicon.getText, and the label shows what that call
      // returns.
      lastAlarmMsg.setText(lexicon.getText(BFormat.make(message).format(lastAlarmRecord)));
      String hyperlinkOrdString = "";
      // The label shows the formatted text, but both ords are made from the raw string. Without an
      // entry, the label is hidden and both ords become null, and fireHyperlink ignores a null
      // ord.
      if (lastAlarmRecord.getAlarmData().get("hyperlinkOrd") != null)
      {
        hyperlinkOrdString = lastAlarmRecord.getAlarmData().get("hyperlinkOrd").toString();
        lastAlarmHyperlink.setText(BFormat.make(hyperlinkOrdString).format(lastAlarmRecord));
        lastAlarmHyperlink.setOrd(BOrd.make(hyperlinkOrdString));
        lastAlarmHyperlink.setVisible(true);
        imgLabel.setOrd(BOrd.make(hyperlinkOrdString));
      }
      else
      {
        lastAlarmHyperlink.setVisible(false);
        lastAlarmHyperlink.setOrd(BOrd.NULL);
        imgLabel.setOrd(BOrd.NULL);
      }
    }
    // The counts fill the arguments of the portal.popup.unackedAlarms text, acked first and then
    // unacked.
    Object[] acknowledgedMessageValues = new Object[] {new Integer(acked), new Integer(unacked)};
    status.setText(lexicon.getText("portal.popup.unackedAlarms", acknowledgedMessageValues));
    updateImage(sourcesInAlarm);
    BWidget widget = getContent();
    widget.computePreferredSize();
    // Resizes to the new content size plus 50 and keeps the current position, so longer text
    // widens the window.
    setScreenBounds(getScreenBounds().x(), getScreenBounds().y(), widget.getPreferredWidth() + 50,
          widget.getPreferredHeight() + 50);
    repaint();
    // Raises the window on every refresh, whatever the always-on-top flag is.
    toTop(title);
  }

  public void updateLastAlarm(BAlarmRecord alarmRecord)
  {
    // Only stores the record; it is shown on the next doUpdate, about a second later while the
    // dialog is open.
    this.lastAlarmRecord = alarmRecord;
    lastAlarmRecordChanged = true;
  }

  public void updateAlarmCounts(int acked, int unacked, boolean sourcesInAlarm)
  {
    boolean changed = acked != this.acked ||
                      unacked != this.unacked ||
                      sourcesInAlarm != this.sourcesInAlarm;
    // The new values are stored without a redraw; the next refresh shows them.
    this.unacked = unacked;
    this.acked = acked;
    this.sourcesInAlarm = sourcesInAlarm;
  }

  private void updateImage(BImage alarm)
  {
    // Sets the image only when it differs, so refreshes with unchanged state leave the label as it
    // is.
    if (!imgLabel.getImage().equals(alarm))
      imgLabel.setImage(alarm);
  }

  private void updateImage(boolean sourcesInAlarm)
  {
    // Order of checks: the image stays gray until setFullyConnected(true). Then any unacked alarm
    // gives red when sources are in alarm and green when not. No unacked but some acked gives
    // yellow, and both zero gives white. Example: acked 3, unacked 0 and connected gives yellow. A
    // negative count matches no branch, so the image stays as it was.
    if (!fullyConnected)
      updateImage(ALARM_GRAY);
    else if (unacked > 0 )
    {
      if (sourcesInAlarm)
        updateImage(ALARM_RED);
      else
        updateImage(ALARM_GREEN);
    }
    else if (unacked == 0 && acked > 0 )
      updateImage(ALARM_YELLOW);
    else if (acked == 0 && unacked == 0 )
      updateImage(ALARM_WHITE);
  }

  public void doHandleHyperlink(BMouseEvent event)
  {
    // Only a press fires; other mouse events are ignored. The ord always comes from the hyperlink
    // label, which doUpdate keeps equal to the image label's ord.
    switch (event.getId())
    {
      case BMouseEvent.MOUSE_PRESSED:
        fireHyperlink(lastAlarmHyperlink.getOrd());
              break;
    }
  }

  public void fireHyperlink(BOrd hyperlink)
  {
    // A null ord, set when the last alarm has no hyperlinkOrd, stops here and never reaches the
    // tool.
    if (hyperlink.isNull())
      return;
        
    // fire the hyperlink
    tool.onAlarmDialogHyperlink(this, hyperlink);
  }

  public void setUncloseable(boolean uncloseable)
  {
    this.uncloseable = uncloseable;
  }
  public void setAlwaysOnTop(boolean alwaysOnTop)
  {
    // Stores the flag for the window-event handlers, applies it now, and raises the window when
    // the flag is turned on.
    this.alwaysOnTop = alwaysOnTop;
    setAlwaysOnTop(title, alwaysOnTop);
    if (alwaysOnTop)
      toTop(title);
  }

  public void setFullyConnected(boolean fullyConnected)
  {
    // Only stored; the image stops being gray on the next refresh.
    this.fullyConnected = fullyConnected;
  }

  public BAlarmConsoleOptions options = BAlarmConsoleOptions.getDefault();
  public static final BFacets TIME_FACETS =
    BFacets.make("showTimeZone", BBoolean.FALSE, "showSeconds", BBoolean.TRUE);

  private BLabel lastAlarm;
  private BLabel lastAlarmSrc;
  private BLabel lastAlarmMsg;
  private BHyperlinkLabel lastAlarmHyperlink;
  private BLabel status;
  private BAlarmRecord lastAlarmRecord;
  /**
   * Set by updateLastAlarm and cleared by doUpdate, so the record labels are rebuilt once for each
   * new record.
   */
  private boolean lastAlarmRecordChanged;
  private BHyperlinkLabel imgLabel;

  private String title;
  private boolean fullyConnected = false;
  private int acked;
  private int unacked;
  private boolean sourcesInAlarm;
  private boolean alwaysOnTop;
  private boolean uncloseable;
  /**
   * Volatile because the refresh thread reads it while the window methods write it; starting as
   * true lets the first open() proceed.
   */
  volatile boolean closed = true;
  private BAlarmPortalTool tool;
  private Thread updateThread;

  /**
   * The icon shown beside the last alarm's timestamp.
   */
  static BImage  alarmImg     =  BImage.make("module://icons/x16/alarm.png");  
  static BImage  alarmRed     =  BImage.make("module://alarm/com/tridium/alarm/icons/alarmRed.png");
  static BImage  alarmGreen   =  BImage.make("module://alarm/com/tridium/alarm/icons/alarmGreen.png");

  private static BImage ALARM_YELLOW = BImage.make("module://alarm/com/tridium/alarm/ui/images/alarm.gif");
  private static BImage ALARM_GREEN  = BImage.make("module://alarm/com/tridium/alarm/ui/images/alarmGreen.gif");
  private static BImage ALARM_RED    = BImage.make("module://alarm/com/tridium/alarm/ui/images/alarmRed.gif");
  private static BImage ALARM_WHITE  = BImage.make("module://alarm/com/tridium/alarm/ui/images/alarmWhite.gif");
  private static BImage ALARM_GRAY   = BImage.make("module://alarm/com/tridium/alarm/ui/images/alarmGray.gif");
  public static final UiLexicon lexicon = new UiLexicon(BAlarmDialog.class);
}
