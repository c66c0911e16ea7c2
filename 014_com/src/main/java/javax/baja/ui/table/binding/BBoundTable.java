package javax.baja.ui.table.binding;

import javax.baja.agent.AgentList;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;

/**
 * BBoundTable uses the binding properties on an object to inspect
 * the properties, marshall the HeaderRenderer, and CellRenderer.
 * <p>
 * Throughout this package, the words "column" and "property"
 * will be used interchangeably.
 */
public class BBoundTable
  extends BTable
{ 

  public BBoundTable()
  {
    // The model and controller are passed to the superclass, while the renderers and selection are
    // set afterwards on the built table.
    super(new BoundTableModel(), new BoundTableController());
    this.setHeaderRenderer(new BoundTableHeaderRenderer());
    this.setCellRenderer(new BoundTableCellRenderer());
    // The selection is replaced after construction, so any selection the superclass set up is
    // discarded here.
    setSelection(new BoundTableSelection());
  }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Bound Model
////////////////////////////////////////////////////////////////

  /**
   * Get the table model as a BoundTableModel.
   */
  public BoundTableModel getBoundModel()
  {
    // The cast holds as long as the model is the BoundTableModel set in the constructor; setting a
    // different model would make this throw ClassCastException.
    return (BoundTableModel)getModel();
  }

  /**
   * Rebind the properties.
   */
  public void bindingsChanged()
  {
    getBoundModel().rebind();
  }

////////////////////////////////////////////////////////////////
// Agents
////////////////////////////////////////////////////////////////

  /**
   * Move bajaui:TableBinding to the top of the agent list.
   */
  public AgentList getAgents(Context cx)
  {                     
    AgentList agents = super.getAgents(cx);         
    // The binding agent is put first, so it comes before other agents in the list returned by the
    // superclass.
    agents.toTop("bajaui:TableBinding");
    return agents;
  }       

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BBoundTable.class);
}
