package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.install.BVersion;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BFileInstallable;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platDaemon.ui.stationtransfer.BStationContentEnum;
import com.tridium.platform.daemon.BStationSurrogate;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.util.Array;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;

/**
 * ReviewStep is the last page of the commissioning wizard: it puts together what finishing
 * does (the software of the distribution or module steps, with the files of the station to
 * copy to the host's stations folder) and lists it.
 */
public class ReviewStep
  extends CommissioningWizardStep
{
  public ReviewStep(CommissioningWizardModel model) { super(model); }

  public String getSectionName() { return "review"; }

  public String getStepName() { return "review"; }

  public void enter()
  {
    try
    {
      InstallScenario s = wizardModel.distSolution != null ? wizardModel.distSolution : wizardModel.moduleScenario;
      if (s == null)
        s = new InstallScenario(wizardModel.getPlatform(), wizardModel.sessionTaskHandler, null, null, null, LocalInstallableRegistry.getInstance());
      BInstallable[] station = stationFiles();
      if (station.length > 0) s = s.solve(wizardModel.sessionTaskHandler, null, null, station, LocalInstallableRegistry.getInstance());
      wizardModel.solution = s;
      wizardModel.noChanges = !s.hasChanges() && wizardModel.stationsToDelete.size() == 0 && !wizardModel.syncLocalTime
        && wizardModel.skipSystemPassword && !wizardModel.authChanged && !wizardModel.updateTcpIpSettings && !wizardModel.moduleContentChanged;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }

    BGridPane p = new BGridPane(1);
    p.setColumnAlign(BHalign.left);
    if (wizardModel.noChanges) p.add(null, new BLabel(lex.getText("CommissioningWizard.review.noChanges"), BHalign.left));
    BInstallable[] toInstall = wizardModel.solution.getToInstall();
    for (int i=0; i<toInstall.length; ++i)
    {
      if (toInstall[i] instanceof BFileInstallable) continue;
      p.add(null, new BLabel(lex.getText("CommissioningWizard.review.install", new Object[] { BVersion.formatNameVersion(toInstall[i].getInstallableName(), toInstall[i].getVersion(), null) }), BHalign.left));
    }
    String[] un = wizardModel.solution.getModulesToUninstall();
    for (int i=0; i<un.length; ++i) p.add(null, new BLabel(lex.getText("CommissioningWizard.review.uninstall", new Object[] { un[i] }), BHalign.left));
    if (wizardModel.stationDir != null && wizardModel.targetStationName != null && !wizardModel.skipStation)
      p.add(null, new BLabel(lex.getText("CommissioningWizard.review.station", new Object[] { wizardModel.stationDir.getFileName(), wizardModel.targetStationName }), BHalign.left));
    for (int i=0; i<wizardModel.stationsToDelete.size(); ++i)
      p.add(null, new BLabel(lex.getText("CommissioningWizard.review.deleteStation", new Object[] { ((BStationSurrogate)wizardModel.stationsToDelete.get(i)).getStationName() }), BHalign.left));
    if (wizardModel.syncLocalTime) p.add(null, new BLabel(lex.getText("CommissioningWizard.review.time"), BHalign.left));
    setContent(new BScrollPane(p));
  }

  /**
   * The files of the station to copy, as installables into !stations/&lt;target name&gt;: its
   * database only, the folders checked, or all its files, less the excluded ones.
   */
  private BInstallable[] stationFiles()
  {
    Array acc = new Array(BInstallable.class);
    if (wizardModel.skipStation || wizardModel.stationDir == null || wizardModel.targetStationName == null) return (BInstallable[])acc.trim();
    FilePath to = new FilePath("!stations/" + wizardModel.targetStationName);
    if (wizardModel.stationContent == BStationContentEnum.configOnly)
    {
      BIFile bog = wizardModel.stationDir.getFileSpace().findFile(wizardModel.stationDir.getFilePath().merge("config.bog"));
      if (bog != null) acc.add(new BFileInstallable(bog, to));
    }
    else
    {
      BDirectory[] checked = wizardModel.stationContent == BStationContentEnum.selectedDirectories && wizardModel.directoryTreeModel != null
        ? wizardModel.directoryTreeModel.getCheckedDirectories() : null;
      collect(wizardModel.stationDir, to, checked, acc);
    }
    return (BInstallable[])acc.trim();
  }

  private void collect(BDirectory dir, FilePath to, BDirectory[] checked, Array acc)
  {
    BIFile[] files = dir.listFiles();
    for (int i=0; i<files.length; ++i)
    {
      if (excluded(files[i])) continue;
      if (files[i].isDirectory())
      {
        if (checked == null || contains(checked, (BDirectory)files[i])) collect((BDirectory)files[i], to.merge(files[i].getFileName()), checked, acc);
      }
      else acc.add(new BFileInstallable(files[i], to));
    }
  }

  private boolean excluded(BIFile f)
  {
    javax.baja.util.PatternFilter[] p = f.isDirectory() ? directoryExcludePatterns : fileExcludePatterns;
    for (int i=0; i<p.length; ++i) if (p[i].accept(f.getFileName())) return true;
    return false;
  }

  private static boolean contains(BDirectory[] dirs, BDirectory d)
  {
    for (int i=0; i<dirs.length; ++i) if (dirs[i].getFilePath().equals(d.getFilePath())) return true;
    return false;
  }
}
