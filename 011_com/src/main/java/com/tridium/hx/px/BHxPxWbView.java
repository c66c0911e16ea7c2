/*
 * Embeds a workbench view in a Px page by delegating to the view's BHxView agent. write, update,
 * process and save each check that the op's object is a BWbView. Each then looks up the default
 * BHxView agent matching the op's profile and calls it with a child op that makeOp builds from the
 * view's first BWbViewBinding. A missing agent and other exceptions are caught and at most
 * trace-logged, so save then returns the object itself. getChildWidgets hides the view's children
 * when a different agent draws the view.
 */
package com.tridium.hx.px;

import com.tridium.web.WebUtil;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.px.BHxPxView;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.hx.px.MouseEventCommand;
import javax.baja.log.Log;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.web.WebOp;
import javax.baja.workbench.view.BWbView;
import javax.baja.workbench.view.BWbViewBinding;

public class BHxPxWbView
  extends BHxPxWidget
{

  ///////////////////////////////////////////////////////////////
  // BHxPxWbView
  ///////////////////////////////////////////////////////////////

  protected BHxPxWbView() {}

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxWbView.class);
  public static final BHxPxWbView INSTANCE = new BHxPxWbView();

  public void write(int x, int y, HxOp op) throws Exception
  {
    try
    {
      if (op.get() instanceof BWbView)
      {
        BWbView view = (BWbView)op.get();
        BHxView hxView = getAgent(view, op);
        // Trace logging also adds an HTML comment naming the agent type to the page output.
        if (log.isTraceOn())
          op.getHtmlWriter().w("\n<!-- BHxPxWbView.view: ").w(hxView.getType()).w(" -->\n");
        hxView.write(makeOp(view, op));
        // Touch scrolling is added only after the agent has written without throwing.
        HxUtil.addTouchScroll(op.getPath(), op);
      }
    }
    catch (NoSuchAgentException nsae)
    {
      if (BHxPxView.log.isTraceOn())
        BHxPxView.log.trace("No BHxView for " + op.get().getType());
    }
    catch (Exception e)
    {
      if (BHxPxView.log.isTraceOn())
        BHxPxView.log.trace("BHxPxWbView.write ", e);
    }
  }

  public void update(int x, int y, boolean descendantMoved, HxOp op) throws Exception
  {
    try
    {
      if (op.get() instanceof BWbView)
      {
        BWbView view = (BWbView)op.get();
        getAgent(view, op).update(makeOp(view, op));
      }
    }
    catch (NoSuchAgentException nsae)
    {
    }
    catch (Exception e)
    {
      if (BHxPxView.log.isTraceOn())
        BHxPxView.log.trace("BHxPxWbView.update ", e);
    }
  }

  public boolean process(HxOp op) throws Exception
  {
    // The parent gets the request first, and the agent is asked only when the parent does not
    // handle it.
    if (super.process(op))
      return true;

    try
    {
      if (!(op.get() instanceof BWbView))
        return false;

      BWbView view = (BWbView)op.get();
      // The agent's answer is returned as is. A missing agent or an exception counts as not
      // handled.
      return getAgent(view, op).process(makeOp(view, op));
    }
    catch (NoSuchAgentException nsae)
    {
      return false;
    }
    catch (Exception e)
    {
      if (BHxPxView.log.isTraceOn())
        BHxPxView.log.trace("BHxPxWbView.process ", e);
      return false;
    }
  }

  public BObject save(HxOp op) throws Exception
  {
    try
    {
      if (op.get() instanceof BWbView)
      {
        BWbView view = (BWbView)op.get();
        return getAgent(view, op).save(makeOp(view, op));
      }
    }
    catch (NoSuchAgentException nsae)
    {
    }
    catch (Exception e)
    {
      if (BHxPxView.log.isTraceOn())
        BHxPxView.log.trace("BHxPxWbView.save ", e);
    }

    // This is reached when the object is not a BWbView, when no agent exists, or when the agent
    // threw; in each case the object is returned unchanged.
    return op.get();
  }

  public BWidget[] getChildWidgets(HxOp op)
  {
    try
    {
      BWbView wbView = (BWbView)op.get();
      if (wbView instanceof BWbView)
      {
        BHxView hxView = getAgent(wbView, op);
        // An agent that is itself a BHxPxWbView lets the view's children be returned for
        // rendering. Any other agent draws the whole view, so no children are returned. On any
        // exception the view's own children are returned.
        if (hxView != null && !(hxView instanceof BHxPxWbView))
          return new BWidget[0];
      }
      return wbView.getChildWidgets();
    }
    catch (Exception e)
    {
      return ((BWbView)op.get()).getChildWidgets();
    }
  }

  public boolean needsUpdate(BAbsTime lastWriteTime, BAbsTime lastViewModified)
  {
    // This always returns true, so the widget is updated on every pass whatever the timestamps
    // say.
    return true;
  }

  public MouseEventCommand getMouseEventHandler()
  {
    return null;
  }

  private final HxOp makeOp(BWbView wbView, HxOp parent)
  {
    BBinding[] bindings = wbView.getBindings();
    // Only the first BWbViewBinding counts; with none, null is returned.
    for (int i=0; i<bindings.length; ++i)
      if (bindings[i] instanceof BWbViewBinding)
      {
        // resolve the binding ord against the web op's base object
        WebOp op = parent.getWebOp();
        HxOp hx = parent.make(bindings[i].getOrd().resolve(op.get(), op));
        // The child op carries the view as its config.
        hx.setConfig(wbView);
        return hx;
      }
    return null;
  }
  public BHxView getAgent(BWbView wbView, HxOp op)
  {
    // The agent must be of type BHxView and pass the profile filter for this op and view. Callers
    // catch NoSuchAgentException separately as the no-agent case.
    return (BHxView)wbView.getAgents().filter(AgentFilter.and(BHxPxWbView.filter,
      new WebUtil.ProfileFilter(op.getProfile(), wbView))).getDefault().getInstance();
  }
  
  static
  {
    // The filter is set once at class load and matches agents of type BHxView.
    filter = AgentFilter.is(BHxView.TYPE);
  }

  public static final Log log = Log.getLog("hx.px");
  static AgentFilter filter;

}
