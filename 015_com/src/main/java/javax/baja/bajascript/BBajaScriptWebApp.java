package javax.baja.bajascript;

import javax.baja.app.BApp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBajaScriptWebApp is an app whose pages run in the browser and reach
 * the station through BajaScript.
 */
public abstract class BBajaScriptWebApp
  extends BApp
{
  /**
   * Its licence check at start is BApp's; it adds none of its own.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBajaScriptWebApp.class);
}
