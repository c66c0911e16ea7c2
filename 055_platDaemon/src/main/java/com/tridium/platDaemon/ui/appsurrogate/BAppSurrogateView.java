package com.tridium.platDaemon.ui.appsurrogate;

import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.BOutputPane;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;

import javax.baja.file.FilePath;
import javax.baja.sys.Action;
import javax.baja.sys.BModule;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.Command;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

/**
 * BAppSurrogateView is the application director of a platform daemon session: the host's
 * applications (stations), the output of the one selected, and the commands that start, stop,
 * restart and kill it, set its output buffer, show or save its output and verify its software.
 */
public class BAppSurrogateView
  extends BDaemonSessionView
{
  public static final Action handleSelectionChanged = newAction(4, new BWidgetEvent(), null);
  public void handleSelectionChanged(BWidgetEvent event) { invoke(handleSelectionChanged, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAppSurrogateView.class);

  /** The module whose lexicon the commands read. */
  public static final BModule myModule = TYPE.getModule();

  public BAppSurrogateView()
  {
    // With four columns, the eight commands make two rows of buttons.
    BGridPane buttons = new BGridPane(4);
    for (int i=0; i<commands.length; ++i) buttons.add(null, new BButton(commands[i]));
    BConstrainedPane left = new BConstrainedPane(list);
    left.setMinWidth(160);
    setContent(new BEdgePane(buttons, null, left, null, output));
    // A selection change goes through the action, which runs doHandleSelectionChanged.
    linkTo(list, BList.selectionModified, handleSelectionChanged);
  }

  protected void doLoadSession(BDaemonSession session, Context cx)
    throws Exception
  {
    // The list items and apps run in parallel: item i is apps[i]. They must always be refilled
    // together.
    apps = getAppSurrogates();
    list.removeAllItems();
    for (int i=0; i<apps.length; ++i) list.addItem(apps[i].getAppName());
    output.setSession(session);
    outputDialog.setSession(session);
    streamOutput.setSession(session);
    verify.setDaemonSession(session);
    // Reloads every command with the current selection, so none keeps an application of the
    // previous load.
    doHandleSelectionChanged(null);
  }

  /** Loads the application selected into the commands and the output pane. */
  public void doHandleSelectionChanged(BWidgetEvent event)
  {
    int i = list.getSelection().getItem();
    // A negative index means nothing is selected. The commands are then given null.
    BAppSurrogate app = i < 0 ? null : apps[i];
    start.setApp(app);
    stop.setApp(app);
    restart.setApp(app);
    kill.setApp(app);
    outputSettings.loadApp(app);
    streamOutput.loadApp(app);
    if (app == null) outputDialog.clear(); else outputDialog.loadApp(app);
    if (app instanceof BStationSurrogate)
    {
      verify.loadStation((BStationSurrogate)app);
      // The station's folder on the host, so station "demo" gives "!stations/demo".
      verify.setStationDirectory(new FilePath("!stations/" + app.getAppName()));
    }
    // With no application selected, the pane is cleared instead of following any output.
    if (app == null) output.clearValue(); else output.loadApp(app);
  }

  /** The application selected; null for none. */
  public BAppSurrogate getSelectedApp()
  {
    int i = list.getSelection().getItem();
    return i < 0 ? null : apps[i];
  }

  /** The output pane keeps that many characters of the output. */
  public void setOutputBufferSize(int size) { output.setOutputBufferSize(size); }

  /**
   * Empty until the first load, never null, so the index lookups only run after apps is filled.
   */
  private BAppSurrogate[] apps = new BAppSurrogate[0];
  private final BList list = new BList();
  private final BOutputPane output = new BOutputPane(20, 80);
  private final StartCommand start = new StartCommand(this, output);
  private final StopCommand stop = new StopCommand(this);
  private final RestartCommand restart = new RestartCommand(this, output);
  private final KillCommand kill = new KillCommand(this);
  private final OutputSettingsCommand outputSettings = new OutputSettingsCommand(this);
  private final OutputDialogCommand outputDialog = new OutputDialogCommand(this);
  private final StreamOutputCommand streamOutput = new StreamOutputCommand(this);
  private final VerifyCommand verify = new VerifyCommand(this, this);
  /**
   * The buttons are laid out in this order.
   */
  private final Command[] commands = { start, stop, restart, kill, outputSettings, outputDialog, streamOutput, verify };
}
