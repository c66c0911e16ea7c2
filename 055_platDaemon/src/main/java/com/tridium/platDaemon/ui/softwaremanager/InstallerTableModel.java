/*
 * Builds and orders the rows of a software-manager table: one row per PartSpec that pairs a module
 * installed on the target platform with the best local installable for it, plus each row's
 * dependencies. rebuild fills rowsByPartSpec from the scenario's target platform, the scenario's
 * to-install list and the local registry. It then walks each row's dependency graph to set forward
 * dependencies and add reverse ones. updateValues copies the map into rows, sorts and filters it,
 * and refreshes the table, so every row-index accessor reads the visible, sorted subset. A
 * scenario must be in place, through init or setScenario, before rebuild reads it.
 */
package com.tridium.platDaemon.ui.softwaremanager;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BPartInstallStatus;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.BVersion;
import com.tridium.install.InstallScenario;
import com.tridium.install.PartSpec;
import com.tridium.install.SolutionParameters;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.net.ConnectException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.gx.BImage;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Cursor;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.table.TableModel;
import javax.baja.nre.util.Array;

public class InstallerTableModel 
  extends TableModel
{

  /**
   * Column indexes used by getValueAt, getColumnName and InstallerColumnComparator; getColumnCount
   * reports all four.
   */
  public static final int NAME_COL = 0;
  public static final int CURRENT_VER_COL = 1;
  public static final int AVAIL_VER_COL = 2;
  public static final int COMMENT_COL = 3;

  public static final int STATUS_NONE = 0;
  public static final int STATUS_LATER = 1;
  public static final int STATUS_SAME = 2;
  public static final int STATUS_EARLIER = 3;
  public static final int STATUS_DIFFERENT = 4;
  public static final int STATUS_EQUIVALENT = 5;
  public static final int STATUS_NOT_INSTALLED = 6;
  public static final int STATUS_BAD_INSTALLABLE = 7;
  public static final int STATUS_BAD_TARGET = 8;
  public static final int STATUS_BOTH_BAD = 9;
  public static final int STATUS_NO_DETAILS = 10; 
  public static final int STATUS_NO_LOCAL = 11; 
  public static final int STATUS_EARLIER_COMMISSION = 12; 
  public static final int STATUS_NOT_INSTALLED_COMMISSION = 13; 

  /**
   * Primary sort key captured by each new InstallerTableRowComparator; the remaining columns serve
   * only as tie-breakers.
   */
  private int sortColumn = COMMENT_COL;

  private boolean sortAscending = true;

  /**
   * Set by updateTable and cleared at the start of updateValues; sortByColumn skips work only when
   * it is false and the column and direction are unchanged.
   */
  private boolean needsSort = true;

  /**
   * Supplies the target platform and the to-install list that rebuild reads; setScenario accepts
   * only a scenario that can commit.
   */
  protected InstallScenario scenario;
  /**
   * Built in init by solving an out-of-date upgrade of scenario against the local registry.
   */
  protected InstallScenario oodScenario;

  /**
   * Holds every row, keyed by PartSpec, while rows holds only the sorted and filtered rows on
   * display; the two sizes differ when the filter hides rows.
   */
  private TreeMap rowsByPartSpec;
  protected Array rows;
  private BInstallerTableRowFilter filter = null;

  protected DaemonSessionTaskListener taskListener;

  /**
   * Last Clock.ticks reading, used only to time the trace messages in rebuild.
   */
  private long elapsed = 0;

  private final static Comparator COMMENT_COLUMN_COMPARATOR = new CommentColumnComparator();

  public InstallerTableModel()
  {
    rowsByPartSpec = new TreeMap();
    rows = new Array(InstallerTableRow.class);
  }

  /**
   * Row arguments throughout are indexes into the visible rows array, not positions in
   * rowsByPartSpec.
   */
  public BPartInstallStatus getInstallStatusAt(int row)
  {
    return getRow(row).getInstallStatus();
  }

  public BImage getCellIcon(int row, int column)
  {
    return null;
  }

  public int getColumnCount()
  {
    return 4;
  }

  public String getColumnName(int col)
  {
    // Comment column gets an empty header; any index outside 0..3 throws instead of returning a
    // name.
    String lex = null;
    switch(col)
    {
      case NAME_COL:
        lex = "installableFile";
        break;
      case CURRENT_VER_COL:
        lex = "currentVersion";
        break;
      case AVAIL_VER_COL:
        lex = "availableVersion";
        break;
      case COMMENT_COL:
        return "";
      default:
        throw new ArrayIndexOutOfBoundsException();
    }
    return BDaemonSessionView.lexicon.getText("SoftwareManager.column." + lex);
  }

  /**
   * Returns -1 when no row exists for the spec; otherwise it is the row's position in the visible,
   * sorted array.
   */
  public int indexOf(PartSpec partSpec)
  {
    InstallerTableRow row = getRow(partSpec);
    if (row == null)
      return -1;
    else
      return rows.indexOf(row);
  }

  public BPart getCurrentPartAt(int row)
  {
    return getRow(row).getCurrentPart();
  }

  public BVersion getCurrentVersionAt(int row)
  {
    return getRow(row).getCurrentVersion();
  }

  public Array getForwardDependenciesAt(int row)
  {
    return getRow(row).getForwardDeps();
  }

  public BInstallable getInstallableAt(int row)
  {
    return getRow(row).getInstallable();
  }

  public BPart getInstallablePartAt(int row)
  {
    return getRow(row).getInstallablePart();
  }

  public BVersion getInstallableVersionAt(int row)
  {
    return getRow(row).getHighestInstallableVersion();
  }

  public InstallScenario getScenario()
  {
    return scenario;
  }

  /**
   * Checks before replacing, so a rejected scenario leaves the model untouched; rebuild(false)
   * keeps rows in their previous display order instead of re-sorting by column.
   */
  public void setScenario(InstallScenario scenario)
  {
    if (!scenario.canCommit())
      throw new IllegalArgumentException("Install scenario has unmet dependencies");

    this.scenario = scenario;
    rebuild(false);
  }

  public String getNameAt(int row)
  {
    return getRow(row).getPartName();
  }

  public Array getReverseDependenciesAt(int row)
  {
    // Reverse dependencies are kept as a map; only its keys are returned.
    Map map = getRow(row).getReverseDeps();
    return new Array(map.keySet());
  }

  public Array getDependentPartsAt(int row)
  {
    return getRow(row).getDependentParts();
  }

  public int getRowCount()
  {
    return rows.size();
  }

  public BImage getRowIcon(int row)
  {
    return getCellIcon(row, 0);
  }

  public int getStatusAt(int row)
  {
    return getRow(row).getStatus();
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
   * A missing name or version is shown as "-"; the comment column is passed through as is.
   */
  public Object getValueAt(int row, int col)
  {
    switch(col)
    {
      case NAME_COL:
        return nvl(getRow(row).getPartName(), "-");
      case CURRENT_VER_COL:
        return nvl(getRow(row).getCurrentVersion(), "-");
      case AVAIL_VER_COL:
        return nvl(getRow(row).getHighestInstallableVersion(), "-");
      case COMMENT_COL:
        return getRow(row).getComment();
      default:
        throw new ArrayIndexOutOfBoundsException();
    }
  }

  public void init(BDaemonSession session, DaemonSessionTaskListener taskListener)
    throws AuthenticationException
  {
    init(session, taskListener, true);
  }

  /**
   * Wraps the session's remote platform in a new scenario, then derives the out-of-date scenario
   * from it. The listener is stored before rebuild so that rebuild can report progress.
   * Authentication and runtime exceptions pass through unchanged; any other checked exception is
   * wrapped in a BajaRuntimeException.
   */
  public void init(BDaemonSession session, DaemonSessionTaskListener taskListener, boolean keepUnchecked)
    throws AuthenticationException
  {
    try
    {
      this.scenario = new InstallScenario(BRemoteDaemonPlatform.make(session, taskListener),
          null, null, null, null, null, null,
          new SolutionParameters(taskListener, true, "default"),
          LocalInstallableRegistry.getInstance());
        
      this.oodScenario=InstallScenario.upgradeOutOfDate(scenario, LocalInstallableRegistry.getInstance()).solve();
      this.taskListener = taskListener;

      rebuild(keepUnchecked);
    }
    catch(AuthenticationException e)
    {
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
  }

  public boolean isColumnSortable(int col)
  {
    return true;
  }

  public boolean isModule(int row)
  {
    return getRow(row).isModule();
  }

  public void rebuild()
    throws AuthenticationException
  {
    rebuild(true);
  }

  /**
   * Rows are filled in this order: remote modules as current parts, then the scenario's to-install
   * modules, then matching local installables. Forward dependencies come next, and updateValues
   * runs last. The task is finished in the finally block, so the listener sees it end even when a
   * step throws.
   */
  public void rebuild(boolean keepUnchecked)
    throws AuthenticationException
  {
    // Replacing the map drops the old rows, but rows still holds them until updateValues.
    // OriginalOrderComparator reads that old array to keep the previous order.
    rowsByPartSpec = new TreeMap();
    BDaemonPlatform target = null;
    DaemonSessionTask task = new DaemonSessionTask(BDaemonSessionView.lexicon,
      "SoftwareManager.rebuilding", "SoftwareManager.rebuilding");

    try
    {
      if (taskListener!=null)
        taskListener.taskStarted(task);

      if (scenario != null)
      {
        target = scenario.getTargetPlatform();

        BDaemonSessionView.log.trace("model rebuild: fetched platform " + getElapsed());

        // The module list is initialized before its modules are enumerated.
        target.getModuleList().init(taskListener);
        for (SlotCursor p = target.getModuleList().getModules().getProperties(); p.next();)
        {
          addCurrentPart(((BModuleInstallable)p.get()).getModulePart());
        }

        BDaemonSessionView.log.trace("model rebuild: added remote modules " + getElapsed());
      }

      try
      {
        // Get versions in install scenario first, since these are more interesting than others.
        BInstallable[] installables = scenario.getToInstall();
          
        // Holds installable names, not versions, for the installables taken from the scenario.
        HashSet installedVersions = new HashSet();

        for(int i = 0; i < installables.length; i++)
        {
          if (installables[i] instanceof BModuleInstallable)
          {
            addInstallable(installables[i]);
            installedVersions.add(installables[i].getInstallableName());
          }
        }

        // Only look for installables which match the target platform.
        Cursor available = LocalInstallableRegistry.getInstance().getInstallables(true, taskListener, null, "*" + ".dist");
        BInstallable installable;

        while(available.next())
        {
          installable = (BInstallable) available.get();
          // Local installables that are not modules, or whose platform dependencies the target
          // leaves unmet, get no row.
          if (installable instanceof BModuleInstallable && 
            installable.getUnmetPlatformDependencies(target).size()==0)
          {
            // A name already added from the scenario keeps that installable; the registry copy is
            // only recorded as the latest available one, so it cannot replace the scenario's
            // choice.
            if (installedVersions.contains(installable.getInstallableName()))
              getRow(installable.getPartSpec()).setLatestAvailableInstallable(installable);
            else
              addInstallable(installable);
          }
        }
      }
      catch (AuthenticationException e)
      {
        throw e;
      }
      catch (RuntimeException e)
      {
        throw e;
      }
      catch (Exception e) { throw new BajaRuntimeException(e); }

      BDaemonSessionView.log.trace("model rebuild: added local modules " + getElapsed());

      Map dep;
      // Every row gets a fresh dependency map and visited list. A null dependency argument makes
      // the walk start from the row's own part. Reverse dependencies are added to the dependency
      // rows as a side effect, and those rows are all new in this rebuild.
      for (Iterator i = rowsByPartSpec.keySet().iterator(); i.hasNext();)
      {
        PartSpec partSpec = (PartSpec) i.next();
        InstallerTableRow row = (InstallerTableRow)rowsByPartSpec.get(partSpec); 
        dep = new TreeMap();
        checkDependencies(partSpec, dep, new Array(), null); 
        row.setForwardDeps(new Array(dep.values()));
      }

      updateValues(keepUnchecked);
    }
    finally
    {
      if (taskListener!=null)
        taskListener.taskFinished(task);
    }
  }

  /**
   * Clears the selection, reloads the remote module list and host properties, then rebuilds. A
   * ConnectException from the reloads skips the rebuild and leaves the current rows in place.
   */
  public void reload()
    throws AuthenticationException
  {
    try
    {
      getTable().getSelection().deselectAll();
      if (scenario != null)
      {
        scenario.getTargetPlatform().getModuleList().reload(taskListener);
        scenario.getTargetPlatform().getDaemonSession().reloadHostProperties();
      }

      rebuild();
    }
    catch (ConnectException e)
    {
      // silent fail
    }
  }

  /**
   * Sums only the visible rows, because getRowCount is the size of the filtered rows array.
   */
  public long getSizeDeltaOnCommit()
  {
    long delta = 0;
    for (int i=0; i<getRowCount(); i++)
      delta += getRow(i).getSizeDeltaOnCommit();

    return delta;
  }

  /**
   * Starts a new scenario on the same target platform and registry, then re-sorts the existing
   * rows by column; it does not rebuild them.
   */
  public void resetScenario()
  {
    try
    {
      this.scenario = 
          new InstallScenario(scenario.getTargetPlatform(),
                              taskListener,
                              null, 
                              null, 
                              null, 
                              LocalInstallableRegistry.getInstance());
      updateValues(true);

    }
    catch(AuthenticationException e)
    {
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
  }

  public void sortByColumn(int col, boolean ascending)
  {
    if (!needsSort && col==sortColumn && ascending==sortAscending)
      return;
    sortColumn = col;
    sortAscending = ascending;
    // Sorting by column goes through updateValues with keepUnchecked true, which selects the
    // column comparator.
    updateValues(true);
  }

  public void setFilter(BInstallerTableRowFilter filter)
  {
    this.filter = filter;
    // Setting a disabled or null filter re-sorts only when rows filtered out earlier are hidden, so
    // they show again.
    if ((this.filter != null && this.filter.getIsEnabled()) || rows.size() != rowsByPartSpec.size())
      updateValues(true);
  }

  public BInstallerTableRowFilter getFilter()
  {
    return this.filter;
  }

  /**
   * Every visible row is refreshed before the table repaints, and the model is marked as needing a
   * sort.
   */
  public void updateTable(boolean refresh)
  {
    needsSort = true;
    for (int i = 0; i < rows.size(); ++i)
    {
      InstallerTableRow row = (InstallerTableRow) rows.get(i);
      row.updateRow();
    }
    super.updateTable(refresh);
  }

  /**
   * Null parts are ignored. A row is created the first time a PartSpec is seen, and later calls
   * for the same spec reuse that row.
   */
  private void addCurrentPart(BPart part)
  {
    if (part==null || part.isNull())
      return;

    InstallerTableRow row = (InstallerTableRow)rowsByPartSpec.get(part.getPartSpec());
    if (row==null)
    {
      row = makeRow();
      rowsByPartSpec.put(part.getPartSpec(), row);
    }

    row.setCurrentPart(part);
    row.updateRow();
  }

  protected InstallerTableRow makeRow()
  {
    return new InstallerTableRow(this);
  }

  /**
   * Depth-first walk that collects every dependency reachable from partSpec into depsMap. Specs
   * are marked as checked before the row lookup, so a spec without a row is still never visited
   * twice, and cycles end. For example, if A needs B and B needs C, the map for A ends up holding
   * B and C.
   */
  private void checkDependencies(PartSpec partSpec, Map depsMap, Array checked, BDependency dep)
  {                
    if (checked.contains(partSpec))
      return;
    checked.add(partSpec);

    InstallerTableRow row = (InstallerTableRow)rowsByPartSpec.get(partSpec);
    if (row == null)
      return;

    BPart part = null;
    if (dep == null)
    {
      // For the starting row, the installable part is preferred, so the shown dependencies are
      // those of what would be installed.
      part = row.getInstallablePart() == null ? row.getCurrentPart() : row.getInstallablePart();
    }
    else
    {
      // When reached through a dependency, the current part is used only if it meets that
      // dependency. Otherwise the highest-versioned part is tried, then the installable part.
      part = row.getCurrentPart();
      if (part == null || !part.meets(dep))
        part = row.getHighestVersionedPart();

      if (part == null)
        part = row.getInstallablePart();
    }

    if (part != null)
    {
      BDependency[] deps = part.getDependencyArray();
      for(int i = 0; i < deps.length; i++)
      {
        // The first dependency seen for a spec is stored and walked further. A later one only
        // replaces it when it supersedes it, and that later one is not walked again.
        BDependency existing = (BDependency)depsMap.get(deps[i].getPartSpec());
        if (existing == null)
        {
          depsMap.put(deps[i].getPartSpec(), deps[i]);
          checkDependencies(deps[i].getPartSpec(), depsMap, checked, deps[i]);
        }
        else
        {
          if (deps[i].supersedes(existing))
            depsMap.put(deps[i].getPartSpec(), deps[i]);
        }

        // The reverse dependency is recorded on every visit, even when the spec was already in the
        // map.
        InstallerTableRow depRow = (InstallerTableRow)rowsByPartSpec.get(deps[i].getPartSpec());
        if (depRow!=null)
          depRow.addReverseDep(row, deps[i]);
      }
    }
  }

  /**
   * Keeps one installable per PartSpec, replacing the stored one only when isUpgrade prefers the
   * new one.
   */
  private void addInstallable(BInstallable installable)
  {
    if (installable==null || installable.getPart() == null)
      return;

    InstallerTableRow row = (InstallerTableRow)rowsByPartSpec.get(installable.getPart().getPartSpec());
    if (row==null)
    {
      row = makeRow(); 
      rowsByPartSpec.put(installable.getPart().getPartSpec(), row);
    }

    if (isUpgrade(installable, row.getInstallable()))
    {
      row.setInstallable(installable);
      row.updateRow();
    }
  }

  /**
   * A NEWER result always wins. On SAME, module installables are compared by build time: with
   * builds at T1 and T2 where T2 is later, a newbie built at T2 replaces a current best built at
   * T1. Equal or missing build times keep the current best, and any other result also keeps it.
   */
  private boolean isUpgrade(BInstallable newbie, BInstallable currentBest)
  {
    if (newbie == null)
      return false;
    if (currentBest == null)
      return true;
    
    switch (currentBest.getVersion().checkVersionRequirement(newbie.getVersion()))
    { 
      case BVersion.SAME :
        // same version; prefer the one with the most recent build time
        if (currentBest instanceof BModuleInstallable)
        {
          BModulePart newbiePart = (BModulePart)newbie.getPart();
          BModulePart currentBestPart = (BModulePart)currentBest.getPart();
          if (newbiePart.getBuildAbsTime() != null && currentBestPart.getBuildAbsTime() != null)
          {
            int buildAbsCompare = newbiePart.getBuildAbsTime().compareTo(currentBestPart.getBuildAbsTime());
            if (buildAbsCompare > 0)
              return true;
            else if (buildAbsCompare < 0)
              return false;
          }
        }
        return false;
      case BVersion.NEWER :
        // newer version
        return true;
      default :
        return false;
    }
  }
    
  public BModuleContent getTargetModuleContent()
  {
    return getScenario().getTargetPlatform().getModuleContent(); 
  }

  public boolean getTargetStripLineNumbers()
  {
    return getScenario().getTargetPlatform().getStripLineNumbers(); 
  } 
  
  protected InstallerTableRow getRow(int row)
  {
    return (InstallerTableRow)rows.get(row);
  }

  protected InstallerTableRow getRow(PartSpec partSpec)
  {
    return (InstallerTableRow)rowsByPartSpec.get(partSpec);
  }


  private static String nvl(Object o, String oIfNull)
  {
    return (o == null) ? oIfNull : o.toString();
  }

  /**
   * The comparator snapshots the old rows before they are replaced, so keepUnchecked false
   * restores the previous order. Rows not seen before are placed ahead of it. The selection is
   * cleared because row indexes change.
   */
  protected void updateValues(boolean keepUnchecked)
  {
    OriginalOrderComparator comparator = new OriginalOrderComparator(rows);
    this.needsSort = false;

    rows = new Array(rowsByPartSpec.values());
    if (keepUnchecked)
      rows = rows.sort(new InstallerTableRowComparator());
    else
      rows = rows.sort(comparator);

    if (this.filter != null && filter.getIsEnabled())
      rows = rows.filter(this.filter);

    getTable().getSelection().deselectAll();

    updateTable(/*refresh*/true);
  }

  /**
   * Returns the milliseconds since the previous call, or an empty string on the first call.
   */
  private String getElapsed()
  {
    long last = elapsed;
    elapsed = Clock.ticks();
    if (last == 0) return "";
    else return (elapsed - last) + " ms";
  }
  
  /**
   * Sorts by sortColumn, then breaks ties with the other columns in index order, all in the same
   * direction. For sortColumn 2 the order is [2, 0, 1, 3].
   */
  private class InstallerTableRowComparator implements Comparator
  {
    private Comparator[] comparators;

    public InstallerTableRowComparator()
    {
      int[] orderedCols = new int[4];
      orderedCols[0] = sortColumn;

      int target = 1;
      for (int i = 0; i < orderedCols.length; i++)
      {
        if (i == sortColumn)
          continue;
        orderedCols[target++] = i;
      }

      comparators = new Comparator[orderedCols.length];
      for (int i = 0; i < comparators.length; i++)
        comparators[i] = new InstallerColumnComparator(orderedCols[i], sortAscending);
    }

    public int compare(Object arg1, Object arg2)
    {
      int result = 0;
      int cmp = 0;
      // Stops at the first comparator that tells the rows apart.
      while (cmp < comparators.length && result == 0)
        result = comparators[cmp++].compare(arg1, arg2);

      return result;
    }

  }

  /**
   * Ranks rows by their index in an earlier rows array, keyed by installable name. Rows missing
   * from that array sort before all others and are equal to each other.
   */
  protected class OriginalOrderComparator implements Comparator
  {
    HashMap sequenceMapByPartName;

    public OriginalOrderComparator(Array rows)
    {
      sequenceMapByPartName = new HashMap();

      if (rows != null)
      {
        for (int i = 0; i < rows.size(); ++i)
        {
          sequenceMapByPartName.put(((InstallerTableRow)rows.get(i)).getInstallableName(), new Integer(i));
        }
      }
    }

    public int compare(Object a, Object b)
    {
      InstallerTableRow rowA = (InstallerTableRow)a;
      InstallerTableRow rowB = (InstallerTableRow)b;

      Integer indexA = (Integer)sequenceMapByPartName.get(rowA.getInstallableName());
      Integer indexB = (Integer)sequenceMapByPartName.get(rowB.getInstallableName());

      if (indexA == null)
      {
        if (indexB == null)
          return 0;
        return -1;
      }
      else if (indexB == null)
      {
        return 1;
      }
      
      return indexA.compareTo(indexB);
    }
  }
  
  static private class InstallerColumnComparator 
    implements Comparator
  {
    private int comparatorSortColumn;
    private boolean comparatorAscending;

    public InstallerColumnComparator(int col, boolean ascending)
    {
      this.comparatorSortColumn = col;
      this.comparatorAscending = ascending;
    }

    public int compare(Object a, Object b)
    {
      InstallerTableRow rowA = (InstallerTableRow)a;
      InstallerTableRow rowB = (InstallerTableRow)b;

      // A negative direction reverses every result, including where null entries are placed.
      int direction = comparatorAscending ? 1 : -1;

      switch (comparatorSortColumn)
      {
        case NAME_COL: 
          // Rows without a name sort last in ascending order, and names are compared without
          // regard to case.
          if (rowA.getInstallableName() == null)
          {
            if (rowB.getInstallableName() == null)
              return 0;
            return direction;
          }
  
          if (rowB.getInstallableName() == null)
            return -1*direction;

          return direction * 
            TextUtil.toLowerCase(rowA.getInstallableName()).compareTo(
            TextUtil.toLowerCase(rowB.getInstallableName()));
  
        case CURRENT_VER_COL:
          // Rows without a current part sort first in ascending order; the others are ordered by
          // version.
          if (rowA.getCurrentPart() == null)
          {
            if (rowB.getCurrentPart() == null)
              return 0;
            return -1*direction; 
          }
  
          if (rowB.getCurrentPart() == null)
            return direction;

          return direction * 
            rowA.getCurrentPart().getVersion().compareTo(
            rowB.getCurrentPart().getVersion());
  
        case AVAIL_VER_COL:
          // Rows without an installable sort first in ascending order; the others are ordered by
          // installable version.
          if (rowA.getInstallable() == null)
          {
            if (rowB.getInstallable() == null)
              return 0;
  
            return -1 * direction;
          }
  
          if (rowB.getInstallable() == null)
          {
            return direction;
          }
  
          return direction * 
            rowA.getInstallable().getVersion().compareTo(
            rowB.getInstallable().getVersion());

        case COMMENT_COL:
          return direction * COMMENT_COLUMN_COMPARATOR.compare(rowA, rowB);

        default: throw new IllegalArgumentException();
      }
    }
  }

  /**
   * Stateless and shared through COMMENT_COLUMN_COMPARATOR; it delegates the ordering to the row's
   * compareComment.
   */
  private static class CommentColumnComparator
    implements Comparator
  {
    public CommentColumnComparator()
    {
    }

    public int compare(Object a, Object b)
    {
      InstallerTableRow rowA = (InstallerTableRow)a;
      InstallerTableRow rowB = (InstallerTableRow)b;

      return rowA.compareComment(rowB);
    }
  }
}
