/*
 * A workbench view that shows and edits a BDataRecoveryService. doLoadValue builds the whole
 * screen from the service: a settings grid, a nested config editor, and one expandable view per
 * recovery block in a scroll pane with a colour legend. handleComponentEvent keeps those widgets
 * current from station events, and the blocksWritten topic rebuilds the block list. Edits mark the
 * view modified either directly or, for the save limit and period, through the
 * stationSaveLimitModified action, which also sets a flag that doSaveValue and the event handler
 * both consult. doSaveValue writes the edits back and offers a reboot when the enabled state
 * changed.
 */
package com.tridium.platDataRecovery.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.platDataRecovery.BDataRecoveryService;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockManager;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockManagerStatus;
import com.tridium.platDataRecovery.config.BDataRecoveryConfig;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.alarm.BPlatformAlarmSupport;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.ui.theme.Theme;
import com.tridium.util.ObjectUtil;
import com.tridium.workbench.fieldeditors.BAbsTimeFE;
import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BFloatFE;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.BPen;
import javax.baja.gx.BRectGeom;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BExpandablePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.shape.BRect;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Data Recovery Service editor. This view shows the status and settings of the
 * BDataRecoveryService, its configuration and its data recovery blocks.
 */
public class BDataRecoveryServiceEditor
  extends BWbComponentView
{
////////////////////////////////////////////////////////////////
// Component Methods
////////////////////////////////////////////////////////////////

  public static final Action updateDataRecoveryBlocks = newAction(4, new BDataRecoveryService(), null);

  /**
   * Invoking this action runs doUpdateDataRecoveryBlocks with the given service through the normal
   * action dispatch.
   */
  public void updateDataRecoveryBlocks(BDataRecoveryService p0) { invoke(updateDataRecoveryBlocks, p0, null); }

  // action used to tell editor that station save limit/period has been modified

  public static final Action stationSaveLimitModified = newAction(4, null);

  /**
   * Invoking this action runs doStationSaveLimitModified, which is the target of the links from
   * the save limit and period field editors.
   */
  public void stationSaveLimitModified() { invoke(stationSaveLimitModified, null, null); }

  public static final Type TYPE = Sys.loadType(BDataRecoveryServiceEditor.class);

  public javax.baja.sys.Type getType() { return TYPE; }

  /**
   * Drops the widget references so the view no longer holds them once it is inactive. Late
   * component events are ignored afterwards because handleComponentEvent null-checks each field,
   * and doUpdateDataRecoveryBlocks null-checks blocksPane.
   */
  public void deactivated()
  {
    super.deactivated();
    wbPane = null;
    blocksPane = null;
    serviceStatusLabel = null;
    lastStationSave = null;
    lastStationSaveSucessful = null;
    serviceEnabled = null;
    persistentStorageSizeFE = null;
    configurationEditor = null;
  }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  @Override
  protected final void doLoadValue(BObject obj, Context cx) throws Exception
  {
    // The service is leased before any getter is read so the values used to fill the widgets below
    // are available.
    BDataRecoveryService svc = (BDataRecoveryService)obj;
    svc.lease(3);
    // The grid has two columns: a label column and a widget column. Only column 1 stretches, so
    // labels keep their natural width and the widgets take the remaining space.
    BGridPane gp = new BGridPane(2);
    gp.setValign(BValign.top);
    gp.setHalign(BHalign.left);
    gp.setColumnAlign(BHalign.fill);
    gp.setStretchColumn(1);
    gp.setColumnGap(10);
    gp.setRowGap(6);
    gp.setColorRows(true);

    // serviceEnabled

    serviceEnabled = new BBooleanFE();
    // The field editor is loaded before it is linked to setModified, so filling it with the
    // station value does not mark the view as changed through that link.
    addLabelWidgetPair(gp, text("settings.serviceEnabled.label"), left(serviceEnabled), true);
    serviceEnabled.loadValue(BBoolean.make(svc.getEnabled()), cx);
    serviceEnabled.setReadonly(false);
    linkTo(null, serviceEnabled, BBooleanFE.pluginModified, this.setModified); // mark as changed

    // dataRecoveryStatus

    addLabelWidgetPair(gp, text("settings.status.label"), left(serviceStatusLabel = new BLabel()), true);
    // The status is shown as plain label text, not as an editor, so it can only be refreshed by
    // handleComponentEvent.
    serviceStatusLabel.setText(svc.getDataRecoveryStatus().toString(cx));

    // lastStationSave

    addLabelWidgetPair(gp, text("settings.lastSave.label"), left(lastStationSave = new BAbsTimeFE()), true);
    // lastStationSave and lastStationSaveSucessful are read-only displays. They are never written
    // back in doSaveValue and change only through component events.
    lastStationSave.loadValue(svc.getLastStationSave(), cx);
    lastStationSave.setReadonly(true);

    // lastStationSaveSuccessful

    addLabelWidgetPair(gp, text("settings.lastSaveSuccessful.label"), left(lastStationSaveSucessful = new BBooleanFE()), true);
    lastStationSaveSucessful.loadValue(BBoolean.make(svc.getLastStationSaveSuccessful()), cx);
    lastStationSaveSucessful.setReadonly(true);

    // ask the remote station over fox for its platDataRecovery version
    if (((Object)svc.getSession()) instanceof BFoxSession)
   {
      // The fw call on the fox session, asked about platDataRecovery, returns the remote module
      // version. Without a BFoxSession the version becomes null, and the save limit rows below are
      // not built.
      BFoxSession rs = ((BFoxSession)((Object)svc.getSession()));
      remoteDataRecoveryVersion = (Version)rs.fw(404, "platDataRecovery", null, null, null);
    }
    else
    {
      remoteDataRecoveryVersion = null;
    }

    // the save limit settings are only shown for a remote version of 3.8.19 or later
    if (remoteDataRecoveryVersion != null && remoteDataRecoveryVersion.compareTo(new Version("3.8.19")) != -1)
   {

     // stationSaveLimit
     LabelUtil.addLabelWidgetPair(gp, text("settings.stationSaveLimit"), left(stationSaveLimitFE = BWbFieldEditor.makeFor(BInteger.make(1), 
                                                                                                                                                        BDataRecoveryService.stationSaveLimit.getFacets())), 
                                                                                                       true);
     // The editor is created from a placeholder BInteger of 1 and then loaded with the real limit,
     // so the displayed value always comes from the service.
     stationSaveLimitFE.loadValue(BInteger.make(svc.getStationSaveLimit()), 
                                  BDataRecoveryService.stationSaveLimit.getFacets());
     // This editor is linked to stationSaveLimitModified rather than setModified. The action sets
     // isStationSaveLimitModified as well as the modified state, so doSaveValue knows to write the
     // limit and period.
     linkTo(null, stationSaveLimitFE, BWbPlugin.pluginModified, this.stationSaveLimitModified); // mark as changed to enabled save

     // stationSaveLimitPeriod
     LabelUtil.addLabelWidgetPair(gp, text("settings.stationSaveLimitPeriod"), left(stationSaveLimitPeriodFE = BWbFieldEditor.makeFor(BRelTime.HOUR, 
                                                                                                                                                        BDataRecoveryService.stationSaveLimitPeriod.getFacets())), 
                                                                                                       true);
     // The period editor is created from BRelTime.HOUR as a placeholder and then loaded with the
     // service's period using the slot's facets.
     stationSaveLimitPeriodFE.loadValue(svc.getStationSaveLimitPeriod(), 
                                        BDataRecoveryService.stationSaveLimitPeriod.getFacets());
    linkTo(null, stationSaveLimitPeriodFE, BWbPlugin.pluginModified, this.stationSaveLimitModified); // mark as changed to enabled save
    }

    // persistentStorageSize

    persistentStorageSizeFE = new BFloatFE();
    addLabelWidgetPair(gp, text("settings.persistentStorageSize.label"), left(persistentStorageSizeFE), true);
    // Storage size is loaded with the slot facets of the persistentStorageSize property, and the
    // same facets are passed again when events refresh it.
    persistentStorageSizeFE.loadValue(BDouble.make(svc.getPersistentStorageSize()), svc.getSlotFacets(BDataRecoveryService.persistentStorageSize));
    persistentStorageSizeFE.setReadonly(true);

    // dataRecoveryAlarmSupport

    addLabelWidgetPair(gp, text("settings.platformAlarmSupport.label"), left(new BExpandablePane(new BNullWidget(), dataRecoveryAlarmSupportFE =  BWbFieldEditor.makeFor(new BPlatformAlarmSupport(), 
                                                                                           BDataRecoveryService.dataRecoveryAlarmSupport.getFacets()))), true);

    // Edge pane to wrap the panes
    BEdgePane ep = new BEdgePane();

    //Set the top label/settings
    BBorderPane dataRecoveryServiceconfBBP = new BBorderPane(gp, makeLabel(text("settings.border.label"), true), BBorder.solid);
    // The settings grid sits on top of the edge pane. The centre of that pane later receives the
    // split pane holding the config editor and the blocks view.
    ep.setTop(dataRecoveryServiceconfBBP);

    //Create a data recovery config widget
    configurationEditor = new BDataRecoveryConfigEditor();
    // The config editor gets the service's configuration and its slot facets. Events from that
    // config are later forwarded to it from handleComponentEvent.
    configurationEditor.loadValue(svc.getDataRecoveryConfiguration(), 
                                  svc.getSlotFacets(BDataRecoveryService.dataRecoveryConfiguration));
    //Create a border pane for the widget
    BBorderPane dataRecoveryConfigBBP = new BBorderPane(configurationEditor, makeLabel(text("config.border.label"), true), BBorder.solid);
    dataRecoveryConfigBBP.setMargin(BInsets.make(5, 0, 0, 0));

    //Create the blocks panel
    blocksPane = new BGridPane(1);
    blocksPane.setValign(BValign.top);
    blocksPane.setHalign(BHalign.left);
    blocksPane.setColumnAlign(BHalign.fill);
    blocksPane.setStretchColumn(0);
    blocksPane.setColorRows(false);

    //Add the blocks informacion
    int blockNumber = 0;
    BExpandablePane blockExpandablePane = null;
    // Every property of the blocks vector is cast to BDataRecoveryBlockManager here, without a
    // type filter.
    SlotCursor<Property> blocks = svc.getDataRecoveryBlocks().loadSlots().getProperties();
    while (blocks.next())
    {
      blockNumber++;
      // Blocks are numbered from 1 in slot order. For example, three blocks whose statuses are
      // free, active and reserved get labels prefix 1, prefix 2 and prefix 3, and only block 2 is
      // expanded, because only the first active or reserved block is chosen.
      final BDataRecoveryBlockManager blManager = (BDataRecoveryBlockManager)blocks.get();
      BDataRecoveryBlockManagerView blView = new BDataRecoveryBlockManagerView();
      // Each block view is attached to this editor. It is unattached again in
      // doUpdateDataRecoveryBlocks before its pane is removed.
      attach(blView);
      blView.loadValue(blManager, cx);
      BBorderPane bbp2 = new BBorderPane(blView, 0, 0, 0, 0);
      bbp2.setBorder(BBorder.inset);
      BExpandablePane dataRecoveryBlockBBP = new BExpandablePane(makeLabel(text("blocks.prefix")+' '+blockNumber, 
                                                                           true), bbp2);
      // blockExpandablePane is set only once, so later active or reserved blocks stay collapsed.
      if (blockExpandablePane == null && (blManager.getCurrentManagerStatus() == BDataRecoveryBlockManagerStatus.active ||
                                                blManager.getCurrentManagerStatus() == BDataRecoveryBlockManagerStatus.reserved))
     {
        blockExpandablePane = dataRecoveryBlockBBP;
      }
      blocksPane.add(null, dataRecoveryBlockBBP, null);
    }
    // The layout is recomputed after all panes are added, and only then is the chosen pane
    // expanded.
    blocksPane.relayout();
    if (blockExpandablePane != null)
   {
      blockExpandablePane.setExpanded(true);
   }

    // Create the blocks view
    BBrush scrollBrush = Theme.scrollPane().getControlBackground();
    // The block grid is wrapped in a border pane inside a scroll pane whose viewport uses the
    // theme's scroll pane control background.
    BScrollPane bsp = new BScrollPane(new BBorderPane(blocksPane));
    bsp.setBorderPolicy(BScrollBarPolicy.asNeeded);
    bsp.setViewportBackground(scrollBrush);

    //Create the legend for the blocks
    BFlowPane legend = new BFlowPane();
    // Each legend entry is a two-column grid holding a coloured square and its label. The squares
    // and labels are fields created once in initFields, not per load.
    BGridPane used = new BGridPane(2);
    BGridPane overhead = new BGridPane(2);
    BGridPane free = new BGridPane(2);
    used.add("usedRect", usedLegendRect);
    used.add("usedLabel", usedLabel);
    overhead.add("overheadRect", overheadLegendRect);
    overhead.add("overheadLabel", overheadLabel);
    free.add("freeRect", freeLegendRect);
    free.add("freeLabel", freeLabel);
    legend.add("usedItem", used);
    legend.add("overheadItem", overhead);
    legend.add("freeItem", free);

    //Finally create the center view
    BBorderPane dataRecoveryBlocksViewBBP = new BBorderPane(legend, makeLabel(text("blocks.legend.border.label"), true));
    BEdgePane blocksEP = new BEdgePane();
    blocksEP.setBottom(dataRecoveryBlocksViewBBP);
    blocksEP.setCenter(bsp);
    BBorderPane dataRecoveryViewBBP = new BBorderPane(blocksEP, makeLabel(text("blocks.border.label"), true), BBorder.solid);
    dataRecoveryViewBBP.setMargin(BInsets.make(5, 0, 0, 0));

    //Split pane for the data recovery config and the blocks view
    BSplitPane sp = new BSplitPane(dataRecoveryConfigBBP, dataRecoveryViewBBP);
    sp.setOrientation(BOrientation.horizontal);
    ep.setCenter(sp);

    //Wrap this in a border pane
    wbPane = new BBorderPane(new BBorderPane(ep, BBorder.solid), BBorder.inset, BInsets.DEFAULT);

    // The button pane holds the standard workbench buttons for this view.
    buttonPane = new BButtonPane();
    buttonPane.addWorkbenchButtons(this);

    // The constructor turns off automatic registration, so this call is what subscribes the view
    // to the service's events. It runs after all the widgets that handleComponentEvent updates
    // have been created.
    registerForComponentEvents(svc, 2);

    //Create final edge pane and add it to the content
    BEdgePane pane = new BEdgePane(null, new BBorderPane(buttonPane, 5, 5, 0, 5), null, null, 
                                   new BBorderPane(wbPane, BBorder.inset, BInsets.DEFAULT));
    // The button pane and the bordered wbPane are combined into one edge pane, which becomes the
    // view's content.
    setContent(pane);

    // linked to component to mark as changed
    dataRecoveryAlarmSupportFE.loadValue(svc.getDataRecoveryAlarmSupport(), 
                                         BFacets.make(cx.getFacets(), BDataRecoveryService.dataRecoveryAlarmSupport.getFacets()));
    // The alarm support editor is loaded with context facets merged with the slot's facets, and
    // only then linked to setModified, so the initial load does not mark the view as changed.
    linkTo(null, dataRecoveryAlarmSupportFE, BWbPlugin.pluginModified, this.setModified);

  }

  @Override
  protected final BObject doSaveValue(BObject obj, Context cx) throws Exception
  {
    //Save the data recovery service settings
    BDataRecoveryService dataRecoveryService = (BDataRecoveryService)obj;
    // A change of the enabled state only takes effect after a reboot,
    // so remember whether it changed.
    boolean needReboot = ((BBoolean)serviceEnabled.saveValue(cx)).getBoolean();
    // needReboot first holds the edited enabled value and is then reused as a changed flag. For
    // example, if the station has enabled true and the editor shows false, setEnabled(false) runs
    // and needReboot becomes true; if both are true, nothing is written and needReboot becomes
    // false.
    if (needReboot != dataRecoveryService.getEnabled())
    {
      dataRecoveryService.setEnabled(((BBoolean)serviceEnabled.saveValue(cx)).getBoolean());
      needReboot = true;
    }
    else
    {
      needReboot = false;
    }
    // linked to BWbPlugin.pluginModified allow set to save
    dataRecoveryService.setDataRecoveryAlarmSupport((BPlatformAlarmSupport)dataRecoveryAlarmSupportFE.saveValue(cx));

    // linked to action that handle changes flag  to save changed limits/period and reset flag
    if (this.isStationSaveLimitModified)
   {
      // The limit and period are written only when the flag says the user edited them, and each
      // editor is null-checked because the rows exist only for newer remote versions. Clearing the
      // flag lets later station events refresh these editors again.
      if (stationSaveLimitFE != null)
      dataRecoveryService.setStationSaveLimit(((BInteger)stationSaveLimitFE.saveValue(cx)).getInt());
      if (stationSaveLimitPeriodFE != null)
      dataRecoveryService.setStationSaveLimitPeriod(((BRelTime)stationSaveLimitPeriodFE.saveValue(cx)));
      this.isStationSaveLimitModified = false;
    }

    //Only in case the enabled flag changed we offer to reboot.
    if (needReboot)
    {
      // The reboot prompt appears only when the enabled state actually changed in this save. The
      // reboot happens only when the dialog returns the result code tested below.
      final int rslt = BDialog.confirm(this, getLexicon().getText("DataRecoveryService.rebootNow.title"),
        getLexicon().getText("DataRecoveryService.rebootNow.message"));
      if (4 == rslt)
      {
        // The platform service is resolved through a service ord relative to the data recovery
        // service, so it comes from the same station.
        BSystemPlatformService sps = (BSystemPlatformService)BOrd.make("service:platform:SystemPlatformService").get(dataRecoveryService);
        sps.reboot();
      }
    }

    return dataRecoveryService;
  }
////////////////////////////////////////////////////////////////
// Doers
////////////////////////////////////////////////////////////////
  //linked to action that is fired when station save limit/period has been modified
  public void doStationSaveLimitModified()
 {
    // When the modified state is locked, neither the flag nor the modified state changes.
    // Otherwise both are set together, so a save will include the limit and period.
    if (!isModifiedStateLocked())
   {
      this.isStationSaveLimitModified = true;
      invoke(BWbPlugin.setModified, null, null);
    }
  }

  //Allows to set the edit mode to read only
  public final void doSetReadonly(boolean readonly)
  {
    // Only the configuration editor's read-only state is changed here. The settings editors keep
    // the read-only flags set in doLoadValue.
    configurationEditor.setReadonly(readonly);
  }

  //Updates the displayed recovery blocks
  public void doUpdateDataRecoveryBlocks(BDataRecoveryService dataRecoveryService)
  {
    // A null blocksPane means the view has been deactivated, and then nothing is rebuilt.
    if (blocksPane != null)
   {
      //First we will remove the block managers
      Array<BExpandablePane> toRemove = new Array<BExpandablePane>(BExpandablePane.class);
      // Panes are first collected and removed only after the cursor has finished, so the cursor
      // never walks slots that are being removed. The cast chain relies on each pane having been
      // built as a BBorderPane whose content is a BDataRecoveryBlockManagerView.
      SlotCursor<Property> paneBlocks = blocksPane.loadSlots().getProperties();
      while (paneBlocks.next(BExpandablePane.class))
     {
        BExpandablePane blockPane = (BExpandablePane)paneBlocks.get();
        BDataRecoveryBlockManagerView blView = (BDataRecoveryBlockManagerView)((BBorderPane)blockPane.getExpansion()).getContent();
        // Unattaching the old view before its pane is removed mirrors the attach done when the
        // view was built.
        unattach(blView);
        toRemove.add(blockPane);
      }
      for (int i = 0; i < toRemove.size(); i++)
     {
        BExpandablePane blockPane = toRemove.get(i);
        blocksPane.remove(blockPane);
      }
      blocksPane.relayout();
      //Next we will add again the block managers
      int blockNumber = 0;
      BExpandablePane blockExpandablePane = null;
      BVector dataRecoveryBlocks = dataRecoveryService.getDataRecoveryBlocks();
      // The blocks vector is leased before its slots are read. This cursor skips any property that
      // is not a BDataRecoveryBlockManager.
      dataRecoveryBlocks.lease();
      SlotCursor<Property> blocks = dataRecoveryBlocks.loadSlots().getProperties();
      while (blocks.next(BDataRecoveryBlockManager.class))
     {
        // Numbering restarts at 1 on every rebuild, and all earlier expand or collapse states are
        // lost. Here only the first block whose status is active is expanded; a reserved block is
        // not chosen in this path.
        blockNumber++;
        final BDataRecoveryBlockManager blManager = (BDataRecoveryBlockManager)blocks.get();
        BDataRecoveryBlockManagerView blView = new BDataRecoveryBlockManagerView();
        attach(blView);
        blView.loadValue(blManager, getCurrentContext());
        BBorderPane bbp2 = new BBorderPane(blView, 0, 0, 0, 0);
        bbp2.setBorder(BBorder.inset);
        BExpandablePane dataRecoveryBlockBBP = new BExpandablePane(makeLabel(text("blocks.prefix")+' '+blockNumber,
                                                                             true), bbp2);
        if (blockExpandablePane == null &&
            blManager.getCurrentManagerStatus() == BDataRecoveryBlockManagerStatus.active)
       {
          blockExpandablePane = dataRecoveryBlockBBP;
        }
        blocksPane.add(null, dataRecoveryBlockBBP, null);
      }
      blocksPane.relayout();
      if (blockExpandablePane != null)
     {
        blockExpandablePane.setExpanded(true);
      }
    }
  }
////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  /**
   * Handle a BComponentEvent callback from BComponent.
   */
@Override
  public final void handleComponentEvent(BComponentEvent event)
  {
    // Property events from the service are routed to the matching widget. Each widget is
    // null-checked because deactivated may already have cleared it.
    if (event.getSlot().isProperty())
   {
      //Determine which component generated the event
      if (event.getSourceComponent() instanceof BDataRecoveryService)
     {
        BDataRecoveryService dataRecoveryService = (BDataRecoveryService)event.getSourceComponent();
        Property property = event.getSlot().asProperty();
        // The value is read from the service rather than from the event, so the widget shows the
        // property's current value.
        BValue correspondingPropVal = dataRecoveryService.get(property);
        if (property == BDataRecoveryService.enabled)
       {
          if (serviceEnabled != null)
          serviceEnabled.loadValue((BBoolean)correspondingPropVal);
        }
        else if (property == BDataRecoveryService.dataRecoveryStatus)
       {
          if (serviceStatusLabel != null)
          serviceStatusLabel.setText(correspondingPropVal.toString().trim());
        }
        else if (property == BDataRecoveryService.lastStationSave)
       {
          if (lastStationSave != null)
          lastStationSave.loadValue((BAbsTime)correspondingPropVal);
        }
        else if (property == BDataRecoveryService.lastStationSaveSuccessful)
       {
          if (lastStationSaveSucessful != null)
          lastStationSaveSucessful.loadValue((BBoolean)correspondingPropVal);
        }
        else if (property == BDataRecoveryService.stationSaveLimit)
       {
          // While the user has unsaved edits to the limit or period, station updates are ignored
          // so those edits are not overwritten. Updates resume after doSaveValue clears the flag.
          if (!this.isStationSaveLimitModified)
         {
            if (stationSaveLimitFE != null)
            stationSaveLimitFE.loadValue((BInteger)correspondingPropVal);
          }
        }
        else if (property == BDataRecoveryService.stationSaveLimitPeriod)
       {
          if (!this.isStationSaveLimitModified)
         {
        if (stationSaveLimitPeriodFE != null)
            stationSaveLimitPeriodFE.loadValue((BRelTime)correspondingPropVal);
          }
        }
        else if (property == BDataRecoveryService.persistentStorageSize)
       {
          if (persistentStorageSizeFE != null)
          persistentStorageSizeFE.loadValue((BDouble)correspondingPropVal, 
                                            dataRecoveryService.getSlotFacets(BDataRecoveryService.persistentStorageSize));
        }
        else if (property == BDataRecoveryService.dataRecoveryAlarmSupport)
       {
          if (dataRecoveryAlarmSupportFE != null)
          dataRecoveryAlarmSupportFE.loadValue((BPlatformAlarmSupport)correspondingPropVal);
        }
        else if (property == BDataRecoveryService.dataRecoveryConfiguration)
       {
          //Changes of the config are handled through the events of the config itself
        }
      }
      else if (event.getSourceComponent() instanceof BDataRecoveryConfig)
     {
        //The configurationEditor handles the events of the config
        configurationEditor.handleComponentEvent(event);
      }
      else
     {
        super.handleComponentEvent(event);
      }
    }
    else if (event.getSlot().isAction())
   {
      super.handleComponentEvent(event);
    }
    else if (event.getSlot().isTopic())
   {
      if (event.getSourceComponent() instanceof BDataRecoveryService)
     {
        BDataRecoveryService dataRecoveryService = (BDataRecoveryService)event.getSourceComponent();
        Topic topic = event.getSlot().asTopic();
        // A blocksWritten topic from the service triggers a full rebuild of the block list from
        // the service's current blocks.
        if (topic == BDataRecoveryService.blocksWritten)
       {
          doUpdateDataRecoveryBlocks(dataRecoveryService);
        }
      }
      else
     {
        super.handleComponentEvent(event);
      }
    }
    else
   {
      super.handleComponentEvent(event);
    }
  }


////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  private static final String text(String key) { return lex.getText("DataRecoveryService."+key); }

  /**
   * The widget is wrapped in a one-column, left-aligned grid, so it keeps its natural width
   * instead of being stretched by the parent grid's stretch column.
   */
  private static final BWidget left(BWidget w)
  {
    BGridPane p = new BGridPane(1);
    p.setHalign(BHalign.left);
    p.setColumnAlign(BHalign.left);
    p.add(null, w);
    return p;
  }

  private static final void addLabelWidgetPair(BGridPane p, String label, BWidget w, boolean autoPadLabel)
  {
    // The row's slot name is derived from the label, trimmed and cut to its first 10 characters,
    // then escaped for slot names. For example, "Last Station Save" becomes "Last Stati" before
    // escaping. ObjectUtil then returns a name that NameContainer reports as not already taken in
    // the grid.
    String id = label.trim();
    id = id.length() > 10 ? id.substring(0, 10) : id;
    p.add(ObjectUtil.generateUniqueName(SlotPath.escape(id), new NameContainer(p)), makeLabel(label, autoPadLabel));
    // The widget is added with a null name right after its label, so in the two-column grid each
    // label and widget form one row.
    p.add(null, w);
  }

  /**
   * Create a new label with the specified text.
   */
  public static final BLabel makeLabel(String text, boolean autoPad)
  {
    // The text defaults to left alignment.
    return makeLabel(text, autoPad, BHalign.left);
  }

  /**
   * Create a new label with the specified text.
   */
  public static final BLabel makeLabel(String text, boolean autoPad, BHalign halign)
  {
    // A null text becomes an empty label. The autoPad flag only switches the font to the theme's
    // bold text.
    if (text == null) text = "";
    BLabel l = new BLabel(text, halign);
    if (autoPad) l.setFont(BOLD_TEXT_FONT);
    return l;
  }
  /**
   * initFields runs before automatic component event registration is turned off. Registration is
   * done explicitly in doLoadValue.
   */
  public BDataRecoveryServiceEditor() { super(); initFields(); autoRegisterForComponentEvents = false; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final BFont BOLD_TEXT_FONT = Theme.widget().getBoldText();
  private static final Lexicon lex = Lexicon.make("platDataRecovery");

  /**
   * Each legend colour is read from the lexicon, and the given colour name is used when the key is
   * absent. The resulting brushes are public and static, so they are the same for every instance.
   */
  private static final String freeBrushString = lex.get("DataRecoveryServiceEditor.freeBrush", "whiteSmoke");
  private static final String usedBrushString = lex.get("DataRecoveryServiceEditor.usedBrush", "maroon");
  private static final String overheadBrushString = lex.get("DataRecoveryServiceEditor.overheadBrush", "darkOrange");
  static public final BBrush freeBrush = BBrush.make(freeBrushString);
  static public final BBrush usedBrush = BBrush.make(usedBrushString);
  static public final BBrush overheadBrush = BBrush.make(overheadBrushString);

  private BBorderPane wbPane;
  BGridPane blocksPane;
  /**
   * The version is null after doLoadValue when the session is not a BFoxSession, and Version.NULL
   * until doLoadValue runs.
   */
  Version remoteDataRecoveryVersion;
  private BLabel serviceStatusLabel;
  private BAbsTimeFE lastStationSave;
  private BBooleanFE serviceEnabled;
  private BBooleanFE lastStationSaveSucessful;
  private BFloatFE persistentStorageSizeFE;
  private BWbFieldEditor dataRecoveryAlarmSupportFE;
  private BWbFieldEditor stationSaveLimitFE;
  private BWbFieldEditor stationSaveLimitPeriodFE;
  // Indicate the state of changed in fe stationSaveLimit & stationSaveLimitPeriod
  private boolean isStationSaveLimitModified;
  private BDataRecoveryConfigEditor configurationEditor;
  private BButtonPane buttonPane;
  private BRect freeLegendRect;
  private BRect usedLegendRect;
  private BRect overheadLegendRect;
  private BLabel freeLabel;
  private BLabel usedLabel;
  private BLabel overheadLabel;

  private final void initFields()
  {
    wbPane=null;
    // blocksPane starts as an empty grid and is replaced by doLoadValue, so
    // doUpdateDataRecoveryBlocks finds a non-null pane even before a load.
    blocksPane=new BGridPane();
    remoteDataRecoveryVersion=Version.NULL;
    serviceStatusLabel=null;
    lastStationSave=null;
    serviceEnabled=null;
    lastStationSaveSucessful=null;
    persistentStorageSizeFE=null;
    dataRecoveryAlarmSupportFE=null;
    isStationSaveLimitModified=false;
    configurationEditor=null;
    // Each legend square is 15 by 15 with a black outline of width 1, filled with the matching
    // brush.
    freeLegendRect=new BRect(BRectGeom.make(0, 0, 15, 15), freeBrush, BBrush.makeSolid(BColor.black), BPen.make(1));
    usedLegendRect=new BRect(BRectGeom.make(0, 0, 15, 15), usedBrush, BBrush.makeSolid(BColor.black), BPen.make(1));
    overheadLegendRect=new BRect(BRectGeom.make(0, 0, 15, 15), overheadBrush, BBrush.makeSolid(BColor.black), BPen.make(1));
    freeLabel=makeLabel(text("blocks.free"), false);
    usedLabel=makeLabel(text("blocks.used"), false);
    overheadLabel=makeLabel(text("blocks.overhead"), false);
  }

////////////////////////////////////////////////////////////////
// NameContainer
////////////////////////////////////////////////////////////////

  private static final class NameContainer implements ObjectUtil.NameContainer
  {
    BComplex complex;
    @Override
    public final boolean contains(String name)
  {
    boolean r = false;
    // A name counts as taken exactly when the wrapped complex, here the grid pane, already has a
    // slot with that name.
    Slot a = complex.getSlot(name);

    if (a != null)
   {
      r = true;
    }

    return r;
  }
private final void initFields(){complex=null;
}
    /**
     * initFields clears the field first, and then the constructor argument is stored.
     */
    public NameContainer(BComplex complex){super(); initFields(); this.complex=complex;
}
  }

}
