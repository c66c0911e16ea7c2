package com.tridium.ddfSerial;

import com.tridium.ddfSerial.comm.multipleTransaction.BDdfSerialMutCommunicator;

import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Abstract class for DDF multi-transaction serial networks.
 */
public abstract class BDdfSerialMutNetwork extends BDdfSerialNetwork
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Property "communicator"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code communicator} property.
   *
   * @see #getCommunicator
   * @see #setCommunicator
   */
  public static final Property communicator = newProperty(0, new BDdfSerialMutCommunicator(), null);

  /**
   * Get the {@code communicator} property.
   *
   * @see #communicator
   */
  public BValue getCommunicator()
  {
    // The default value is a BDdfSerialMutCommunicator, but the slot accepts any BValue, so
    // callers must not assume that class.
    return get(communicator);
  }

  /**
   * Set the {@code communicator} property.
   *
   * @see #communicator
   */
  public void setCommunicator(BValue v)
  {
    set(communicator, v, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Registers this abstract network type; concrete multi-transaction serial networks extend it and
   * supply their own TYPE.
   */
  public static final Type TYPE = Sys.loadType(BDdfSerialMutNetwork.class);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
}
