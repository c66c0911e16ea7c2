/*
 * Resolves which hx view to instantiate for an op's ord. If the ord's last query is a view query,
 * it names the view; otherwise the web environment picks a default among the views the user may
 * use. A Px view is then mapped to its bound hx agent, and a web view is mapped to the registry's
 * default hx view. The profile filter built from the op's profile config limits the candidates
 * throughout.
 */
package com.tridium.hx;

import com.tridium.web.PxViewFilter;
import com.tridium.web.WebEnv;
import com.tridium.web.WebUtil;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.hx.BHxProfile;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.ViewQuery;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BObject;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;

public class HxHyperlinkInfo
{
  static AgentFilter baseFilter;

  public static BHxView getView(HxOp op)
    throws Exception
  {
    return (BHxView)getAgent(op).getInstance();
  }

  /**
   * Throws PermissionException when a named view needs more permissions than the user has on the
   * target. Throws LocalizableRuntimeException when no view resolves.
   */
  private static final AgentInfo getAgent(HxOp op)
    throws Exception
  {
    AgentList views = getViews(op);

    BPermissions user = op.getPermissionsForTarget();
    
    String viewId = null;
    
    // find last query
    OrdQuery[] queries = op.getOrd().parse();
    if (queries.length > 0)
    {
    	OrdQuery last = queries[queries.length-1];
    	if (last instanceof ViewQuery)
    		viewId = ((ViewQuery)last).getViewId();
    }
    
    AgentInfo defaultView = null;
    if (viewId == null && views.size() > 0)
    {
    	// Default selection only considers views the user has permission for that also pass
    	// PxViewFilter.
    	AgentList authorizedViews = views.filter(AgentFilter.and(AgentFilter.has(user), new PxViewFilter(op)));
    	defaultView = op.getWebEnv().getDefaultView(op, authorizedViews);
    }
    else
    {
      defaultView = views.get(viewId);
    	if (defaultView != null)
    	{
    		if (!user.has(defaultView.getRequiredPermissions()))
    			throw new PermissionException(user + " < " + defaultView.getRequiredPermissions());
    	}
    }
    
    // it could be a PxView instead, in which case we really need the underlying hx view bound to that px
    if (defaultView != null && defaultView.getAgentType().is(BAbstractPxView.TYPE))
    	defaultView = op.get().getAgents(op).filter(AgentFilter.has(user)).get(defaultView.getAgentId() + "/hx");
    
    // Diagnostics go to standard output before the exception is thrown. The error key depends on
    // whether the ord named a view.
    if (defaultView == null)
    {
      System.out.println("No views accessible:");
      System.out.println("  ord:         " + op.getOrd());
      System.out.println("  target.type: " + op.get().getType());
      System.out.println("  target:      " + op.get());
      if (viewId != null)
        throw new LocalizableRuntimeException("bajaui", "errorPanel.invalidView", new Object[]{viewId});
      else
        throw new LocalizableRuntimeException("bajaui", "errorPanel.noViews");
    }

    // if it is a BWebView, delegate to the real BHxView agent
    if(defaultView.getAgentType().is(WebEnv.wbView))
    {
      // Keeps only the hx view agents the user may use that also pass the profile filter, and
      // takes that list's default.
      defaultView = Sys.getRegistry().getAgents(defaultView.getAgentType()).filter(AgentFilter.has(user)).filter(AgentFilter.and(AgentFilter.is(WebEnv.hxView), getViewsFilter(op))).getDefault();
    }

    return defaultView;
  }

  public static AgentList getViews(HxOp op)
  {
    try
    {
      return op.getWebEnv().getViews(op).filter(getViewsFilter(op));
    }
    catch (Exception e)
    {
      // Checked exceptions from the web environment are rethrown unchecked, so callers need no
      // throws clause.
      throw new RuntimeException(e);
    }
  }

  static AgentFilter getViewsFilter(HxOp op)
  {
    // Each call creates a new profile instance from the op's profile config.
    BHxProfile profile = (BHxProfile) op.getProfileConfig().make();
    BObject target = op.get();
    WebUtil.ProfileFilter filter = new WebUtil.ProfileFilter(profile, target);
    return filter;
  }
}
