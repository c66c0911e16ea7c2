package javax.baja.hx;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxFieldEditor is the hx view that shows and edits one value (a
 * property of a component, a parameter of an action): write() draws
 * the form element(s), save() makes the new value of the posted form.
 * Editors are agents on the types they edit.
 */
public abstract class BHxFieldEditor
  extends BHxView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxFieldEditor.class);

  /**
   * The filter that keeps the field editors among a list of agents.
   */
  public static AgentFilter getAgentFilter()
  {
    return AgentFilter.is(TYPE);
  }

  /**
   * The field editor for the value: the default of the field editor
   * agents on its type; the default editor (text only) if there is none.
   */
  public static BHxFieldEditor makeFor(BObject value, Context cx)
  {
    AgentList list = value.getAgents(cx).filter(getAgentFilter());
    AgentInfo info = list.size() == 0 ? null : list.getDefault();
    if (info == null)
      return (BHxFieldEditor)Sys.getType("hx:HxDefaultFE").getInstance();
    return (BHxFieldEditor)info.getInstance();
  }

  /**
   * Same as makeFor(value, null).
   */
  public static BHxFieldEditor makeFor(BObject value)
  {
    return makeFor(value, null);
  }

  /**
   * Save the posted value of the editor as the framework calls it: the
   * value save() makes of the op's form values.
   */
  public BObject fwSave(HxOp op)
    throws Exception
  {
    return save(op);
  }

  /**
   * The markup that shows the value of the op without editing it: the
   * value as text.
   */
  public String preview(HxOp op)
    throws Exception
  {
    return HxUtil.encodeText(op.get().toString(op));
  }
}
