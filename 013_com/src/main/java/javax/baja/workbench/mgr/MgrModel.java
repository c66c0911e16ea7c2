package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.Arrays;
import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;

/**
 * MgrModel is the model of a manager: the columns of its table, the
 * component types it shows (its rows are the target's children of
 * those types) and the types it can create.
 */
public abstract class MgrModel
  extends MgrSupport
{
  public MgrModel(BAbstractManager manager)
  {
    super(manager);
  }

  /**
   * Make the columns; called once by init.
   */
  protected abstract MgrColumn[] makeColumns();

  /**
   * Build the columns and the table.
   */
  public void init()
  {
    cols = makeColumns();
    // Each column is given the manager here, so makeColumns need not set it, and this happens
    // before the table is built from the model.
    for(int i=0; i<cols.length; ++i) cols[i].manager = getManager();
    table = new BMgrTable(this);
  }

  public MgrColumn[] getColumns()
  {
    // A copy of the array is returned, so callers cannot reorder or replace the model's columns;
    // the column objects themselves are shared.
    return cols.clone();
  }

  public BMgrTable getTable() { return table; }

  /**
   * The title shown above the table, or null for none.
   */
  protected String makeTableTitle() { return null; }

  /**
   * The types of the target's children shown as rows: by default the
   * types of getNewTypes, or all components when there are none.
   */
  public Type[] getIncludeTypes()
  {
    MgrTypeInfo[] infos = getNewTypes();
    // With no new types every component child is a row. Otherwise the types follow getNewTypes in
    // order, so two infos give two types.
    if (infos.length == 0) return new Type[] { BComponent.TYPE };
    Type[] types = new Type[infos.length];
    for(int i=0; i<types.length; ++i) types[i] = infos[i].getType();
    return types;
  }

  /**
   * The columns followed by those of the mix-in manager agents of the
   * type: BMixinMgrAgents on the type itself, and on the mix-in types
   * that are agents of the type.
   */
  protected MgrColumn[] appendMixInColumns(MgrColumn[] cols, Type type)
  {
    // Copied into an ArrayList because the list from Arrays.asList is fixed-size and cannot take
    // the added columns.
    ArrayList list = new ArrayList(Arrays.asList(cols));
    AgentInfo[] agents = type.getTypeInfo().getAgents().list();
    for(int i=0; i<agents.length; ++i)
    {
      TypeInfo t = agents[i].getAgentType();
      // For an agent that is a mix-in type, the BMixinMgrAgents are looked up on the mix-in type.
      // An agent that is itself a BMixinMgrAgent is used against the type.
      if (t.is(BIMixIn.TYPE))
      {
        AgentInfo[] mixin = t.getAgents().filter(AgentFilter.is(BMixinMgrAgent.TYPE)).list();
        for(int j=0; j<mixin.length; ++j) addMixInColumns(list, mixin[j], t);
      }
      else if (t.is(BMixinMgrAgent.TYPE))
      {
        addMixInColumns(list, agents[i], type.getTypeInfo());
      }
    }
    return (MgrColumn[])list.toArray(new MgrColumn[list.size()]);
  }

  private static void addMixInColumns(ArrayList list, AgentInfo info, TypeInfo on)
  {
    // Abstract agent types have no instance to ask for columns, so they are skipped.
    if (info.getAgentType().isAbstract()) return;
    BMixinMgrAgent agent = (BMixinMgrAgent)info.getInstance();
    // An agent that needs an exact match adds columns only when it is registered directly on the
    // given type, not when reached through a supertype.
    if (agent.requireExactTypeMatch() && !Arrays.asList(info.getAgentOn()).contains(on)) return;
    list.addAll(Arrays.asList(agent.getColumns()));
  }

  /**
   * The kinds of component the New command makes.
   */
  public MgrTypeInfo[] getNewTypes()
  {
    return new MgrTypeInfo[0];
  }

  /**
   * How deep below the target component events are followed.
   */
  public int getSubscribeDepth() { return 1; }

  /**
   * True when the child (already of an include type) is a row.
   */
  public boolean accept(BComponent component) { return true; }

  /**
   * Add the targets of the new rows of an edit to its add container, each under the row's name
   * (made unique in the container).
   */
  public CommandArtifact addInstances(MgrEditRow[] rows, Context cx)
    throws Exception
  {
    for(int i=0; i<rows.length; ++i)
    {
      BComponent container = rows[i].getEdit().getAddContainer();
      // Rows before the one that throws have already been added and stay added.
      if (container == null) throw new IllegalStateException("Manager has no target to add to");
      // The name is made unique before the add, and the row takes that final name afterwards, so
      // the row and the slot agree.
      String name = MgrEdit.uniqueName(container, rows[i].getName(), rows[i].getType());
      container.add(name, rows[i].getTarget(), 0, null, cx);
      rows[i].setName(name);
    }
    return null;
  }

  /**
   * Make a new component of the kind.
   */
  public BComponent newInstance(MgrTypeInfo type)
    throws Exception
  {
    return type.newInstance();
  }

  /**
   * Read the rows again from the target.
   */
  public void load(BComponent target)
  {
    table.reload();
  }

////////////////////////////////////////////////////////////////
// Rows
////////////////////////////////////////////////////////////////

  public int getRowCount() { return table.componentModel.getRowCount(); }

  public BComponent getRow(int row) { return table.componentModel.getComponentAt(row); }

  public BComponent[] getRows() { return table.componentModel.getRows(); }

  /**
   * The selected rows of the table.
   */
  public BComponent[] getSelectedRows()
  {
    return table.getSelectedComponents();
  }

  MgrColumn[] cols;
  BMgrTable table;
}
