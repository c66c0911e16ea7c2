package javax.baja.workbench.mgr;

import com.tridium.workbench.job.BJobBar;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Subscriber;
import javax.baja.ui.BWidget;
import javax.baja.workbench.view.BWbComponentView;

/**
 * MgrLearn is the discovery side of a manager: the discovered objects
 * (roots, with children for groups) shown in the learn table, how each
 * maps to the kinds of component it can become (toTypes) and to the
 * cells of an edit row (toRow), and which existing component it
 * already is (isExisting).  Adding discovered objects makes an edit of
 * new components filled from them.
 */
public abstract class MgrLearn
  extends MgrSupport
{
  public MgrLearn(BAbstractManager manager)
  {
    super(manager);
  }

  /**
   * Make the learn table's columns; called once by init.
   */
  protected abstract MgrColumn[] makeColumns();

  public void init()
  {
    // Each column is given the manager before the learn table is built from the columns.
    cols = makeColumns();
    for(int i=0; i<cols.length; ++i) cols[i].manager = getManager();
    table = new BLearnTable(this);
    jobBar = makeJobBar();
    // The job bar is attached to the view only when it is Attachable.
    if (jobBar instanceof BWbComponentView.Attachable)
      getManager().attach((BWbComponentView.Attachable)jobBar);
  }

  public MgrColumn[] getColumns()
  {
    // A copy, so callers cannot replace the table's columns.
    return cols.clone();
  }

  public BLearnTable getTable() { return table; }

  /**
   * The title shown above the learn table, or null for none.
   */
  protected String makeTableTitle() { return null; }

  /**
   * The bar shown above the learn table that shows the discovery job,
   * or null for none (the default).
   */
  protected BWidget makeJobBar() { return null; }

  /**
   * The job bar made by makeJobBar, or null.
   */
  public BWidget getJobBar() { return jobBar; }

////////////////////////////////////////////////////////////////
// Discovery
////////////////////////////////////////////////////////////////

  /**
   * The discovered top level objects.
   */
  public Object[] getRoots()
  {
    return roots.clone();
  }

  /**
   * Replace the discovered objects and show them.
   */
  public void updateRoots(Object[] roots)
  {
    // Null is taken as no roots, and the array is copied; the table refreshes only once the
    // manager is in a shell.
    this.roots = roots == null ? new Object[0] : roots.clone();
    if (table != null && getManager().getWbShell() != null)
      table.treeTableModel.updateTreeTable(false);
  }

  public boolean isDepthExpandable(int depth) { return false; }

  /**
   * True when the discovered object only groups others.
   */
  public boolean isGroup(Object discovery) { return false; }

  public boolean hasChildren(Object discovery)
  {
    // By default getChildren returns none, so nothing has children.
    return getChildren(discovery).length > 0;
  }

  public Object[] getChildren(Object discovery)
  {
    return new Object[0];
  }

  public BImage getIcon(Object discovery)
  {
    MgrTypeInfo[] types = typesOf(discovery);
    // The icon of the default type; null for groups or when toTypes fails.
    return types.length > 0 ? types[0].getIcon() : null;
  }

////////////////////////////////////////////////////////////////
// Mapping
////////////////////////////////////////////////////////////////

  /**
   * The kinds of component the discovered object can be added as, the
   * default first; none for groups.
   */
  public MgrTypeInfo[] toTypes(Object discovery)
    throws Exception
  {
    return new MgrTypeInfo[0];
  }

  /** The types of the discovered object, none where toTypes gives none or fails. */
  private MgrTypeInfo[] typesOf(Object discovery)
  {
    try
    {
      // A null result counts as no types, and a thrown exception is swallowed, so icon and match
      // checks never fail on a bad discovery.
      MgrTypeInfo[] types = toTypes(discovery);
      return types == null ? new MgrTypeInfo[0] : types;
    }
    catch (Exception e)
    {
      return new MgrTypeInfo[0];
    }
  }

  /**
   * Fill the cells of a row from the discovered object.
   */
  public void toRow(Object discovery, MgrEditRow row)
    throws Exception
  {
  }

  /**
   * True when the existing component is the discovered object.
   */
  public boolean isExisting(Object discovery, BComponent component)
  {
    return false;
  }

  /**
   * True when the discovered object may be matched to the component:
   * by default when the component is of one of its types.
   */
  public boolean isMatchable(Object discovery, BComponent component)
  {
    MgrTypeInfo[] types = typesOf(discovery);
    // Matchable when any one of the types accepts the component.
    for(int i=0; i<types.length; ++i)
      if (types[i].isMatchable(component)) return true;
    return false;
  }

  /**
   * The row of the manager that is the discovered object, or null.
   */
  public BComponent getExisting(Object discovery)
  {
    // Linear scan over the manager's rows; the first match wins.
    BComponent[] rows = getManager().getModel().getRows();
    for(int i=0; i<rows.length; ++i)
      if (isExisting(discovery, rows[i])) return rows[i];
    return null;
  }

////////////////////////////////////////////////////////////////
// Add / Match
////////////////////////////////////////////////////////////////

  /**
   * An edit adding one new component per discovered object (groups and
   * objects without types are left out), filled by toRow.
   */
  public MgrEdit makeAddEdit(String title, Object[] discoveries)
    throws Exception
  {
    MgrEdit edit = new MgrEdit(getManager(), title);
    for(int i=0; i<discoveries.length; ++i)
    {
      // toTypes is called directly here, not through typesOf, so an exception from it fails the
      // whole edit.
      MgrTypeInfo[] types = toTypes(discoveries[i]);
      if (types.length == 0) continue;
      BComponent c = getManager().getModel().newInstance(types[0]);
      // Since c is of types[0], addRow makes a plain row rather than a discovery row.
      MgrEditRow row = edit.addRow(c, types);
      row.setDiscovery(discoveries[i]);
      toRow(discoveries[i], row);
    }
    return edit;
  }

  /**
   * An edit of the existing component filled from the discovered
   * object.
   */
  public MgrEdit makeMatchEdit(String title, Object discovery, BComponent existing)
    throws Exception
  {
    // Checked here, so a direct call cannot match a discovery to a component of the wrong kind.
    if (!isMatchable(discovery, existing))
      throw new IllegalArgumentException("Cannot match " + discovery + " to " + existing.getName());
    MgrEdit edit = new MgrEdit(getManager(), title);
    MgrEditRow row = edit.addRow(existing);
    toRow(discovery, row);
    return edit;
  }

////////////////////////////////////////////////////////////////
// Job
////////////////////////////////////////////////////////////////

  /**
   * The discovery job running for this manager, or null.
   */
  public BJob getJob() { return (BJob)job; }

  public void setJob(BComponent job)
  {
    this.job = job;
    // No job counts as complete.
    this.jobComplete = job == null;
    if (jobBar instanceof BJobBar)
    {
      ((BJobBar)jobBar).load((BJob)job);
      // Component events are registered only when a BJobBar shows the job.
      if (job != null) getManager().registerForComponentEvents(job);
    }
  }

  /**
   * The discovery job at the ord (resolved from the manager's target);
   * jobComplete is called once it has finished.
   */
  public void setJob(BOrd jobOrd)
  {
    // An ord that resolves to something other than a BJob throws ClassCastException.
    final BJob j = (BJob)jobOrd.get(getManager().getTarget());
    setJob(j);
    new Subscriber()
    {
      public void event(BComponentEvent e) { check(); }
      // Also runs on subscribe, so a job that finished before the subscription is still reported.
      // Unsubscribing first keeps later events from reporting it again.
      void check()
      {
        if (!j.getJobState().isComplete() || jobComplete) return;
        unsubscribeAll();
        jobComplete(j);
      }
      { subscribe(j); check(); }
    };
  }

  /**
   * Called when the discovery job finished.
   */
  public void jobComplete(BJob job)
  {
    // Only the current job's completion sets the flag; a replaced job finishing late leaves it
    // alone.
    if (job == this.job) jobComplete = true;
  }

  MgrColumn[] cols;
  BLearnTable table;
  BWidget jobBar;
  Object[] roots = new Object[0];
  BComponent job;
  /**
   * True while there is no job.
   */
  boolean jobComplete = true;
}
