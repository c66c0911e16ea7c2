/*
 * Bundles the three passwords that the passkey-change action takes as its argument: the signed-in
 * user's own password, the new passkey, and a repeat of it for confirmation. Each is a BPassword
 * property starting at BPassword.DEFAULT, read back by the action handler through the getters.
 */
package com.tridium.rdb.aes;

import javax.baja.security.BPassword;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPassKey extends BStruct {

  public static final Property userPassword = newProperty(0, BPassword.DEFAULT, null);

  public BPassword getUserPassword() { return (BPassword)get(userPassword); }

  public void setUserPassword(BPassword v) { set(userPassword, v, null); }


  public static final Property newPassKey = newProperty(0, BPassword.DEFAULT, null);

  public BPassword getNewPassKey() { return (BPassword)get(newPassKey); }

  public void setNewPassKey(BPassword v) { set(newPassKey, v, null); }


  public static final Property confirmPassKey = newProperty(0, BPassword.DEFAULT, null);

  public BPassword getConfirmPassKey() { return (BPassword)get(confirmPassKey); }

  public void setConfirmPassKey(BPassword v) { set(confirmPassKey, v, null); }


  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPassKey.class);

	
}
