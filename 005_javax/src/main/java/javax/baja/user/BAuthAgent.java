/*
 * Abstract singleton base for authentication agents, registered with the type system through TYPE.
 */
package javax.baja.user;

import javax.baja.agent.BIAgent;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAuthAgent is the base class for authentication agents.
 * 
 */
public abstract class BAuthAgent
  extends BSingleton implements BIAgent
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BAuthAgent.class);
  
  static Class classForName(String name, boolean array)
  {
    try
    {
      Class cls = Class.forName(name);
      // With array false the component type is returned, so name is expected to name an array
      // class.
      if (!array) cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      // The checked exception is rethrown as an unchecked Error that keeps the original message,
      // so callers need no throws clause.
      throw new NoClassDefFoundError(msg);
    }
  }
  static Class typeClass;

}
