// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.datatypes;

import com.tridium.ndriver.comm.http.HttpComm;
import com.tridium.ndriver.comm.http.IHttpListener;

import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHttpCommConfig configures the HTTP comm of a network: requests go to the devices' addresses;
 * with a listen port, the requests devices send there are answered by the listener the network
 * gives.
 */
public class BHttpCommConfig
  extends BNCommConfig
{
  /** The port the requests devices send are listened for on; 0: none. */
  public static final Property listenPort = newProperty(0, 0, BFacets.makeInt(0, 65535));
  public int getListenPort() { return getInt(listenPort); }
  public void setListenPort(int v) { setInt(listenPort, v, null); }

  /**
   * The class of the listener given (a copy of the configuration, as a property's value is,
   * keeps its properties and not the listener object).
   */
  public static final Property listenerClass = newProperty(Flags.HIDDEN | Flags.READONLY, "", null);
  public String getListenerClass() { return getString(listenerClass); }
  public void setListenerClass(String v) { setString(listenerClass, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpCommConfig.class);

  public BHttpCommConfig() {}

  public BHttpCommConfig(IHttpListener listener)
  {
    setListenerClass(listener.getClass().getName());
  }

  protected Object makeComm()
  {
    return new HttpComm(this);
  }

  /** A listener of the class given, loaded as the network's classes are; null if none. */
  public synchronized IHttpListener getListener()
  {
    if (listenerObject == null && getListenerClass().length() > 0)
    {
      ClassLoader loader = getParent() != null ? getParent().getClass().getClassLoader() : getClass().getClassLoader();
      try { listenerObject = (IHttpListener)Class.forName(getListenerClass(), true, loader).getDeclaredConstructor().newInstance(); }
      catch (Exception e) { throw new javax.baja.sys.BajaRuntimeException("Cannot make the HTTP listener " + getListenerClass(), e); }
    }
    return listenerObject;
  }

  public void startComm()
    throws Exception
  {
    if (getListenPort() > 0) ((HttpComm)comm()).listen(getListenPort());
  }

  private IHttpListener listenerObject;
}
