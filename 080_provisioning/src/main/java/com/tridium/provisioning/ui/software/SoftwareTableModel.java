/*
 * Keeps a table model of a station's software. Each row pairs the part currently installed on the
 * platform with the best installable found for it in the provisioning registry. rebuild fills a
 * TreeMap of rows keyed by part name, then works out each row's transitive forward dependencies
 * and records reverse dependencies. sortValues copies the map into the sorted, filtered rows array
 * that the table displays. The user marks per-row action codes, and getScenario collects them into
 * an InstallScenario. init must run first, because rebuilding and the registry lookups read
 * stationExt.
 */
package com.tridium.provisioning.ui.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.SortableTableUtil;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.software.BSoftwareStationExt;
import com.tridium.provisioning.software.ProvisioningRegistry;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.table.TableModel;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;

public class SoftwareTableModel
        extends TableModel
        implements SortableTableUtil.Model
{
  /**
   * Clock tick recorded by the previous getElapsed call; zero until the first call.
   */
  private long elapsed = 0;

  /**
   * Identity mapping from view column to logical column, used by the icon, name and value lookups.
   */
  private static int[] cols = { 0, 1, 2, 3, 4, 5 };

  /**
   * Starts on the comment column; needsSort starting true lets the first sortByColumn call go
   * ahead even when it asks for this same column and direction.
   */
  private int sortColumn = 5;
  private boolean sortAscending = true;
  private boolean needsSort = true;

  /**
   * Holds every row, one per part name, including rows the filter hides; the name-based lookups
   * read this map.
   */
  private TreeMap rowsByPartName;
  /**
   * The sorted and filtered copy that the table shows; the index-based lookups read this array. It
   * is only replaced by sortValues, so after rebuild(false) it still holds the old rows until the
   * next sort.
   */
  protected Array rows;

  private BSoftwareStationExt stationExt;
  private BStationSoftwareFilter filter = null;
  private DaemonSessionTaskListener taskListener;
  private Lexicon lex = Lexicon.make("provisioning");

  public SoftwareTableModel()
  {
    super();
    rowsByPartName = new TreeMap();
    rows = new Array(SoftwareTableRow.class);
  }

  /**
   * Looks up by name, so it also clears rows the filter currently hides; setting action 0 returns
   * a row to no action, as reset does.
   */
  public void cancelAction(String partName)
  {
    SoftwareTableRow r = (SoftwareTableRow) rowsByPartName.get(partName);
    if (r != null)
    {
      r.setAction(0);
      updateTable(false);
    }
  }

  /**
   * Each name is cleared through the single-name overload; unknown names are skipped there.
   */
  public void cancelAction(Array toCancel)
  {
    for(int i=0; i<toCancel.size(); ++i)
      cancelAction((String) toCancel.get(i));
    updateTable(false);
  }

  public int getActionAt(int row)
  {
    return getRow(row).getAction();
  }

  public int getActionFor(String partName)
  {
    SoftwareTableRow r = getRow(partName);
    if (r == null) return 0;
    return r.getAction();
  }

  public void setActionAt(int row, int action)
  {
    getRow(row).setAction(action);
    updateTable(false);
  }

  /**
   * Walks only the displayed rows array, so rows hidden by the filter keep their actions.
   */
  public synchronized void reset()
  {
    for(int i=0; i<getRowCount(); ++i)
      getRow(i).setAction(0);
    updateTable(false);
  }

  /**
   * Only the part-name column and the installable-file column carry icons; every other column
   * gives null.
   */
  public BImage getCellIcon(int row, int col)
  {
    int actCol = cols[col];
    SoftwareTableRow r = getRow(row);
    if (actCol == 0) return r.getPartIcon();
    if (actCol == 4) return r.getFileIcon();
    return null;
  }

  public int getColumnCount()
  {
    return 6;
  }

  /**
   * Column 5 has an empty header and shows each row's comment in getValueAt.
   */
  public String getColumnName(int col)
  {
    switch( cols[col] )
    {
      case 0: return lex.getText("StationSoftwareView.column.partName");
      case 1: return lex.getText("StationSoftwareView.column.partType");
      case 2: return lex.getText("StationSoftwareView.column.currentVersion");
      case 3: return lex.getText("StationSoftwareView.column.availableVersion");
      case 4: return lex.getText("StationSoftwareView.column.installableFile");
      case 5: return "";
    }
    throw new ArrayIndexOutOfBoundsException();
  }

  public BPart getCurrentPartFor(String partName)
  {
    SoftwareTableRow r = getRow(partName);
    if (r == null) return null;
    return r.getCurrentPart();
  }

  public BPart getCurrentPartAt(int row)
  {
    return getRow(row).getCurrentPart();
  }

  public BVersion getCurrentVersionAt(int row)
  {
    return getRow(row).getCurrentVersion();
  }

  public BVersion getCurrentVersionFor(String partName)
  {
    SoftwareTableRow r = getRow(partName);
    if (r == null) return null;
    return r.getCurrentVersion();
  }

  public Array getForwardDependenciesAt(int row)
  {
    return getRow(row).getForwardDeps();
  }

  /**
   * An unknown name yields a new empty dependency array rather than null, so callers can iterate
   * the result directly.
   */
  public Array getForwardDependenciesFor(String partName)
  {
    SoftwareTableRow r = getRow(partName);
    if (r == null) return new Array(BDependency.class);
    return r.getForwardDeps();
  }

  public BInstallable getInstallableAt(int row)
  {
    return getRow(row).getInstallable();
  }

  public BInstallable getInstallableFor(String partName)
  {
    SoftwareTableRow r = getRow(partName);
    if (r == null) return null;
    return r.getInstallable();
  }

  public BPart getInstallablePartAt(int row)
  {
    return getRow(row).getInstallablePart();
  }

  public BPart getInstallablePartFor(String partName)
  {
    SoftwareTableRow r = getRow(partName);
    if (r == null) return null;
    return r.getInstallablePart();
  }

  public BVersion getInstallableVersionAt(int row)
  {
    return getRow(row).getInstallableVersion();
  }

  public BVersion getInstallableVersionFor(String partName)
  {
    SoftwareTableRow r = getRow(partName);
    if (r == null) return null;
    return r.getInstallableVersion();
  }

  public String getNameAt(int row)
  {
    return getRow(row).getPartName();
  }

  public Array getDependentPartsFor(String partName)
  {
    SoftwareTableRow r = getRow(partName);
    if (r == null) return new Array(BPart.class);
    return r.getDependentParts();
  }

  public Array getDependentPartsAt(int row)
  {
    return getRow(row).getDependentParts();
  }

  public SortableTableUtil.SortableRow getSortableRow(int row)
  {
    return getRow(row);
  }

  public int getRowCount()
  {
    return rows.size();
  }

  public BImage getRowIcon(int row)
  {
    return getCellIcon(row, 0);
  }

  public int getSortColumn()
  {
    return sortColumn;
  }

  public int getStatusAt(int row)
  {
    return getRow(row).getStatus();
  }

  public int getStatusFor(String partName)
  {
    SoftwareTableRow r = getRow(partName);
    if (r == null) return 0;
    return r.getStatus();
  }

  public String getTypeAt(int row)
  {
    return getRow(row).getType();
  }

  public DaemonSessionTaskListener getTaskListener()
  {
    return taskListener;
  }

  /**
   * Collects the names of displayed rows whose action is 767, the code that uninstall sets; trim
   * gives back a String array sized to the matches.
   */
  public synchronized String[] getToUninstall()
  {
    Array temp = new Array(String.class);
    for(int i=0; i<getRowCount(); ++i)
      if (getActionAt(i) == 767)
        temp.add(getNameAt(i));
    return (String[]) temp.trim();
  }

  /**
   * The four codes accepted here are exactly those that install picks by row status, so any row
   * marked through install is collected here. Only displayed rows are scanned.
   */
  public synchronized BInstallable[] getToInstall()
  {
    Array temp = new Array(BInstallable.class);
    for(int i=0; i<getRowCount(); ++i)
    {
      int action = getActionAt(i);
      if ((action == 511) ||
          (action == 1279) ||
          (action == 2303) ||
          (action == 4351))
        temp.add(getInstallableAt(i));
    }

    return (BInstallable[]) temp.trim();
  }

  /**
   * Get scenario for current action settings.
   */
  public InstallScenario getScenario(DaemonSessionTaskListener taskListener)
          throws Exception
  {
    // The uninstall names and install list are rebuilt from the current row actions on each call,
    // so the solved scenario reflects marks made right up to this point.
    return InstallScenario.solve(
            getTargetPlatform(),
            taskListener,
            getToUninstall(),
            null,
            getToInstall(),
            getInstallableRegistry());
  }

  /**
   * Get the display properties for the given cell.
   */
  public Object getValueAt(int row, int col)
  {
    // Missing versions or installable names show as "-", and nvl turns present values into text
    // through toString.
    switch( cols[col] )
    {
      case 0: return getRow(row).getPartName();
      case 1: return getRow(row).getType();
      case 2: return nvl(getRow(row).getCurrentVersion(), "-");
      case 3: return nvl(getRow(row).getInstallableVersion(), "-");
      case 4: return nvl(getRow(row).getInstallableName(), "-");
      case 5: return getRow(row).getComment();
    }
    throw new ArrayIndexOutOfBoundsException();
  }

  public BSoftwareStationExt getStationExt()
  {
    return stationExt;
  }

  /**
   * Get a BDaemonPlatform representing the currently installed
   * software.
   */
  public BDaemonPlatform getTargetPlatform()
  {
    return stationExt.getPlatformSnapshot();
  }

  /**
   * Get installable registry.
   */
  public ProvisioningRegistry getInstallableRegistry()
  {
    // Resolves the provisioning service ord relative to stationExt, so this fails if init has not
    // yet supplied a station extension.
    BProvisioningService service = (BProvisioningService)BOrd.make("service:provisioning:ProvisioningService").get(stationExt);
    return service.getInstallableRegistry();
  }

  /**
   * Initialize the model.
   */
  public void init(BSoftwareStationExt stationExt,
                   DaemonSessionTaskListener taskListener,
                   boolean sync)
          throws AuthenticationException
  {
    this.taskListener = taskListener;
    this.stationExt = stationExt;

    // Both fields are set before rebuilding, because rebuild reads stationExt for the platform
    // snapshot and reports progress to taskListener.
    rebuild(sync);
  }

  /**
   * Mark the given installables for installation.
   */
  public void install(BInstallable[] installables)
  {
    for(int i=0; i<installables.length; ++i)
      install(installables[i]);
  }

  /**
   * The row is found by the installable's own part name. An installable with no matching row is
   * ignored and the table is not updated.
   */
  public void install(BInstallable installable)
  {
    SoftwareTableRow r = (SoftwareTableRow)rowsByPartName.get(installable.getPart().getPartName());
    if (r != null)
    {
      // pick the install action matching the row's current status
      switch(r.getStatus())
      {
        // For example, a row with status 2 gets action 4351, and getToInstall later returns that
        // row's installable. A status not listed here leaves the action unchanged, but the table
        // is still refreshed.
        case 0:
        case 20:
        case 32:
        case 36:
        case 40:
          r.setAction(511);
          break;

        case 2:
          r.setAction(4351);
          break;

        case 4:
        case 18:
          r.setAction(2303);
          break;

        case 8:
        case 16:
          r.setAction(1279);
          break;
      }
      updateTable(false);
    }
  }

  /**
   * Every column is sortable.
   */
  public boolean isColumnSortable(int column)
  {
    return true;
  }

  public boolean isModule(int row)
  {
    return getRow(row).isModule();
  }

  public boolean isSortAscending()
  {
    return sortAscending;
  }

  /**
   * Rebuild the table with the current table properties.
   */
  public void rebuild()
          throws AuthenticationException
  {
    rebuild(true);
  }

  /**
   * With sync false the new rows go only into the map, and the display keeps the previous rows
   * array until something calls sortValues.
   */
  public void rebuild(boolean sync)
          throws AuthenticationException
  {
    // Built before the map is replaced, so the comparator is tied to this model while the old
    // displayed order still stands.
    SortableTableUtil.OriginalOrderComparator origOrderSort =
            new SortableTableUtil.OriginalOrderComparator(this);

    rowsByPartName = new TreeMap();

    BDaemonPlatform platform = stationExt.getPlatformSnapshot();

    DaemonSessionTask task =
      new DaemonSessionTask(lex,
                            "StationSoftwareView.rebuilding",
                            "StationSoftwareView.rebuilding"
      );
    // The task is started here and finished in the finally block, so a listener always sees the
    // pair even when fetching installables throws.
    try
    {
      if (taskListener != null)
        taskListener.taskStarted(task);
      BDaemonSessionView.log.trace("model rebuild: fetched platform " + getElapsed());

      // Fixed platform parts are added first, then other parts, then modules; a later part with
      // the same name replaces the current part of an earlier row.
      addCurrentPart(platform.getArchPart());
      addCurrentPart(platform.getOsPart());
      addCurrentPart(platform.getNrePart());
      addCurrentPart(platform.getModelPart());
      addCurrentPart(platform.getVmPart());
      addCurrentPart(platform.getBrandPart());

      Property[] props = platform.getOtherParts().getPropertiesArray();

      for(int i=0; i<props.length; ++i)
      {
        addCurrentPart((BPart)platform.getOtherParts().get(props[i]));
      }
      SlotCursor modules = platform.getModuleList().getModules().getProperties();
      while(modules.next())
      {
        addCurrentPart(((BModuleInstallable)modules.get()).getModulePart());
      }

      BDaemonSessionView.log.trace("model rebuild: added remote modules "+ getElapsed());

      // This is the same service lookup that getInstallableRegistry performs.
      ProvisioningRegistry repositories = ((BProvisioningService)BOrd.make("service:provisioning:ProvisioningService").get(stationExt)).getInstallableRegistry();

      try
      {
        // The pattern string is handed to the registry along with the listener, so the listing can
        // report progress on the same task.
        Cursor listing = repositories.getInstallables(
                                                      true,
                                                      taskListener,
                                                      null,
                                                      "nre-config*.dist;backup*.dist"
        );
        while (listing.next())
        {
          BInstallable inst = (BInstallable)listing.get();

          // Installables with no part cannot be keyed by name, so they are dropped.
          if (inst.getPart() == null) continue;

          // filter out those that cannot run on this particular platform
          if (inst.getUnmetPlatformDependencies(platform).size() == 0)
            addInstallable(inst);
        }
      }
      catch(AuthenticationException e)
      {
        // Authentication and runtime failures propagate unchanged; any other checked exception is
        // wrapped in BajaRuntimeException, so callers only need to declare
        // AuthenticationException.
        throw e;
      }
      catch(RuntimeException e)
      {
        throw e;
      }
      catch(Exception e)
      {
        throw new BajaRuntimeException(e);
      }

      BDaemonSessionView.log.trace("model rebuild: added local modules "+ getElapsed());

      // setup forward and reverse dependencies
      Iterator it = rowsByPartName.values().iterator();
      while(it.hasNext())
      {
        SoftwareTableRow r = (SoftwareTableRow)it.next();
        // Each row gets fresh deps and history, so every root walks its whole dependency tree on
        // its own. The TreeMap returns the forward dependencies ordered by part name: if A needs B
        // and B needs C, A gets [B, C].
        TreeMap deps = new TreeMap();
        Array history = new Array();
        checkDependencies(r.getPartName(), deps, history);
        r.setForwardDeps(new Array(deps.values()));
      }
      // Only a synchronous rebuild refreshes the displayed rows, using the original-order
      // comparator.
      if (sync) sortValues(origOrderSort);
    }
    finally
    {
      if (taskListener != null)
        taskListener.taskFinished(task);
    }
  }

  /**
   * Reload views -- clears the selection and rebuilds.
   */
  public void reload()
          throws Exception
  {
    getTable().getSelection().deselectAll();
    rebuild();
  }

  /**
   * Returns the resultant change to the filesystem size after installing all
   * currently selected installables.
   */
  public long getSizeDeltaOnCommit()
  {
    // Sums the per-row deltas over the displayed rows only.
    long deltaSize = 0;

    for(int i=0; i<getRowCount(); ++i)
      deltaSize += getRow(i).getSizeDeltaOnCommit();

    return deltaSize;
  }

  public void sortByColumn(int column, boolean ascending)
  {
    // Skips resorting when the column and direction are unchanged and no sort is pending.
    if (!needsSort && column == sortColumn && ascending == sortAscending) return;
    sortColumn = column;
    sortAscending = ascending;
    sortValues(null);
  }

  public void setFilter(BStationSoftwareFilter filter)
  {
    this.filter = filter;
    // Clearing the filter to null does not resort, so the previously filtered rows stay on screen
    // until the next sort.
    if (this.filter != null)
      sortValues(null);
  }

  public BStationSoftwareFilter getFilter()
  {
    return filter;
  }

  /**
   * Mark the named part for uninstall.
   */
  public void uninstall(String partname)
  {
    SoftwareTableRow r = (SoftwareTableRow)rowsByPartName.get(partname);
    if (r != null)
    {
      // 767 is the code getToUninstall collects; the table is refreshed even when the name matches
      // no row.
      r.setAction(767);
    }
    updateTable(false);
  }

  public void uninstall(Array toUnInstall)
  {
    for(int i=0; i<toUnInstall.size(); ++i)
      uninstall((String)toUnInstall.get(i));
  }


/////////////////////////////////////////////////////////////////
// Model Construction Helpers
/////////////////////////////////////////////////////////////////

  /**
   * Add the given part to the row model -- part of a
   * rebuild operation.
   */
  private void addCurrentPart(BPart part)
  {
    // Null parts and parts that report isNull are skipped, so absent platform parts create no
    // rows.
    if (part == null || part.isNull()) return;
    SoftwareTableRow row = (SoftwareTableRow)rowsByPartName.get(part.getPartName());
    if (row == null)
    {
      row = makeRow();
      rowsByPartName.put(part.getPartName(), row);
    }
    // The row is created on first sight of the name and its current part is overwritten on later
    // adds.
    row.setCurrentPart(part);
  }


  /**
   * Create a row for this model -- mostly useful for those wishing to derive from
   * this class and provide more complex rows.
   */
  protected SoftwareTableRow makeRow()
  {
    return new SoftwareTableRow(this);
  }

  /**
   * Build a list of dependencies for this part.
   */
  private void checkDependencies(String partName, Map deps, Array history)
  {
    // history holds the names already visited in this root's walk; it stops cycles such as A needs
    // B and B needs A from recursing forever.
    if (history.contains(partName)) return;
    history.add(partName);

    SoftwareTableRow row =  (SoftwareTableRow)rowsByPartName.get(partName);
    if (row == null) return;
    // The installable's part is preferred over the current part, so the dependencies shown are
    // those that would hold after installing.
    BPart currentPart =  row.getInstallablePart() == null
            ? row.getCurrentPart()
            : row.getInstallablePart();

    BDependency[] currentDeps = currentPart.getDependencyArray();

    for(int i=0; i<currentDeps.length; ++i)
    {
      BDependency d = (BDependency)deps.get(currentDeps[i].getPartName());
      // The walk descends only the first time a part name appears; a later dependency on the same
      // name replaces the stored one when it supersedes it, but is not walked again.
      if (d == null)
      {
        deps.put(currentDeps[i].getPartName(), currentDeps[i]);
        checkDependencies(currentDeps[i].getPartName(), deps, history);
      }
      else if (currentDeps[i].supersedes(d))
        deps.put(currentDeps[i].getPartName(), currentDeps[i]);

      // setup reverse, too, as we've got them anyway
      SoftwareTableRow revRow = (SoftwareTableRow)rowsByPartName.get(currentDeps[i].getPartName());
      if (revRow != null) revRow.addReverseDep(row, currentDeps[i]);
    }

    // Dependencies declared by the installable itself are merged by the same first-wins,
    // supersede-replaces rule as the part's dependencies.
    BInstallable installable = row.getInstallable();

    if (installable != null)
    {
      // the installable's own dependencies are checked as well
      BDependency[] kids = installable.getDependencies();
      for (int k = 0; k < kids.length; ++k)
      {
        BDependency d = kids[k];
        BDependency existing = (BDependency)deps.get(d.getPartName());
        if (existing == null)
        {
          deps.put(d.getPartName(), d);
          checkDependencies(d.getPartName(), deps, history);
        }
        else if (d.supersedes(existing))
        {
          deps.put(d.getPartName(), d);
        }
        // setup reverse, too, as we've got them anyway
        SoftwareTableRow revRow = (SoftwareTableRow)rowsByPartName.get(d.getPartName());
        if (revRow != null) revRow.addReverseDep(row, d);
      }
    }
  }

  /**
   * Add the given installable to the row model -- part of a
   * rebuild operation.
   */
  private void addInstallable(BInstallable installable)
  {
    if (installable == null) return;

    // The row is keyed by part name, so a row may hold only an installable when nothing of that
    // name is installed.
    SoftwareTableRow row = (SoftwareTableRow)rowsByPartName.get(installable.getPart().getPartName());

    if (row == null)
    {
      row = makeRow();
      rowsByPartName.put(installable.getPart().getPartName(), row);
    }

    // When several installables share a part name, the first is kept unless a later one counts as
    // an upgrade over it.
    if (isUpgrade(installable, row.getInstallable()))
    {
      row.setInstallable(installable);
    }
  }

  /**
   * Compares the version of the given installable with that of the given existing
   * installable to see if it should be considered an upgrade.
   */
  private boolean isUpgrade(BInstallable instA, BInstallable instB)
  {
    // A null candidate never replaces anything, and any candidate replaces an empty slot.
    if (instA == null) return false;
    if (instB == null) return true;
    // The existing installable's version checks the candidate's version. Result 4 counts as an
    // upgrade; results 8 and 16 and any unlisted result keep the existing one.
    switch(instB.getVersion().checkVersionRequirement(instA.getVersion()))
    {
      case 2:
        // same version: fall back to comparing module build times
        if (instB instanceof BModuleInstallable)
        {
          BModulePart a = (BModulePart)instA.getPart();
          BModulePart b = (BModulePart)instB.getPart();
          // A strictly later build time on the candidate wins. An earlier build, equal build times
          // or a missing build time on either side keeps the existing installable.
          if (a.getBuildAbsTime() != null && b.getBuildAbsTime() != null)
          {
            int compare = a.getBuildAbsTime().compareTo(b.getBuildAbsTime());
            if (compare > 0) return true;
            else if (compare < 0) return false;
          }
        }
        return false;
      case 4:
        return true;
      case 8:
      case 16:
        return false;
      default:
        return false;
    }
  }

/////////////////////////////////////////////////////////////////
// Misc utils
/////////////////////////////////////////////////////////////////

  protected SoftwareTableRow getRow(int row)
  {
    return (SoftwareTableRow)rows.get(row);
  }

  protected SoftwareTableRow getRow(String partName)
  {
    return (SoftwareTableRow)rowsByPartName.get(partName);
  }

  private static String nvl(Object obj, String nullValue)
  {
    return obj == null ? nullValue : obj.toString();
  }

  /**
   * needsSort is cleared first, so a matching sortByColumn request right after this returns early.
   */
  protected void sortValues(Comparator sorter)
  {
    needsSort = false;
    // Rows are copied fresh from the map on every sort, so rows added by the last rebuild appear
    // here. A null sorter is passed through to RowComparator unchanged.
    rows = new Array(rowsByPartName.values());
    rows = rows.sort(new SortableTableUtil.RowComparator(this, sorter));
    // A filter that is set but disabled leaves all rows visible.
    if (filter != null && filter.getIsEnabled())
    {
      rows = rows.filter(filter);
    }

    // Selection indices refer to the old rows array, so the selection is cleared before the table
    // is told its structure changed.
    getTable().getSelection().deselectAll();
    updateTable(true);
  }


  /**
   * Returns the milliseconds since the previous call and records the current tick. The first call
   * returns an empty string because no earlier tick exists; for example, calls at tick 1000 and
   * then tick 1250 give "" and then "250 ms".
   */
  private String getElapsed()
  {
    long elapsedNew = this.elapsed;
    elapsed = Clock.ticks();
    return elapsedNew == 0 ? "" : ((elapsed - elapsedNew) + " ms");
  }

}
