// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.datatypes;

import com.tridium.ndriver.comm.http.HttpComm;
import com.tridium.ndriver.comm.http.IHttpListener;

import javax.baja.sys.BFacets;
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

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpCommConfig.class);

  public BHttpCommConfig() {}

  public BHttpCommConfig(IHttpListener listener)
  {
    this.listener = listener;
  }

  protected Object makeComm()
  {
    return new HttpComm(this);
  }

  /**
   * The listener given to this configuration, or else to the default of the property it is the
   * value of (a copy of a property's default keeps its properties, not its listener).
   */
  public IHttpListener getListener()
  {
    if (listener == null && getPropertyInParent() != null && getPropertyInParent().getDefaultValue() instanceof BHttpCommConfig)
      return ((BHttpCommConfig)getPropertyInParent().getDefaultValue()).listener;
    return listener;
  }

  public void startComm()
    throws Exception
  {
    if (getListenPort() > 0) ((HttpComm)comm()).listen(getListenPort());
  }

  private IHttpListener listener;
}
