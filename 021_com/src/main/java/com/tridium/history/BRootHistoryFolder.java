/*
 * Root folder of a history space, adding category and permission checks. Category masks come from
 * the category service for this folder's ord in the session. Permissions come from the Fox channel
 * for a Fox space and are cached; otherwise they come from the context's user, and with no user
 * every permission is granted.
 */
package com.tridium.history;

import com.tridium.history.fox.BFoxHistorySpace;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.category.BICategorizable;
import javax.baja.history.BHistorySpace;
import javax.baja.naming.OrdTarget;
import javax.baja.nav.BINavNode;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * This class represents the root folder of the history namespace.
 *
 */
public class BRootHistoryFolder
  extends BHistoryFolder
  implements BICategorizable, BIProtected
{
  public BRootHistoryFolder(BHistorySpace space, String[] parsedSpaceQualifier, BINavNode root)
  {
    super(space, parsedSpaceQualifier, root);
    init();
  }
  private final void init() { permissions = null; }
 
////////////////////////////////////////////////////////////////
// BICategorizable
////////////////////////////////////////////////////////////////
  
  public BCategoryMask getCategoryMask()
  {
    return (BCategoryService.getService().getCategoryMask(getOrdInSession()));
  }
  
  public BCategoryMask getAppliedCategoryMask()
  {
    return (BCategoryService.getService().getAppliedCategoryMask(getOrdInSession()));
  }

////////////////////////////////////////////////////////////////
// BIProtected
////////////////////////////////////////////////////////////////
      
  public BPermissions getPermissions(Context cx)
  {
    // Only a permission set fetched from the Fox channel is cached; a failed fetch returns none
    // without caching, so the next call tries again.
    if (permissions != null) return permissions;
    if (space instanceof BFoxHistorySpace)
    {
      try
      {
        permissions = ((BFoxHistorySpace)space).channel().getPermissionsByOrd(getOrdInSession());
      }
      catch (Exception e) 
      { 
        e.printStackTrace(); 
        return BPermissions.none;
      }
      return permissions;
    }
    // For other spaces the user's permissions are computed on each call; with no context or user
    // every permission is granted.
    if ((cx != null) && (cx.getUser() != null))
      return cx.getUser().getPermissionsFor(this);
    return BPermissions.all;
  }
    
  /**
   * Reading needs operator read on the target, writing needs admin write, and invoking is never
   * allowed.
   */
  public boolean canRead(OrdTarget cx)    { return cx.getPermissionsForTarget().hasOperatorRead(); }
  public boolean canWrite(OrdTarget cx)   { return cx.getPermissionsForTarget().hasAdminWrite(); }
  public boolean canInvoke(OrdTarget cx)  { return false; }
  
   /**
    * Fox permission cache; null until the first successful fetch.
    */
   BPermissions permissions;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRootHistoryFolder.class);

}
