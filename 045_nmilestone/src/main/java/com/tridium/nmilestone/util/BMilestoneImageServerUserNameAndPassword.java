package com.tridium.nmilestone.util;

import com.tridium.ndriver.util.SfUtil;

import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BMilestoneImageServerUserNameAndPassword object holds a username and a password object.
 */

public class BMilestoneImageServerUserNameAndPassword extends BUsernameAndPassword
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /** Username property. */
  public static final Property username = newProperty(0,"Name",SfUtil.incl("ed.un"));
  
  /** Get the logon name. */
  public String getUsername() { return getString(username); }
  
  /** Set the logon name. */
  public void setUsername(String v) { setString(username,v,null); }

  /** Password property. */
  public static final Property password = newProperty(0,BPassword.make("Pass"),SfUtil.incl("ed.un"));
  
  /**
   * Get the password property.
   */
  public BPassword getPassword() { return (BPassword)get(password); }
  
  /**
   * Set the password property.
   */
  public void setPassword(BPassword v) { set(password,v,null); }

  /** Type for this Object. */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneImageServerUserNameAndPassword.class);
   
}
