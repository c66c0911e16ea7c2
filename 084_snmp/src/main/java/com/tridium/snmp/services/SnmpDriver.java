package com.tridium.snmp.services;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.snmptypes.SnmpPDU;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 *  Sends and receives SNMP packets.
 *                
 */
public class SnmpDriver
{

  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////

  protected DatagramSocket sock = null;

  //////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public SnmpDriver(BSnmpNetwork snmp) 
  {
    // The network supplies the logger and the trace settings used by every send.
    this.snmp = snmp;
  }
  
  public void start()
  {
    try
    {
      // The socket is bound to an ephemeral port. Replies to requests come back to this port and
      // are read by the receive thread.
      sock = new DatagramSocket();

      //Start the receive thread.
      rec = new ResponseReceive();
      recThread = new Thread(rec, "Snmp:SchedulerRcv");
      // A start failure is silently ignored. rec then stays null, and sendRequest would fail when
      // it calls rec.reset.
      recThread.start();        
    }
    catch (Exception ex)
    {
    }
  }
  
  public void stop()
  {
    if (rec != null)
    {
      // The done flag is set before the socket is closed, so the receive loop exits instead of
      // reopening the socket after the close error.
      rec.done = true;
      if (sock != null)
        sock.close();

      if (recThread != null)
        recThread.interrupt();
    }    
  }
  
  /**
   * Send a synchronous message to a remote snmp agent, and then wait 
   * for specified timeout for the response.  Returns when a response
   * is received or the timeout expires, which ever occurs first.
   * There is only one ResponseReceive thread which is listening
   * for responses, and so all calls to this method must be synchronized.
   */
  public synchronized SnmpPDU sendRequest(SnmpPDU pdu, int timeoutMillis, int retries)
  {
    SnmpPDU response = null;
    
    // Sends at most retries + 1 times, and each attempt waits up to timeoutMillis.
    for(int i = 0; i <= retries; ++i)
    {
      // The expected request id is reset before sending, so that a late reply to an earlier
      // attempt with a different id is not taken.
      rec.reset(pdu.getReqid());                                       
  
      ComUtil.send(snmp, pdu, sock);
  
      //Wait for the response from the agent.
      response = rec.getResponse(timeoutMillis);
      
      // Returns null when every attempt times out.
      if(response != null) return response;
    }
    
    return response;
  }
  
  /**
   * Sends a SNMP packet.
   */
  public synchronized void send(SnmpPDU pdu)
  {
    ComUtil.send(snmp, pdu, sock);
  }

  //////////////////////////////////////////////////////////////////////////
  // ResponseReceive
  //////////////////////////////////////////////////////////////////////////

  private Thread recThread;
  private BSnmpNetwork snmp;
  private ResponseReceive rec;
  
  /**
   * Used by the sendRequest method to process
   * response messages from remote snmp agents.
   */
  private class ResponseReceive 
    implements Runnable
  {
    boolean done = false;
    SnmpPDU msg = null;
    Object sync = new Object();
    int reqId;    
    
    //////////////////////////////////////////////////////////////////////////
    // Runnable
    //////////////////////////////////////////////////////////////////////////  

    public void run() 
    { 
      // A 1500-byte buffer; longer datagrams are truncated.
      byte[] packetBuffer = new byte[1500];
      DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);

      while (!done) 
      {    
        //Restart the socket (if needed).
        if (sock == null)
        {
          try
          {
            sock = new DatagramSocket();
          }
          catch (Exception ex)
          {
            if(snmp != null && snmp.getSnmpLog().isTraceOn()) 
            {
              snmp.getSnmpLog().trace("SnmpDriver could not initialize socket connection");
            }

            // Retries at once, with no delay, until a socket can be created or done is set.
            continue;
          }
        }
        
        //Reset the length (could be set at the end of this loop).
        packet.setLength(packetBuffer.length);
        
        SnmpPDU pdu = ComUtil.receive(snmp, sock, packet);

        if (pdu == null) //socket exception            
        {
          // A null pdu while done is set means stop() closed the socket, so the loop ends.
          if (done)
          {
            break;
          }
          else
          {
            if(snmp.getSnmpLog().isTraceOn()) 
            { 
              snmp.getSnmpLog().trace("SnmpDriver reinitializing socket connection"); 
            }

            try
            {
              //Try to reopen.
              if (sock != null)
                sock.close();

              // After a receive error the socket is replaced. This runs on the receive thread
              // while sendRequest may be using the old field.
              sock = new DatagramSocket();
            }
            catch (Exception ex)
            {
              if(snmp != null && snmp.getSnmpLog().isTraceOn()) 
              {
                snmp.getSnmpLog().trace("SnmpDriver could not reinitialize socket connection");
              }              
            }
          }
        }
        else if (pdu.getCommand() == 162) //response pdu
        {            
          synchronized(sync)
          {
            // Replies whose id differs from the awaited request id are dropped.
            if(pdu.getReqid() == reqId) 
            {
              //This is a response to this sendRequest.
              msg = pdu;
              // Wakes the sender waiting in getResponse.
              sync.notify();
            }
          }     
        }       
      } //end while !done
    }
    
    public void reset(int reqId)
    {
      this.reqId = reqId;
      // Clears any earlier reply. This happens outside the sync lock, before the request is sent.
      msg = null;
    }
    
    public SnmpPDU getResponse(int timeout)
    {
      synchronized(sync)
      {
        // Waits only if no reply has arrived yet, so a reply that lands before the wait is not
        // lost.
        if (msg == null)
        {
          // A timeout or an interrupt simply returns the current msg, which may be null.
          try {sync.wait(timeout);} catch (Exception e) {}
        }        
      }
      
      return msg;
    }    
  } //end class ResponseReceive  
}
