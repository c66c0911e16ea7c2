package com.tridium.snmp.services;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.snmptypes.SnmpConst;
import com.tridium.snmp.snmptypes.SnmpExceptionVar;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpVarBind;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Vector;

import javax.baja.log.Log;

/**
 * - Module: SnmpReceive
 *
 * - Description: This class manages the receiving of SNMP requests on a particular
 *               port (the SNMP Receive Port defined by the user).  It manages the
 *               response to verify basic security information before accessing the
 *               MIB.  The MIB then executes the actual "get" or "set" and the
 *               resulting SnmpPDU response is wrapped and transmitted by this class.
 *
 */
public class SnmpReceive implements Runnable, SnmpConst
{
  ///////////////////////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Constant instructing method to deny access to this request.
   */
  private static final int NO_ACCESS = 0;


  /**
   * Constant instructing method to allow read-only access to this request.
   */
  private static final int READ_ONLY = 1;


  /**
   * Constant instructing method to allow read-write access to this request.
   */
  private static final int READ_WRITE = 2;

  /**
   * Maximum size of packet which can be
   * received by this server
   */
  private static final int PACKET_SIZE = 1500;

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////

  /**
   * This flag is set to 'true' when the service is no longer running.
   */
  private boolean done;

  /**
   * Reference to snmp network.
   */
  private BSnmpNetwork snmp;

  /**
   * The datagram socket the SnmpAgent will receive SNMP requests on.
   */
  private DatagramSocket sock;

  /**
   * Reference to the thread running this service.
   */
  private Thread myThread;
  
  /**
   * Cached from the network when the object is constructed.
   */
  private Log log;  

  ///////////////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Class Constructor.  Keeps the network and its snmp log.
   */
  public SnmpReceive(BSnmpNetwork snmp)
  {
    this.snmp = snmp;   
    this.log = snmp.getSnmpLog();
  }

  //////////////////////////////////////////////////////////////////////////
  // Runnable
  //////////////////////////////////////////////////////////////////////////

  /**
   * Wait for a SNMP get, getnext, getbulk or set request.  If received, then process request
   * to ensure valid, then carry out or reject, and response as appropriate.  Do this
   * until the service is stopped.
   */
  public void run()
  {
    if (log.isTraceOn())
      log.trace("SnmpReceive thread is now running.");

    //Reuse this datagrampacket between loops.
    DatagramPacket packet = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);

    //Loop to continuously receive SNMP requests.
    while (!done)
    {
      //Reset the length (could be set at the end of this loop).
      packet.setLength(PACKET_SIZE);
      
      // A null result means a socket error, including the error caused by stop(); the loop then
      // checks done again.
      SnmpPDU rpdu = ComUtil.receive(snmp, sock, packet);

      //Only versions 0 and 1 are processed.
      if (rpdu == null || rpdu.getVersion() > 1) continue;

      //The response pdu.
      SnmpPDU pdu = null;

      // Versions 0 and 1 pass the version check. checkReceivedRequest decides whether the request
      // is denied (no reply), read-only or read-write.
      int rv = NO_ACCESS;

      //Determine the access level for this request.
      if (rpdu != null) rv = checkReceivedRequest(rpdu);

      //Not allowed..
      if (rv == NO_ACCESS)
      {
        if (log.isTraceOn())
          log.trace("Access denied.");

        continue;
      }
      else if(rpdu.isFull())
      {
        //Too big to receive...
        pdu = new SnmpPDU();
        // Requests that filled the whole buffer are answered with error status 1 and index 0
        // instead of being parsed.
        pdu.setErrstat(1);
        pdu.setErrindex(0);            
      }
      else
      {
        try
        {
          // Command tags are compared as unsigned bytes.
          switch (rpdu.getCommand() & 0xff)
          {
            case 160: //get
              pdu = processGet(rpdu);
              break;
            case 161: //get-next
              pdu = processGetNext(rpdu);
              break;
            case 165: //get-bulk
              pdu = processBulkRequest(rpdu);
              break;  
            case 163: //set
              // A set with only read-only access leaves pdu null, so no response at all is sent.
              if (rv == READ_WRITE)
                pdu = processSet(rpdu);

              break;
            default:
              if (log.isTraceOn())
                log.trace("Received Unprocessable SNMP request (Command: " + rpdu.getCommand() + ")");

              // Unknown commands skip the response; continue applies to the while loop.
              continue;
          }
        }
        catch(Throwable t)
        {
          // If processing throws, pdu may still be null and no response is sent.
          log.error("Exception processing pdu:", t);            
        }
      }

      //Send a response.
      if(pdu != null)
      {          
        sendResponse(rpdu, pdu);            
      }        
    }  //end while !done
  }

  ///////////////////////////////////////////////////////////////////////////
  // Public Methods
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Called by network service upon startup.  Binds to UDP port specified by snmp::snmpReceivePort,
   * and starts the receive thread.
   */
  public final void start()
  {
    //Bind the UDP socket.
    try { sock = new DatagramSocket(snmp.getSnmpReceivePort()); }
    catch (Throwable ex)
    {
      // The log is cached from snmp in the constructor, so snmp cannot be null here.
      if(snmp != null)
      {
        log.error("SnmpReceive: unable to create socket on port " + snmp.getSnmpReceivePort(), ex);
      }
      
      // Without a bound socket the thread is not started, and the service receives nothing.
      return;
    }
    
    done = false;
    
    if (log.isTraceOn())
      log.trace("*** Starting SnmpReceive Service");
      
    //Start up the thread
    (myThread = new Thread(this, "Snmp:Receive")).start();      
  }

  /**
   * Called by network service upon shutdown in the Station.  Stops the
   * thread and closes the UDP socket.
   */
  public final void stop()
  {
    if (log.isTraceOn())
      log.trace("*** Stopping SnmpReceive Service");    

    // The done flag is set before the socket is closed, so the loop exits on the resulting receive
    // error instead of continuing.
    done = true;

    //This should stop the thread (will cause a socket exception which
    //is handled by the thread loop).
    if (sock != null) sock.close();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Private Methods
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Method checks requesting IP and Community, to determine if
   * Read-Only, Read-Write, or No access is allowed for this request (based on the
   * security information included in the request).
   */
  private int checkReceivedRequest(SnmpPDU rpdu)
  {
    //Check to see if ignoreUnrecognizedSources is active.
    if (snmp.getIgnoreRequestsFromUnrecognizedSources())
    {
      //-- Check the IP address to see if its in the SourcesRecognized list.
      if (!sourceIpRecognized(rpdu.getSourceIp().getHostAddress()))
      {
        if (log.isTraceOn())
          log.trace("Access denied: Unrecognized source");

        // When source checking is on, an empty recognized-source list denies every request.
        return NO_ACCESS;
      }
    }

    //Check community string.
    if (!snmp.getCheckCommunityOnRequests())
    {
      // With community checking off, every admitted request gets full read-write access.
      return READ_WRITE;
    }
    else
    {
      // The read-write community is checked first, so when both communities are equal, read-write
      // access wins.
      if (rpdu.getCommunity().equals(snmp.getReadWriteCommunity()))
      {
        return READ_WRITE;
      }
      else if (rpdu.getCommunity().equals(snmp.getReadOnlyCommunity()))
      {
        if (log.isTraceOn())
          log.trace("ReadOnly access: Not readWrite community member");

        return READ_ONLY;
      }
      else
      {
        if (log.isTraceOn())
          log.trace("Access denied: Not community member");

        return NO_ACCESS;
      }
    }
  }

  /**
   * Compare the ip address of the request to the ip addresses in the
   * sourcesRecognized list to determine a match.  Only IP address matching
   * is currently supported.
   */
  private boolean sourceIpRecognized(String ipStr)
  {
    //Get the list.
    String[] adds = snmp.getRecognizedSources().getAddressList();

    if (adds != null && adds.length > 0)
    {
      for (int i = 0; i < adds.length; i++)
      {
        // Exact match on the dotted host-address text; no subnets or host names.
        if (ipStr.equals(adds[i]))
        {
          return true;
        }
      }

      return false;
    }
    else
    {
      return false; //Empty list.
    }
  }

  private void sendResponse(SnmpPDU rpdu, SnmpPDU pdu)
  {
    try
    {
      pdu.setVersion(rpdu.getVersion());
      // The request id, community, port and sender address are copied from the request so that the
      // manager can match the reply.
      pdu.setReqid(rpdu.getReqid());
      pdu.setCommunity(rpdu.getCommunity());
      pdu.setCommand(162); //get-response
      pdu.setRemotePort(rpdu.getRemotePort());
      pdu.setDestinationIp(rpdu.getSourceIp());
      
      ComUtil.send(snmp, pdu, sock);
    }
    catch(Throwable t)
    {
      log.error("Exception while sending response: ", t);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // PDU Processing methods.
  ///////////////////////////////////////////////////////////////////////////

  private SnmpPDU processSet(SnmpPDU rpdu)
  {
    int ver = rpdu.getVersion();

    SnmpVarBind[] vblist = rpdu.getVaribleBindingArray();

    //The reply.
    SnmpPDU pdu = new SnmpPDU();

    //Go through and check each item.
    for (int i = 0; i < vblist.length; i++)
    {
      // Every binding is validated before any is applied, so a bad binding never leaves an earlier
      // set half done. Error index is 1-based.
      int errStat = snmp.getMib().validateForSet(vblist[i], pdu, ver);

      if (errStat != 0)
      {
        pdu.setErrstat(errStat);
        pdu.setErrindex(i + 1);

        return pdu;
      }
    }

    for (int i = 0; i < vblist.length; i++)
    {
      if (log.isTraceOn())
        log.trace("set var " + vblist[i].toString());

      int errStat = snmp.getMib().processSet(vblist[i], pdu, ver);
      if (errStat != 0)
      {
        pdu.clearVariableBindings();

        // Version 0 reports the MIB's status and binding. Version 1 reports 14 if the first commit
        // fails and 15 if a later one fails, with index 0.
        if (ver == 0)
        {
          pdu.setErrstat(errStat);
          pdu.setErrindex(i + 1);
        }
        else
        {
          if (i == 0)
            pdu.setErrstat(14);
          else
            pdu.setErrstat(15);

          pdu.setErrindex(0);
        }

        break;
      }
    }

    return pdu;
  }

  private SnmpPDU processGet(SnmpPDU rpdu)
  {
    int ver = rpdu.getVersion();

    SnmpVarBind[] vblist = rpdu.getVaribleBindingArray();

    //The reply.
    SnmpPDU pdu = new SnmpPDU();

    for (int i = 0; i < vblist.length; i++)
    {
      if (log.isTraceOn())
        log.trace("get var " + vblist[i].toString());

      SnmpOID oid = vblist[i].getObjectID();

      int errStat = snmp.getMib().processGet(oid, pdu, ver);
      if (errStat != 0)
      {
        // Only version 0 stops on an error; for version 1, the MIB call is left to record the
        // exception in the binding.
        if (ver == 0)
        {
          pdu.clearVariableBindings();
          pdu.setErrstat(errStat);
          pdu.setErrindex(i + 1);
          break;
        }
      }
    }

    return pdu;
  }

  private SnmpPDU processGetNext(SnmpPDU rpdu)
  {
    int ver = rpdu.getVersion();

    SnmpVarBind[] vblist = rpdu.getVaribleBindingArray();

    //The reply.
    SnmpPDU pdu = new SnmpPDU();

    for (int i = 0; i < vblist.length; i++)
    {
      if (log.isTraceOn())
        log.trace("getNext var " + vblist[i].toString());

      SnmpOID oid = vblist[i].getObjectID();

      SnmpVarBind varBind = snmp.getMib().processGetNext(oid);
      if (varBind == null)
      {
        if (ver == 0)
        {
          pdu.clearVariableBindings();
          // Version 0 reports error 2 with the 1-based index. Version 1 returns exception type 130
          // for that binding instead.
          pdu.setErrstat(2);
          pdu.setErrindex(i + 1);

          //Go no farther.
          return pdu;
        }
        else
        {
          //End of mib view.
          varBind = new SnmpVarBind(oid, new SnmpExceptionVar(130));
        }
      }

      pdu.addVariableBinding(varBind);
    }

    return pdu;
  }

  /**
   * Returns next non-repeaters items, and then max-repetition items on
   * each subsqent item (or until all items exhausted, or endMibViewException received).
   * from RFC 1905:
   *  "Each successive variable binding in the Response-PDU is associated with the
   *   lexicographical successor of the variable named in the corresponding variable
   *   binding in the GetBulkRequest-PDU."
   */
  private SnmpPDU processBulkRequest(SnmpPDU rpdu)
  {
    SnmpVarBind[] vbList = rpdu.getVaribleBindingArray();
    
    // Negative non-repeaters are not clamped; a negative value would make the oids array larger
    // than vbList and throw an index error.
    int nonRepeaters = rpdu.getNonRepeaters();
    
    //Can never be more non-repeaters than vblist length.
    if(nonRepeaters > vbList.length) nonRepeaters = vbList.length;
    
    int maxReps = rpdu.getMaxRepetitions();

    //Negative max-reps means no repetitions.
    if(maxReps < 0)
      maxReps = 0;
        
    //The reply.
    SnmpPDU pdu = new SnmpPDU();

    //One get-next for each non-repeater.
    for (int i = 0; i < nonRepeaters; i++)
    {
      if (log.isTraceOn())
        log.trace("getBulk var " + vbList[i].toString());

      SnmpOID oid = vbList[i].getObjectID();

      SnmpVarBind varBind = snmp.getMib().processGetNext(oid);
      if (varBind == null) varBind = new SnmpVarBind(oid, new SnmpExceptionVar(130));
      
      pdu.addVariableBinding(varBind);
    }
    
    ///////////////////////////////////////////////////
    // Now the repeaters...
    ///////////////////////////////////////////////////
    
    //Store each oid (minus non-repeaters varbinds)
    SnmpOID[] oids = new SnmpOID[vbList.length - nonRepeaters];
    
    for(int i = 0; i < oids.length; i++)
    {
      // Each repeater oid is advanced after every round, so successive rounds walk forward through
      // the MIB.
      oids[i] = vbList[i + nonRepeaters].getObjectID();
    }    
    
    //A response can never hold more varbinds than bytes in a packet.
    if(oids.length > 0 && maxReps > PACKET_SIZE / oids.length)
      maxReps = PACKET_SIZE / oids.length;
    
    for(int i = 0; i < maxReps; ++i)
    {
      boolean allEnded = true;
      
      for(int x = 0; x < oids.length; ++x)
      {
        //Gather the next one and add it to the oid set array.
        SnmpVarBind var = snmp.getMib().processGetNext(oids[x]);
        
        SnmpOID id = oids[x];
        
        //Increase for next go-around.
        if(var != null) oids[x] = var.getObjectID();
        
        // The loop stops as soon as one whole round returns exception type 130 for every repeater.
        if(var != null) allEnded = false;
        
        //Add it.  Replace with end-of-mib if null.
        if(var == null) var = new SnmpVarBind(id, new SnmpExceptionVar(130));
        
        pdu.addVariableBinding(var);
      }
      
      //Every item is at the end of the mib view.
      if(allEnded) break;
    }
    
    //Chop off any extra end-of-mib-view items at the end.
    Vector vbs = pdu.getVariableBindings();
    
    boolean keepOne = false;
    
    // Walks backward over trailing type-130 bindings, keeps the one nearest the front and removes
    // the rest; it stops at the first real value.
    for(int i = vbs.size() - 1; i >= 0; i--)
    {
      SnmpVarBind vb = (SnmpVarBind)vbs.elementAt(i);
            
      if(vb.getVariable().type == 130)
      {
        if(keepOne == false)
        {
          keepOne = true;
        }
        else
        {
          // Removes the element after i, that is, the later duplicate end marker, so that only the
          // first of the trailing markers is kept.
          vbs.removeElementAt(i + 1);
        }
      }
      else
      {
        break;
      }
    }

    return pdu;
  }

  /**
   * Returns the DatagramSocket which SNMP requests are received on.
   */
  public DatagramSocket getSocket()
  {
    return sock;
  }
}
