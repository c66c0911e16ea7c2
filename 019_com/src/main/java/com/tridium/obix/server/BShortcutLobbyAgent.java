package com.tridium.obix.server;

import com.tridium.obix.util.ObixConstants;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.WrapperException;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.lobby.BIObixLobbyAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BShortcutLobbyAgent is used to streamline and support shortcut lobby
 * routes to a BComponent.  Shortcuts return an actual object
 * factored from the href.  They should be used when an
 * obix lobby is simply a short form for an ord lobby.
 */
public abstract class BShortcutLobbyAgent
  extends BObject
  implements BIObixLobbyAgent, ObixConstants
{
/*+ ------------ BEGIN GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /*n
   * BShortcutLobbyAgent class TYPE
   * nn*/
  public static final Type TYPE = Sys.loadType(BShortcutLobbyAgent.class);
/*+ ------------ END GENERATED CODE ------------ +*/
  

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BIObixLobbyAgent
////////////////////////////////////////////////////////////////

  /** Return the name of this lobby agent. */  
  public abstract String getLobbyName();
  
  /**
   * Any failure leaves the child out rather than breaking the whole lobby encoding.
   */
  public void encodeLobbyChild(ObixEncoder enc, Context cx)
  {
    try
    {
      BComponent comp = getComponent();
      enc.setName(getLobbyName());
      // The same path string is used for both the href and the resolved target, so the two stay
      // consistent.
      enc.setHref(ObixUtils.makeSlotPathUri(enc, comp.toPathString()));
      // Encoded as a ref, which points at the component instead of inlining it.
      enc.setRef(true);
      // The encoder's name, href and ref flag must be set before this call so that they apply to
      // this element.
      enc.encode(resolve(comp.toPathString(), cx));
    } 
    catch(Exception e) 
    { 
      // the lobby child is left out on failure
    } 
  }
  
  /**
   * Declared final; subclasses change the mapping through toOrdString only.
   */
  public final OrdTarget resolve(String name, Context cx)
  {
    try 
    {
      // Resolved with no base object, so toOrdString has to return an absolute ord.
      return BOrd.make(toOrdString(name, cx)).resolve(null,cx);
    }
    catch(Exception e) { throw new WrapperException(e); }
  }
  
  /** Provide that logic necessary to map obix uri to an ord. */
  protected String toOrdString(String name, Context cx)
  {
    // By default "/a/b" becomes "station:|slot:/a/b".
    return new StringBuffer("station:|slot:").append(name).toString();
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** Return the component represented to this lobby. */
  public abstract BComponent getComponent();
}
