/*
 * Workbench view of one station proxy that shows its name, its status, auto-start and auto-restart
 * check boxes, a column of station command buttons and an output pane. When the proxy is down,
 * faulted or disabled, or its status is unknown, it shows a single label instead. doLoadValue
 * hands the proxy to every command and widget, and component events on the proxy then keep the
 * labels, check boxes, enabled states and chosen content current. Clicking either check box fires
 * markStartFieldDirty, which flags the view modified so that doSaveValue writes both settings
 * back. A modified-state lock stops check box updates made from events from counting as user
 * edits.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.provisioning.station.BStationProxy;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BInsets;
import javax.baja.platform.BStationStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.LexiconText;
import javax.baja.workbench.view.BWbComponentView;

public class BProvisioningStationDirector
    extends BWbComponentView
{
  /**
   * Invoking this action runs doMarkStartFieldDirty on this view.
   */
  public void markStartFieldDirty() { invoke(markStartFieldDirty, null, null); }

  public static final Action markStartFieldDirty = newAction(4, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProvisioningStationDirector.class);

  public BProvisioningStationDirector()
  {
    // Automatic registration is off; doLoadValue registers on the loaded proxy itself.
    autoRegisterForComponentEvents = false;

    BScrollPane scroll = new BScrollPane();
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    // This one handler is shared by the stop, kill and save commands.
    handler = new DaemonSessionTaskHandler(this);

    BEdgePane center = new BEdgePane();
    outputPane = new BStationProxyOutputPane(1, 1);
    center.setCenter(outputPane);
    setTransferWidget(outputPane.getEditor());

    BGridPane buttons = new BGridPane(1);
    BAbstractButton btn;
    buttons.setValign(BValign.top);
    buttons.setColumnAlign(BHalign.fill);
    buttons.setRowGap(4.0);
    // The station commands hold no station yet; doLoadValue gives each one the proxy through
    // loadStation.
    buttons.add(null, btn = new BButton(startCmd = new StartCommand(this, outputPane)));
    btn.setPadding(BInsets.make(2.0, 2.0, 2.0, 2.0));
    buttons.add(null, btn = new BButton(stopCmd = new StopCommand(this, handler)));
    btn.setPadding(BInsets.make(2.0, 2.0, 2.0, 2.0));
    buttons.add(null, btn = new BButton(restartCmd = new RestartCommand(this, outputPane)));
    btn.setPadding(BInsets.make(2.0, 2.0, 2.0, 2.0));
    buttons.add(null, btn = new BButton(rebootCmd = new RebootCommand(this), true, false));
    btn.setPadding(BInsets.make(2.0, 2.0, 2.0, 2.0));
    buttons.add(null, btn = new BButton(killCmd = new KillCommand(this, handler)));
    btn.setPadding(BInsets.make(2.0, 2.0, 2.0, 2.0));
    buttons.add(null, btn = new BButton(dumpThreadCmd = new DumpThreadCommand(this)));
    btn.setPadding(BInsets.make(2.0, 2.0, 2.0, 2.0));
    buttons.add(null, btn = new BButton(saveCmd = new SaveCommand(this, handler)));
    btn.setPadding(BInsets.make(2.0, 2.0, 2.0, 2.0));

    btn.setPadding(BInsets.make(2.0, 2.0, 2.0, 2.0));
    // A 10-pixel-high spacer separates the station commands from the output controls.
    buttons.add(null, new BBox(0.0, 10.0));
    buttons.add(null, btn = new BButton(clearOutputCmd = new ClearOutputCommand(this, outputPane)));
    btn.setPadding(BInsets.make(2.0, 2.0, 2.0, 2.0));
    // The toggle button is made before its command because PauseOutputCommand takes the button
    // itself.
    buttons.add(null, btn = new BToggleButton());
    pauseOutputCmd = new PauseOutputCommand(btn, outputPane);
    btn.setCommand(pauseOutputCmd, true, false);
    btn.setPadding(BInsets.make(2.0, 2.0, 2.0, 2.0));
    buttons.add(null, btn = new BButton(outputDialogCmd = new OutputDialogCommand(this)));
    btn.setPadding(BInsets.make(2.0, 2.0, 2.0, 2.0));

    buttons.add(null, btn = new BButton(streamCmd = new StreamOutputCommand(this)));
    btn.setPadding(BInsets.make(2.0, 2.0, 2.0, 2.0));

    buttons.add(null, new BBox(0.0, 10.0));
    btn.setPadding(BInsets.make(2.0, 2.0, 2.0, 2.0));
    buttons.computePreferredSize();
    // The button column sits at the right of the output pane, with a 3-pixel gap on its left.
    center.setRight(new BBorderPane(buttons, 0.0, 0.0, 0.0, 3.0));

    scroll.setContent(center);

    // Create station content
    BGridPane topPane = new BGridPane(2);
    topPane.setHalign(BHalign.left);
    LabelUtil.addLabelWidgetPair(topPane, LexiconText.make("provisioning", "ProvisioningStationDirector.station.label"),    nameLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(topPane, LexiconText.make("provisioning", "ProvisioningStationDirector.status.label"),     statusLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(topPane, LexiconText.make("provisioning", "ProvisioningStationDirector.autoStart.label"),  autoStartCheckBox = new BCheckBox(getLexicon().getText("ProvisioningStationDirector.autoStart.checkBox") ) );
    LabelUtil.addLabelWidgetPair(topPane, LexiconText.make("provisioning", "ProvisioningStationDirector.autoRestart.label"),autoRestartCheckBox = new BCheckBox(getLexicon().getText("ProvisioningStationDirector.autoRestart.checkBox") ) );

    // A click on either box invokes the markStartFieldDirty action on this view.
    linkTo(null, autoStartCheckBox, BCheckBox.actionPerformed, markStartFieldDirty);
    linkTo(null, autoRestartCheckBox, BCheckBox.actionPerformed, markStartFieldDirty);

    this.buttons = new BButtonPane();

    // upContent holds the station fields, the workbench buttons and the scrolling output area;
    // checkContent swaps it with downContent.
    upContent = new BBorderPane(
      new BEdgePane(
        new BBorderPane(topPane, BInsets.make(4.0, 5.0, 4.0, 5.0)),
        new BBorderPane(this.buttons, BInsets.make(4.0, 5.0, 4.0, 5.0)),
        null, null, scroll),
        BBorder.inset, BInsets.make(0.0,0.0,0.0,0.0));

    downContent = new BLabel(getLexicon().getText("ProvisioningStationDirector.proxyDown"));

    // The view starts on the down label until a loaded proxy shows otherwise.
    setContent(downContent);
  }

  /**
   * Load the station proxy into the commands, labels and check boxes.
   */
  protected void doLoadValue(BObject v, Context cx)
    throws Exception
  {
    // Any exception, including a failed cast of a value that is not a BStationProxy, is printed
    // and not rethrown, so the view keeps whatever it had loaded before the failure.
    try
    {
      BStationProxy station = (BStationProxy)v;
      // Registration lets handleComponentEvent see property changes on this proxy.
      registerForComponentEvents(station, 1);

      // The pane is cleared first so that loading again does not add the workbench buttons twice.
      buttons.removeAll();
      buttons.addWorkbenchButtons(this);

      startCmd.loadStation(station);
      stopCmd.loadStation(station);
      restartCmd.loadStation(station);
      rebootCmd.loadStation(station);
      killCmd.loadStation(station);
      dumpThreadCmd.loadStation(station);
      outputDialogCmd.loadStation(station);
      streamCmd.loadStation(station);
      saveCmd.loadStation(station);

      nameLabel.setText(station.getStationName());
      statusLabel.setText(station.getStationStatus().toString());
      autoStartCheckBox.setSelected(station.getIsAutoStart());
      autoRestartCheckBox.setSelected(station.getIsAutoRestart());

      // The output pane must hold the station before checkEnabledStates, which reads its status
      // through outputPane.getStation().
      outputPane.loadStation(station);

      checkEnabledStates();
      checkContent();
      // The freshly loaded settings replace any unsaved check box edit.
      startFieldDirty = false;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Chooses which content to show from the current value; for example, a proxy that is running but
   * has status unknown still gets the down label.
   */
  protected void checkContent()
  {
    BStationProxy station = (BStationProxy)getCurrentValue();
    if(station.isDown() || station.isFault() ||
       station.isDisabled() || station.getStationStatus() == BStationStatus.unknown)
      setContent(downContent);
    else setContent(upContent);
  }

  /**
   * Write the auto start and auto restart settings back
   * to the station when they were changed.
   */
  protected BObject doSaveValue(BObject v, Context cx)
    throws Exception
  {
    BStationProxy station = (BStationProxy)v;
    // Both settings are written together and pushed to the station by a single updateStartSettings
    // call, and only when a check box changed since the last load or save.
    if (startFieldDirty)
    {
      station.setIsAutoStart(autoStartCheckBox.isSelected());
      station.setIsAutoRestart(autoRestartCheckBox.isSelected());
      station.updateStartSettings();
      startFieldDirty = false;
    }
    return station;
  }

  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////

  public void deactivated()
  {
    super.deactivated();
    // The output pane is deactivated together with the view.
    outputPane.deactivated();
  }

  ////////////////////////////////////////////////////////////////
  // Events
  ////////////////////////////////////////////////////////////////

  public void handleComponentEvent(BComponentEvent event)
  {
    // Events that arrive while the state is locked are ignored.
    if (this.isModifiedStateLocked()) return;

    // Keep the check boxes and status in step with property changes on the station
    if (event.getSourceComponent() instanceof BStationProxy && event.getId() == 0)
    {
      if (event.getSlot() == BStationProxy.isAutoStart)
        {
          // The lock makes doMarkStartFieldDirty skip any dirty marking caused by this
          // programmatic change.
          lockModifiedState();
          autoStartCheckBox.setSelected(((BBoolean)event.getValue()).getBoolean());
          unlockModifiedState();
        }
      else if (event.getSlot() == BStationProxy.isAutoRestart)
      {
        lockModifiedState();
        autoRestartCheckBox.setSelected(((BBoolean)event.getValue()).getBoolean());
        unlockModifiedState();
      }
      // A status change may switch between the up and down content
      else if (event.getSlot() == BStationProxy.status)
        checkContent();
      else if (event.getSlot() == BStationProxy.stationStatus) {
        // The label takes the new value straight from the event, and then the shown content is
        // checked again.
        statusLabel.setText(event.getValue().toString());
        checkContent();
      }
      // Enabled states are refreshed after every event of this kind from the proxy, even for slots
      // not matched above.
      checkEnabledStates();
    }
  }

  /**
   * Commands first, then the check boxes, which are disabled while the station status is unknown.
   */
  private void checkEnabledStates()
  {
    startCmd.checkEnabled();
    stopCmd.checkEnabled();
    restartCmd.checkEnabled();
    rebootCmd.checkEnabled();
    killCmd.checkEnabled();
    dumpThreadCmd.checkEnabled();
    outputDialogCmd.checkEnabled();
    streamCmd.checkEnabled();
    saveCmd.checkEnabled();
    clearOutputCmd.checkEnabled();
    pauseOutputCmd.checkEnabled();

    autoStartCheckBox.setEnabled(outputPane.getStation().getStationStatus() != BStationStatus.unknown);
    autoRestartCheckBox.setEnabled(outputPane.getStation().getStationStatus() != BStationStatus.unknown);
  }

  /**
   * setModified marks the view modified, so the workbench later calls doSaveValue, which uses the
   * flag.
   */
  public void doMarkStartFieldDirty()
  {
    if (!isModifiedStateLocked())
    {
      startFieldDirty = true;
      invoke(setModified, null, null);
    }
  }

  public BIcon getIcon() { return ICON; }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  public static BIcon ICON = BIcon.std("computer.png");
  private BStationProxyOutputPane outputPane;
  private StartCommand startCmd;
  private StopCommand stopCmd;
  private RestartCommand restartCmd;
  private RebootCommand rebootCmd;
  private KillCommand killCmd;
  private ClearOutputCommand clearOutputCmd;
  private DumpThreadCommand dumpThreadCmd;
  private OutputDialogCommand outputDialogCmd;
  private StreamOutputCommand streamCmd;
  private PauseOutputCommand pauseOutputCmd;
  private SaveCommand saveCmd;

  //Station Content
  private BLabel nameLabel;
  private BLabel statusLabel;
  /**
   * Set only by doMarkStartFieldDirty, and cleared by load and by save.
   */
  private boolean startFieldDirty = false;
  private BCheckBox autoStartCheckBox;
  private BCheckBox autoRestartCheckBox;
  private BButtonPane buttons;

  /**
   * Shown by checkContent when the station is not usable.
   */
  private BWidget downContent;
  private BWidget upContent;

  private DaemonSessionTaskListener handler;

}
