package com.tridium.web;

import java.lang.reflect.Field;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.naming.BOrd;
import javax.baja.registry.Registry;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.web.BIWebProfile;
import javax.baja.web.BWebProfileConfig;
import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;

/**
 * WebEnv is the base implementation of IWebEnv.
 */
public abstract class WebEnv
  implements IWebEnv
{

  /**
   * Returns the WebEnv which the web service of the given op
   * provides for that op.
   *
   * @see #getHomePage
   * @see #getViews
   * @see #getDefaultView
   * @see #getView
   * @see #translate
   */   
  public static IWebEnv make(WebOp op)
  {
    // The web service of the op chooses which environment applies.
    return op.getService().getWebEnv(op);
  }

  /**
   * Get the Web Profile which corresponds to this WebEnv.
   *
   * @see #make
   * @see #getHomePage
   * @see #getViews
   * @see #getDefaultView
   * @see #getView
   * @see #translate
   */   
  public abstract BIWebProfile getWebProfile(WebOp op);

  /**
   * Default is the user's web profile config mixin, else a new one
   * of this environment.
   */
  public BWebProfileConfig getWebProfileConfig(BUser user)
  {
    BValue v = user.getMixIn(BWebProfileConfig.TYPE);
    return v instanceof BWebProfileConfig ? (BWebProfileConfig)v : makeWebProfileConfig();
  }

  /**
   * Default is to return current user's home page.
   */   
  public BOrd getHomePage(WebOp op) 
  { 
    return op.getUser().getHomePage(); 
  }

  /**
   * Default implementation is to return the agents on the
   * current node which pass the filter.
   */
  public AgentList getViews(WebOp op)
  {
    // The filter field is null unless a subclass sets it; this step passes it to filter as it
    // stands.
    return op.get().getAgents(op).filter(filter);
  }

  /**
   * Default implementation is to return the default view.
   */
  public AgentInfo getDefaultView(WebOp op, AgentList views)
  {
    return views.getDefault();
    
  }

  /**
   * Default implementation is to return the view with the given id.
   */
  public AgentInfo getView(AgentList views, String id)
  {
    return views.get(id);
  } 

  /**
   * Default implementation is to just return view.
   */
  public AgentInfo translate(AgentInfo view)
  {
    return view;
  } 

  /**
   * Or a condition onto the given filter.
   */
  public static AgentFilter add(AgentFilter f, TypeInfo type)
  {
    // A null type leaves the filter unchanged, and a null filter becomes a match on the type
    // alone; so add(null, null) returns null.
    if (type == null) return f;
    if (f == null) return AgentFilter.is(type);
    return AgentFilter.or(f, AgentFilter.is(type));
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////
  
  public static final TypeInfo pxView = BAbstractPxView.TYPE.getTypeInfo();
  /**
   * These may be null when their module is not installed; typeInfo logs and returns null instead
   * of failing class loading.
   */
  public static final TypeInfo wbView = typeInfo("workbench:WbView");
  public static final TypeInfo hxView = typeInfo("hx:HxView");
  public static final TypeInfo wbProfile = typeInfo("workbench:WbWebProfile");
  /**
   * Null when the profile type or its public static webEnv field cannot be reached; the cause is
   * logged as a warning.
   */
  public static final IWebEnv hx = getWebEnvFromReflection("hx:HxProfile");
  public static final IWebEnv wb = getWebEnvFromReflection("workbench:WbWebProfile");
  
  
  //////////////////////////////////////////////////////////////////////////
  // Reflection
  //////////////////////////////////////////////////////////////////////////

  private static final IWebEnv getWebEnvFromReflection(String typeSpec)
  {
    IWebEnv webEnv = null;
    try
    {
      Type webEnvType = Sys.getType(typeSpec);
      Class c = webEnvType.getTypeClass();
      Field field = c.getField("webEnv");
      webEnv = (IWebEnv)field.get(null);
    }
    catch(Throwable e)
    {
      // Catching Throwable keeps a missing or broken module from breaking static initialisation of
      // this class.
      WebProcess.viewLog.warning(e + "");
    }
    return webEnv;
  }

  private static final TypeInfo typeInfo(String typeSpec)
  {
    try
    {
      // a type missing from the registry is logged and yields null
      Registry registry = Sys.getRegistry();
      return registry.getType(typeSpec);
    }
    catch(RuntimeException e)
    {
      // Only runtime exceptions are caught here, unlike the reflection lookup, which catches
      // everything.
      WebProcess.viewLog.warning(e + "");
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected AgentFilter filter;
}
