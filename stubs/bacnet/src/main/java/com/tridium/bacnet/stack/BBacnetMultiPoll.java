// Stands in for a part this project does not ship (com.tridium.bacnet.stack).
package com.tridium.bacnet.stack;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetMultiPoll is the poll service of a network port: the threads that poll the proxy
 * points read through the port.
 */
public class BBacnetMultiPoll
  extends BComponent
{
  public static final Property numberOfThreads = newProperty(0, 4, BFacets.makeInt(1, 32));
  public int getNumberOfThreads() { return getInt(numberOfThreads); }
  public void setNumberOfThreads(int v) { setInt(numberOfThreads, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetMultiPoll.class);
}
