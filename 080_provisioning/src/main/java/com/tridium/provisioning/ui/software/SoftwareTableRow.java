package com.tridium.provisioning.ui.software;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BModuleStatus;
import com.tridium.install.part.BPart;
import com.tridium.platform.ui.util.SortableTableUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.gx.BImage;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.nre.util.TextUtil;

/**
 * Represents a Row in a SoftwareTableModel.
 *
 */
public class SoftwareTableRow
  implements SortableTableUtil.SortableRow
{
  public SoftwareTableRow(SoftwareTableModel senderModel)
  {
    this.model = senderModel;
  }

  /**
   * Defaults comparison on the comment column.
   */
  public int compareComment(SoftwareTableRow rhs)
  {
    // Lower rank sorts first, so bad parts come first, then out-of-date, not-installed, action,
    // up-to-date and none. The comment text only breaks ties within a rank.
    int lhsRank = getStatusRank(getStatus());
    int rhsRank = getStatusRank(rhs.getStatus());
    if (lhsRank < rhsRank)
      return -1;
    else if (lhsRank > rhsRank)
      return 1;

    return TextUtil.toLowerCase(getComment()).compareTo(TextUtil.toLowerCase(rhs.getComment()));
  }

  public Object getRowId()
  {
    return getPartName();
  }

  public int compareToRowForColumn(SortableTableUtil.SortableRow row, int col)
  {
    SoftwareTableRow rhs = (SoftwareTableRow) row;

    switch (col)
    {
      case NAME_COL:
        return TextUtil.toLowerCase(getPartName()).compareTo(TextUtil.toLowerCase(rhs.getPartName()));
      case TYPE_COL:
        return TextUtil.toLowerCase(getType()).compareTo(TextUtil.toLowerCase(rhs.getType()));
      // Rows with no installed part sort before those with one. The version comparison below
      // assumes every non-null part has a version.
      case CURRENT_VER_COL:
        // Show nulls at the top by going through the possible combinations
        if (getCurrentPart() == null)
          if (rhs.getCurrentPart() == null)
            return 0;
          else
            return -1;
        else if (rhs.getCurrentPart() == null)
          return 1;

        // Ok we have two valid parts with valid versions
        return getCurrentPart().getVersion().compareTo(rhs.getCurrentPart().getVersion());
      case AVAIL_VER_COL:
        // Show nulls at the top by going through the possible combinations
        if (getInstallable() == null)
          if (rhs.getInstallable() == null)
            return 0;
          else
            return -1;
        else if (rhs.getInstallable() == null)
          return 1;

        // Ok we have two valid installables with valid versions
        return getInstallable().getVersion().compareTo(rhs.getInstallable().getVersion());
      case COMMENT_COL:
        return compareComment(rhs);
      // Unlike the version columns, rows without a file name sort last.
      case FILE_NAME_COL:
        // Show nulls at the bottom
        if (getInstallableName() == null)
          if (rhs.getInstallableName() == null)
            return 0;
          else
            return 1;
        else if (rhs.getInstallableName() == null)
          return -1;

		// Ok we have two non-null file names
		return TextUtil.toLowerCase(getInstallableName()).compareTo(TextUtil.toLowerCase(rhs.getInstallableName()));
    }

    // Any column number outside NAME_COL..COMMENT_COL is rejected.
    throw new ArrayIndexOutOfBoundsException();
  }

  public int getAction()
  {
    return action;
  }

  public static String statusToComment(int status)
  {
    switch (status)
    {
      case STATUS_NONE:
        return "";
      case STATUS_EARLIER:
      case STATUS_DIFFERENT:
        return req.getText("StationSoftwareView.status.outOfDate");
      case STATUS_SAME:
      case STATUS_LATER:
      case STATUS_EQUIVALENT:
        return req.getText("StationSoftwareView.status.upToDate");
      case STATUS_BAD_INSTALLABLE:
        return req.getText("StationSoftwareView.status.badInstallable");
      case STATUS_BAD_TARGET:
      case STATUS_BOTH_BAD:
        return req.getText("StationSoftwareView.status.badTarget");
      case STATUS_NO_DETAILS:
      case STATUS_NO_LOCAL:
        return req.getText("StationSoftwareView.status.noLocal");
      case STATUS_NOT_INSTALLED:
        return req.getText("StationSoftwareView.status.notInstalled");
      default:
        return "";
    }
  }

  public String getComment()
  {
    // From the action find the text.
    switch (getStatus())
    {
      case SoftwareTableRow.STATUS_INSTALL:
        return req.getText("StationSoftwareView.status.install", new Object[] {installable.getVersion()});
      case SoftwareTableRow.STATUS_UNINSTALL:
        return req.getText("StationSoftwareView.status.uninstall", new Object[] {currentPart.getVersion()});
      case SoftwareTableRow.STATUS_UPGRADE:
        return req.getText("StationSoftwareView.status.upgrade", new Object[] {installable.getVersion()});
      case SoftwareTableRow.STATUS_DOWNGRADE:
        return req.getText("StationSoftwareView.status.downgrade", new Object[] {installable.getVersion()});
      case SoftwareTableRow.STATUS_REINSTALL:
        return req.getText("StationSoftwareView.status.reinstall", new Object[] {installable.getVersion()});
      }

    // If the action is none then guess from the status.
    return statusToComment(getStatus());
  }

  public BPart getCurrentPart()
  {
    return currentPart;
  }

  public BImage getPartIcon()
  {
    // Prefers the installed part's icon, then the installable's part, then the installable itself.
    // A row with neither an installed part nor an installable throws here.
    if (getCurrentPart() == null)
      if (getInstallablePart() == null)
        return BImage.make(getInstallable().getIcon());
      else
        return BImage.make(getInstallablePart().getIcon());
    else
      return BImage.make(getCurrentPart().getIcon());
  }

  public BImage getFileIcon()
  {
    return installable == null ? null : BImage.make(installable.getIcon());
  }

  public BVersion getCurrentVersion()
  {
    return currentPart == null ? null : currentPart.getVersion();
  }

  public String getInstallableName()
  {
    return installable == null ? null : installable.getInstallableName();
  }

  public BPart getInstallablePart()
  {
    return installable == null ? null : installable.getPart();
  }

  public long getInstallablePartSize()
  {
    if (installable == null)
    {
      return 0;
    }

    // Long.MIN_VALUE marks the size as not yet computed. setInstallable resets it, so the cached
    // size always belongs to the current installable.
    if (installablePartSize == Long.MIN_VALUE)
    {
      // Module sizes depend on the target platform's module content and line-number stripping, so
      // they come from the filtered part size rather than the raw file size.
      if (installable instanceof BModuleInstallable)
      {
        installablePartSize = ((BModulePart) (getInstallablePart())).getFilteredFileSize(
          model.getTargetPlatform().getModuleContent(),model.getTargetPlatform().getStripLineNumbers());
      }
      else
      {
        installablePartSize = installable.getInstallableFileSize();
      }
    }

    return installablePartSize;
  }

  public BVersion getInstallableVersion()
  {
    return installable == null ? null : installable.getVersion();
  }

  /**
   * At least one of installable and currentPart must be non-null, or this throws. The part name is
   * the row's identity for getRowId, hashCode, toString and the reverse-dependency keys.
   */
  public String getPartName()
  {
    return installable == null ? currentPart.getPartName() : installable.getInstallableName();
  }

  /**
   * The result is the change in space on the target. Install adds the new size, uninstall
   * subtracts the installed file size, and upgrade, downgrade and reinstall give new minus old.
   * When the current part has no installable its size is unknown, and the result is 0.
   */
  public long getSizeDeltaOnCommit()
  {
    // See whether we need to subtract a part.
    BInstallable part;
    if (action == SoftwareTableRow.ACTION_INSTALL)
    {
      return getInstallablePartSize();
    }
    else if (action == SoftwareTableRow.ACTION_UNINSTALL)
    {
      part = currentPart.getInstallable();
      if (part != null)
      {
        return -1L * part.getInstallableFileSize();
      }
    }
    else if (action == SoftwareTableRow.ACTION_UPGRADE ||
      action == SoftwareTableRow.ACTION_DOWNGRADE ||
      action == SoftwareTableRow.ACTION_REINSTALL)
    {
      if (currentPart.getInstallable() == null)
        return 0;
      return getInstallablePartSize() - currentPart.getInstallable().getInstallableFileSize();
    }

    return 0;
  }

  public int getStatus()
  {
    // While an action is set it replaces the computed status. Every ACTION_ value has all of its
    // low eight bits set (ACTION_MASK 255), and every computed status fits in those bits, so the
    // OR yields the action itself. For example, STATUS_EARLIER 8 | ACTION_INSTALL 511 gives 511,
    // which is STATUS_INSTALL. With ACTION_NONE (0) the computed status passes through unchanged.
    return installStatus | action;
  }

  public String getType()
  {
    // An installable with no part has no part type, so its display name stands in for the type.
    if (currentPart == null)
      if (installable.getPart() == null)
        return installable.getDisplayName(null);
      else
        return BPart.getPartTypeShortName(installable.getPart().getType());
    else
      return BPart.getPartTypeShortName(currentPart.getType());
  }

  public int hashCode()
  {
    return getPartName().hashCode();
  }

  public boolean isModule()
  {
    BPart part = currentPart == null ? getInstallablePart() : currentPart;
    return part instanceof BModulePart;
  }

  public void setCurrentPart(BPart part)
  {
    currentPart = part;
    updateRow();
  }

  public void setInstallable(BInstallable bInstallable)
  {
    // Status and cached size are recomputed only when the installable actually changes.
    // setCurrentPart recomputes the status every time.
    if (installable != bInstallable)
    {
      installable = bInstallable;
      installablePartSize = Long.MIN_VALUE;
      updateRow();
    }
  }

  public BInstallable getInstallable()
  {
    return installable;
  }

  public String toString()
  {
    return getPartName();
  }

  public void setForwardDeps(Array deps)
  {
    forwardDeps = deps;
  }

  public Array getForwardDeps()
  {
    return forwardDeps;
  }

  public Array getDependentParts()
  {
    // The element class is looked up once and cached in partClass.
    Array result = new Array(partClass == null ? (partClass = classForName("com.tridium.install.part.BPart")) : partClass);
    Iterator iter = reverseDepsByName.keySet().iterator();
    SoftwareTableRow row;

    while (iter.hasNext())
    {
      // Each key must name a row in the model, or the next line throws. The installable's part is
      // preferred, so dependents show the version about to be installed.
      row = model.getRow((String) iter.next());
      if (row.getInstallablePart() == null)
        result.add(row.getCurrentPart());
      else
        result.add(row.getInstallablePart());
    }

    return result;
  }

  public Map getReverseDeps()
  {
    return reverseDepsByName;
  }

  public void addReverseDep(SoftwareTableRow rdpr, BDependency dep)
  {
    // Keyed by name, so a second dependency from the same row replaces the first.
    reverseDepsByName.put(rdpr.getPartName(), dep);
  }

  public void clearDeps()
  {
    forwardDeps.clear();
    reverseDepsByName.clear();
  }

  /**
   * Set the action being taken for this part.  setAction()
   * parameter is action
   */
  public synchronized void setAction(int newAction)
  {
    action = newAction;
  }

  /**
   * Returns the status for a "part" (the current part) compared to a version requirement,
   * which is described in the "installable".  getStatus()
   * parameter is installable
   * parameter is part
   * returns status
   */
  public static int getStatus(BInstallable installable, BPart part)
  {
    // There is no dependency at all to compare against, so we have either
    // a missing part, or nothing to compare a missing part with.
    if (part == null)
    {
      if (installable == null)
        return STATUS_NONE;
      else
      {
        // A missing part whose module installable is not ok reports a bad installable instead of
        // offering it for install.
        if ((installable instanceof BModuleInstallable) &&
          ((BModulePart) (installable.getPart())).getStatus() != BModuleStatus.ok)
        {
          return STATUS_BAD_INSTALLABLE;
        }
        return STATUS_NOT_INSTALLED;
      }
    }

    // There is an installed version of this part, so we'll either
    // compare it with the available version, or, if no available
    // version or no details available give out on a "No Local" message.
    if (installable == null)
    {
      if (part instanceof BModulePart)
      {
        BModuleStatus status = ((BModulePart) (part)).getStatus();
        // A module with no manifest has no details to compare, an ok module just has no local
        // copy, and any other module status marks the target bad.
        if (status == BModuleStatus.nomanifest)
          return STATUS_NO_DETAILS;
        else if (status == BModuleStatus.ok)
          return SoftwareTableRow.STATUS_NO_LOCAL;
		else
		{
		  return STATUS_BAD_TARGET;
		}
      }
      else
      {
        return SoftwareTableRow.STATUS_NO_LOCAL;
      }
    }

    // Ok, there's an available version, and an installed version,
    // entertain the possibility that BOTH are bad!
    BVersion installedVersion = part.getVersion();
    BVersion availableVersion = installable.getPart().getVersion();

    // Module status is checked before versions, so a broken installable or target is reported even
    // when the versions would match.
    if ((installable instanceof BModuleInstallable) &&
      !((BModulePart) (installable.getPart())).getStatus().equals(BModuleStatus.ok))
    {
      if ((part instanceof BModulePart) && !((BModulePart) (part)).getStatus().equals(BModuleStatus.ok))
      {
        return STATUS_BOTH_BAD;
      }
      else
      {
        return STATUS_BAD_INSTALLABLE;
      }
    }
    else if ((part instanceof BModulePart) && !((BModulePart) (part)).getStatus().equals(BModuleStatus.ok))
    {
      return STATUS_BAD_TARGET;
    }

    // Ok, we've gotten this far, so we have valid installed and
    // available parts, now we must compare versions.

    switch (installedVersion.checkVersionRequirement(availableVersion))
    {
      // For modules whose versions match, build times decide the status when both exist. A newer
      // available build reports earlier, an older one reports later, and an equal or missing time
      // reports same.
      case 2:
        // Check build dates if they exist.
        if (part instanceof BModulePart)
        {
          BModulePart modPart = (BModulePart) part;
          BModulePart instModPart = (BModulePart) installable.getPart();
          if ((modPart.getBuildAbsTime() != null) && (instModPart.getBuildAbsTime() != null))
          {
            int compare = instModPart.getBuildAbsTime().compareTo(modPart.getBuildAbsTime());
            // Installable part is newer
            if (compare > 0)
              return SoftwareTableRow.STATUS_EARLIER;
              // Installable is older
            else if (compare < 0)
              return SoftwareTableRow.STATUS_LATER;
          }
          return SoftwareTableRow.STATUS_SAME;
        }
        else
          return SoftwareTableRow.STATUS_SAME;
      case 4:
        return SoftwareTableRow.STATUS_EARLIER;
      case 8:
        return SoftwareTableRow.STATUS_DIFFERENT;
      case 16:
        return SoftwareTableRow.STATUS_EQUIVALENT;
    }
    // Any result from checkVersionRequirement other than 2, 4, 8 or 16 is reported as later.
    return SoftwareTableRow.STATUS_LATER;
  }

  public void updateRow()
  {
    installStatus = getStatus(installable, currentPart);
  }

  /**
   * Pending actions fall through to the default rank of 3.
   */
  public static int getStatusRank(int status)
  {
    switch (status)
    {
      case STATUS_EARLIER:
      case STATUS_DIFFERENT:
        return 1;
      case STATUS_BOTH_BAD:
      case STATUS_BAD_TARGET:
      case STATUS_BAD_INSTALLABLE:
        return 0;
      case STATUS_LATER:
      case STATUS_SAME:
      case STATUS_EQUIVALENT:
        return 4;
      case STATUS_NOT_INSTALLED:
        return 2;
      case STATUS_NO_LOCAL:
      case STATUS_NO_DETAILS:
      case STATUS_NONE:
        return 5;
      default:
        return 3;
    }
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////
  /**
   * List of forward dependencies of this row.  These tell us which
   * dependencies must be satisfied for this row to be installed.
   */
  private Array forwardDeps = new Array((dependencyClass == null ?
    (dependencyClass = classForName("com.tridium.install.BDependency")) : dependencyClass));
  /**
   * List of rows which are dependent on this part, keyed by part name.
   */
  private HashMap reverseDepsByName = new HashMap();
  /**
   * Whether the part is installed, and if so, version info.
   */
  private BPart currentPart = null;
  /**
   * The installable representing this part (if there is one!).
   */
  private BInstallable installable;
  /**
   * Model containing this table row.
   */
  private SoftwareTableModel model;
  /**
   * The installable part size
   */
  private long installablePartSize = Long.MIN_VALUE;
  /**
   * What state information we currently have regarding this search row.
   */
  private int installStatus = STATUS_NONE;
  /**
   * The action we have selected for this row, only applies to rows which
   * have action buttons on them.  Default action value is none.
   */
  private int action = ACTION_NONE;
  // Lexicon
  private static Lexicon req = Lexicon.make("provisioning");

  //////////////////////////////////////////////////////////////////////////
  // Statics
  //////////////////////////////////////////////////////////////////////////
  public final static int ACTION_MASK = 255;
  /**
   * Row action defintions.
   */
  public final static int ACTION_NONE = 0;
  /**
   * Each action equals its STATUS_ counterpart and keeps the low eight bits set, so getStatus()
   * returns it whatever the computed status is. A new action must follow the same pattern.
   */
  public final static int ACTION_INSTALL = 511;
  public final static int ACTION_UNINSTALL = 767;
  public final static int ACTION_UPGRADE = 1279;
  public final static int ACTION_REINSTALL = 2303;
  public final static int ACTION_DOWNGRADE = 4351;
  public final static int ACTION_ANY_INSTALL = 7679;
  /**
   * Row status definitions.
   */
  // Action mask is 255, install is 511.
  public final static int STATUS_NONE = 0;
  public final static int STATUS_LATER = 2;
  public final static int STATUS_SAME = 4;
  public final static int STATUS_EARLIER = 8;
  public final static int STATUS_DIFFERENT = 16;
  public final static int STATUS_EQUIVALENT = 18;
  public final static int STATUS_NOT_INSTALLED = 20;
  public final static int STATUS_BAD_INSTALLABLE = 24;
  public final static int STATUS_BAD_TARGET = 32;
  public final static int STATUS_BOTH_BAD = 34;
  public final static int STATUS_NO_DETAILS = 36;
  public final static int STATUS_NO_LOCAL = 40;
  public final static int STATUS_INSTALL = 511;
  public final static int STATUS_UNINSTALL = 767;
  public final static int STATUS_UPGRADE = 1279;
  public final static int STATUS_REINSTALL = 2303;
  public final static int STATUS_DOWNGRADE = 4351;
  // Table column definitions.
  public final static int NAME_COL = 0;
  public final static int TYPE_COL = 1;
  public final static int CURRENT_VER_COL = 2;
  public final static int AVAIL_VER_COL = 3;
  public final static int FILE_NAME_COL = 4;
  public final static int COMMENT_COL = 5;

  //////////////////////////////////////////////////////////////////////////
  // Private
  //////////////////////////////////////////////////////////////////////////
  static Class partClass;
  static Class dependencyClass;
    
  static Class classForName(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e)
    {
      // A class that cannot be found is rethrown as an Error, so callers need not handle the
      // checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
