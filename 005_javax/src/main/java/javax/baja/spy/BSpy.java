/*
 * Wraps a Spy and the FilePath it was reached by as a BObject, so spy pages can be categorized and
 * permission-checked like other objects. Category masks come from the category service under a
 * "spy:" ord built from the path body, so wrappers with equal paths share categories. Reading
 * needs admin read on the target, while write and invoke are always refused. The agent list puts
 * "web:SpyServlet" first.
 */
package javax.baja.spy;

import javax.baja.agent.AgentList;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.category.BICategorizable;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * BSpy wraps an Spy.
  */
public final class BSpy
  extends BObject
  implements BICategorizable, BIProtected
{

//////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////

  public static final BSpy make(FilePath path, Spy spy)
  {
    return new BSpy(path, spy);
  }

//////////////////////////////////////////////////////////////////
// Accessors
//////////////////////////////////////////////////////////////////

  public final FilePath getPath()
  {
    return path;
  }

  public final Spy get()
  {
    return spy;
  }

  public final BCategoryMask getCategoryMask()
  {
    // The ord is rebuilt on each call from the path body, so categories follow the path rather
    // than this wrapper instance.
    return BCategoryService.getService().getCategoryMask(BOrd.make("spy:" + path.getBody()));
  }

  public final BCategoryMask getAppliedCategoryMask()
  {
    return BCategoryService.getService().getAppliedCategoryMask(BOrd.make("spy:" + path.getBody()));
  }

  public final BPermissions getPermissions(Context cx)
  {
    // With no context or no user on it, every permission is granted.
    if (cx == null || cx.getUser() == null) return BPermissions.all;
    return cx.getUser().getPermissionsFor(this);
  }
  
  // reading spy pages requires admin read; they are never writable or invokable
  public final boolean canRead(OrdTarget ord)
  {
    return ord.getPermissionsForTarget().hasAdminRead();
  }

  public final boolean canWrite(OrdTarget ord)
  {
    return false;
  }

  public final boolean canInvoke(OrdTarget ord)
  {
    return false;
  }

  public final AgentList getAgents(Context cx)
  {
    AgentList result = super.getAgents(cx);
    // toTop moves the spy servlet agent ahead of the inherited agents, so it is listed first.
    result.toTop("web:SpyServlet");
    return result;
  }

//////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSpy.class);

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  private BSpy(FilePath path, Spy spy)
  {
    this.path = path;
    this.spy  = spy;
  }
  
//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

  private FilePath path;
  private Spy spy;
}
