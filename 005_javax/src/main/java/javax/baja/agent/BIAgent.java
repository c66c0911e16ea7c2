package javax.baja.agent;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAgent is the interface type for agents.
 */
public interface BIAgent extends BInterface
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $javax.baja.agent.BIAgent(3233029152)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /*@ $javax.baja.agent.BIAgent(3233029152)1.0$ @*/
  Type TYPE = initType();
  static Type initType() 
  { 
  	// The resolved class is cached in BIAgentHelper, so it is looked up only on the first call.
  	Class c = BIAgentHelper.typeClass; 
    if (c == null) 
    { 
      // The array class name is loaded and, since isArray is false, its component type is taken,
      // which yields the BIAgent interface class.
      c = BIAgentHelper.resolveClass("[Ljavax.baja.agent.BIAgent;", false); 
      BIAgentHelper.typeClass = c; 
    } 
    return Sys.loadType(c); 
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
