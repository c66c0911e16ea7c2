/*
 * Shows and edits the software installed on one station: a table of parts with pending install,
 * uninstall, upgrade, reinstall and downgrade actions, free-space labels, and buttons that commit
 * the pending actions as a provisioning job. Loading starts in doLoadValue, which either starts a
 * Loader thread right away or waits for the software container's loaded event. The Loader reads
 * free space, snapshots the station and fills the table model. Table and selection changes reach
 * doHandleTableModified and doHandleSelectionModified through linked actions, which enable
 * commands and swap the commands the left and right buttons carry. CommitCommand turns the table
 * model's pending lists into job steps and opens the submitted job.
 */
package com.tridium.provisioning.ui.software;

import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.part.BModulePart;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;
import com.tridium.platDaemon.ui.softwaremanager.BPartDetailsPane;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.AsyncGroup;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.job.BProvisioningJob;
import com.tridium.provisioning.software.BInstallBySpecStep;
import com.tridium.provisioning.software.BSoftwareContainer;
import com.tridium.provisioning.software.BSoftwareStationExt;
import com.tridium.provisioning.software.BUninstallModuleStep;
import com.tridium.provisioning.station.BStationProxy;
import com.tridium.ui.theme.Theme;

import javax.baja.file.FilePath;
import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Insets;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Action;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Workbench view over a BSoftwareStationExt. The constructor builds the whole widget tree once;
 * later loads only change label text, table contents and command states.
 */
public class BStationSoftwareView extends BWbComponentView {

   /**
    * Leases the station extension, the provisioning service and its software container before
    * reading them. A faulted station gets a message label instead of the table. If the container
    * is already loaded, the Loader thread starts at once. Otherwise a loading label replaces the
    * content and the view listens on the container at depth 1, so handleComponentEvent can start
    * the Loader once the loaded slot changes.
    */
   protected void doLoadValue(BObject obj, Context cx) throws Exception {
      BSoftwareStationExt station = (BSoftwareStationExt)obj;
      station.lease();
      if (station.getStatus().isFault())
      {
         setContent(new BLabel(getLexicon().getText("StationSoftwareView.fault",
            new Object[]{ station.getFaultCause() })));
         return;
      }
   
      // The provisioning service is resolved by ord relative to the station extension. If the
      // result is not a BProvisioningService, the cast throws a ClassCastException out of
      // doLoadValue.
      BProvisioningService provisioning = (BProvisioningService)BOrd.make("service:provisioning:ProvisioningService").get(station);
      provisioning.lease();
      BSoftwareContainer swcont = provisioning.getSoftware();
      swcont.lease();
      if (swcont.getLoaded())
      {             
         new Loader(this, station).start();
      }
      else
      {
         setContent(new BLabel(getLexicon().getText("StationSoftwareView.loading")));
         registerForComponentEvents(swcont, 1);
      }
   }
   
   /**
    * Command to edit the filter
    */
   private static class EditFilterCommand extends Command {
   
      public EditFilterCommand(BStationSoftwareView view)
      {
         super(view, TYPE.getModule(), "StationSoftwareView.command.editFilter");
         this.view = view;
      }
   
      /**
       * Opens the filter dialog seeded with the table's current filter. A null result leaves
       * everything unchanged. Otherwise the new filter is applied to the table and persisted
       * through saveFilter, so the next view starts with it. Any failure is reported through
       * CommandUtil.error and is not thrown.
       */
      public CommandArtifact doInvoke()
      {
         try
         {
            BStationSoftwareFilter filter = BStationSoftwareFilter.getFilter(view, view.tableModel.getFilter());
            if (filter != null)
            {
               view.tableModel.setFilter(filter);
               view.saveFilter(filter);
            }   
         }
         catch(Throwable t)
         {
            CommandUtil.error(this, t);
         }
         return null;
      }
   
      private final BStationSoftwareView view;
   }
   
   /**
    * Routes mouse presses on table cells: double clicks open the detail dialog for that row,
    * popups build a context menu, and single clicks fall through to the default selection
    * handling.
    */
   private static class SoftwareTableController extends TableController
   {

      private final BStationSoftwareView view;
      private SoftwareTableController(BStationSoftwareView view)
      {
         this.view = view;
      }

      protected void cellPressed(BMouseEvent event, int row, int col)
      {
         // Popup triggers go to the base handler before any click counting, so a popup press never
         // opens the detail dialog.
         if (event.isPopupTrigger())
         {
            super.cellPressed(event, row, col);
            return;
         }
         
         // presses on the leading icon area of the first column are ignored
         if (col == 0 && !(event.getX() > 14))
         {
            return;
         }
               
         // A double click opens details and is not passed on, so the second press does not reach
         // the base selection handling.
         if (event.getClickCount() > 1)
         {
            new DetailCommand(view, row).invoke();
         }
         else
            super.cellPressed(event, row, col);
      }

      /**
       * The menu reuses whatever commands the left and right buttons hold right now, so its
       * entries carry the labels and enabled state that doHandleSelectionModified last set.
       */
      protected void cellPopup(BMouseEvent event, int row, int col)
      {
         BMenu menu = new BMenu();
         menu.add(null, new BActionMenuItem(new DetailCommand(view, row)), null);
         menu.add(null, new BActionMenuItem(view.leftButton.getCommand()), null);
         menu.add(null, new BActionMenuItem(view.rightButton.getCommand()), null);
         menu.add(null, new BSeparator());
         menu.add(null, new BActionMenuItem(view.upgradeOODCommand), null);
         menu.add(null, new BSeparator());
         menu.add(null, new BActionMenuItem(view.commitCommand), null);
         menu.add(null, new BActionMenuItem(view.resetCommand), null);
         menu.open(view.tableModel.getTable(), event.getX(), event.getY());
      }
   }
   
   /**
    * Shows a read-only dialog for one table row. The row index is fixed when the command is made,
    * so it refers to the row as it was when the mouse was pressed.
    */
   private static class DetailCommand extends Command {
   
      public DetailCommand(BStationSoftwareView view, int row)
      {
         super(view, TYPE.getModule(), "StationSoftwareView.command.details");
         this.view = view;
         this.row = row;
      }
   
      public CommandArtifact doInvoke()
      {
         try
         {
            BPartDetailsPane pane = new BPartDetailsPane();
            pane.loadValue(view.tableModel.getCurrentPartAt(row),
                           view.tableModel.getInstallablePartAt(row),
                           view.tableModel.getTypeAt(row),
                           view.tableModel.getForwardDependenciesAt(row),
                           view.tableModel.getDependentPartsAt(row));

            BBrush control = Theme.scrollPane().getControlBackground();
            BScrollPane scroll = new BScrollPane(new BBorderPane(pane, 10, 10, 5, 10));
            scroll.setViewportBackground(control);
            scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
   
            BConstrainedPane constrained = new BConstrainedPane(scroll);
            // The details pane sits in a scroll pane inside a fixed 500 by 350 pane, so long
            // dependency lists scroll and do not grow the dialog.
            constrained.setFixedSize(500, 350);
   
            BDialog.message(view,
               view.getLexicon().getText("StationSoftwareView.command.details.dlgTitle"),
               constrained);
         }
         catch(Throwable t)
         {
            CommandUtil.error(this, t);
         }
         return null;
      }
   
      private final BStationSoftwareView view;
      private int row;
   

   }
   
   /**
    * Background thread that does the slow loading work: it reads free space from the station's
    * filesystem, shows the loaded content, takes a snapshot of the station extension, then
    * initializes the table model. Any exception is printed and the thread ends, leaving the view
    * as far as it got.
    */
   private static class Loader extends Thread
   {
      public Loader(BStationSoftwareView view, BSoftwareStationExt station)
      {
         this.view = view;
         this.stationExt = station;
      }
   
      public void run()
      {
         try
         {
            stationExt.getNiagaraStation().lease();
            BStationProxy station = (BStationProxy)stationExt.getNiagaraStation().getMixIn(BStationProxy.TYPE);
                         
            // The task is reported to taskListener as started, updated and finished so progress
            // shows while the station is queried. The finally block makes sure taskFinished runs
            // even when the free-space read or the snapshot throws.
            DaemonSessionTask task = new DaemonSessionTask(view.getLexicon(), "StationSoftwareView.loading.title",
               "StationSoftwareView.freeSpace.message");
            view.taskListener.taskStarted(task);
            try
            {              
               // Free space of the filesystem root path is read once per load and kept in
               // currentFreeSpace, from which doHandleTableModified later subtracts the commit
               // size delta. The delta label starts at zero, and the after-commit label equals
               // current free space until the table reports pending actions.
               view.currentFreeSpace = station.getFilesystemAttributes(new FilePath("!")).getFreeSpace();
               view.currentSpaceLabel.setText(DaemonFileUtil.kbFormat.format(view.currentFreeSpace));
               view.spaceDeltaLabel.setText(DaemonFileUtil.kbFormat.format(0L));
               view.afterSpaceLabel.setText(DaemonFileUtil.kbFormat.format(view.currentFreeSpace));
               
               // A null parent means doLoadValue replaced the content with a fault or loading
               // label, so the prepared table layout is put back. When it is already shown, it is
               // left alone.
               if (view.loadedContent.getParent() == null)
                  view.setContent(view.loadedContent);
                               
               // Registering with unlimited depth sends changes anywhere under the station
               // extension to handleComponentEvent.
               view.registerForComponentEvents(stationExt, Integer.MAX_VALUE);

               task.setMessage(view.getLexicon().getText("StationSoftwareView.updateSnapshot.message"));
               view.taskListener.taskUpdated(task);
               
               // The snapshot is taken synchronously and the component space is then synced, both
               // before the table model is initialized below.
               BComponentSpace space = (BComponentSpace)stationExt.getSpace();
               stationExt.takeSnapshotSync();      
               space.sync();
            }
            finally
            {
               view.taskListener.taskFinished(task);
            }
            
            // The table model is filled only after the task has finished, and it is given the same
            // taskListener.
            view.tableModel.init(stationExt, view.taskListener, true);
            view.registerForComponentEvents(station, Integer.MAX_VALUE);
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
         }
      }
      
      private BSoftwareStationExt stationExt;
      private final BStationSoftwareView view;   
   }
   
   
   /**
    * Command to commit pending install,uninstall, actions.
    */
   private static class CommitCommand extends AsyncCommand {
   
      public CommitCommand(BStationSoftwareView view)
      {
         super(view, TYPE.getModule(), "StationSoftwareView.command.installNow");
         this.view = view;
      }
   
      /**
       * Builds one provisioning job named after the station: one install-by-spec step per pending
       * install, then one uninstall step per pending module name, so installs come before
       * uninstalls in the job. The job is submitted to the provisioning service. The space is then
       * synced so the returned ord resolves to the job component, and the workbench shell, if
       * there is one, navigates to the job. Failures are reported with CommandUtil.error.
       */
      public void doInvokeAsync()
      {
         try
         {
            BSoftwareStationExt station = (BSoftwareStationExt)view.getCurrentValue();
            BProvisioningJob job = new BProvisioningJob(station.getNiagaraStation().getStationName());
            
            BInstallable[] installs = view.tableModel.getToInstall();
            for (int i = 0; i < installs.length; ++i)
            {
               job.addStep(new BInstallBySpecStep(BInstallableSpec.make(installs[i])));
            }
            
            String[] uninstalls = view.tableModel.getToUninstall();
            for (int i = 0; i < uninstalls.length; ++i)
            {
               job.addStep(new BUninstallModuleStep(uninstalls[i]));
            }
            
            BProvisioningService provisioning = (BProvisioningService)BOrd.make("service:provisioning:ProvisioningService").get(view.getCurrentValue());
            BComponentSpace space = (BComponentSpace)provisioning.getSpace();
                           
            BOrd ord = provisioning.submitJob(job, null);
            space.sync();
            job = (BProvisioningJob)ord.get(space);
            BWbShell shell = BWbShell.getWbShell(view);
            if (shell != null)
               shell.hyperlink(job.getNavOrd());
         }
         catch(Throwable t)
         {
            CommandUtil.error(this, t);
         }
      }
   
      private final BStationSoftwareView view;
   }
   
   /**
    * Invoking this argument-less action, as the table link does, runs doHandleTableModified on the
    * view.
    */
   static final public Action handleTableModified = newAction(0, null);
   public void handleTableModified()         { invoke(handleTableModified, null, null); }

   /**
    * Invoking this argument-less action, as the table's selection link does, runs
    * doHandleSelectionModified on the view.
    */
   static final public Action handleSelectionModified = newAction(0, null);
   public void handleSelectionModified()         { invoke(handleSelectionModified, null, null); }


   public Type getType() { return TYPE; }
   static final public Type TYPE = Sys.loadType(BStationSoftwareView.class);
   
   /**
    * Builds the whole layout up front: a grid holding the filter button and the free-space labels,
    * the software table with its own renderer and controller, and a centered row of buttons, all
    * wrapped in loadedContent. Events are not auto-registered; doLoadValue and the Loader register
    * exactly the components they need.
    */
   public BStationSoftwareView()
   {
      autoRegisterForComponentEvents = false;
      taskListener = new DaemonSessionTaskHandler(this);

      // The seven-column grid gets a first row of empty cells and spacer boxes that set minimum
      // widths for the three value columns. Each spacer width is the preferred width of a label
      // showing a formatted sample number, plus 5. The wider sample sets the current and
      // after-commit columns and the narrower one sets the delta column.
      BGridPane filterPane = new BGridPane(7);
      BLabel temp = new BLabel(DaemonFileUtil.kbFormat.format(88888888L));
      temp.computePreferredSize();
      BLabel temp2 = new BLabel(DaemonFileUtil.kbFormat.format(88888L));
      temp2.computePreferredSize();
      
      filterPane.add(null, new BNullWidget());
      filterPane.add(null, new BNullWidget());
      filterPane.add(null, new BBox((int)temp.getPreferredWidth()+5, 0));
      filterPane.add(null, new BNullWidget());
      filterPane.add(null, new BBox((int)temp2.getPreferredWidth()+5, 0));
      filterPane.add(null, new BNullWidget());
      filterPane.add(null, new BBox((int)temp.getPreferredWidth()+5, 0));

      filterPane.setHalign(BHalign.left);
      BAbstractButton btn;
      filterPane.add("editFilter", btn = new BButton(new EditFilterCommand(this), false, true));
      btn.setButtonStyle(BButtonStyle.toolBar);
      LabelUtil.addLabelWidgetPair(filterPane, LexiconText.make(TYPE, "StationSoftwareView.currentSpaceLabel"), (currentSpaceLabel = new BLabel()));
      LabelUtil.addLabelWidgetPair(filterPane, LexiconText.make(TYPE, "StationSoftwareView.spaceDeltaLabel"), (spaceDeltaLabel = new BLabel()));
      LabelUtil.addLabelWidgetPair(filterPane, LexiconText.make(TYPE, "StationSoftwareView.afterSpaceLabel"), (afterSpaceLabel = new BLabel()));

      BGridPane topPane = new BGridPane(1);
      topPane.setHalign(BHalign.left);

      topPane.add(null, new BBorderPane(filterPane, 0, 0, 4, 0));
                  
      BTable table = new BTable(tableModel = new SoftwareTableModel());
      // The table starts with the filter stored in this view's options, or with a default filter.
      tableModel.setFilter(loadFilter());
      table.setCellRenderer(new SoftwareCellRenderer());
      table.setController(new SoftwareTableController(this));
      
      AsyncGroup group = new AsyncGroup();
      cancelInstallCommand = CancelInstallCommand.makeCancelInstall(this, tableModel);
      group.add(cancelInstallCommand);
      cancelUninstallCommand = new CancelUninstallCommand(this, tableModel);
      group.add(cancelUninstallCommand);
      cancelUpgradeCommand = CancelInstallCommand.makeCancelUpgrade(this, tableModel);
      group.add(cancelUpgradeCommand);
      cancelReinstallCommand = CancelInstallCommand.makeCancelReinstall(this, tableModel);
      group.add(cancelReinstallCommand);
      cancelDowngradeCommand = CancelInstallCommand.makeCancelDowngrade(this, tableModel);
      group.add(cancelDowngradeCommand);

      commitCommand = new CommitCommand(this);
      group.add(commitCommand);
      installCommand = InstallCommand.makeInstall(this, tableModel);
      group.add(installCommand);
      resetCommand = new ResetCommand(this, tableModel);
      group.add(resetCommand);
      uninstallCommand = new UninstallCommand(this, tableModel);
      group.add(uninstallCommand);
      upgradeCommand = InstallCommand.makeUpgrade(this, tableModel);
      group.add(upgradeCommand);
      reinstallCommand = InstallCommand.makeReinstall(this, tableModel);
      group.add(reinstallCommand);
      downgradeCommand = InstallCommand.makeDowngrade(this, tableModel);
      group.add(downgradeCommand);
      upgradeOODCommand = new UpgradeOutOfDateCommand(this, tableModel);
      group.add(upgradeOODCommand);
      
      // These start disabled; table and selection events enable them later.
      resetCommand.setEnabled(false);
      installCommand.setEnabled(false);
      uninstallCommand.setEnabled(false);
      commitCommand.setEnabled(false);
      upgradeOODCommand.setEnabled(false);

      // The left button switches among these install-type and cancel commands, and the right
      // button between uninstall and its cancel. setLeftButtonCommand and setRightButtonCommand
      // enable only the chosen command and disable the rest of the array.
      leftButtonCommands = new Command[] { 
         installCommand, 
         reinstallCommand, 
         upgradeCommand, 
         downgradeCommand, 
         cancelInstallCommand, 
         cancelUpgradeCommand, 
         cancelUpgradeCommand,
         cancelDowngradeCommand
      };
      
      rightButtonCommands = new Command[] {
         uninstallCommand,
         cancelUninstallCommand
      };
      
      // Table events are linked to this view's actions, so table changes run doHandleTableModified
      // and selection changes run doHandleSelectionModified.
      linkTo(table, BTable.selectionModified, handleSelectionModified);
      linkTo(table, BTable.tableModified, handleTableModified);

      Insets margin = new Insets(4, 3, 4, 3);
      
      BFlowPane buttonPane = new BFlowPane(BHalign.center);
      buttonPane.add("upgradeOOD", btn = new BButton(upgradeOODCommand, true, false));
      btn.setPadding(BInsets.make(margin));
      buttonPane.add("spacer1", new BBox(3,0));
      buttonPane.add("leftButton", leftButton = new BButton(installCommand, true, false));
      leftButton.setPadding(BInsets.make(margin));
      buttonPane.add("rightButton", rightButton = new BButton(uninstallCommand, true, false));
      rightButton.setPadding(BInsets.make(margin));
      buttonPane.add("resetButton", resetButton = new BButton(resetCommand, true, false));
      resetButton.setPadding(BInsets.make(margin));
      buttonPane.add("commitButton", commitButton = new BButton(commitCommand, true, false));
      commitButton.setPadding(BInsets.make(margin));
      
      // The top edge holds the filter and space grid, the bottom edge the button row, and the
      // center the inset-bordered table.
      loadedContent = (new BEdgePane(
         new BBorderPane(topPane, 0, 0, 0, 4),
         new BBorderPane(buttonPane, 4, 0, 4, 0),
         null,
         null,
         new BBorderPane(new BBorderPane(table, BBorder.inset, BInsets.DEFAULT), 0, 4, 0, 0)
      ));
      
      setContent(loadedContent);
   }

   /**
    * A Loader starts only for event id 0 on the software container's loaded slot, which
    * doLoadValue registered for when the container was not yet loaded. Other events, including
    * those from the station registrations the Loader makes, cause nothing here.
    */
   public void handleComponentEvent(BComponentEvent event)
   {
      if (event.getSourceComponent() instanceof BSoftwareContainer && event.getId() == 0 && event.getSlot() == BSoftwareContainer.loaded)
      {
         new Loader(this, (BSoftwareStationExt)getCurrentValue()).start();
      }

   }
   
   /**
    * Scans every row to decide two things. Commit is enabled if any row has a nonzero pending
    * action, and the upgrade-out-of-date command is enabled if any row has status 8 or 16. The
    * loop stops early once both are true. The space labels are then refreshed, and the selection
    * handler runs so the buttons match the new table state.
    */
   public void doHandleTableModified()
   {
      boolean canCommit = false;
      boolean canUpdate = false;
      for (int i = 0; i < tableModel.getRowCount(); ++i)
      {
         if (tableModel.getActionAt(i) != 0)
            canCommit = true;
         
         int status = tableModel.getStatusAt(i);
         if (status == 8 || status == 16)
            canUpdate = true;
         
         if (canCommit && canUpdate)
            break;
      }
      
      commitCommand.setEnabled(canCommit);
      upgradeOODCommand.setEnabled(canUpdate);

      // The commit size delta is divided by 1024 and truncated to an int before it is shown and
      // subtracted. For example, a delta of 5120 shows 5, and with currentFreeSpace at 1000 the
      // after-commit label shows 995. A delta of -2048 gives -2 and 1002.
      int vol = (int)(tableModel.getSizeDeltaOnCommit() / 1024);
      spaceDeltaLabel.setText(DaemonFileUtil.kbFormat.format(vol));
      long afterVol = currentFreeSpace - vol;
      afterSpaceLabel.setText(DaemonFileUtil.kbFormat.format(afterVol));
      
      handleSelectionModified();
   }
   
   /**
    * Chooses what the left and right buttons carry from the selected rows. An empty selection, or
    * one whose rows have different pending actions, leaves install and uninstall shown but
    * disabled. Rows with no pending action choose a command from their status. Rows sharing a
    * nonzero action get the matching cancel command.
    */
   public void doHandleSelectionModified()
   {
      if (!trapSelectionModified) return;
      
      // Reset is enabled on every handled selection change, even an empty one.
      resetCommand.setEnabled(true);
      int[] selected = tableModel.getSelection().getRows();
      if (selected.length == 0)
      {
         setLeftButtonCommand(installCommand, false);
         setRightButtonCommand(uninstallCommand, false);
         return;
      }

      if (selected.length > 1)
      {
         int action = tableModel.getActionAt(selected[0]);
         for (int i = 1; i < selected.length; ++i)
         {
            if (tableModel.getActionAt(selected[i]) != action)
            {
               setLeftButtonCommand(installCommand, false);
               setRightButtonCommand(uninstallCommand, false);
               return;
            }
         }
      }
      
      int action  = tableModel.getActionAt(selected[0]);
      // With no pending action, each row that has an installable version proposes a left command
      // from its status. Status 0 or 20 sets install and overrides earlier proposals. Status 24 or
      // 34 sets install but disables it, and leftEnabled never turns back to true. Reinstall,
      // upgrade and downgrade are taken only when no earlier row proposed anything. For example,
      // statuses 8 then 0 end as install, enabled; statuses 0 then 24 end as install, disabled.
      if (action == 0)
      {
         // no action is pending
         AsyncCommand leftCommand = null;
         boolean leftEnabled = true;
         boolean rightEnabled = false;
         boolean onlyModules = true;
         for (int i = 0; i < selected.length; ++i)
         {
            int status = tableModel.getStatusAt(selected[i]);
            if (tableModel.getInstallableVersionAt(selected[i]) != null)
            {
               switch (status)
               {
                  case 0:
                  case 20:
                     leftCommand = installCommand;
                     break;
                  case 4:
                  case 16:
                  case 18:
                  case 32:
                     if (leftCommand == null)
                        leftCommand = reinstallCommand;
                     break;      
                  case 8:
                     if (leftCommand == null)
                        leftCommand = upgradeCommand;
                     break;
                  case 24:
                  case 34:
                     leftCommand = installCommand;
                     leftEnabled = false;
                     break;
                  default:
                     if (leftCommand == null)
                        leftCommand = downgradeCommand;
                     break;
               }
            }
            
            
            
            // Uninstall is enabled only when every selected row has a status other than 0 or 20
            // and is a module whose current part exists. Once onlyModules turns false, it stays
            // false for the remaining rows.
            if (status == 0 || status == 20)
               onlyModules = false;
            else if (onlyModules)
            {
               rightEnabled = true;
               if (tableModel.isModule(selected[i]))
               {
                  BModulePart module = (BModulePart)tableModel.getCurrentPartAt(selected[i]);
                  // dont allow uninstall of wbapplet and build
                  if (module == null || module.getPartName().equals("wbapplet") || module.getPartName().equals("build"))
                     onlyModules = false;
               }
               else 
                  onlyModules = false;
            }
         }
      
         // If no row had an installable version, install is shown disabled.
         if (leftCommand == null) setLeftButtonCommand(installCommand, false); else setLeftButtonCommand(leftCommand, leftEnabled);
         setRightButtonCommand(uninstallCommand, (onlyModules && rightEnabled));
      }
      else
      {
         // Each nonzero action maps to one cancel command on the left, except 767, which puts
         // cancel uninstall on the right. An unknown action only logs a warning and leaves both
         // buttons as they were.
         switch (action)
         {
            case 511: 
               setLeftButtonCommand(cancelInstallCommand, true);
               setRightButtonCommand(uninstallCommand, false);
               break;

            case 767:
               setLeftButtonCommand(installCommand, false);
               setRightButtonCommand(cancelUninstallCommand, true);
               break;
                              
            case 1279:
               setLeftButtonCommand(cancelUpgradeCommand, true);
               setRightButtonCommand(uninstallCommand, false);
               break;
               
            case 2303:
               setLeftButtonCommand(cancelReinstallCommand, true);
               setRightButtonCommand(uninstallCommand, false);
               break;

            case 4351:
               setLeftButtonCommand(cancelDowngradeCommand, true);
               setRightButtonCommand(uninstallCommand, false);
               break;

            default:
               BDaemonSessionView.log.warning("unrecognized action " + tableModel.getActionAt(selected[0]));
         
               break;
         }
      }
      
   }
   
   /**
    * Reads the filter from the options stored under this view's type name. A missing entry or any
    * exception yields a new default filter, so the constructor always gets a non-null filter.
    */
   protected BStationSoftwareFilter loadFilter()
   {
      try
      {
         BOptions options = BOptions.load(getType().toString(), BOptions.TYPE);
         BStationSoftwareFilter filter = (BStationSoftwareFilter)options.get("filter");
         if (filter == null)
            filter = new BStationSoftwareFilter();

         return filter;
         
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
         return new BStationSoftwareFilter();
      }
   }
   
   /**
    * Stores a copy of the filter under the key "filter" in the same options. The slot is added on
    * the first save and replaced after that, then the options are saved. Errors are printed and
    * otherwise ignored, so a failed save only loses persistence.
    */
   protected void saveFilter(BStationSoftwareFilter filter)
   {
      try
      {
         BOptions options = BOptions.load(getType().toString(), BOptions.TYPE);
         if (options.get("filter") == null)
            options.add("filter", filter.newCopy());
         else
            options.set("filter", filter.newCopy());
      
         options.save();
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
   }
      
   /**
    * Package-visible flag; when it is false, doHandleSelectionModified returns without touching
    * any command.
    */
   boolean trapSelectionModified = true;
   /**
    * Free space read by the Loader. It stays zero until the first load completes, so after-commit
    * values computed before then are just the negated delta.
    */
   private long currentFreeSpace = 0;
      
   private SoftwareTableModel tableModel;
   private DaemonSessionTaskListener taskListener;
   private BButton leftButton;
   private BButton rightButton;
   private BButton resetButton;
   private BButton commitButton;
   private BLabel currentSpaceLabel;
   private BLabel spaceDeltaLabel;
   private BLabel afterSpaceLabel;
   
   private AsyncCommand cancelInstallCommand;
   private AsyncCommand cancelUninstallCommand;
   private AsyncCommand cancelUpgradeCommand;
   private AsyncCommand cancelReinstallCommand;
   private AsyncCommand cancelDowngradeCommand;
   private AsyncCommand commitCommand;
   private AsyncCommand installCommand;
   private AsyncCommand resetCommand;
   private AsyncCommand uninstallCommand;
   private AsyncCommand upgradeCommand;
   private AsyncCommand reinstallCommand;
   private AsyncCommand downgradeCommand;
   private AsyncCommand upgradeOODCommand;
   
   /**
    * Complete table layout built in the constructor. doLoadValue may replace it with a label for a
    * while, and the Loader puts it back.
    */
   private BWidget loadedContent;
   /**
    * Commands the left button may carry; each one not chosen is disabled whenever a left command
    * is set.
    */
   private Command[] leftButtonCommands;
   private Command[] rightButtonCommands;
      
   /**
    * Enables cmd with the given flag and disables every other command in leftButtonCommands. The
    * button's command is swapped, and the button and view laid out again, only when cmd differs
    * from the current one, so repeated selection events cost no layout work.
    */
   private void setLeftButtonCommand(Command cmd, boolean enabled)
   {
      for (int i = 0; i < leftButtonCommands.length; ++i)
         leftButtonCommands[i].setEnabled((leftButtonCommands[i] == cmd) ? enabled : false);

      if (cmd != leftButton.getCommand())
      {
         leftButton.setCommand(cmd, true, false);
         leftButton.relayout();
         relayout();
      }
   }
   
   /**
    * Same rules as setLeftButtonCommand, applied to the right button and rightButtonCommands.
    */
   private void setRightButtonCommand(Command cmd, boolean enabled)
   {
      for (int i = 0; i < rightButtonCommands.length; ++i)
         rightButtonCommands[i].setEnabled((rightButtonCommands[i] == cmd) ? enabled : false);

      if (cmd != rightButton.getCommand())
      {
         rightButton.setCommand(cmd, true, false);
         rightButton.relayout();
         relayout();
      }
   }
}
