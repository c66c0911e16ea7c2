/*
 * Analyzes which modules a remote daemon platform needs, shows them in a checkbox table and hands
 * the chosen install scenario to the wizard model. initScenario builds a dependency analysis from
 * the new station directory and the remote stations, and reuses it until the module content or the
 * station directory object changes. ModuleTableModel turns the resulting scenario into rows, each
 * tagged with the reason its module is required. ModuleTableController lets the user toggle
 * modules by solving a new scenario, and ModuleCellRenderer draws the checkbox column. The step,
 * the table model and the upgrade and reset commands are registered in one AsyncGroup, and
 * UnavailableModuleStep follows this step to list dependencies that cannot be met.
 */
package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.install.BDependency;
import com.tridium.install.BPartInstallStatus;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.BVersion;
import com.tridium.install.DependencyUtil;
import com.tridium.install.InstallScenario;
import com.tridium.install.PartSpec;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.softwaremanager.BPartDetailsPane;
import com.tridium.platDaemon.ui.softwaremanager.CancelInstallCommand;
import com.tridium.platDaemon.ui.softwaremanager.InstallerCellRenderer;
import com.tridium.platDaemon.ui.softwaremanager.InstallerTableModel;
import com.tridium.platDaemon.ui.softwaremanager.InstallerTableRow;
import com.tridium.platDaemon.ui.softwaremanager.ResetCommand;
import com.tridium.platDaemon.ui.softwaremanager.UpgradeOutOfDateCommand;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.AsyncGroup;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.sys.registry.NModuleInfo;
import com.tridium.ui.theme.Theme;

import java.io.File;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.file.BDirectory;
import javax.baja.file.FilePath;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.ModuleException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbShell;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Wizard step that owns the module table and the cached dependency analysis. The nested classes
 * read its private fields directly, so tableModel, analysisResults, lexiconModules,
 * currentFreeSpace and the space labels are state shared between the step, the table model, the
 * controller, the renderer and UnavailableModuleStep.
 */
public class ModuleStep
   extends CommissioningWizardStep
   implements AsyncGroup.AsyncGroupMember
{
   /**
    * The table model is created before the commands because UpgradeOutOfDateCommand and
    * ResetCommand take it as an argument. lexiconModules is assigned last, so no code reached from
    * this constructor may read it yet.
    */
   public ModuleStep(CommissioningWizardModel wizardModel)
   {
      super(wizardModel);

      // initialize members
      tableModel = new ModuleTableModel(this);
      table = new BTable(tableModel);
      // The controller turns presses in the checkbox area of the name column into install or
      // cancel requests, and turns double clicks and popups into the details dialog. With single
      // selection, the detail command always acts on one row index.
      table.setController(new ModuleTableController(this));
      table.setMultipleSelection(false);

      // configure table filter
      tableModel.setFilter(new BModuleTypeFilter());

      // The renderer paints the checkbox in the name column and colours the comment column by
      // requirement type.
      table.setCellRenderer(new ModuleCellRenderer(this));

      // create buttons
      BButtonPane buttonPane = new BButtonPane();

      BInsets bInsets = BInsets.make(4.0, 3.0, 4.0, 3.0);

      // The step, the table model and both commands join one AsyncGroup. initStep and the
      // controller bracket their work with the group's startActive and stopActive, which this step
      // and the table model implement as a busy flag and a row selection lock.
      asyncGroup = new AsyncGroup();
      asyncGroup.add(this);
      asyncGroup.add(tableModel);

      // upgrade out of date button
      BButton tmpButton;
      // The upgrade command is kept in a field so that ModuleTableModel.updateTable can enable it
      // only while some row reports an earlier, different or earlier-commission status.
      buttonPane.add(tmpButton = new BButton(upgradeOODCommand = new UpgradeOutOfDateCommand(wizardModel.owner, tableModel)));
      tmpButton.setPadding(bInsets);

      // reset button
      buttonPane.add(tmpButton = new BButton(resetCommand = new ResetCommand(wizardModel.owner, tableModel)));
      tmpButton.setPadding(bInsets);

      asyncGroup.add(upgradeOODCommand);
      asyncGroup.add(resetCommand);

      // find dimensions of largest string
      BGridPane spaceGrid = new BGridPane(6);
      // A label formatted from a large sample value measures the widest text a column must hold.
      // computePreferredSize is called first so that getPreferredWidth returns the measured width,
      // which sizes the spacer boxes below.
      BLabel maxSpaceLabel = new BLabel(DaemonFileUtil.kbFormat.format(88888888L));
      maxSpaceLabel.computePreferredSize();
      BLabel deltaSpaceLabel = new BLabel(DaemonFileUtil.kbFormat.format(88888L));
      deltaSpaceLabel.computePreferredSize();

      // The first row of the six-column grid alternates empty cells with spacer boxes. This gives
      // columns two, four and six a minimum width of the measured label width plus 5, so the
      // values keep their columns as their digits change.
      spaceGrid.add(null, new BNullWidget());
      spaceGrid.add(null, new BBox((int)maxSpaceLabel.getPreferredWidth() + 5, 0));
      spaceGrid.add(null, new BNullWidget());
      spaceGrid.add(null, new BBox((int)deltaSpaceLabel.getPreferredWidth() + 5, 0));
      spaceGrid.add(null, new BNullWidget());
      spaceGrid.add(null, new BBox((int)maxSpaceLabel.getPreferredWidth() + 5, 0));

      spaceGrid.setHalign(BHalign.left);

      // The three value labels are kept in fields. initStep writes the current free space into the
      // first, and ModuleTableModel.updateTable writes the commit size delta and the space left
      // after commit into the other two.
      LabelUtil.addLabelWidgetPair(spaceGrid,
         LexiconText.make("platDaemon",  "SoftwareManager.currentSpaceLabel"),
         (currentSpaceLabel = new BLabel()));

      LabelUtil.addLabelWidgetPair(spaceGrid,
         LexiconText.make("platDaemon",  "SoftwareManager.spaceDeltaLabel"),
         (spaceDeltaLabel = new BLabel()));

      LabelUtil.addLabelWidgetPair(spaceGrid,
         LexiconText.make("platDaemon",  "SoftwareManager.afterSpaceLabel"),
         (afterSpaceLabel = new BLabel()));

      // header label
      BGridPane headerGrid = new BGridPane(1);
      headerGrid.setHalign(BHalign.left);
      headerGrid.setValign(BValign.top);
      headerGrid.add(null, new BLabel(lex.getText("CommissioningWizard.moduleUpgrades.header.standard"), BHalign.left));

      // construct widget hierarchy
      BEdgePane edgePane =
      new BEdgePane(
         new BEdgePane(
         null,

         new BBorderPane(spaceGrid,
            3, 0, 7, 0),

         null,
         null,

         new BBorderPane(headerGrid,
            BBorder.make("bottom(groove)"),
            BInsets.make(4.0, 0, 8, 0))),

         new BBorderPane(buttonPane,
            4, 0, 4, 0),

         null,
         null,

         new BBorderPane(table, BBorder.inset, BInsets.DEFAULT));

      setContent(edgePane);

      // set next and last steps
      nextStep = new UnavailableModuleStep(this, wizardModel);
      nextStep.priorStep = this;
      lastStep = nextStep;

      // requirement sets
      lexiconModules = new TreeSet();
   }

//////////////////////////////////////////////////////////////////////////
// Lifecycle
//////////////////////////////////////////////////////////////////////////

   public void enter()
   {
      // Rebuilds the analysis only when the module content or the station directory changed.
      // Otherwise it refreshes the free space and reloads the table from the cached initial
      // scenario.
      initStep();
   }

   /**
    * Publishes the table's current scenario to the wizard model, which after user toggles can
    * differ from the initial scenario. It also records whether that scenario installs any
    * distribution. distSolution is cleared on every exit, and the method returns true in every
    * case.
    */
   public boolean exit(int direction)
   {
      // cache solution and requirements, and fill fields in wizard model
      if (tableModel != null && tableModel.getScenario() != null)
      {
         BInstallable[] toInstall = tableModel.getScenario().getToInstall();
         // The flag is reset before the scan so that an earlier true does not survive a scenario
         // without distributions. The loop stops at the first BDistribution it finds.
         wizardModel.moduleScenarioHasDists = false;
         
         for (int i=0; i<toInstall.length; i++)
         {
            if (toInstall[i] instanceof BDistribution)
            {
               wizardModel.moduleScenarioHasDists = true;
               break;
            }
         }
         wizardModel.moduleScenario = tableModel.getScenario();
      }
      else
      {
         // Without a table scenario, the wizard model gets no module scenario and no distribution
         // flag.
         wizardModel.moduleScenario = null;
         wizardModel.moduleScenarioHasDists = false;
      }

      wizardModel.distSolution = null;

      return true;
   }

   /**
    * Calls initStep first, so asking whether to skip also builds the analysis. The step is skipped
    * when the initial scenario cannot commit, which is exactly the case in which
    * UnavailableModuleStep is not skipped.
    */
   public boolean isSkipped()
   {
      initStep();
      return !wizardModel.initialScenario.canCommit();
   }

//////////////////////////////////////////////////////////////////////////
// Events
//////////////////////////////////////////////////////////////////////////

   public int getMode()
   {
      // Returns 0 while the async group is active and 3 otherwise. startActive and stopActive pass
      // the same two values to wizardModel.update.
      return asyncGroupActive? 0 : 3;
   }

   public String getStepName()
   {
      // Distinguishes this step from UnavailableModuleStep's "unavailableModules" within the
      // shared "module" section.
      return "moduleUpgrades";
   }

   public String getSectionName()
   {
      return "module";
   }

//////////////////////////////////////////////////////////////////////////
// AsyncGroup.AsyncGroupMember implementation
//////////////////////////////////////////////////////////////////////////

   public void startActive()
   {
      // Sets the flag before calling update, so that getMode already returns 0 if the wizard model
      // reads it during the update.
      asyncGroupActive = true;
      wizardModel.update(0);
   }

   public void stopActive()
   {
      // Clears the flag before calling update(3), so getMode and the update agree.
      asyncGroupActive = false;
      wizardModel.update(3);
   }

   public void setAsyncGroup(AsyncGroup asyncGroup)
   {
      this.asyncGroup = asyncGroup;
   }

   public AsyncGroup getAsyncGroup()
   {
      return asyncGroup;
   }

//////////////////////////////////////////////////////////////////////////
//  Implementation
//////////////////////////////////////////////////////////////////////////

   private void initStep()
   {
      // Brackets the work with the table model's async group. The finally block calls stopActive
      // even when the free space lookup or the analysis throws. RuntimeExceptions are rethrown
      // unchanged and checked exceptions are wrapped in BajaRuntimeException.
      try
      {
         AsyncGroup asyncGroup = tableModel.getAsyncGroup();

         if (asyncGroup != null)
         {
            asyncGroup.startActive();
         }

         // The free space of the remote modules directory is read on every entry, even when the
         // cached analysis is reused, so the after-commit figure in updateTable starts from a
         // current value.
         currentFreeSpace = DaemonFileUtil.getFilesystemAttributes(wizardModel.daemonSession, new FilePath("!modules")).getFreeSpace();

         if (currentSpaceLabel != null)
         {
            currentSpaceLabel.setText(DaemonFileUtil.kbFormat.format(currentFreeSpace));
         }

         // compute installation sets
         if (!(initScenario()))
         {
            // init panel
            if (wizardModel.initialScenario.canCommit())
            {
               // Runs only when initScenario reused its cache. It reloads the table from the
               // initial scenario without forcing a rebuild. When initScenario rebuilt, it has
               // already reset the table itself through resetScenario.
               tableModel.init(wizardModel.daemonSession, wizardModel.sessionTaskHandler, false);
            }
         }
      }
      catch (RuntimeException ex)
      {
         throw ex;
      }
      catch (Exception ex)
      {
         throw new BajaRuntimeException(ex);
      }
      finally
      {
         AsyncGroup asyncGroup = tableModel.getAsyncGroup();

         if (asyncGroup != null)
         {
            asyncGroup.stopActive();
         }
      }
   }

   /**
    * Returns false when the cached analysis still applies. That means an initial scenario and
    * analysis results exist, and both moduleContent and stationDir are the same objects as last
    * time. The comparison is by identity, so an equal but new object still forces a full rebuild,
    * after which the method returns true.
    */
   private boolean initScenario()
      throws Exception
   {
      // only rebuild solution if remote or local module content has changed
      if (wizardModel.initialScenario!=null &&
          analysisResults != null &&
          lastModuleContent == wizardModel.moduleContent &&
          lastStationDir == wizardModel.stationDir)
      {
         return false;
      }

      BRemoteDaemonPlatform platform = wizardModel.getPlatform();
      // The Array is created with the BDirectory class so that trim() can be cast to BDirectory[]
      // for the analysis call. The class object is loaded once and kept in the static
      // directoryClass.
      Array analyzeDirs = new Array(directoryClass != null ? directoryClass : (directoryClass = loadClass("javax.baja.file.BDirectory")));

      // incorporate new station directory, if specified
      if (wizardModel.stationDir != null)
      {
         // The new station directory, when given, is the first directory analyzed.
         analyzeDirs.add(wizardModel.stationDir);
      }

      // the stations on the remote daemon are left out of the analysis when its NRE version
      // lies between 3.8.000 and 3.8.303, which does not meet the transcoder requirements
      boolean skipOldStations = false;

      BVersion remoteNreVersion;

      // Remote stations are included when no remote NRE part is known. Otherwise the version
      // decides. For example, 3.8.100 meets both atLeast 3.8.000 and maximum 3.8.303, so
      // skipOldStations becomes true. 3.8.400 fails the maximum and 3.7.000 fails the minimum, so
      // both of those include the stations.
      if (wizardModel.getPlatform().getNrePart() == null ||
          wizardModel.getPlatform().getNrePart().isNull())
      {
         log.trace("Remote NRE part not defined, including remote Niagara Station in ModuleStep solution");
      }
      else if ((remoteNreVersion = wizardModel.getPlatform().getNrePart().getVersion()).meetsVersionRequirement(new BVersion("3.8.000"),
         BVersionRelation.atLeast) &&
         remoteNreVersion.meetsVersionRequirement( new BVersion("3.8.303"), BVersionRelation.maximum))
      {
         log.trace(new StringBuffer()
            .append("Skipping remote Niagara Station in ModuleStep solution, remote NRE version '")
            .append(remoteNreVersion)
            .append("' does not meet transcoder requirements")
            .toString());

         skipOldStations = true;
      }
      else
      {
         log.trace(new StringBuffer()
            .append("Including remote Niagara Station in ModuleStep solution, remote NRE version '")
            .append(remoteNreVersion)
            .append("' meets transcoder requirements")
            .toString());
      }

      // include the remote stations that are not scheduled for deletion
      if (skipOldStations == false)
      {
         // Each station surrogate that is not queued for deletion contributes its !stations/<name>
         // directory from the remote file space, so the modules it uses are analyzed. Surrogates
         // of other application types are ignored.
         final BAppSurrogate[] surrogates = wizardModel.getSurrogates();

         for (int i = 0; i < surrogates.length; i++)
         {
            if ((Object)surrogates[i] instanceof BStationSurrogate)
            {
               if (wizardModel.stationsToDelete.contains(surrogates[i]) == false)
               {
                  final BStationSurrogate surrogate = (BStationSurrogate)(Object) surrogates[i];

                  analyzeDirs.add(wizardModel.daemonSession.getFileSpace().findFile(new FilePath("!stations/" + surrogate.getStationName())));
               }
            }
         }
      }

      // build solution (for use in panel)
      analysisResults = DependencyUtil.analyzeAllDependencies(platform,
         (BDirectory[])analyzeDirs.trim(),
         wizardModel.moduleContent,
         wizardModel.solutionParms);

      // This solution becomes the baseline. User toggles change only the table's scenario, and
      // ModuleTableModel.resetScenario returns the table to this one.
      wizardModel.initialScenario = analysisResults.getSolution();

      // release any existing lexicon modules
      lexiconModules.clear();

      // collect the valid lexicon modules of the locales to install
      if (wizardModel.lexLocalesToInstall.size() > 0)
      {
         // For every locale chosen for install, each lexicon module info that yields an
         // installable and passes isExistingModuleValid against the local module jar is requested.
         // Modules that fail the check are only logged.
         for (int i=0; i<wizardModel.lexLocalesToInstall.size(); i++)
         {
            LexiconSourceModel lsm = (LexiconSourceModel)wizardModel.lexLocalesToInstall.get(i);
            Array moduleInfos = lsm.lexModules;

            for (int j=0; j<moduleInfos.size(); j++)
            {
               NModuleInfo mi = (NModuleInfo)moduleInfos.get(j);
               // When make returns null, that module is skipped without a log entry.
               BModuleInstallable moduleInst = BModuleInstallable.make(mi);

               if (moduleInst != null)
               {
                  if (isExistingModuleValid(mi.getModuleName()))
                  {
                     lexiconModules.add(moduleInst);

                     log.trace(" Request lexicon module: " + mi.getModuleName());
                  }
                  // otherwise
                  else
                  {
                     log.trace(" Excluding invalid lexicon module: " + mi.getModuleName());
                  }
               }
            }
         }
      }

      // A rebuild discards earlier user choices. The wizard model's module scenario goes back to
      // the new initial scenario, and distSolution is cleared.
      wizardModel.moduleScenario = wizardModel.initialScenario;
      wizardModel.moduleScenarioHasDists = false;
      wizardModel.distSolution = null;

      // check for the presence of dists
      BInstallable[] toInstall = wizardModel.initialScenario.getToInstall();
      for (int i=0; i<toInstall.length; i++)
      {
         if (toInstall[i] instanceof BDistribution)
         {
            wizardModel.moduleScenarioHasDists = true;
            break;
         }
      }

      // update caches
      lastStationDir = wizardModel.stationDir;
      // The identity cache is updated only after the analysis and the scenario fields have been
      // set. An exception thrown earlier leaves the old references in place, so the next entry
      // tries the analysis again.
      lastModuleContent = wizardModel.moduleContent;

      // init panel
      if (wizardModel.initialScenario.canCommit())
      {
         // Only a committable scenario is loaded into the table. Otherwise the table keeps its
         // previous content, and isSkipped sends the user past this step.
         tableModel.resetScenario();
      }

      return true;
   }

   /**
    * Sanity test on validity of a module.
    */
   private boolean isExistingModuleValid(String moduleName)
   {
      // Opens the module jar under the local baja home, reads META-INF/module.xml and returns true
      // only when some lexicon element names a module other than moduleName itself. For example, a
      // module A listing a lexicon for module B passes, while A listing only itself or no lexicons
      // fails. A missing jar, a missing descriptor or a parse error also returns false.
      ZipFile zipFile = null;

      try
      {
         File moduleFile = new File(Sys.getBajaHome(), "modules/" + moduleName + ".jar");

         // look up ZipEntry associated with module descriptor
         zipFile = new ZipFile(moduleFile);
         ZipEntry entry = zipFile.getEntry("META-INF/module.xml");

         // fall back to a lowercase path for incorrectly created modules
         if (entry == null)
         {
            entry = zipFile.getEntry("meta-inf/module.xml");
         }

         // couldn't find module descriptor
         if (entry == null)
         {
            // Thrown only to reach the catch blocks below, which turn it into false.
            throw new BajaRuntimeException("Module does not include manifest.");
         }

         // parse module.xml
         XParser parser = XParser.make(zipFile.getInputStream(entry));

         boolean hasLocalModuleLexicon = false;

         // Only the lexicons element of the descriptor is read. When it is absent,
         // hasLocalModuleLexicon stays false and the module fails.
         XElem xchild = parser.parse().elem("lexicons");

         if (xchild != null)
         {
            XElem[] lexiconElements = xchild.elems("lexicon");

            for (int j = 0; j < lexiconElements.length; ++j)
            {
               // grab lexicon target module
               String targetModule = lexiconElements[j].get("module", "");

               if (targetModule.equals(moduleName) == false)
               {
                  hasLocalModuleLexicon = true;

                  break;
               }
            }
         }

         //  Fail with exception if lexicon does not reference external module.
         if (!hasLocalModuleLexicon)
         {
            log.trace(" ModuleStep - lexicon does not reference external module: " + moduleName);
            // The module name is logged before the exception, so the trace shows which module was
            // excluded. The exception itself becomes false in the catch below.
            throw new ModuleException("Lexicons in manifest do not reference external modules.");
         }
      }
      // module does not exist
      catch (ModuleNotFoundException ex)
      {
         return false;
      }
      // exception analyzing manifest
      catch (ModuleException ex)
      {
         return false;
      }
      catch (Exception ex)
      {
         // ignore
         return false;
      }
      finally
      {
         // The jar is closed on every path, including the returns inside the catch blocks. A
         // failure while closing is ignored because the result is already decided.
         if (zipFile != null)
         {
            try
            {
               zipFile.close();
            }
            catch (Exception ex)
            {
               // ignore
            }
         }
      }

      return true;
   }

   static Class loadClass(String classname)
   {
      try
      {
         // Converts ClassNotFoundException into NoClassDefFoundError, so callers such as the
         // directoryClass initialisation need not handle a checked exception.
         return Class.forName(classname);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

//////////////////////////////////////////////////////////////////////////
// LicenseCommand
//////////////////////////////////////////////////////////////////////////

   private static class LicenseCommand
      extends Command
   {
      public LicenseCommand(ModuleStep step)
      {
         // Command shown in UnavailableModuleStep's unlicensed note. Invoking it leaves the module
         // step and jumps straight to the wizard's license step.
         super(step.wizardModel.owner, lex.getText("CommissioningWizard.dist.goLicense"), null, null, null);
         moduleStep = step;
      }

      public CommandArtifact doInvoke()
      {
         // exit(1) first stores the module scenario in the wizard model. The license step is
         // entered and shown only when exit returns true.
         if (moduleStep.exit(1))
         {
            moduleStep.wizardModel.licenseStep.enter();
            moduleStep.wizardModel.update(moduleStep.wizardModel.licenseStep);
         }

         return null;
      }

      private final ModuleStep moduleStep;
   }

//////////////////////////////////////////////////////////////////////////
//  ModuleTableController
//////////////////////////////////////////////////////////////////////////

   private static class ModuleTableController
      extends TableController
   {
      private ModuleTableController(ModuleStep step)
      {
         // Keeps the step so that presses can reach its table model, its wizard owner and its
         // table.
         this.moduleStep = step;
      }

//////////////////////////////////////////////////////////////////////////
//
//////////////////////////////////////////////////////////////////////////

      protected void cellPressed(BMouseEvent event, int row, int col)
      {
         // Presses are handled in this order. A popup trigger goes to the base class. A press with
         // x at most 14 in the name column toggles the row, and this includes a double click
         // there. A double click anywhere else opens the details. Everything else gets the base
         // class handling.
         if (event.isPopupTrigger())
         {
            super.cellPressed(event, row, col);
         }
         else if (col == ModuleStep.MT_PART_NAME_COL && !(event.getX() > 14))
         {
            // a press on the check box toggles the module selection
            ModuleTableModel tblModel = moduleStep.tableModel;
            ModuleRow moduleRow = tblModel.getModuleRow(row);
            // A toggle needs the row itself to allow selection, meaning its requirement is at most
            // REQUIRED_LEXICON, and needs the table not to be busy. Otherwise the press falls back
            // to normal row selection.
            if (moduleRow != null &&
                moduleRow.isSelectEnabled() &&
                moduleStep.tableModel.isRowSelectEnabled())
            {
               // The table model's group is started for the whole toggle, and the outer finally
               // block stops it even when the cancel or the solve throws.
               AsyncGroup group = tblModel.getAsyncGroup();
               try
               {
                  if (group != null)
                  {
                     group.startActive();
                  }

                  if (moduleRow.isSelected())
                  {
                     // A selected row is one whose install status will change, so pressing it
                     // cancels that change through the shared cancel command.
                     CancelInstallCommand.cancelInstall(moduleStep.wizardModel.owner, tblModel, new int[] {row});
                  }
                  else
                  {
                     // enterBusy is paired with exitBusy in the inner finally block, so the
                     // workbench busy state ends even when solving fails or the dialog throws.
                     BWbShell wb = BWbShell.getWbShell(moduleStep.wizardModel.owner);

                     try
                     {
                        if (wb != null)
                        {
                           wb.enterBusy();
                        }

                        // Adds this row's installable to the table's current scenario and solves
                        // it against the local installable registry. The table adopts the result
                        // only when it can commit, so a failed attempt leaves the user's earlier
                        // choices untouched and shows a warning instead.
                        InstallScenario newScenario = moduleStep.tableModel.getScenario().solve(
                           moduleStep.tableModel.getTaskListener(),
                           null, null,
                           new BInstallable[] {moduleStep.tableModel.getInstallableAt(row)},
                           LocalInstallableRegistry.getInstance());

                        if (newScenario.canCommit())
                        {
                           moduleStep.tableModel.setScenario(newScenario);
                        }
                        else
                        {
                           // build message
                           BIndentPane par = new BIndentPane();
                           // showingUnmet makes the header and indent appear once, before the
                           // first unmet dependency. showNotLicensedNote adds the footnote that
                           // explains the asterisk.
                           boolean showingUnmet = false;
                           boolean showNotLicensedNote = false;

                           // indicate unsatisfied dependencies
                           UnmeetableDependency[] unmet = newScenario.getUnmeetableDependencies();
                           for (int i = 0; i < unmet.length; i++)
                           {
                              String depText = unmet[i].toString();

                              // A dependency rejected by a filter is marked with an asterisk,
                              // which the unlicensed note explains.
                              if (unmet[i].failedFilter != null)
                              {
                                 depText = depText + " *";
                                 showNotLicensedNote = true;
                              }

                              if (!showingUnmet)
                              {
                                 // header
                                 par.add(new BLabel(lex.getText("CommissioningWizard.module.unmetDeps.message",
                                    new Object[]{moduleStep.tableModel.getNameAt(row)})));

                                 par.add(new BBox(0, 3));
                                 par.indent();

                                 showingUnmet = true;
                              }

                              par.add(new BLabel(unmet[i].getIcon(), depText));
                           }
                           par.unindent();

                           if (showNotLicensedNote)
                           {
                              par.add(new BBox(0, 3));
                              par.add(LexiconText.make("platDaemon", "CommissioningWizard.module.unlicensed.message"));
                           }

                           // indicate active exclusions
                           BInstallable[] excluded = newScenario.getExcludedInstallables();
                           // When exclusions block the install, only the conflict for the first
                           // excluded installable is listed, however many installables are
                           // excluded.
                           if (excluded.length > 0)
                           {
                              // spacing after the unmet dependency list, if shown
                              if (showingUnmet)
                              {
                                 // The gap is added only when the unmet list is shown above, so
                                 // the exclusion header does not start with empty space.
                                 par.add(new BBox(0, 3));
                              }
                              par.add(new BLabel(lex.getText("CommissioningWizard.module.exclusions.message",
                                 new Object[]{moduleStep.tableModel.getNameAt(row)})));
                              par.add(new BBox(0, 3));

                              par.indent();
                              BDependency conflict = newScenario.getFailedExclusion(excluded[0]);
                              par.add(new BLabel(BImage.make(conflict.getIcon()),
                                 conflict.getPartName()));
                           }
                           else if (!showingUnmet)
                           {
                              // no exclusions and no unmet dependencies shown, so list the candidate dependencies
                              BDependency[] deps = newScenario.getInstallableCandidates().getDependencies();

                              // Reached only when the solver reports neither unmet dependencies
                              // nor exclusions. It lists the dependencies of the installable
                              // candidates under the same unmet header, so the dialog always has a
                              // header.
                              par.add(new BLabel(lex.getText("CommissioningWizard.module.unmetDeps.message",
                                 new Object[]{moduleStep.tableModel.getNameAt(row)})));

                              par.add(new BBox(0, 3));
                              par.indent();

                              for (int i = 0; i < deps.length; i++)
                              {
                                 par.add(new BLabel(BImage.make(deps[i].getIcon()),
                                    deps[i].toString()));
                              }
                           }

                           // create scroll pane
                           BScrollPane sp = new BScrollPane(
                              new BBorderPane(par,
                                 4, 4, 4, 4));

                           sp.setViewportBackground(Theme.scrollPane().getControlBackground());
                           sp.setBorderPolicy(BScrollBarPolicy.asNeeded);

                           // fix the height of the message
                           BConstrainedPane cp = new BConstrainedPane(sp);
                           // Equal minimum and maximum heights fix the message at 200 pixels, and
                           // longer lists scroll through the scroll pane.
                           cp.setMinHeight(200);
                           cp.setMaxHeight(200);

                           // show dialog
                           BDialog.warning(moduleStep.wizardModel.owner,
                              lex.getText("CommissioningWizard.module.unmetDeps.title"),
                              cp);
                        }
                     }
                     finally
                     {
                        if (wb != null)
                        {
                           wb.exitBusy();
                        }
                     }
                  }

               }
               catch (RuntimeException ex)
               {
                  throw ex;
               }
               catch (Exception ex)
               {
                  throw new BajaRuntimeException(ex);
               }
               finally
               {
                  if (group != null)
                  {
                     group.stopActive();
                  }
               }

               // Runs after the group is released, on both the cancel path and the install path,
               // so the checkboxes, the upgrade button and the space labels reflect the scenario.
               // It is not reached when the toggle threw.
               moduleStep.tableModel.updateTable();
            }
            else
            {
               super.cellPressed(event, row, col);
            }
         }
         else if (event.getClickCount() > 1)
         {
            // The command is built for the clicked row and invoked at once, which is the same
            // action the popup menu offers.
            ModuleDetailCommand command = new ModuleDetailCommand(moduleStep, row);
            command.invoke();
         }
         else
         {
            super.cellPressed(event, row, col);
         }
      }

      protected void cellPopup(BMouseEvent event, int row, int col)
      {
         // The popup offers only the details command, bound to the row under the pointer.
         BMenu popupMenu = new BMenu();
         popupMenu.add(null, new BActionMenuItem(new ModuleDetailCommand(moduleStep, row)), null);
         popupMenu.open(moduleStep.table, event.getX(), event.getY());
      }

//////////////////////////////////////////////////////////////////////////
//  Members
//////////////////////////////////////////////////////////////////////////

      private final ModuleStep moduleStep;
   }


//////////////////////////////////////////////////////////////////////////
//  ModuleDetailCommand
//////////////////////////////////////////////////////////////////////////

   private static class ModuleDetailCommand
      extends Command
   {
      public ModuleDetailCommand(ModuleStep step, int row)
      {
         // Keeps the row index from the moment the command is created. The table model is read
         // when the command is invoked, so that index must still refer to the same module then.
         super(step.wizardModel.owner, lex, "SoftwareManager.command.details");
         moduleStep = step;
         this.row = row;
      }

//////////////////////////////////////////////////////////////////////////
//  Command
//////////////////////////////////////////////////////////////////////////

      public CommandArtifact doInvoke()
      {
         // All five detail values come from the table model for this row. Any Throwable, including
         // a bad row index, is reported through CommandUtil.error instead of leaving the command.
         try
         {
            // load the details pane
            BPartDetailsPane detailsPane = new BPartDetailsPane();
            detailsPane.loadValue(
               moduleStep.tableModel.getCurrentPartAt(row),
               moduleStep.tableModel.getInstallablePartAt(row),
               moduleStep.tableModel.getTypeAt(row),
               moduleStep.tableModel.getForwardDependenciesAt(row),
               moduleStep.tableModel.getDependentPartsAt(row));

            // wrap details pane in a scroll pane
            BScrollPane sp = new BScrollPane(
               new BBorderPane(detailsPane,
                  4, 4, 4, 4));

            sp.setViewportBackground(Theme.scrollPane().getControlBackground());
            sp.setBorderPolicy(BScrollBarPolicy.asNeeded);

            // constrain the size of the scroll pane
            BConstrainedPane cp = new BConstrainedPane(sp);
            // Fixes the dialog content at 600 by 480, and longer details scroll inside it.
            cp.setFixedSize(600,480);

            // show the scroll pane as a dialog message
            BDialog.message(moduleStep.wizardModel.owner, lex.getText("SoftwareManager.command.details.dlgTitle"), cp);
         }
         catch (Throwable e)
         {
            CommandUtil.error(this, e);
         }

         return null;
      }

//////////////////////////////////////////////////////////////////////////
//  Members
//////////////////////////////////////////////////////////////////////////

      private int row;
      private final ModuleStep moduleStep;
   }

//////////////////////////////////////////////////////////////////////////
//  ModuleCellRenderer
//////////////////////////////////////////////////////////////////////////

   public static class ModuleCellRenderer
      extends InstallerCellRenderer
   {
      public ModuleCellRenderer(ModuleStep step)
      {
         // Keeps the step, although the renderer reads its model from the attached table through
         // getModuleTableModel.
         moduleStep = step;
      }

//////////////////////////////////////////////////////////////////////////
//  Operations
//////////////////////////////////////////////////////////////////////////

      public ModuleTableModel getModuleTableModel()
      {
         // The renderer works only when the attached table's model is a ModuleTableModel, and this
         // cast fails for any other model.
         return (ModuleTableModel)getTable().getModel();
      }

//////////////////////////////////////////////////////////////////////////
//  InstallerCellRenderer
//////////////////////////////////////////////////////////////////////////

      public BBrush getForeground(Cell cell)
      {
         // Comment column text is chocolate for requested lexicon modules and red for station or
         // platform requirements. Module-content requirements, unrequired rows and all other
         // columns use the base colours, with the cell's column mapped through translateCell.
         if (cell.column == ModuleStep.MT_COMMENT_COL)
         {
            switch (getModuleTableModel().getRequirementAt(cell.row))
            {
               case REQUIRED_LEXICON:
                  return BColor.chocolate.toBrush();

               case REQUIRED_STATION:
               case REQUIRED_PLATFORM:
                  return BColor.red.toBrush();
            }
         }

         return super.getForeground(getModuleTableModel().translateCell(cell));
      }

      public BBrush getSelectionForeground(Cell cell)
      {
         // Applies the same requirement colours to selected cells, so they stay visible when a row
         // is highlighted.
         if (cell.column == ModuleStep.MT_COMMENT_COL)
         {
            switch (getModuleTableModel().getRequirementAt(cell.row))
            {
               case REQUIRED_LEXICON:
                  return BColor.chocolate.toBrush();

               case REQUIRED_STATION:
               case REQUIRED_PLATFORM:
               return BColor.red.toBrush();
            }
         }

         return super.getSelectionForeground(getModuleTableModel().translateCell(cell));
      }

      public double getPreferredCellWidth(Cell cell)
      {
         if (cell.column == ModuleStep.MT_PART_NAME_COL)
         {
            // account for check box
            String text = getCellText(cell);
            // Adds 14 pixels to the text width for the checkbox. This matches the 14 pixel text
            // offset in paintCell and the press area in the controller.
            return Theme.table().getCellFont().width(text) + 14;
         }

         return super.getPreferredCellWidth(getModuleTableModel().translateCell(cell));
      }

      public void paintCell(Graphics g, Cell cell)
      {
         if (cell.column == ModuleStep.MT_PART_NAME_COL)
         {
            // get corresponding module row
            ModuleTableModel tblModel = getModuleTableModel();
            ModuleRow row = tblModel.getModuleRow(cell.row);

            // paint cell background
            paintCellBackground(g, cell);

            // paint check box
            double tx = 2;
            double x = tx;
            // Places the 10 pixel box vertically. For a cell height of 20, y = (20-16)/2 + 10 - 5
            // = 7, so the box spans from 7 to 17.
            double y = (cell.height-16)/2 + cell.height/2 - 5;
            double width = 10;
            double height = 10;

            // The box is black only when both the row and the table allow toggling, and gray
            // otherwise, matching the conditions the controller checks before acting on a press.
            if (row.isSelectEnabled() && tblModel.isRowSelectEnabled())
            {
               g.setBrush(BColor.black.toBrush());
            }
            else
            {
               g.setBrush(BColor.gray.toBrush());
            }

            g.strokeRect(x,y,width,height);

            // draw check mark
            if (row.isSelected())
            {
               // The selected mark is an X made of the box's two diagonals, from corner to corner.
               g.strokeLine(x,y,x+width,y+height);
               g.strokeLine(x,y+width,x+width,y);
            }

            // paint text
            if (cell.selected)
            {
               g.setBrush(getSelectionForeground(cell));
            }
            else
            {
               g.setBrush(getForeground(cell));
            }

            String text = getCellText(cell);

            BFont font = Theme.table().getCellFont();

            // 1 = center, 2 = right; otherwise left
            switch (tblModel.getColumnAlignment(cell.column).getOrdinal())
            {
               case 1:
                  // Alignment offsets are computed on the full cell width and then shifted 14
                  // pixels right for the checkbox. For example, right alignment of text 80 wide in
                  // a cell 200 wide gives tx = 118, so the text is drawn at 132.
                  tx = (cell.width - font.width(text))/2;
                  break;
               case 2:
                  tx = cell.width - 2 - font.width(text);
                  break;
            }

            g.setFont(font);
            // The baseline is the font ascent plus 2 from the top of the cell, whatever the cell
            // height.
            g.drawString(text, tx + 14, font.getAscent() + 2);
         }
         else
         {
            super.paintCell(g, cell);
         }
      }

//////////////////////////////////////////////////////////////////////////
//  Members
//////////////////////////////////////////////////////////////////////////

      private final ModuleStep moduleStep;
   }

//////////////////////////////////////////////////////////////////////////
//  ModuleTableModel (used by ModuleStep class)
//////////////////////////////////////////////////////////////////////////

   /*package-protected*/ static class ModuleTableModel extends InstallerTableModel implements AsyncGroup.AsyncGroupMember
   {
      ModuleTableModel(ModuleStep step)
      {
         // Row selection starts enabled. startActive and stopActive toggle it while the async
         // group is busy, and both the controller and the renderer read it.
         this.moduleStep = step;

         // start row selection enabled
         this.isRowSelectEnabled = true;
      }

//////////////////////////////////////////////////////////////////////////
// Operations
//////////////////////////////////////////////////////////////////////////

      public void init(BDaemonSession session, DaemonSessionTaskListener taskListener, boolean force)
         throws AuthenticationException
      {
         // cache solution
         this.scenario = moduleStep.wizardModel.initialScenario;
         // The listener is kept for the controller, which passes it to solve when the user toggles
         // a row.
         this.taskListener = taskListener;

         try
         {
            // Solves InstallScenario.upgradeOutOfDate for the initial scenario against the local
            // registry and stores the result in oodScenario. AuthenticationException, the declared
            // checked exception, passes through unchanged, and other checked exceptions are
            // wrapped.
            this.oodScenario = InstallScenario.upgradeOutOfDate(scenario, LocalInstallableRegistry.getInstance()).solve();
         }
         catch (AuthenticationException ex)
         {
            throw ex;
         }
         catch (RuntimeException ex)
         {
            throw ex;
         }
         catch (Exception ex)
         {
            throw new BajaRuntimeException(ex);
         }

         // force is passed on unchanged. ModuleStep.initStep passes false here, while
         // resetScenario always forces a rebuild.
         rebuild(force);
      }

      public BModuleContent getTargetModuleContent()
      {
         return moduleStep.wizardModel.moduleContent;
      }

      /**
       * After the base refresh, enables the out-of-date upgrade only when at least one row is
       * earlier, different or earlier-commission, stopping at the first such row. It then rewrites
       * the size labels from the commit delta.
       */
      public void updateTable(boolean force)
      {
         super.updateTable(force);

         if (moduleStep.upgradeOODCommand != null)
         {
            // enable out of date upgrade
            boolean upOODEnabled = false;

            for (int i = 0; i < moduleStep.tableModel.getRowCount(); i++)
            {
               int status = moduleStep.tableModel.getStatusAt(i);

               if (status == InstallerTableModel.STATUS_EARLIER ||
                  status == InstallerTableModel.STATUS_DIFFERENT ||
                  status == InstallerTableModel.STATUS_EARLIER_COMMISSION)
               {
                  upOODEnabled = true;

                  break;
               }
            }

            moduleStep.upgradeOODCommand.setEnabled(upOODEnabled);
         }

         // update size labels
         if (moduleStep.spaceDeltaLabel != null)
         {
            // Converts the commit size delta from bytes to kilobytes by integer division and
            // subtracts it from the free space read in initStep, and both values are shown with
            // kbFormat. For example, a delta of 2048000 gives 2000, and free space of 500000 then
            // shows 498000 after commit. A negative delta raises the after value.
            long targetSizeDelta = (int)(getSizeDeltaOnCommit() / 1024L);

            moduleStep.spaceDeltaLabel.setText(DaemonFileUtil.kbFormat.format(targetSizeDelta));

            if (moduleStep.afterSpaceLabel != null)
            {
               long afterSpace = moduleStep.currentFreeSpace - targetSizeDelta;

               moduleStep.afterSpaceLabel.setText(DaemonFileUtil.kbFormat.format(afterSpace));
            }
         }
      }

      public void resetScenario()
      {
         // Works like init but keeps the current task listener and always forces a rebuild.
         // initScenario calls it after every new analysis, so the table drops any earlier toggles.
         this.scenario = moduleStep.wizardModel.initialScenario;

         try
         {
            this.oodScenario = InstallScenario.upgradeOutOfDate(scenario, LocalInstallableRegistry.getInstance()).solve();
         }
         catch (AuthenticationException ex)
         {
            throw ex;
         }
         catch (RuntimeException ex)
         {
            throw ex;
         }
         catch (Exception ex)
         {
            throw new BajaRuntimeException(ex);
         }

         this.rebuild(true);
      }

//////////////////////////////////////////////////////////////////////////
// Table model overrides
//////////////////////////////////////////////////////////////////////////

      protected void updateValues(boolean force)
      {
         // Without an initial scenario there are no requirement reasons to assign, and the base
         // refresh is skipped as well.
         if (moduleStep.wizardModel.initialScenario == null)
         {
            return;
         }

         BInstallable[] installSet = moduleStep.wizardModel.initialScenario.getToInstall();
         TreeSet outstanding = new TreeSet(moduleStep.lexiconModules);

         // Each module in the initial install set gets one reason, checked in this order:
         // platform, station, missing from the module content, then requested lexicon. A lexicon
         // match is removed from a copy of lexiconModules, so after the loop the copy holds only
         // requested lexicon modules that the install set does not contain. Any other module with none of
         // these reasons stops the rebuild with IllegalStateException.
         for (int i=0; i<installSet.length; i++)
         {
            PartSpec ps = installSet[i].getPartSpec();

            // Only module parts are classified, and other part types in the install set keep their
            // requirement.
            if (ps.getPartType().equals(BModulePart.TYPE.getTypeSpec()))
            {
               if (moduleStep.analysisResults.isPlatformModule(ps.getPartName()))
               {
                  ((ModuleRow)getRow(ps)).requirement = ModuleStep.REQUIRED_PLATFORM;
               }
               else if (moduleStep.analysisResults.isStationModule(ps.getPartName()))
               {
                  ((ModuleRow)getRow(ps)).requirement = ModuleStep.REQUIRED_STATION;
               }
               else if (moduleStep.analysisResults.isMissing(ps.getPartName()))
               {
                  ((ModuleRow)getRow(ps)).requirement = ModuleStep.REQUIRED_MODULECONTENT;
               }
               else if (outstanding.contains(installSet[i]))
               {
                  // Removing the match means a requested lexicon module that the analysis already
                  // installs keeps requirement 0. Only requested lexicon modules outside the
                  // install set are marked REQUIRED_LEXICON below.
                  outstanding.remove(installSet[i]);
               }
               else
               {
                  // This stops the whole refresh. It depends on analysisResults and lexiconModules
                  // coming from the same analysis that produced initialScenario, and initScenario
                  // sets all three together.
                  throw new IllegalStateException(ps + " is installed in initial scenario, but reason is unknown");
               }
            }
         }

         // indicate any outstanding lexicon modules
         for (BInstallable inst : (TreeSet<BInstallable>)outstanding)
         {
            ((ModuleRow)getRow(inst.getPartSpec())).requirement = ModuleStep.REQUIRED_LEXICON;
         }

         // The base refresh runs after the requirement codes are written, so it sees the updated
         // rows.
         super.updateValues(force);
      }

//////////////////////////////////////////////////////////////////////////
// InstallerTableModel overrides
//////////////////////////////////////////////////////////////////////////

      public ModuleRow getModuleRow(int row)
      {
         // Every row this model creates comes from makeRow, so the cast holds for valid indexes.
         return (ModuleRow)getRow(row);
      }

      public int getRequirementAt(int row)
      {
         return getModuleRow(row).getRequirement();
      }

      protected InstallerTableRow makeRow()
      {
         // ModuleRow is an inner class of ModuleStep, so the static model creates it through its
         // step reference.
         return moduleStep.new ModuleRow(this);
      }

      public int getColumnCount()
      {
         return 4; // part name, version, available, comment
      }

      public void sortByColumn(int col, boolean sortOrder)
      {
         // Sorting maps the visible column through translateColumn before the base sort.
         super.sortByColumn(translateColumn(col), sortOrder);
      }

      public TableCellRenderer.Cell translateCell(TableCellRenderer.Cell cell)
      {
         // Copies the cell with its column mapped through translateColumn, so the base renderer
         // sees base model indexes and the caller's cell is left unchanged.
         TableCellRenderer.Cell translatedCell = new TableCellRenderer.Cell();
         translatedCell.row = cell.row;
         translatedCell.column = translateColumn(cell.column);
         translatedCell.value = cell.value;
         translatedCell.width = cell.width;
         translatedCell.height = cell.height;
         translatedCell.selected = cell.selected;

         return translatedCell;
      }

      public int translateColumn(int col)
      {
         // The four visible columns map one to one onto the base model's first four, and any other
         // index throws ArrayIndexOutOfBoundsException.
         switch (col)
         {
            case 0:
               return 0;
            case 1:
               return 1;
            case 2:
               return 2;
            case 3:
               return 3;
            default:
               throw new ArrayIndexOutOfBoundsException();
         }
      }

      public String getColumnName(int col)
      {
         switch (col)
         {
            case 0:
               return lex.getText("CommissioningWizard.moduleTable.column.partName");
            case 1:
               return lex.getText("SoftwareManager.column.currentVersion");
            case 2:
               return lex.getText("SoftwareManager.column.availableVersion");
            case 3:
               // The comment column has an empty header.
               return "";
            default:
               throw new ArrayIndexOutOfBoundsException();
         }
      }

      public Object getValueAt(int row, int col)
      {
         return super.getValueAt(row,translateColumn(col));
      }

      public BImage getCellIcon(int row, int col)
      {
         // This table shows no cell icons. The name column shows the painted checkbox instead.
         return null;
      }

//////////////////////////////////////////////////////////////////////////
//  AsyncGroup.AsyncGroupMember implementation
//////////////////////////////////////////////////////////////////////////

      public synchronized void startActive()
      {
         // disable row selection while active
         isRowSelectEnabled = false;
      }

      /**
       * Runs when the group's work ends, and the controller and the renderer then treat rows as
       * toggleable again.
       */
      public synchronized void stopActive()
      {
         // enable row selection again
         isRowSelectEnabled = true;
      }

      /**
       * Synchronized together with startActive and stopActive, so a reader sees the latest value
       * written by either of them, from whichever thread calls them.
       */
      public synchronized boolean isRowSelectEnabled()
      {
         return isRowSelectEnabled;
      }

      public void setAsyncGroup(AsyncGroup asyncGroup)
      {
         this.asyncGroup = asyncGroup;
      }

      public AsyncGroup getAsyncGroup()
      {
         return asyncGroup;
      }

//////////////////////////////////////////////////////////////////////////
//
//////////////////////////////////////////////////////////////////////////

      private final ModuleStep moduleStep;
      private AsyncGroup asyncGroup;
      private boolean isRowSelectEnabled;
   }

//////////////////////////////////////////////////////////////////////////
//  ModuleRow
//////////////////////////////////////////////////////////////////////////

   class ModuleRow extends InstallerTableRow
   {
      public ModuleRow(ModuleTableModel model)
      {
         // Adds a requirement code to the base installer row, and ModuleTableModel.updateValues
         // writes that code directly into the field.
         super(model);
      }

//////////////////////////////////////////////////////////////////////////
//  InstallerTableRow
//////////////////////////////////////////////////////////////////////////

      public String getComment()
      {
         // Required rows show a message for their requirement type with the installable's version.
         // An unrequired row that will not change and is earlier, or not installed, for
         // commissioning gets a core-required note. All other rows use the base comment.
         switch (getRequirement())
         {
            case REQUIRED_LEXICON:
               return lex.getText("CommissioningWizard.moduleTable.requiredLexicon",
                  new Object[]{getInstallable().getVersion()});
            case REQUIRED_STATION:
               return lex.getText("CommissioningWizard.moduleTable.requiredStation",
                  new Object[]{getInstallable().getVersion()});
            case REQUIRED_PLATFORM:
               return lex.getText("CommissioningWizard.moduleTable.requiredPlatform",
                  new Object[]{getInstallable().getVersion()});
            case REQUIRED_MODULECONTENT:
               return lex.getText("CommissioningWizard.moduleTable.requiredModuleContent",
                  new Object[]{getInstallable().getVersion()});
            default:
               // module without install change that is out of date or missing
               if ((getInstallStatus() == BPartInstallStatus.noChange || getInstallStatus() == BPartInstallStatus.notFound) &&
                  (getStatus() == InstallerTableModel.STATUS_EARLIER_COMMISSION || getStatus() == InstallerTableModel.STATUS_NOT_INSTALLED_COMMISSION))
               {
                  // Both inner checks repeat the outer status test, so exactly one of them
                  // returns.
                  if (getStatus() == InstallerTableModel.STATUS_EARLIER_COMMISSION)
                  {
                     return BDaemonSessionView.lexicon.getText("CommissioningWizard.moduleTable.coreRequiredOod");
                  }
                  else if (getStatus() == InstallerTableModel.STATUS_NOT_INSTALLED_COMMISSION)
                  {
                     return BDaemonSessionView.lexicon.getText("CommissioningWizard.moduleTable.coreRequiredMissing");
                  }
               }
         }

         return super.getComment();
      }

      public void setInstallable(BInstallable installable)
      {
         super.setInstallable(installable);
      }

      public void setCurrentPart(BPart currentPart)
      {
         super.setCurrentPart(currentPart);
      }

      // indicate type of requirement (if module is required)
      public int getRequirement()
      {
         // Returns 0 unless ModuleTableModel.updateValues set a requirement code.
         return requirement;
      }

//////////////////////////////////////////////////////////////////////////
//  Operations
//////////////////////////////////////////////////////////////////////////

      public int compareComment(InstallerTableRow rhsRow)
      {
         // Higher codes sort first: module content 4, platform 3, station 2, lexicon 1 and
         // unrequired 0. Equal codes fall back to the base comment order. For example, a platform
         // row compared with a lexicon row returns -1.
         ModuleRow module = (ModuleRow)rhsRow;

         // order by requirement, highest first
         if (getRequirement() < module.getRequirement()) return 1;
         if (getRequirement() > module.getRequirement()) return -1;

         return super.compareComment(rhsRow);
      }

      public boolean isSelectEnabled()
      {
         // Only unrequired and lexicon rows, codes 0 and 1, can be toggled. Station, platform and
         // module-content requirements stay fixed.
         return getRequirement() <= REQUIRED_LEXICON;
      }

      public boolean isSelected()
      {
         // A row is selected when the scenario changes this module, meaning any install status
         // other than noChange and notFound.
         return (getInstallStatus() != BPartInstallStatus.noChange &&
            getInstallStatus() != BPartInstallStatus.notFound);
      }

//////////////////////////////////////////////////////////////////////////
//
//////////////////////////////////////////////////////////////////////////

      // requirement type of the module, 0 if not required
      private int requirement = 0;
   }

//////////////////////////////////////////////////////////////////////////
// UnavailableModuleStep
//////////////////////////////////////////////////////////////////////////

   private static class UnavailableModuleStep extends CommissioningWizardStep
   {
      public UnavailableModuleStep(ModuleStep step, CommissioningWizardModel model)
      {
         super(model);
         // Reads the module step's analysis and has no analysis of its own.
         moduleStep = step;
      }

      public String getSectionName()
      {
         return "module";
      }

      public int getMode()
      {
         // Returns a fixed mode of 1, unlike the 0 or 3 that ModuleStep switches between.
         return 1;
      }

      public String getStepName()
      {
         return "unavailableModules";
      }

      public void enter()
      {
         initStep();
      }

      public boolean exit(int direction)
      {
         // Never blocks navigation away from this step.
         return true;
      }

      public boolean isSkipped()
      {
         // Relies on ModuleStep having already built analysisResults through its enter or
         // isSkipped. The step is skipped when the initial scenario can commit, which is the
         // opposite of ModuleStep's rule.
         initStep();
         return wizardModel.initialScenario.canCommit();
      }

      private void initStep()
      {
         // When nothing is unavailable, the content set earlier is kept and no pane is built.
         if (!moduleStep.analysisResults.anyUnvailable())
         {
            return;
         }

         BIndentPane par = new BIndentPane();
         par.add(getLexiconText("CommissioningWizard.unavailableModules.header"));
         par.indent();

         boolean showNotLicensedNote = false;

         // indicate unsatisfied dependencies
         UnmeetableDependency[] unmet = moduleStep.analysisResults.getSolution().getUnmeetableDependencies();
         for (int i = 0; i < unmet.length; i++)
         {
            String depText = unmet[i].toString();

            // A filter-rejected dependency gets an asterisk, which the unlicensed note below
            // explains.
            if (unmet[i].failedFilter != null)
            {
               depText = depText + " *";
               showNotLicensedNote = true;
            }

            par.add(new BLabel(unmet[i].getIcon(), depText));
         }

         par.unindent();

         // The unlicensed note is split into three lexicon texts around a button that runs
         // LicenseCommand, which leaves the module step for the license step.
         if (showNotLicensedNote)
         {
            par.add(new BBox(0, 3));
            par.add(getLexiconText("CommissioningWizard.unavailableModules.unlicensed.part1"));

            BFlowPane licenseHolder = new BFlowPane(BHalign.left);
            licenseHolder.add(null, new BLabel(lex.getText("CommissioningWizard.unavailableModules.unlicensed.part2")));

            BButton licensePageButton = new BButton(new LicenseCommand(moduleStep), true, false);
            licensePageButton.setFont(Theme.widget().getTextFont());
            licensePageButton.setPadding(BInsets.make(3.0, 6.0, 3.0, 6.0));

            licenseHolder.add(null, licensePageButton);
            licenseHolder.add(null, new BLabel(lex.getText("CommissioningWizard.unavailableModules.unlicensed.part3")));

            par.add(licenseHolder);
         }

         // create scroll pane
         BScrollPane sp = new BScrollPane(
            new BBorderPane(par,
               4, 4, 4, 4));

         sp.setViewportBackground(Theme.scrollPane().getControlBackground());
         sp.setBorderPolicy(BScrollBarPolicy.asNeeded);
         // Replaces the step content on every call, so the list reflects the latest analysis.
         setContent(sp);
      }

      private final ModuleStep moduleStep;
   }

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

   public static final int MT_PART_NAME_COL  = 0;
   /**
    * Visible column indexes of the module table. The controller, the renderer and translateColumn
    * use them, and the first and last are the name and comment columns.
    */
   public static final int MT_CURRENT_VER_COL = 1;
   public static final int MT_AVAIL_VER_COL  = 2;
   public static final int MT_COMMENT_COL = 3;

   // module requirement types
   public static final int REQUIRED_PLATFORM      = 3;
   /**
    * Requirement codes set the sort order in compareComment and the toggle rule in
    * isSelectEnabled. Only codes up to REQUIRED_LEXICON, 1, can be changed by the user, and 0
    * means not required.
    */
   public static final int REQUIRED_STATION       = 2;
   public static final int REQUIRED_MODULECONTENT = 4;
   public static final int REQUIRED_LEXICON       = 1;

//////////////////////////////////////////////////////////////////////////
// Members
//////////////////////////////////////////////////////////////////////////

   private TreeSet lexiconModules;

   /**
    * Identity cache keys for initScenario. A rebuild happens whenever the wizard model holds a
    * different object.
    */
   private BDirectory lastStationDir = null;
   private BModuleContent lastModuleContent = null;
   /**
    * Result of the last dependency analysis, shared with ModuleTableModel for requirement reasons
    * and with UnavailableModuleStep for unmet dependencies. It is null until the first analysis.
    */
   private DependencyUtil.AnalysisResults analysisResults = null;

   private BTable table;
   /**
    * Shared with the commands, the controller and the renderer, and created once in the
    * constructor.
    */
   private ModuleTableModel tableModel;

   private UpgradeOutOfDateCommand upgradeOODCommand;
   private ResetCommand resetCommand;

   /**
    * Free space of the remote modules directory, read in initStep. updateTable subtracts the
    * commit delta from it to fill afterSpaceLabel.
    */
   private long currentFreeSpace;
   private BLabel currentSpaceLabel;
   private BLabel spaceDeltaLabel;
   private BLabel afterSpaceLabel;

   private AsyncGroup asyncGroup;
   /**
    * True between this step's startActive and stopActive, and read by getMode.
    */
   private boolean asyncGroupActive = false;

   private static Log log = Log.getLog("platDaemon");

   /**
    * Filled lazily by initScenario through loadClass and then reused for every later analysis.
    */
   static Class directoryClass;
}
