package javax.baja.hx.px;

import javax.baja.agent.NoSuchAgentException;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.px.binding.BHxPxBinding;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComplex;
import javax.baja.sys.Context;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BInputEvent;
import javax.baja.ui.event.BMouseEvent;

public class MouseEventCommand extends Command
{

//////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////

  public MouseEventCommand(BHxView view)
  {
    super(view);
  }

//////////////////////////////////////////////////////////////////
// Java Script for firing an event back
//////////////////////////////////////////////////////////////////

  public String getInvokeCode(int flags, HxOp op)
  {
    // Path and id are wrapped in double quotes inside the generated script.
    final String sq = "\"";

    StringBuffer buffer = new StringBuffer();

    // Any open menu is closed and the browser event is recorded before it is fired to the server.
    buffer.append("hx.closeMenu();");
    buffer.append("hx.setMouseEvent(event);");

    buffer.append("hx.fireEvent(");
    buffer.append(sq).append(op.getPath()).append(sq);
    buffer.append(",");
    buffer.append(sq).append(getId()).append(sq);
    buffer.append(", event);");

    // the handler's return value decides whether the event propagates further
    buffer.append("return hx.stopEventPropagation(event);");

    return buffer.toString();
  }

//////////////////////////////////////////////////////////////////
// Handle
//////////////////////////////////////////////////////////////////

  public void handle(HxOp op)
    throws Exception
  {
    BWidget widget = (BWidget)op.get();
    BBinding[] bindings = widget.getBindings();

    BInputEvent event = getEvent(op);

    // try to give an HxPxWidget agent the event
    try
    {
      // The widget's own agent sees the event first. If the widget or any ancestor is disabled,
      // the method returns here and the bindings never see it.
      BHxPxWidget view = BHxPxWidget.makeFor(widget, op);
      if (!view.isMouseEnabled(op)) return;
      view.handle(event, op);
    }
    catch (NoSuchAgentException e) { }

    // try to give HxPxBinding agents the event
    for(int i=0; i<bindings.length; ++i)
    {
      // Each binding is handled through its own op that targets that binding.
      HxOp opb = op.make(new OrdTarget(op, bindings[i]));
      try
      {
        BHxPxBinding view = BHxPxBinding.makeFor(bindings[i], opb);
        view.handle(event, opb);
      }
      catch (NoSuchAgentException e) { }
    }
  }

  protected BInputEvent getEvent(HxOp op)
  {
    BWidget widget = (BWidget)op.get();

    // if the event was on an html element, then the root op
    // context stores the event as a form value.  So search back
    // through the base op contexts for one mapping to root path
    for (Context cx = op; cx != null; cx = cx.getBase())
    {
      // The root op has an empty path. The loop checks every context, the root included.
      if (cx instanceof HxOp && ((HxOp)cx).getPath().equals(""))
      {
        op = (HxOp)cx;
        break;
      }
    }

    // if no button state, there's no reliable mouse event to build
    if (op.getFormValue("button") == null)
      return null;

    int modifiers = 0;

    if ("right".equals(op.getFormValue("button")))
      modifiers |= 4;
    else
      modifiers |= 0x10;

    // Shift adds 1, ctrl adds 2 and meta adds 4 to the modifier bits.
    if ("true".equals(op.getFormValue("shiftModifier")))
      modifiers |= 1;
    if ("true".equals(op.getFormValue("altModifier")))
      modifiers |= 8;
    if ("true".equals(op.getFormValue("ctrlModifier")))
      modifiers |= 2;
    if ("true".equals(op.getFormValue("metaModifier")))
      modifiers |= 4;

    int numClicks = 1;
    // Any value for doubleClick, not only "true", gives two clicks.
    if (op.getFormValue("doubleClick") != null) numClicks = 2;

    // A missing or non-numeric x or y throws NumberFormatException.
    double x = Double.parseDouble(op.getFormValue("x"));
    double y = Double.parseDouble(op.getFormValue("y"));

    BInputEvent event;

    // 502 is the mouse event id the widgets receive for a browser click
    event = new BMouseEvent(502,
                      widget,
                      modifiers,
                      x,
                      y,
                      numClicks,
                      false);
    // The event's source is the target widget even when the form values came from the root op.
    return event;
  }

  public static boolean isMouseEnabled(BWidget w)
  {
    // reject if this is disabled
    if (!w.getEnabled())
      return false;

    // a null widget counts as enabled
    if (w == null)
      return true;

    // recurse on parent
    BComplex p = w.getParent();
    if (p instanceof BWidget)
      return isMouseEnabled((BWidget)p);

    return true;
  }
}
