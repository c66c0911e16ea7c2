/*
 * Base for a link-layer adapter that sends raw Ethernet frames and receives them on its own
 * thread. commStart calls open() and starts a thread whose run() calls the subclass's blocking
 * startReception(), which hands frames back through receivePacket to the single registered
 * listener. commStop asks reception to stop, clears the loop flag, interrupts the thread and calls
 * close(). Subclasses supply open, send, startReception, stopReception and close.
 */
package com.tridium.platBacnet;

import javax.baja.log.Log;
import javax.baja.sys.BajaRuntimeException;

public abstract class BacnetEthernetAdapter
  implements Runnable, EthernetConst
{
  /**
   * Constructor 
   */
  public BacnetEthernetAdapter(String adapterName)
  {
  	initFields();
    this.adapterName = adapterName;
  }
  
  /**
   * Initialize the instance fields.
   */
  private void initFields()
  {
    this.E_BACNET_STACK_LINK_ETHERNET_DRIVER_FAILED = "Ethernet driver failed to open";
    this.alive = false;
    this.listener = null;
    this.debug = false;
  }
  
////////////////////////////////////////////////////////////////
// BacnetEthernetAdapter
////////////////////////////////////////////////////////////////

  public String getAdapterName()
  {
    return adapterName;
  }

  public void commStart()
  {
    try 
    {
      log.trace(new StringBuffer("Opening BACnet Ethernet driver using ").append(adapterName).toString());
      // If open() throws, no thread is created; the exception is logged and rethrown wrapped in a
      // BajaRuntimeException.
      open();
      thread = new Thread(this, new StringBuffer("BnEthLRcv_").append(adapterName).toString());
      if (!thread.isAlive()) thread.start();
    }
    catch (Exception e)
    {
      log.error(E_BACNET_STACK_LINK_ETHERNET_DRIVER_FAILED, e);
      throw new BajaRuntimeException(e);
    }
  }

  public void commStop()
  {
    try 
    {
      // stopReception comes first so the subclass reception loop sees its stop flag before close()
      // releases the device; failures in any of these steps are logged, not thrown.
      stopReception();
      alive = false;
      if (thread != null) thread.interrupt();
      close();
      thread = null;
    }
    catch (Exception e)
    {
      log.message(E_BACNET_STACK_LINK_ETHERNET_DRIVER_FAILED, e);
    }
  }
  
  public void commCleanup()
  {
    thread = null;
    listener = null;
  }

  public abstract void getAddress(byte[] macAddress) throws Exception;
  
  public void sendPacket(byte[] packet) throws Exception
  {
    send(packet, packet.length);
  }

  public void addListener(EthernetListener listener) 
  {
    // Only one listener is kept; adding a second replaces the first.
    this.listener = listener; 
  }
  
  public void removeListener(EthernetListener listener)
  {
    // Clears only when the given listener is the one registered, so a stale caller cannot remove a
    // newer listener.
    if (this.listener == listener) this.listener = null;
  }

  public void run()
  {
    alive = true;
    while (alive)
    {
      try 
      {
        log.trace("BACnetEthernetAdapter.run():Starting packet reception...");
        startReception();
        // A normal return from startReception ends the loop; an exception is logged and leaves
        // alive true, so reception restarts until commStop clears it.
        alive = false;
      }
      catch(Exception e) 
      {
        log.error("BACnetEthernetAdapter error!", e);
      }
    }

    try 
    {
      stopReception();
    }
    catch(Exception e )
    {
      log.error("Error stopping packet reception in BACnetEthernetAdapter!", e);
    }
  }
  
  public void receivePacket(byte[] frame)
  {
    receivePacket(frame, frame.length);
  }
    
  public void receivePacket(byte[] frame, int length)
  {
    try 
    {
      // Listener exceptions are caught and logged so they do not end the subclass reception loop.
      if (listener != null) listener.receivePacket(frame, length);
    }
    catch (Exception e)
    {
      log.error("BACnetEthernetAdapter: receivePacket error", e);
    }
  }

  protected abstract void open() throws Exception;
  protected abstract void startReception() throws Exception;
  protected abstract void stopReception() throws Exception;
  protected abstract void send(byte[] packet, int length) throws Exception;
  protected abstract void close() throws Exception;

  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private String adapterName;
  private boolean alive;
  private Thread thread;
  private EthernetListener listener;
  
  private boolean debug;
  
  String E_BACNET_STACK_LINK_ETHERNET_DRIVER_FAILED;
  protected static final Log log = Log.getLog("bacnet.link.ethernet");
  
  private static final int LLC_LENGTH_OFFSET = 12;
  private static final int DSAP_OFFSET = 14;
  private static final int SSAP_OFFSET = 15;
  private static final int LLC_CONTROL_OFFSET = 16;
  
}
