package com.tridium.ddfSerial.comm.singleTransaction;

import com.tridium.ddf.comm.defaultComm.BDdfTransactionMgr;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.singleTransaction.BDdfSingleTransactionMgr;
import com.tridium.ddfSerial.comm.BDdfSerialCommunicator;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  A Serial Communicator that utilises
 *  the Single Transaction Manager.
 */
public class BDdfSerialSitCommunicator
  extends BDdfSerialCommunicator
{

////////////////////////////////////////////////////////////////
// Property "transactionManager"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code transactionManager} property.
   * @see #getTransactionManager
   * @see #setTransactionManager
   */
  public static final Property transactionManager = newProperty(0, new BDdfSingleTransactionMgr(), null);
  
  /**
   * Get the {@code transactionManager} property.
   * @see #transactionManager
   */
  public BDdfTransactionMgr getTransactionManager() { return (BDdfTransactionMgr)get(transactionManager); }
  
  /**
   * Set the {@code transactionManager} property.
   * @see #transactionManager
   */
  public void setTransactionManager(BDdfTransactionMgr v) { set(transactionManager, v, null); }
  

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE;

  static
  {
    Class<?> c = BDdfSerialSitCommunicator.typeClass;
    if (c == null)
    {
      // The array class name is loaded and its component type taken, giving this class; a wrong
      // name here makes the whole type fail to initialise.
      c = loadClass("[Lcom.tridium.ddfSerial.comm.singleTransaction.BDdfSerialSitCommunicator;", false);
      typeClass = c;
    }
    // TYPE must be assigned before any instance calls getType.
    TYPE = Sys.loadType(c);
  }

  /**
   * Returns the request currently outstanding at the single transaction manager.
   */
  public BIDdfRequest getOutstandingRequest() { return ( (BDdfSingleTransactionMgr)(Object)getTransactionManager() ).getOutstandingRequest(); }
  
  /**
   * Null until the static block caches the resolved class here.
   */
  static Class typeClass;

  // Loads a class by name; unless isArray is set, the component type of the named array class is returned.
  static Class loadClass(String clsName, boolean isArray)
  {
    try
    {
      // A name such as "[Lpkg.Cls;" yields the array class; with isArray false its component type
      // is returned instead.
      Class cls = Class.forName(clsName);
      if( !isArray )
        cls = cls.getComponentType();
      return cls;
    }
    catch(ClassNotFoundException e)
    {
      // The message of the checked exception is kept, so the Error still names the class that
      // could not be found.
      String msg = e.getMessage();
      // The exception is rethrown as an unchecked Error because a static initialiser cannot throw
      // ClassNotFoundException.
      throw new NoClassDefFoundError(msg);
    }
  }
}
