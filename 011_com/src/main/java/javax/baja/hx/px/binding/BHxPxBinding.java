package javax.baja.hx.px.binding;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.event.BInputEvent;

/**
 * BHxPxBinding is the hx agent of a binding of a px widget: while the
 * widget is drawn (BHxHtmlPxView) it writes the script that shows the
 * state of the binding on the widget's element, it is handed the mouse
 * events of the widget and the posted events of the page, and it saves
 * the value the widget's agent made.  The op of each call targets the
 * binding; the op of its widget is its base.
 */
public abstract class BHxPxBinding
  extends BHxView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxBinding.class);

  /**
   * The default px binding agent of the binding that the op's profile
   * offers; NoSuchAgentException if there is none.
   */
  public static BHxPxBinding makeFor(BBinding binding, HxOp op)
  {
    try
    {
      // The field-editor agent filter lets the profile restrict the choice. getDefault throws
      // NoSuchAgentException when no agent is left.
      return (BHxPxBinding)binding.getAgents(op)
        .filter(BHxFieldEditor.getAgentFilter(AgentFilter.is(TYPE), op))
        .getDefault().getInstance();
    }
    catch (NoSuchAgentException e)
    {
      // The exception is thrown again with the binding's type in the message; the first exception
      // is not kept.
      throw new NoSuchAgentException("No HxPxBinding for " + binding.getType());
    }
  }

  /**
   * Write the script that shows the binding on its widget's element;
   * width and height are the widget's, initial is true for the first
   * drawing of the page.  Nothing by default.
   */
  public void update(int width, int height, boolean initial, HxOp op)
    throws Exception
  {
  }

  /**
   * Handle a mouse event of the widget: write the script the page runs
   * next.  Nothing by default.
   */
  public void handle(BInputEvent event, HxOp op)
    throws Exception
  {
  }

  /**
   * Save value, the value the widget's agent made of the posted form,
   * through the binding.  Nothing by default.
   */
  public void save(BObject value, HxOp op)
    throws Exception
  {
  }
}
