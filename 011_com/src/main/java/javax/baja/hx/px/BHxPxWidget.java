/*
 * Serves as the base for agents that drive a px widget through an HxOp. makeFor picks the default
 * agent of this type for an object. Each flag-taking write and update overload falls through to a
 * no-op single-argument version that subclasses can override. Every instance creates its own
 * MouseEventCommand when it is constructed. isMouseEnabled applies that command's static check to
 * the widget held by the op.
 */
package javax.baja.hx.px;

import java.io.IOException;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.log.Log;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BInputEvent;

public abstract class BHxPxWidget
  extends BHxView
{

//////////////////////////////////////////////////////////////////
// Type Info
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE;
  
  public static BHxPxWidget makeFor(BObject obj)
  {
    return makeFor(obj, null);
  }

  public static BHxPxWidget makeFor(BObject obj, Context cx)
  {
    try
    {
      // Narrows the object's agents by this type's filter combined with the context-derived editor
      // filter, then instantiates and casts the default match.
      return (BHxPxWidget)obj.getAgents()
        .filter(BHxFieldEditor.getAgentFilter(agentFilter, cx))
        .getDefault().getInstance();
    }
    catch(NoSuchAgentException e)
    {
      // Rethrows with a message naming the object's type, dropping the original exception's
      // message.
      throw new NoSuchAgentException(
        "No HxPxWidget for " + obj.getType());
    }
  }
 
  public void write(HxOp op)
    throws Exception
  {
  }

  /**
   * Flags and type are ignored here, so overriding only write(HxOp) covers both entry points.
   */
  public void write(int flags, int type, HxOp op)
    throws Exception
  {
    write(op);
  } 

  public void update(HxOp op)
    throws Exception
  {
  }

  public void update(int flags, int type, boolean force, HxOp op)
    throws Exception
  {
    update(op);
  }

  public boolean needsUpdate(BAbsTime cachedTimeStamp, BAbsTime current)
  {
    // True when current is equal to or later than cachedTimeStamp, so equal stamps still trigger
    // an update; only a current strictly earlier yields false.
    return (current.isAfter(cachedTimeStamp) || current.equals(cachedTimeStamp)  ? true : false);
  }

  public void handle(BInputEvent event, HxOp op)
    throws IOException
  {
  }

  public BWidget[] getChildWidgets(HxOp op)
  {
    // The op's target must be a BWidget or the cast fails.
    BWidget widget = (BWidget)op.get();
    return widget.getChildWidgets();
  }

  public IRectGeom getGeom(BWidget widget, HxOp op)
  {
    Point tl = new Point(0, 0);
    Point br = new Point(widget.getWidth(), widget.getHeight());

    Point topLeft;
    Point bottomRight;

    // With a parent, the local corners are translated into parent coordinates; without one, the
    // widget's own x,y offsets it, e.g. x=10, y=5, 30x20 gives RectGeom(10,5,30,20).
    if (widget.getParent() != null)
    {
      topLeft = ((BWidget)widget.getParent()).translateFromChild(widget, tl);
      bottomRight = ((BWidget)widget.getParent()).translateFromChild(widget, br);
    }
    else
    {
      topLeft = new Point(widget.getX(), widget.getY());
      bottomRight = new Point(widget.getWidth() + widget.getX(), widget.getHeight() + widget.getY());
    }

    // Size comes from the corner difference, truncated toward zero to int.
    int width = (int)(bottomRight.x() - topLeft.x());
    int height = (int)(bottomRight.y() - topLeft.y());
    final int y = (int)topLeft.y();
    final int x = (int)topLeft.x();

    return new RectGeom(x, y, width, height);
  }

  public boolean isMouseEnabled(HxOp op)
  {
    BWidget w = (BWidget)op.get();
    return MouseEventCommand.isMouseEnabled(w);
  }

  public MouseEventCommand getMouseEventHandler()
  {
    return mouseEventCommand;
  }

//////////////////////////////////////////////////////////////////
// Base Constructor
//////////////////////////////////////////////////////////////////

	protected BHxPxWidget()
  {
    initMouseEventCommand();
  }

//////////////////////////////////////////////////////////////////
// Mouse Event Command
//////////////////////////////////////////////////////////////////

  private final void initMouseEventCommand()
  {
    mouseEventCommand = new MouseEventCommand(this);
  }

  public MouseEventCommand mouseEventCommand;

//////////////////////////////////////////////////////////////////
// Logging
//////////////////////////////////////////////////////////////////

  public static Log log;
  
  private static AgentFilter agentFilter;
    
  static
  {
    TYPE = Sys.loadType(BHxPxWidget.class);
    log = Log.getLog("hx.px");
    // Depends on TYPE being loaded first in this block.
    agentFilter = AgentFilter.is(TYPE);
  }
}
