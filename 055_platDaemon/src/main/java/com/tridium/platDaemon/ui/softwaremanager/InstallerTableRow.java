package com.tridium.platDaemon.ui.softwaremanager;

import java.util.HashMap;
import java.util.Map;

import com.tridium.install.BDependency;
import com.tridium.install.BPartInstallStatus;
import com.tridium.install.BVersion;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import com.tridium.platDaemon.ui.BDaemonSessionView;

import javax.baja.nre.util.Array;

/**
 * InstallerTableRow is one part in the software manager's table: the version installed on the
 * platform, the versions this machine has to install, what the install scenario does with it,
 * and the parts it depends on and that depend on it.
 */
public class InstallerTableRow
{
  public InstallerTableRow(InstallerTableModel model) { this.model = model; }

  public InstallerTableModel getModel() { return model; }

////////////////////////////////////////////////////////////////
// Parts
////////////////////////////////////////////////////////////////

  /** The part installed on the platform, or null. */
  public BPart getCurrentPart() { return currentPart; }
  public void setCurrentPart(BPart part) { currentPart = part; }

  /**
   * The installable of the row: the one the scenario installs, else the latest this machine
   * has; null where there is none.
   */
  public BInstallable getInstallable()
  {
    // A version chosen in the scenario wins over the latest one this machine has.
    BInstallable inScenario = scenarioInstallable();
    return inScenario != null ? inScenario : installable;
  }

  public void setInstallable(BInstallable installable) { this.installable = installable; }

  /** The latest installable this machine has of the part (kept apart from the one chosen). */
  public void setLatestAvailableInstallable(BInstallable latest)
  {
    // Keeps the higher version. An equal one leaves the current installable in place. The argument
    // must not be null.
    if (installable == null || latest.getVersion().compareTo(installable.getVersion()) > 0) installable = latest;
  }

  public BPart getInstallablePart() { return getInstallable() == null ? null : getInstallable().getPart(); }

  /** The part of the higher version of the installed one and the installable one. */
  public BPart getHighestVersionedPart()
  {
    BPart i = getInstallablePart();
    if (currentPart == null) return i;
    if (i == null) return currentPart;
    // On equal versions the installed part is returned.
    return i.getVersion().compareTo(currentPart.getVersion()) > 0 ? i : currentPart;
  }

  public String getPartName()
  {
    return currentPart != null ? currentPart.getPartName() : getInstallable() != null ? getInstallable().getInstallableName() : null;
  }

  public String getInstallableName() { return getPartName(); }

  public BVersion getCurrentVersion() { return currentPart == null ? null : currentPart.getVersion(); }

  /**
   * Reads the field, not the scenario, so a version chosen in the scenario does not change this
   * value.
   */
  public BVersion getHighestInstallableVersion() { return installable == null ? null : installable.getVersion(); }

  public boolean isModule()
  {
    return currentPart instanceof BModulePart || getInstallable() instanceof BModuleInstallable;
  }

  /** The kind of the part: its type's name ("ModulePart"). */
  public String getType()
  {
    BPart p = getHighestVersionedPart();
    return p == null ? "" : p.getType().getTypeName();
  }

////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

  /** The installable of this part that the scenario installs, or null. */
  private BInstallable scenarioInstallable()
  {
    InstallScenario s = model.getScenario();
    if (s == null) return null;
    // Looked up by name. With no name, nothing in the scenario matches and null is returned.
    String name = currentPart != null ? currentPart.getPartName() : installable != null ? installable.getInstallableName() : null;
    BInstallable[] toInstall = s.getToInstall();
    // The first installable of the name wins.
    for (int i=0; i<toInstall.length; ++i) if (toInstall[i].getInstallableName().equals(name)) return toInstall[i];
    return null;
  }

  /** What the scenario does with the part. */
  public BPartInstallStatus getInstallStatus()
  {
    InstallScenario s = model.getScenario();
    String name = getPartName();
    if (s != null && name != null)
    {
      String[] un = s.getModulesToUninstall();
      // An uninstall is checked first, so it wins over anything the scenario installs of the part.
      for (int i=0; i<un.length; ++i) if (un[i].equals(name)) return BPartInstallStatus.uninstall;
    }
    BInstallable inst = scenarioInstallable();
    if (inst != null)
    {
      if (currentPart == null) return BPartInstallStatus.install;
      int c = inst.getVersion().compareTo(currentPart.getVersion());
      // Reinstalling the same version counts as an install.
      return c > 0 ? BPartInstallStatus.upgrade : c < 0 ? BPartInstallStatus.downgrade : BPartInstallStatus.install;
    }
    // Neither installed nor available here.
    if (currentPart == null && installable == null) return BPartInstallStatus.notFound;
    return BPartInstallStatus.noChange;
  }

  /**
   * How the installed part stands to what this machine has (InstallerTableModel.STATUS_...):
   * a later version available, the same, an earlier one, not installed, or none here.
   */
  public int getStatus()
  {
    // Without an installed part, the result only tells whether this machine has the part.
    if (currentPart == null) return installable == null ? InstallerTableModel.STATUS_NONE : InstallerTableModel.STATUS_NOT_INSTALLED;
    if (installable == null) return InstallerTableModel.STATUS_NO_LOCAL;
    switch (currentPart.getVersion().checkVersionRequirement(installable.getVersion()))
    {
      case BVersion.NEWER: return InstallerTableModel.STATUS_EARLIER;  // the available one is newer
      case BVersion.SAME: return InstallerTableModel.STATUS_SAME;
      // The installed version is the newer one.
      case BVersion.OLDER: return InstallerTableModel.STATUS_LATER;
      // Versions that cannot be ordered against each other.
      default: return InstallerTableModel.STATUS_DIFFERENT;
    }
  }

  /** What the row says of the part: what the scenario does with it, else its status. */
  public String getComment()
  {
    BPartInstallStatus s = getInstallStatus();
    // The version shown is the one the scenario installs, and the installed one when it installs
    // none.
    if (s != BPartInstallStatus.noChange && s != BPartInstallStatus.notFound)
      return BDaemonSessionView.lexicon.getText("SoftwareManager.installStatus." + s.getTag(), new Object[] { getInstallable() != null ? getInstallable().getVersion() : getCurrentVersion() });
    // The lexicon key ends in the numeric status, e.g. SoftwareManager.status.3.
    return BDaemonSessionView.lexicon.getText("SoftwareManager.status." + getStatus(),
      new Object[] { getHighestInstallableVersion() == null ? "" : getHighestInstallableVersion().toString() });
  }

  /** Orders rows by what is done with them, then by status, then by name. */
  public int compareComment(InstallerTableRow that)
  {
    // Higher install status ordinals sort first; within a status, lower status numbers sort first.
    int c = that.getInstallStatus().getOrdinal() - getInstallStatus().getOrdinal();
    if (c == 0) c = getStatus() - that.getStatus();
    // Rows where either name is null tie here.
    if (c == 0 && getPartName() != null && that.getPartName() != null) c = getPartName().compareTo(that.getPartName());
    return c;
  }

  /** The bytes committing the row adds to the platform (the installable's, less the installed file's where known). */
  public long getSizeDeltaOnCommit()
  {
    BInstallable inst = scenarioInstallable();
    // Zero when the scenario installs nothing of the part.
    return inst == null ? 0 : inst.getInstallableFileSize();
  }

  /**
   * A row counts as selected exactly when the scenario installs its part.
   */
  public boolean isSelected() { return scenarioInstallable() != null; }

  public boolean isSelectEnabled() { return true; }

  /** Called when the row's parts or the scenario changed. */
  public void updateRow() {}

////////////////////////////////////////////////////////////////
// Dependencies
////////////////////////////////////////////////////////////////

  public Array getForwardDeps() { return forwardDeps; }
  public void setForwardDeps(Array deps) { forwardDeps = deps; }

  /** Records that the part of the row depends on this one. */
  public void addReverseDep(InstallerTableRow dependent, BDependency dep) { reverseDeps.put(dependent.getPartName(), dep); }

  /** The dependencies on this part, by the name of the part that has each. */
  public Map getReverseDeps() { return reverseDeps; }

  /** The names of the parts that depend on this one. */
  public Array getDependentParts() { return new Array(reverseDeps.keySet()); }

  private final InstallerTableModel model;
  private BPart currentPart;
  private BInstallable installable;
  private Array forwardDeps = new Array(BDependency.class);
  /**
   * Part name to the dependency that part has on this one.
   */
  private final Map reverseDeps = new HashMap();
}
