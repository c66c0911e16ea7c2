/*
 * Supplies a workbench manager with three extra columns (username, password and port) that read
 * values out of the BPlatformConnection mixin on each row's component. Each column is a MixinProp
 * that holds a property path into that mixin. getColumns returns the same array on every call, in
 * user, password, port order. The column headers come from the lexicon of the module that holds
 * BPlatformConnection, which is found by loading that class by name.
 */
package com.tridium.provisioning.ui;

import com.tridium.provisioning.BPlatformConnection;

import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BMixinMgrAgent;
import javax.baja.workbench.mgr.MgrColumn;

public class BPlatformConnectionMgrColumns
  extends BMixinMgrAgent
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Type TYPE = Sys.loadType(BPlatformConnectionMgrColumns.class);

  public Type getType() { return TYPE; }

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static Lexicon lex = Lexicon.make(BPlatformConnectionMgrColumns.platformConnectionClass == null ? (BPlatformConnectionMgrColumns.platformConnectionClass = loadClass("com.tridium.provisioning.BPlatformConnection")) : BPlatformConnectionMgrColumns.platformConnectionClass);

  /**
   * Static fields initialize in textual order, so lex is already set by this point. The null check
   * on platformConnectionClass works because that field has no initializer and starts out null.
   */
  private static String lexUser = lex.getText("platformConnection.username");

  private static String lexPassword = lex.getText("platformConnection.password");

  private static String lexPort = lex.getText("platformConnection.port");

  /**
   * The path goes into the mixin's credentials struct and then to its username slot; the password
   * column follows the same two-step path, while the port column reads a single property.
   */
  private MgrColumn userCol =
    new MgrColumn.MixinProp(
      BPlatformConnection.TYPE, lexUser,
      new Property[] {BPlatformConnection.credentials, BUsernameAndPassword.username},
      3);

  private MgrColumn passCol =
    new MgrColumn.MixinProp(
      BPlatformConnection.TYPE, lexPassword,
      new Property[] {BPlatformConnection.credentials, BUsernameAndPassword.password},
      3);

  private MgrColumn portCol =
    new MgrColumn.MixinProp(
      BPlatformConnection.TYPE, lexPort,
      new Property[] {BPlatformConnection.port},
      3);

  private MgrColumn[] cols = {userCol, passCol, portCol};

  public MgrColumn[] getColumns()
  {
    // The same array instance is returned each time, so callers that change it change the columns
    // for every later caller.
    return cols;
  }

  static Class platformConnectionClass;

  /**
   * Wraps a missing class in NoClassDefFoundError, an unchecked error, so the static initializer
   * that calls this needs no try block.
   */
  static Class loadClass(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
