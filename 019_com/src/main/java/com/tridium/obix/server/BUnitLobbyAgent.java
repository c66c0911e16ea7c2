/*
 * Serves the "units" lobby. resolve takes the first path segment as a unit name, looks it up with
 * BUnit.getUnit, and returns an ObixTarget that pairs this agent's own resolved slot path with a
 * BUnitEncoder for that unit, so the result is written as obix:Unit. The lobby contributes no
 * child of its own.
 */
package com.tridium.obix.server;

import com.tridium.obix.naming.ObixTarget;

import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.lobby.BIObixLobbyAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * BUnitLobbyAgent maps to &lt;units /&gt;
 *
 */
public class BUnitLobbyAgent
  extends BComponent
  implements BIObixLobbyAgent
{
/*+ ------------ BEGIN GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /*n
   * BUnitLobbyAgent class TYPE
   * nn*/
  public static final Type TYPE = Sys.loadType(BUnitLobbyAgent.class);
/*+ ------------ END GENERATED CODE ------------ +*/  
  
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BIObixLobbyAgent
////////////////////////////////////////////////////////////////
  
  public String getLobbyName() { return LOBBY_NAME; }  

  public void encodeLobbyChild(ObixEncoder enc, Context cx)
  {
    // this lobby encodes no child
  }
   
  public OrdTarget resolve(String path, Context cx)
  {
    // names are of the form "/[name]/relPath"
    int endName = path.indexOf('/', 1);
    String name = null;
    // For "/meter/x", indexOf gives 6 and the name is "meter"; for "/meter" it gives -1 and
    // substring(1) yields "meter". Anything after the name is ignored.
    if (endName > 0)
      name = path.substring(1, endName);
    else
      name = path.substring(1);
    
    // create target
    BUnit unit = BUnit.getUnit(name);
    // The base is this agent's own slot path resolved against the station, so the returned target
    // sits at this component.
    OrdTarget base = getSlotPathOrd().resolve(Sys.getStation(),cx);
    return new ObixTarget(base, new BUnitEncoder(unit));     
  }  

  /**
   * getLobbyName reads this static field on each call, so changing it changes the lobby name that
   * is reported.
   */
  public static String LOBBY_NAME = "units";
}
