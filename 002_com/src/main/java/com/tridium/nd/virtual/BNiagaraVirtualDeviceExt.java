package com.tridium.nd.virtual;

import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nv.BNiagaraVirtualGateway;

import java.util.Iterator;

import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualDeviceExt class extends BNiagaraVirtualGateway
 * 
 */
public final class BNiagaraVirtualDeviceExt
    extends BNiagaraVirtualGateway implements BINiagaraDeviceExt
{
  
  /**
   * Container to hold listeners.
   */
  private Array deviceStatusListeners;
  
  /**
   * Called from the constructor, so the listener array exists before any add, remove or dispatch.
   */
  private void initDeviceStatusListeners()
  {
    deviceStatusListeners = new Array(IDeviceStatusListener.class);
  }
  
  /**
   * Interface used for listening to state changes
   * on the device.
   */
  public interface IDeviceStatusListener
  {
    public void deviceStatusChanged();
    public void clientClosed();
  }

  //region Type

/**
 * @return the <code>Type</code> instance for this object.
 */
public final Type getType() { return TYPE; }
/**
 * <code>Type</code> instance for BNiagaraVirtualDeviceExt.
 */
public static final Type TYPE = Sys.loadType(BNiagaraVirtualDeviceExt.class);

  //endregion Type

  //region constructor

/**
 * Constructor
 */
public BNiagaraVirtualDeviceExt()
{
  initDeviceStatusListeners();
}

  //endregion constructor

  /**
   * This method calls doDeviceStatusChanged() to let the subclasses
   * take action (such as update points) and then dispatches the
   * deviceStatusChanged() method to the listeners.
   */
  public void deviceStatusChanged()
  {
    // Lets the subclass react before the listeners are notified. Listeners are then called while
    // the array lock is held, so a listener that adds or removes itself on this thread would
    // modify the array during iteration.
    doDeviceStatusChanged();
    
    synchronized(deviceStatusListeners)
    {
      for(Iterator it = deviceStatusListeners.iterator(); it.hasNext();)
        ((IDeviceStatusListener)it.next()).deviceStatusChanged();
    }
  }
  
  public void clientClosed()
  {
    doClientClosed();

    synchronized(deviceStatusListeners)
    {
      for(Iterator it = deviceStatusListeners.iterator(); it.hasNext();)
        ((IDeviceStatusListener)it.next()).clientClosed();
    }
  }
  
  public void stopped() throws Exception
  {
    synchronized(deviceStatusListeners)
    {
      // Drops every listener when the extension stops, so nothing stale is notified if it starts
      // again. Listeners have to register again after a restart.
      deviceStatusListeners.clear();
    }
  }
  
  // no-op interface methods
  public void serverClosed() {}
  public void clientOpened() {}
  public void serverOpened() {}
  
  public void addDeviceStatusListener(IDeviceStatusListener listener)
  {
    synchronized(deviceStatusListeners)
    {
      // Duplicates are not checked, so a listener added twice is notified twice.
      deviceStatusListeners.add(listener);
    }
  }
  
  public void removeDeviceStatusListener(IDeviceStatusListener listener)
  {
    synchronized(deviceStatusListeners)
    {
      deviceStatusListeners.remove(listener);
    }
  }
}
