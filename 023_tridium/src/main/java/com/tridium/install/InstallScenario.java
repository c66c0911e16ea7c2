package com.tridium.install;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.InstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.DeleteFileTransferMessageElement;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.tcpip.BTcpIpHostSettings;

import javax.baja.file.FilePath;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.SlotCursor;

/**
 * InstallScenario is a solved install on a platform: what was asked (installables to install,
 * dependencies to meet, modules to uninstall) and what meeting it takes. Solving chooses, for
 * each dependency of what is to be installed that the platform does not already meet, an
 * installable of the registry (the highest version the parameters' filter accepts); what no
 * installable meets is unmeetable, and installables that another part excludes are excluded.
 * A scenario can commit when nothing is unmeetable or excluded: committing copies each
 * installable into the platform's home and removes the modules to uninstall.
 */
public class InstallScenario
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public InstallScenario(BDaemonPlatform target, DaemonSessionTaskListener listener, String[] modulesToUninstall,
                         BDependency[] dependencies, BInstallable[] installables, InstallableRegistry registry)
    throws Exception
  {
    // The arguments are passed on in the other constructor's order: dependencies and installables
    // before the modules to uninstall.
    this(target, listener, dependencies, installables, modulesToUninstall, null, null, null, registry);
  }

  /**
   * The install of the installables and what the dependencies need, with the modules to
   * uninstall, extra exclusions to honour, the platform's module content after the install and
   * the solution parameters (null: the latest of every installable, any accepted).
   */
  public InstallScenario(BDaemonPlatform target, DaemonSessionTaskListener listener, BDependency[] dependencies,
                         BInstallable[] installables, String[] modulesToUninstall, BDependency[] exclusions,
                         BModuleContent newModuleContent, SolutionParameters parameters, InstallableRegistry registry)
    throws Exception
  {
    this.target = target;
    this.listener = listener;
    this.dependencies = dependencies == null ? new BDependency[0] : dependencies;
    this.requested = installables == null ? new BInstallable[0] : installables;
    this.uninstall = modulesToUninstall == null ? new String[0] : modulesToUninstall;
    this.exclusions = exclusions == null ? new BDependency[0] : exclusions;
    this.newModuleContent = newModuleContent;
    // After this, parameters is never null; accepts() and the solve rely on that.
    this.parameters = parameters != null ? parameters : new SolutionParameters(listener, true, "default");
    this.registry = registry;
    // Solving runs in the constructor, so constructing can throw, and it reads the target's module
    // list.
    doSolve();
  }

  /** Solves an install on the target. */
  public static InstallScenario solve(BDaemonPlatform target, DaemonSessionTaskListener listener, String[] modulesToUninstall,
                                      BDependency[] dependencies, BInstallable[] installables, InstallableRegistry registry)
    throws Exception
  {
    return new InstallScenario(target, listener, modulesToUninstall, dependencies, installables, registry);
  }

  /** Solves an install on the target with the parameters given. */
  public static InstallScenario solve(BDaemonPlatform target, String[] modulesToUninstall, BDependency[] dependencies,
                                      BInstallable[] installables, SolutionParameters parameters, InstallableRegistry registry)
    throws Exception
  {
    // The listener comes from the parameters, or is null when there are none.
    return new InstallScenario(target, parameters == null ? null : parameters.getListener(), dependencies, installables,
      modulesToUninstall, null, null, parameters, registry);
  }

  /** This scenario with more to uninstall, meet and install (an installable replaces one of its part). */
  public InstallScenario solve(DaemonSessionTaskListener listener, String[] moreToUninstall, BDependency[] moreDependencies,
                               BInstallable[] moreInstallables, InstallableRegistry registry)
    throws Exception
  {
    List un = list(uninstall);
    // Modules to uninstall are kept once each; dependencies below are appended with no such check.
    if (moreToUninstall != null) for (int i=0; i<moreToUninstall.length; ++i) if (!un.contains(moreToUninstall[i])) un.add(moreToUninstall[i]);
    List deps = list(dependencies);
    if (moreDependencies != null) deps.addAll(list(moreDependencies));
    Map inst = new LinkedHashMap();
    // Keyed by part spec: an added installable with the same spec replaces the requested one in
    // its place.
    for (int i=0; i<requested.length; ++i) inst.put(requested[i].getPartSpec(), requested[i]);
    if (moreInstallables != null) for (int i=0; i<moreInstallables.length; ++i) inst.put(moreInstallables[i].getPartSpec(), moreInstallables[i]);
    // Exclusions, new module content and parameters carry over; a null listener or registry falls
    // back to this scenario's.
    return new InstallScenario(target, listener != null ? listener : this.listener,
      (BDependency[])deps.toArray(new BDependency[deps.size()]), (BInstallable[])inst.values().toArray(new BInstallable[inst.size()]),
      (String[])un.toArray(new String[un.size()]), exclusions, newModuleContent, parameters, registry != null ? registry : this.registry);
  }

  /** This scenario solved again (the registry or platform may have changed). */
  public InstallScenario solve()
    throws Exception
  {
    return solve(listener, null, null, null, registry);
  }

  /**
   * The scenario with, in addition, the highest version the registry holds of each module of
   * the platform that is older than it.
   */
  public static InstallScenario upgradeOutOfDate(InstallScenario scenario, InstallableRegistry registry)
    throws Exception
  {
    List more = new ArrayList();
    BModuleList list = scenario.target.getModuleList();
    // Read afresh so the comparison uses the platform's current modules.
    list.init(scenario.listener);
    List uninstalled = list(scenario.uninstall);
    for (SlotCursor c = list.getModules().getProperties(); c.next(BModuleInstallable.class);)
    {
      BModulePart installed = ((BModuleInstallable)c.get()).getModulePart();
      BInstallable newest = registry.findInstallable(BDependency.forModule(installed.getPartName()), scenario.listener);
      // Added only when strictly newer by number (vendor ignored), accepted by the filter, and not
      // being uninstalled.
      if (newest != null && newest.getVersion().compareTo(installed.getVersion()) > 0 && scenario.accepts(newest)
          && !uninstalled.contains(installed.getPartName())) more.add(newest);
    }
    // Solved as an addition to the scenario, which keeps its own listener.
    return scenario.solve(null, null, null, (BInstallable[])more.toArray(new BInstallable[more.size()]), registry);
  }

////////////////////////////////////////////////////////////////
// Solving
////////////////////////////////////////////////////////////////

  private boolean accepts(BInstallable inst)
  {
    // With no filter, every installable is accepted.
    return parameters.getFilter() == null || parameters.getFilter().acceptInstallable(inst);
  }

  private void doSolve()
    throws Exception
  {
    // what the platform has: its parts and modules, less those to uninstall
    installed = new HashMap();
    // Keyed by part name. Core parts go in first, then other parts, then modules, and a later part
    // of the same name replaces an earlier one.
    if (target != null)
    {
      BPart[] parts = { target.getOsPart(), target.getArchPart(), target.getNrePart(), target.getVmPart(), target.getBrandPart() };
      // Null and isNull() parts are left out, so no dependency can be met by them.
      for (int i=0; i<parts.length; ++i) if (parts[i] != null && !parts[i].isNull()) installed.put(parts[i].getPartName(), parts[i]);
      for (SlotCursor c = target.getOtherParts().getProperties(); c.next(BPart.class);)
        installed.put(((BPart)c.get()).getPartName(), c.get());
      BModuleList list = target.getModuleList();
      list.init(listener);
      for (SlotCursor c = list.getModules().getProperties(); c.next(BModuleInstallable.class);)
      {
        BModulePart p = ((BModuleInstallable)c.get()).getModulePart();
        installed.put(p.getPartName(), p);
      }
    }
    // Parts to uninstall are dropped before solving, so dependencies on them must be met by an
    // installable.
    for (int i=0; i<uninstall.length; ++i) installed.remove(uninstall[i]);

    // the installables chosen, by part name; the requested ones first
    chosen = new LinkedHashMap();
    // Requested installables go first and keep their order in getToInstall(); each is chosen
    // whether or not the platform already has it.
    for (int i=0; i<requested.length; ++i) chosen.put(requested[i].getInstallableName(), requested[i]);
    List todo = list(dependencies);
    for (int i=0; i<requested.length; ++i) todo.addAll(list(requested[i].getAllDependencies()));

    List unmeetable = new ArrayList();
    for (int i=0; i<todo.size(); ++i)
    {
      BDependency dep = (BDependency)todo.get(i);
      BInstallable have = (BInstallable)chosen.get(dep.getPartName());
      // A chosen installable that meets the dependency is enough.
      if (have != null && dep.isMetBy(have.getVersion())) continue;
      BPart part = (BPart)installed.get(dep.getPartName());
      // An installed part counts only when nothing is chosen under its name; a chosen installable
      // stands in for it even when it fails the dependency.
      if (have == null && part != null && dep.isMetBy(part.getVersion())) continue;
      BInstallable pick = null;
      InstallableFilter refused = null;
      // With no registry nothing can be picked, so every dependency not already met is unmeetable.
      BInstallable[] candidates = registry == null ? new BInstallable[0] : registry.findInstallables(dep, listener);
      for (int c=0; c<candidates.length && pick == null; ++c)
      {
        if (accepts(candidates[c])) pick = candidates[c];
        else refused = parameters.getFilter();
        // With latestOnly, only the registry's first candidate is tried; if the filter refuses it,
        // the dependency is unmeetable even when a later candidate would pass.
        if (parameters.latestOnly) break;
      }
      if (pick == null)
      {
        boolean listed = false;
        // Each dependency is reported once, compared by its text.
        for (int u=0; u<unmeetable.size(); ++u) if (unmeetable.get(u).toString().equals(dep.toString())) listed = true;
        // refused holds the filter when it turned a candidate down, so the report can say why.
        if (!listed) unmeetable.add(new UnmeetableDependency(dep, dep.isPlatformDependency(), refused));
        continue;
      }
      // The pick replaces any earlier choice of the same name, and its own dependencies are
      // queued.
      chosen.put(pick.getInstallableName(), pick);
      todo.addAll(list(pick.getAllDependencies()));
    }
    this.unmeetable = (UnmeetableDependency[])unmeetable.toArray(new UnmeetableDependency[unmeetable.size()]);

    // exclusions: an installable is excluded when a part it excludes is (or would be) there
    failedExclusions = new LinkedHashMap();
    for (Iterator it = chosen.values().iterator(); it.hasNext();)
    {
      BInstallable inst = (BInstallable)it.next();
      // Each installable is checked against its own exclusions and against those given to the
      // scenario.
      List ex = list(inst.getExclusions());
      ex.addAll(list(exclusions));
      for (int e=0; e<ex.size(); ++e)
      {
        BDependency x = (BDependency)ex.get(e);
        // An exclusion that names the installable itself fails when the installable's own version
        // meets it.
        if (x.getPartName().equals(inst.getInstallableName())) { if (x.isMetBy(inst.getVersion())) failedExclusions.put(inst, x); continue; }
        BInstallable other = (BInstallable)chosen.get(x.getPartName());
        BPart part = (BPart)installed.get(x.getPartName());
        // As in solving, a chosen installable of that name counts in place of the installed part;
        // only the last failed exclusion of an installable is kept.
        if ((other != null && x.isMetBy(other.getVersion())) || (other == null && part != null && x.isMetBy(part.getVersion())))
          failedExclusions.put(inst, x);
      }
    }
  }

  private static List list(Object[] a)
  {
    List l = new ArrayList();
    if (a != null) for (int i=0; i<a.length; ++i) l.add(a[i]);
    return l;
  }

////////////////////////////////////////////////////////////////
// Results
////////////////////////////////////////////////////////////////

  public BDaemonPlatform getTargetPlatform() { return target; }

  public DaemonSessionTaskListener getListener() { return listener; }

  public SolutionParameters getSolutionParameters() { return parameters; }

  /**
   * Returns a copy, so callers cannot change the scenario's array.
   */
  public String[] getModulesToUninstall() { return uninstall.clone(); }

  /** The dependencies the scenario was asked to meet. */
  public BDependency[] getDependencies() { return dependencies.clone(); }

  /** Everything the install copies: what was asked and what meets the dependencies. */
  public BInstallable[] getToInstall()
  {
    return (BInstallable[])chosen.values().toArray(new BInstallable[chosen.size()]);
  }

  /** The dependencies that nothing meets. */
  public UnmeetableDependency[] getUnmeetableDependencies() { return unmeetable.clone(); }

  /** The dependencies that nothing meets, as dependencies. */
  public BDependency[] getUnmetDependencies()
  {
    BDependency[] d = new BDependency[unmeetable.length];
    for (int i=0; i<d.length; ++i) d[i] = new BDependency(unmeetable[i].getPartName(), unmeetable[i].getVersion(), unmeetable[i].getVersionRelation(), unmeetable[i].getPartTypeSpec());
    return d;
  }

  /** The installables that a part there excludes. */
  public BInstallable[] getExcludedInstallables()
  {
    return (BInstallable[])failedExclusions.keySet().toArray(new BInstallable[failedExclusions.size()]);
  }

  /** The exclusion the installable failed, or null. */
  public BDependency getFailedExclusion(BInstallable inst) { return (BDependency)failedExclusions.get(inst); }

  /** What was asked of the solution. */
  public Candidates getInstallableCandidates() { return new Candidates(); }

  public class Candidates
  {
    public BDependency[] getDependencies() { return InstallScenario.this.getDependencies(); }
    public BInstallable[] getInstallables() { return requested.clone(); }
  }

  public BModuleContent getNewModuleContent() { return newModuleContent; }

  public boolean canCommit() { return unmeetable.length == 0 && failedExclusions.isEmpty(); }

  /**
   * Requested installables are always chosen, so any request counts as a change.
   */
  public boolean hasChanges() { return chosen.size() > 0 || uninstall.length > 0; }

  /**
   * What committing needs of the platform, as the flags of the installables (see
   * BDistribution.getProcessingFlags); changing modules needs the applications stopped (0x1).
   */
  public long getProcessingFlags()
  {
    // Uninstalling or installing any module sets 0x1; each installable's own flags are ORed in.
    long f = uninstall.length > 0 ? 0x1L : 0;
    for (Iterator it = chosen.values().iterator(); it.hasNext();)
    {
      BInstallable inst = (BInstallable)it.next();
      f |= inst.getProcessingFlags();
      if (inst instanceof BModuleInstallable) f |= 0x1L;
    }
    return f;
  }

  /** The TCP/IP settings a distribution of the install brings, or null. */
  public BTcpIpHostSettings getTcpIpChanges()
  {
    for (Iterator it = chosen.values().iterator(); it.hasNext();)
    {
      Object o = it.next();
      // The first distribution in chosen order that brings settings wins.
      if (o instanceof BDistribution && ((BDistribution)o).getTcpIpChanges() != null) return ((BDistribution)o).getTcpIpChanges();
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Commit
////////////////////////////////////////////////////////////////

  public void commit(DaemonSessionTaskListener listener, ICancelHint hint)
    throws Exception
  {
    commit(listener, null, hint);
  }

  /**
   * Removes the modules to uninstall from the platform's modules folder and copies each
   * installable into the platform's home, telling the listener; stops when the hint is canceled.
   */
  public void commit(DaemonSessionTaskListener listener, StoreCache cache, ICancelHint hint)
    throws Exception
  {
    // Committing needs no unmeetable dependency and no excluded installable.
    if (!canCommit()) throw new IllegalStateException("Install scenario has unmet dependencies or exclusions");
    // A null listener becomes NULL_TASK_LISTENER, so the calls below need no null checks.
    if (listener == null) listener = DaemonSessionTaskListener.NULL_TASK_LISTENER;
    BInstallable[] toInstall = getToInstall();
    // Progress runs to the uninstall count plus the installable count; uninstalls are counted
    // together after the single transfer.
    CancelableDaemonSessionTask task = new CancelableDaemonSessionTask(null, "Install", "Installing", uninstall.length + toInstall.length, hint);
    listener.taskStarted(task);
    try
    {
      if (uninstall.length > 0)
      {
        // All deletions go in one transfer message before any install, so a module that is both
        // uninstalled and installed is deleted before it is copied.
        FileTransferMessage msg = new FileTransferMessage(target.getDaemonSession().getFileSpace());
        // Each module name becomes its jar path: "abc" gives "!modules/abc.jar".
        for (int i=0; i<uninstall.length; ++i)
          msg.addElement(new DeleteFileTransferMessageElement(new FilePath("!modules/" + uninstall[i] + ".jar"), target.getDaemonSession().getFileSpace()));
        task.setMessage("Uninstalling " + uninstall.length + " module(s)");
        listener.taskUpdated(task);
        DaemonFileUtil.transfer(target.getDaemonSession(), msg, hint, listener);
        task.setProgress(uninstall.length);
      }
      for (int i=0; i<toInstall.length; ++i)
      {
        // Cancellation is checked before each installable; those already installed stay installed.
        task.checkCanceled();
        task.setMessage("Installing " + toInstall[i].toString(null));
        listener.taskUpdated(task);
        toInstall[i].install(target, listener, hint);
        task.setProgress(task.getProgress() + 1);
        listener.taskUpdated(task);
      }
    }
    finally
    {
      // Called on success, failure and cancellation alike.
      listener.taskFinished(task);
    }
  }

  public String toString()
  {
    return "install " + chosen.keySet() + (uninstall.length > 0 ? " uninstall " + list(uninstall) : "") +
      (unmeetable.length > 0 ? " unmet " + list(unmeetable) : "");
  }

  private final BDaemonPlatform target;
  private final DaemonSessionTaskListener listener;
  private final BDependency[] dependencies;
  private final BInstallable[] requested;
  private final String[] uninstall;
  private final BDependency[] exclusions;
  private final BModuleContent newModuleContent;
  private final SolutionParameters parameters;
  private final InstallableRegistry registry;

  /**
   * Set by doSolve() and never changed afterwards.
   */
  private Map installed;
  private Map chosen;
  private UnmeetableDependency[] unmeetable;
  private Map failedExclusions;
}
