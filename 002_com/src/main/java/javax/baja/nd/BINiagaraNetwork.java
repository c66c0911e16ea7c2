package javax.baja.nd;

import javax.baja.sys.BIService;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BINiagaraNetwork is the interface which provides access to 
 * all known stations on the network.  BINiagaraNetwork also 
 * creates sessions for reading and changing the SysDef.
 *
 */
public interface BINiagaraNetwork
  extends BIService
{

  /**
   * Type handle for this interface, loaded once from the class by the Baja type system; service
   * lookups and type checks in Baja work on Type values, so this is the handle to use.
   */
  public static final Type TYPE = Sys.loadType(BINiagaraNetwork.class);

//////////////////////////////////////////////////////////////////////////
//SysDefnition Session stuff
//////////////////////////////////////////////////////////////////////////

/**
   * Create a new session in order to read/change
   * an application's SysDefnition.
   */
  public SysDefSession createSysDefSession(Context cx);

//////////////////////////////////////////////////////////////////////////
//Invocation
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Get a niagara proxy object for the named station. 
   */
  public BINiagaraStation getNiagaraStation(String name);

}
