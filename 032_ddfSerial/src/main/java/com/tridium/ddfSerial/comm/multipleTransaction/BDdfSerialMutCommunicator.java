package com.tridium.ddfSerial.comm.multipleTransaction;

import com.tridium.ddf.comm.defaultComm.BDdfTransactionMgr;
import com.tridium.ddf.comm.multipleTransaction.BDdfMultipleTransactionMgr;
import com.tridium.ddfSerial.comm.BDdfSerialCommunicator;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  A Serial Communicator that utilises 
 *  the Multiple Transaction Manager.
 */
public class BDdfSerialMutCommunicator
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
  public static final Property transactionManager = newProperty(0, new BDdfMultipleTransactionMgr(), null);
  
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
  /**
   * Set once by the static block below; getType always returns this value.
   */
  public static final Type TYPE;

  static
  {
    Class<?> c = BDdfSerialMutCommunicator.typeClass;
    if (c == null)
    {
      // The array class name is loaded and its component type taken, which yields this class
      // itself without naming it as a class literal.
      c = loadClass("[Lcom.tridium.ddfSerial.comm.multipleTransaction.BDdfSerialMutCommunicator;", false);
      typeClass = c;
    }
    // Any load failure surfaces here as NoClassDefFoundError while the class is initialised.
    TYPE = Sys.loadType(c);
  }
  
  /**
   * Stays null until the static block fills it, so the lookup happens at most once per class load.
   */
  static Class typeClass;

  // Loads a class by name; unless isArray is set, the component type of the named array class is returned.
  static Class loadClass(String clsName, boolean isArray)
  {
    try
    {
      // The name must be in the binary form that Class.forName accepts, for example "[L" plus the
      // class name plus ";" for an object array.
      Class cls = Class.forName(clsName);
      if( !isArray )
        cls = cls.getComponentType();
      return cls;
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      // The checked exception is rethrown as an Error so the method can be called from a static
      // initialiser.
      throw new NoClassDefFoundError(msg);
    }
  }
}
