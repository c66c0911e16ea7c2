/*
 * A two-step wizard section: the first step picks a local R2 station directory to install, and the
 * second picks remote R2 stations to delete when the host is at its station limit. The first step
 * lists station directories found under the local R2 installation in a drop-down. Its controller
 * calls setStationName as the selection changes, which enables the two checkboxes and resolves a
 * remote surrogate. exit copies the directory, target name, surrogate and flags into the shared
 * wizard model, which the delete step reads to decide whether it is skipped. The delete step lists
 * the model's R2 surrogates, reports its mode to the model on every selection change, and stores
 * its choice in stationsToDelete on exit.
 */
package com.tridium.platDaemon.ui.r2tools.r2commissioningwizard;

import com.tridium.platform.daemon.BR2StationSurrogate;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.BDaemonDirectoryStore;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.ui.theme.Theme;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.BBorder;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListController;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.list.ListSelection;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;

public class R2StationStep
  extends R2CommissioningWizardStep
{
  // **********************************************************
  // Public
  // **********************************************************


  public R2StationStep(R2CommissioningWizardModel model)
  {
    // The whole UI is built here once; enter and exit only refresh and read it.
    super(model);

    BGridPane content = new BGridPane(1);
    content.setHalign(BHalign.left);
    content.setValign(BValign.top);

    BGridPane stationPane = new BGridPane(2);
    stationPane.setValign(BValign.top);
    stationPane.setRowAlign(BValign.top);
    stationPane.setHalign(BHalign.left);

    BListDropDown stationDropDown = new BListDropDown();
    // listModel is assigned inline because enter, exit, getMode and the controller all read the
    // drop-down through this model.
    stationDropDown.getList().setModel(listModel = new R2StationListModel());
    stationDropDown.getList().setMultipleSelection(false);
    stationDropDown.getList().setController(new R2StationListController(this));
    LabelUtil.addLabelWidgetPair(stationPane,
      getLexiconText("R2CommissioningWizard.stationStep.chooseStation"),
      stationDropDown);

    content.add(null, stationPane);

    content.add(null, new BBox(0, 5));

    content.add(null, autoStartCheckBox = new BCheckBox(lex.getText(
      "StationCopier.StartStationStep.autoStart.description")));
    // Both checkboxes stay disabled until setStationName receives a real station, that is, a row
    // at index 1 or above.
    autoStartCheckBox.setEnabled(false);

    content.add(null, restartOnFailureCheckBox = new BCheckBox(lex.getText(
      "StationCopier.StartStationStep.autoRestart.description")));
    restartOnFailureCheckBox.setEnabled(false);

    setContent(new BEdgePane(
      new BLabel(lex.getText("R2CommissioningWizard.stationStep.header"), BHalign.left),
      null,
      null,
      null,
      new BBorderPane(content, 4, 0, 0, 0)));

    // Links the hidden delete step after this one, with a back-link to this step, so the wizard
    // walks from choosing a station to choosing deletions.
    DeleteStep deleteStep = new DeleteStep(model);
    nextStep = deleteStep;
    deleteStep.priorStep = this;
    lastStep = deleteStep;
  }

  /**
   * @see com.tridium.platDaemon.ui.r2tools.r2commissioningwizard.R2CommissioningWizardStep#getStepName()
   */
  public String getStepName()
  {
    return "stationInstall";
  }

  /**
   * @see com.tridium.platDaemon.ui.r2tools.r2commissioningwizard.R2CommissioningWizardStep#getSectionName()
   */
  public String getSectionName()
  {
    return "install";
  }

  /**
   * @see com.tridium.platDaemon.ui.r2tools.r2commissioningwizard.R2CommissioningWizardStep#enter()
   */
  public void enter()
  {
    // Rescans local station directories on every entry; the remote stations root is resolved only
    // on the first entry.
    initStep();

    // Row 0 is the "no station" entry, so a null r2StationDir selects row 0. A directory that is
    // no longer listed gives -1 and clears the selection.
    int index = listModel.indexOfDirectory(wizardModel.r2StationDir);

    if (index >= 0)
      listModel.getList().setSelectedIndex(index);
    else
      listModel.getList().getSelection().deselectAll();

    if (autoStartCheckBox != null)
      autoStartCheckBox.setSelected(wizardModel.autoStart);
    if (restartOnFailureCheckBox != null)
      restartOnFailureCheckBox.setSelected(wizardModel.restartOnFailure);
  }

  /**
   * @see com.tridium.platDaemon.ui.r2tools.r2commissioningwizard.R2CommissioningWizardStep#exit(int)
   */
  public boolean exit(int reason)
  {
    // Row 0 ("no station") and -1 (nothing selected) both clear the three model fields, which
    // makes DeleteStep.isSkipped return true.
    if (listModel.getList().getSelectedIndex() <= 0)
    {
      wizardModel.r2StationDir = null;
      wizardModel.targetR2StationName = null;
      wizardModel.r2StationSurrogate = null;

      return true;
    }

    // getStationDirectory subtracts one for the leading "no station" row.
    wizardModel.r2StationDir = listModel.getStationDirectory(listModel.getList().getSelectedIndex());

    // remoteR2Station is non-null only when a remote R2 install exists, so without one the target
    // name falls back to the local directory's file name.
    if (remoteR2Station == null)
    {
      wizardModel.targetR2StationName = wizardModel.r2StationDir.getFileName();
      wizardModel.r2StationSurrogate = null;
    }
    else
    {
      wizardModel.targetR2StationName = remoteR2Station.getR2StationName();
      wizardModel.r2StationSurrogate = remoteR2Station;
    }

    if (autoStartCheckBox != null)
      wizardModel.autoStart = autoStartCheckBox.isSelected();

    if (restartOnFailureCheckBox != null)
      wizardModel.restartOnFailure = restartOnFailureCheckBox.isSelected();

    return true;
  }

  /**
   * @see com.tridium.platDaemon.ui.r2tools.r2commissioningwizard.R2CommissioningWizardStep#getMode()
   */
  public int getMode()
  {
    // Any selection, including the "no station" row 0, gives mode 3; only an empty selection (-1)
    // gives mode 1.
    if (listModel.getList().getSelectedIndex() == 0 
     || listModel.getList().getSelectedIndex() > 0)
      return 3;

    return 1;
  }

  /**
   * @see com.tridium.platDaemon.ui.r2tools.r2commissioningwizard.R2CommissioningWizardStep#isSkipped()
   */
  public boolean isSkipped()
  {
    return wizardModel.skipStationInstall;
  }

  /**
   * Refreshes the local directory list on every call, but resolves the remote stations root only
   * once, guarded by stepInitialized.
   */
  private void initStep()
  {
    listModel.init();

    if (!stepInitialized)
    {
      try
      {
        if (wizardModel.remoteNiagaraR2Exists)
        {
          BDaemonDirectoryStore root = BDaemonDirectoryStore.make(
            wizardModel.daemonSession.getFileSpace(),
            new FilePath("!niagaraR2/rel/stations"));

          // A null store is treated as a missing directory: it is created with a mkdir transfer
          // through the daemon session and then resolved again.
          if (root == null)
          {
            FileTransferMessage message = FileTransferMessage.makeMkDir(
              new FilePath("!niagaraR2/rel/stations"),
              wizardModel.daemonSession.getFileSpace());
            DaemonFileUtil.transfer(wizardModel.daemonSession, message, null, null);

            root = BDaemonDirectoryStore.make(
              wizardModel.daemonSession.getFileSpace(),
              new FilePath("!niagaraR2/rel/stations"));
          }

          wizardModel.targetR2StationsRoot = new BDirectory(root);
        }
        else
          wizardModel.targetR2StationsRoot = null;
      }
      catch (RuntimeException e)
      {
        // Runtime exceptions pass through unchanged; checked ones are wrapped at 222 because enter
        // cannot throw them.
        throw e;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }

      stepInitialized = true;
    }
  }

  /**
   * Called by the controller on each selection change. A null name clears the surrogate and
   * disables both checkboxes. A name enables the checkboxes and restores the values already in the
   * model, so an earlier choice is not lost.
   */
  public void setStationName(String stationName)
    throws Exception
  {
    if (stationName == null)
    {
      remoteR2Station = null;

      if (autoStartCheckBox != null)
        autoStartCheckBox.setEnabled(false);
      if (restartOnFailureCheckBox != null)
        restartOnFailureCheckBox.setEnabled(false);
    }
    else
    {
      if (wizardModel.remoteNiagaraR2Exists)
        remoteR2Station = BR2StationSurrogate.make(wizardModel.daemonSession, stationName);
      else
        remoteR2Station = null;

      if (autoStartCheckBox != null)
      {
        autoStartCheckBox.setEnabled(true);
        autoStartCheckBox.setSelected(wizardModel.autoStart);
      }
      if (restartOnFailureCheckBox != null)
      {
        restartOnFailureCheckBox.setEnabled(true);
        restartOnFailureCheckBox.setSelected(wizardModel.restartOnFailure);
      }
    }
  }

  private boolean stepInitialized = false;
  private R2StationListModel listModel;
  private BCheckBox autoStartCheckBox;
  private BCheckBox restartOnFailureCheckBox;
  /**
   * Set only by setStationName; read by exit to fill the target name and surrogate.
   */
  private BR2StationSurrogate remoteR2Station = null;

  // **********************************************************
  // Delete Station Step
  // **********************************************************

  private static class DeleteStep
    extends R2CommissioningWizardStep
  {
    /**
     * Shown only when isSkipped finds the host's R2 station count at or above its maximum.
     */
    public DeleteStep(R2CommissioningWizardModel model)
    {
      super(model);
    }

    /**
     * @see com.tridium.platDaemon.ui.r2tools.r2commissioningwizard.R2CommissioningWizardStep#getStepName()
     */
    public String getStepName()
    {
      return "stationDelete";
    }

    /**
     * @see com.tridium.platDaemon.ui.r2tools.r2commissioningwizard.R2CommissioningWizardStep#getSectionName()
     */
    public String getSectionName()
    {
      return "install";
    }

    /**
     * @see com.tridium.platDaemon.ui.r2tools.r2commissioningwizard.R2CommissioningWizardStep#enter()
     */
    public void enter()
    {
      // Builds the content on the first call only, so the station list is a snapshot of the
      // surrogates at that time.
      initStep();


      // Guards the single-station case, where initStep builds no list widget.
      if (listModel.getList() != null)
      {
        // Through RemoteStationListSelection, this deselect and each select below also push the
        // current mode to the wizard model.
        listModel.getSelection().deselectAll();

        for (int i = 0; i < wizardModel.stationsToDelete.size(); i++)
        {
          // Matching is by station name, so stations chosen on an earlier visit are selected again
          // even if the surrogate objects differ.
          int ndx = listModel.indexOfStation((BR2StationSurrogate)wizardModel.
            stationsToDelete.get(i));
          if (ndx >= 0)
            listModel.getList().getSelection().select(ndx);
        }
      }
    }

    /**
     * @see com.tridium.platDaemon.ui.r2tools.r2commissioningwizard.R2CommissioningWizardStep#exit(int)
     */
    public boolean exit(int reason)
    {
      // Cleared first, so the list always reflects only the current selection.
      wizardModel.stationsToDelete.clear();

      // With several stations the selected rows are taken. A single station is always added, since
      // it has no list to choose from. With zero stations the list stays empty.
      if (listModel.getItemCount() > 1)
      {
        int[] selectedStations = listModel.getList().getSelectedIndices();

        for (int i = 0; i < selectedStations.length; i++)
        {
          wizardModel.stationsToDelete.add(listModel.getR2Station(selectedStations[i]));
        }

      }
      else if (listModel.getItemCount() == 1)
        wizardModel.stationsToDelete.add(listModel.getR2Station(0));

      return true;
    }

    /**
     * @see com.tridium.platDaemon.ui.r2tools.r2commissioningwizard.R2CommissioningWizardStep#getMode()
     */
    public int getMode()
    {
      initStep();

      // Example: three stations and nothing selected gives mode 1. Selecting one gives 3, and a
      // single station always gives 3.
      if (listModel.getItemCount() >= 2 && listModel.getList().getSelectedIndex() < 0)
        return 1;

      return 3;
    }

    /**
     * @see com.tridium.platDaemon.ui.r2tools.r2commissioningwizard.R2CommissioningWizardStep#isSkipped()
     */
    public boolean isSkipped()
    {
      // With no install, or no target station chosen, nothing needs deleting, so any stale
      // deletion list is also cleared.
      if (wizardModel.skipStationInstall || wizardModel.targetR2StationName == null)
      {
        wizardModel.stationsToDelete.clear();
        return true;
      }

      // Counts only R2 station surrogates. Example: with a maximum of 1 and one R2 surrogate, 1 >=
      // 1, so the step is shown.
      int stationSurrogateCount = 0;
      for (int i = 0; i < wizardModel.getSurrogates().length; i++)
      {
        if (wizardModel.getSurrogates()[i] instanceof BR2StationSurrogate)
          stationSurrogateCount++;
      }

      if (stationSurrogateCount >= wizardModel.daemonSession.getHostProperties().getMaxStations())
        return false;

      return true;
    }

    /**
     * Runs once. With zero stations no content is set, yet the step is still marked initialized.
     */
    private void initStep()
    {
      if (!stepInitialized)
      {
        listModel = new RemoteR2StationListModel(wizardModel);

        if (listModel.getItemCount() > 1)
        {
          BScrollPane list = new BScrollPane(new BList(listModel));
          // Replaces the default selection so every selection change notifies the wizard model of
          // the new mode.
          listModel.getList().setSelection(new RemoteStationListSelection(this));
          list.setViewportBackground(Theme.scrollPane().getControlBackground());
          list.setBorderPolicy(BScrollBarPolicy.asNeeded);

          BLabel explain = new BLabel(BDialog.WARNING_ICON, lex.getText(
            "CommissioningWizard.stationDeleteStep.chooseHeader",
            new Object[]{ String.valueOf(
            wizardModel.daemonSession.getHostProperties().getMaxStations()) }));
          explain.setHalign(BHalign.left);

          setContent(new BEdgePane(
            new BBorderPane(explain, 0, 0, 5, 0),
            null,
            null,
            null,
            new BBorderPane(list, BBorder.inset, BInsets.DEFAULT)));
        }
        else if (listModel.getItemCount() == 1)
        {
          // A single station needs no chooser; the header names the station that exit will always
          // mark for deletion.
          BLabel explain = new BLabel(BDialog.WARNING_ICON, lex.getText("CommissioningWizard.stationDeleteStep.deleteHeader",
            new Object[]{ listModel.getR2Station(0).getR2StationName() }));
          explain.setHalign(BHalign.left);

          setContent(new BEdgePane(explain, null, null, null, null));
        }

        stepInitialized = true;
      }
    }

    private RemoteR2StationListModel listModel = null;
    private boolean stepInitialized = false;

  }

  // **********************************************************
  // StationListModel
  // **********************************************************

  private static class R2StationListModel
    extends ListModel
  {
    public R2StationListModel()
    {
    }

    /**
     * Rebuilds the directory list from the "stations" folder under the configured local R2
     * installation path.
     */
    public void init()
    {
      r2StationDirs.clear();

      String r2DistName = r2ToolOptions.getLocalR2Installation();
      BIFile distFile = BFileSystem.INSTANCE.resolveFile(new FilePath(r2DistName));

      // An unresolvable installation leaves the list empty, so only the "no station" row remains.
      if (distFile == null)
        return;

      StringBuffer str = new StringBuffer(distFile.getFilePath().getBody());
      str.append("/stations");

      BDirectory sDir = (BDirectory)BFileSystem.INSTANCE.findFile(new FilePath(
        str.toString()));

      if (sDir != null)
      {
        BIFile[] files = sDir.listFiles();
        for (int i = 0; i < files.length; i++)
        {
          // Only subdirectories that contain a config.sns child count as stations.
          if (files[i] instanceof BDirectory && files[i].getNavChild("config.sns") != null)
            r2StationDirs.add(files[i]);
        }
      }
    }

    /**
     * Maps a directory to its list row: null gives 0 (the "no station" row), a listed directory
     * gives its position plus one, and anything else gives -1.
     */
    public int indexOfDirectory(BDirectory stationDir)
    {
      if (stationDir == null)
        return 0;

      int index = r2StationDirs.indexOf(stationDir);
      if (index >= 0)
        return index + 1;

      return -1;
    }

    /**
     * One extra row for "no station": two directories give three items.
     */
    public int getItemCount()
    {
      return r2StationDirs.size() + 1;
    }

    /**
     * Row 0 yields null; row 2 yields the directory stored at position 1.
     */
    public BDirectory getStationDirectory(int index)
    {
      if (index == 0)
        return null;

      return (BDirectory)r2StationDirs.get(index - 1);
    }

    public Object getItem(int index)
    {
      // Row 0 shows lexicon text; every other row shows the directory's file name.
      if (index == 0)
        return lex.getText("R2CommissioningWizard.stationStep.noStation");

      return getStationDirectory(index).getFileName();
    }

    private Array r2StationDirs = new Array(BDirectory.class);
  }

  // **********************************************************
  // RemoteR2StationListModel
  // Lists the R2 station surrogates known to the wizard model.
  // **********************************************************

  private static class RemoteR2StationListModel 
    extends ListModel
  {
    /**
     * Keeps only the BR2StationSurrogate entries from the model's surrogates, in their original
     * order.
     */
    public RemoteR2StationListModel(R2CommissioningWizardModel wizModel)
    {
      Array surrs = new Array(wizModel.getSurrogates())
        .filter(new IFilter()
        {
          public boolean accept(Object o)
          {
            return o instanceof BR2StationSurrogate;
          }
        });
      stations = new BR2StationSurrogate[surrs.size()];
      for (int i = 0; i < surrs.size(); i++)
        stations[i] = (BR2StationSurrogate)surrs.get(i);
    }

    public Object getItem(int index)
    {
      return getR2Station(index).getR2StationName();
    }

    public BR2StationSurrogate getR2Station(int index)
    {
      return stations[index];
    }

    /**
     * Compares by station name and returns the first match, or -1 for null or no match.
     */
    public int indexOfStation(BR2StationSurrogate r2Station)
    {
      if (r2Station == null)
        return -1;

      for (int i = 0; i < stations.length; i++)
      {
        if (r2Station.getR2StationName().equals(stations[i].getR2StationName()))
          return i;
      }

      return -1;
    }

    public int getItemCount()
    {
      return stations.length;
    }

    BR2StationSurrogate[] stations;

  }

  // **********************************************************
  // StationListController
  // **********************************************************

  private static class R2StationListController
    extends ListController
  {
    R2StationListController(R2StationStep step)
    {
      this.step = step;
    }

    /**
     * Uses the selection's current item as the row index for the enabled-state update.
     */
    protected void handleEnter(BKeyEvent event)
    {
      super.handleEnter(event);

      updateEnabledStates(getList().getSelection().getItem());
    }

    protected void checkSelection(BMouseEvent event, int index)
    {
      super.checkSelection(event, index);

      updateEnabledStates(index);
    }

    /**
     * Makes the entered row the only selection and updates the checkboxes at once.
     */
    public void itemEntered(BMouseEvent event, int index)
    {
      getSelection().deselectAll();
      getSelection().select(index);

      updateEnabledStates(index);
    }

    public void updateEnabledStates(int index)
    {
      try
      {
        // Index 0 ("no station") and -1 (none) both count as no station.
        if (index < 1)
          step.setStationName(null);
        else
          step.setStationName(step.listModel.getStationDirectory(index).getFileName());
      }
      catch (RuntimeException e)
      {
        // Checked exceptions from setStationName are wrapped, since the event handlers cannot
        // declare them.
        throw e;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    private R2StationStep step;
  }

  // **********************************************************
  // RemoteStationListSelection
  // **********************************************************

  private static class RemoteStationListSelection
    extends ListSelection
  {
    /**
     * The step whose getMode is reported to the wizard model after each selection change.
     */
    private R2CommissioningWizardStep step;

    public RemoteStationListSelection(R2CommissioningWizardStep step)
    {
      super();
      this.step = step;
    }

    public void select(int index, boolean dispatch)
    {
      // The selection is changed before getMode runs, so the reported mode reflects the new
      // selection.
      super.select(index, dispatch);
      step.wizardModel.update(step.getMode());
    }

    public void select(int start, int end, boolean dispatch)
    {
      super.select(start, end, dispatch);
      step.wizardModel.update(step.getMode());
    }

    public void select(int[] selection)
    {
      super.select(selection);
      step.wizardModel.update(step.getMode());
    }

    public void deselect(int index)
    {
      super.deselect(index);
      step.wizardModel.update(step.getMode());
    }

    public void deselectAll()
    {
      super.deselectAll();
      step.wizardModel.update(step.getMode());
    }
  }
}
