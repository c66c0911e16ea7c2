package com.tridium.history.fox;

import javax.baja.category.BCategoryMask;
import javax.baja.history.BHistoryDevice;
import javax.baja.security.BPermissions;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxHistoryDevice extends BHistoryDevice
{

/* ------------------------------------------------------------
   BFoxHistoryDevice
------------------------------------------------------------ */ 

  public BFoxHistoryDevice(BFoxHistorySpace fox, String histDeviceName, BPermissions perms)
  {
    super(fox, histDeviceName);
    this.permissions = perms;
  }
   
/* ------------------------------------------------------------
   BObject methods
------------------------------------------------------------ */  
  
  /**
   * Property indicating this object's type.
   */
  public Type getType() { return TYPE; }

  /**
   * Property indicating this object's type.
   */
  public static final Type TYPE = Sys.loadType(BFoxHistoryDevice.class);

/* ------------------------------------------------------------
   BComponent methods
------------------------------------------------------------ */   

  /**
   * The owner permissions of the component are the security
   * credentials used for space related operations.
   */
  public BPermissions getPermissions(Context cx) 
  { 
    // A device created without permissions grants all permissions, unlike BFoxHistory, which
    // returns whatever was given, including null.
    if (permissions != null)
    {
      return permissions;
    }
    
    return BPermissions.all; 
  }
 
  /**
   * Part of composite "category mask" mechanism; not supported remotely.
   */
  public BCategoryMask getAppliedCategoryMask()
  {
    // Category masks exist only in the station VM, so any caller walking categories must handle
    // this exception.
    throw new BajaRuntimeException("Categories are unavailable in a remote VM.");
  }

  /**
   * Part of composite "category mask" mechanism; not supported remotely.
   */
  public BCategoryMask getCategoryMask()
  {
    throw new BajaRuntimeException("Categories are unavailable in a remote VM.");
  }
    
/* ------------------------------------------------------------
   private
------------------------------------------------------------ */     

  private final BFoxHistorySpace fox() { return (BFoxHistorySpace)getSpace(); } 

  private BPermissions permissions;
}
