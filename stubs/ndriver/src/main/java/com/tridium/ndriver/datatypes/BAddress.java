// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAddress is the address of a device or of a message; subclasses hold the fields of their kind
 * of address and give the address object the comm reaches it by.
 */
public class BAddress
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAddress.class);

  /** The address object the comm reaches the device by; none for this base. */
  public Object getAddress() { return null; }
}
