/*
 * Listens on a UDP port for SNMP trap datagrams on a background thread. Each v1 or v2 trap from a
 * known device becomes two outputs: a set of named string facets and a readable text summary,
 * which go together to that device's trap list to raise an alert. start opens the socket and
 * launches the thread; run receives and dispatches datagrams until stop sets the done flag and
 * closes the socket. processTrap finds the device by source address and matches the trap to a
 * configured trap type. It fills a TrapData and a text buffer using labels looked up through the
 * network's lexicon.
 */
package com.tridium.snmp.services;

import com.tridium.snmp.BSnmpDevice;
import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.alarm.BTrapType;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.snmptypes.SnmpVarBind;
import com.tridium.snmp.util.SnmpUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;

/**
 * Runs its receive loop on a thread of its own created by start, sharing the network, socket and
 * done flag between that thread and the callers of start and stop.
 */
public class SnmpReceiveTraps
    implements Runnable
{
  /**
   * Only stores the network; nothing is opened until start is called. The network supplies the
   * port, the log, device lookup and the lexicon.
   */
  public SnmpReceiveTraps(BSnmpNetwork parent)
  {
    host = parent;
  } // SnmpReceiveTraps

  /**
   * Starts the SNMPReceiveTraps service
   */
  public final void start()
  {

    //first setup a datagram socket, set done to false and start thread
    try
    {
      // The port comes from the network's configuration. If the socket cannot be opened (for
      // example the port is already bound), the error is logged and start returns before any
      // thread is created.
      sock = new DatagramSocket(host.getSnmpReceiveTrapsPort());
    }
    catch(Exception e)
    {
      if (host != null)
        host.getSnmpLog().error("SnmpReceiveTraps: unable to create socket on port " + host.getSnmpReceiveTrapsPort(), e);

      return;
    }

    if ( host.getSnmpLog().isTraceOn() )
      host.getSnmpLog().trace("*** Starting SnmpReceiveTraps Service");

    // done must be cleared before the thread starts, or run would see the default true and exit at
    // once.
    done = false;
    // The thread runs this object's run method; its name only identifies it in thread dumps and
    // logs.
    myThread = new Thread(this, "Snmp:RcvTraps");
    myThread.start();

  } // start

  /**
   * Stops the SnmpReceiveTraps service
  */
  public final void stop()
  {
    if ( host.getSnmpLog().isTraceOn() )
      host.getSnmpLog().trace("*** Stopping SnmpReceiveTraps Service");

    // The flag is set before the socket is closed, so when a blocked receive returns or fails
    // because of the close, the loop sees done and ends. Setting the flag alone would only be
    // noticed after another datagram arrived.
    done = true;
    // sock is null when start never ran or failed to open the socket.
    if (sock != null) sock.close();
  } // stop

  /**
    * Receive loop of the Snmp Receive Traps Thread
   */
  public void run()
  {
    if ( host.getSnmpLog().isTraceOn() )
      host.getSnmpLog().trace("SnmpReceiveTraps thread is running.");

    // A single 1500-byte buffer is reused for every datagram; per DatagramPacket rules, bytes of a
    // longer datagram beyond the buffer are discarded.
    DatagramPacket packet = new DatagramPacket(new byte[ 1500 ],  1500 );

    SnmpPDU pdu ;
    while (!done)
    {
      // A receive shrinks the packet length to the size of the datagram just read. Resetting it
      // each pass keeps a later, larger datagram from being cut to that earlier size.
      packet.setLength( 1500 );


      // The helper turns the datagram into a PDU; a null result simply leads to the next receive.
      pdu = ComUtil.receive(host, sock, packet);

      // Null PDUs, versions above 2 and PDUs reporting isFull are skipped without any log entry.
      if(pdu == null || pdu.getVersion() > 2 || pdu.isFull())
        continue;

      // An exception while handling one trap is only traced, so a single bad trap does not end the
      // receive loop.
      try
      {
        // 164 = SNMPv1 trap PDU, 167 = SNMPv2 trap PDU
        if ((pdu.getCommand() & 0xff) == 164)
        {
          // The second argument selects the v1 branch of processTrap.
          processTrap(pdu, 1);
        }
        else if ((pdu.getCommand() & 0xff) == 167)
        {
          // The second argument selects the v2 branch, which finds the trap type from a varbind
          // rather than from enterprise, generic and specific fields.
          processTrap(pdu, 2);
        }
        else
        {
          if ( host.getSnmpLog().isTraceOn() )
            host.getSnmpLog().trace("Received Unprocessable SNMP trap (" +
               "Command: " + pdu.getCommand() + ")");
        }
      }
      catch(Exception e)
      {
        if (host != null && host.getSnmpLog().isTraceOn()) host.getSnmpLog().trace("Caught exception in SnmpReceiveTraps: ", e);

      }
    }
  } // run

  /**
    * Process Trap - x is the SNMP protocol version
   */
  private void processTrap( SnmpPDU pdu, int x )
  {
    // trapData collects the facet key/value pairs and trapDataBuffer the human-readable text; both
    // are filled side by side and passed together to the alert.
    TrapData trapData = new TrapData();
    
    StringBuffer trapDataBuffer = new StringBuffer();
 
    SnmpVarBind vbs[] = pdu.getVaribleBindingArray();
    SnmpPDU resp = null;
    BSnmpDevice thisSnmpDevice = null;
    
    // Any value other than 1 is handled as v2.
    if ( x ==  1 )
    {
      //got a trap, now process the individual trap information
      //first check to see if we have a device for the trap source
      thisSnmpDevice = host.findDevice( pdu.getSourceIp() );
      // Traps whose source address matches no device are dropped without an alert or log entry.
      if( thisSnmpDevice == null)
      {
          //not valid leave
          return;
      }
      
      //see if we recognize the trap, if so we will use it, if not we will send some default info with the alert
      BTrapType trapHandler = thisSnmpDevice.getTraps().getTrapTypeByGenericSpecific(pdu.getTrapEnterprise(), pdu.getGenericTrapAsInt(), pdu.getSpecificTrapAsInt());
      // A v1 trap is matched to a configured type by its enterprise, generic and specific values.
      if(trapHandler != null)
      {
        //we got a trap handler so fill out attributes
        
        //TrapData
        trapData.put(makeValidName(localizeText("rcvTraps.strings.trapData")), BString.make(ComUtil.insertLineFeeds(localizeText("rcvTraps.strings.recognizedV1") + " " + thisSnmpDevice.getName() + "(" + pdu.getSourceIp() + ")" )) );
        // The text summary opens with the same heading as the trapData facet, but it ends with a
        // colon and a newline.
        trapDataBuffer.append(ComUtil.insertLineFeeds(localizeText("rcvTraps.strings.recognizedV1") + " " + thisSnmpDevice.getName() + "(" + pdu.getSourceIp() + "): ") + "\n");
        
        //name
        trapData.put(makeValidName(localizeText("rcvTraps.strings.name")), BString.make(ComUtil.insertLineFeeds(trapHandler.getTrapName())));
        trapDataBuffer.append(localizeText("rcvTraps.strings.name") + "= " + ComUtil.insertLineFeeds(trapHandler.getTrapName()) + "; \n");
        
        trapDataBuffer.append(localizeText("rcvTraps.strings.variables") + "= \n");
        // Configured names are matched to varbinds by position: varbind i gets varName[i].
        // Varbinds beyond the names get a generated label. For example, three varbinds with names
        // [n0, n1] are labeled n0, n1 and variables_2.
        String varName[] = trapHandler.getVariables();
        
        for (int i = 0; i < vbs.length; i++)
        {
          if (host.getSnmpLog().isTraceOn())
            host.getSnmpLog().trace("trap var " + vbs[i].toString());
          
          // The separator goes only between entries, never before the first.
          if(i > 0)
            trapDataBuffer.append(", \n");
          
          SnmpOID  snmpOID   = vbs[i].getObjectID();
          SnmpVar  snmpVar   = vbs[i].getVariable();
          
          //trap variables
          if (i < varName.length)
          {
            //trap var name
            trapDataBuffer.append(varName[i]);
            
            trapDataBuffer.append( ComUtil.insertLineFeeds("= " + snmpVar.toStringValue() + " (" + localizeText("rcvTraps.strings.oid") + ": " + snmpOID.toString() + ")"));
            // A named variable's facet holds only its value; the OID appears only in the text.
            trapData.put(makeValidName(varName[i]), BString.make(ComUtil.insertLineFeeds(snmpVar.toStringValue())));
            
          } 
          else 
          {
            //unknown trap Variable
            //trap var name
            trapDataBuffer.append(localizeText("rcvTraps.strings.variables") + "_" + i);
            
            trapDataBuffer.append(ComUtil.insertLineFeeds("= " + snmpVar.toStringValue() + " (" + localizeText("rcvTraps.strings.oid") + ": " + snmpOID.toString() + ")"));
            // An unnamed variable's facet holds the value plus its OID, since the label alone says
            // nothing; the index i keeps each generated key distinct.
            trapData.put(makeValidName(localizeText("rcvTraps.strings.variables") + "_" + i), BString.make(ComUtil.insertLineFeeds(snmpVar.toStringValue() + " (" + localizeText("rcvTraps.strings.oid") + ": " + snmpOID.toString() + ")" )));
            
          }
        }
        
        //description
        trapData.put(makeValidName(localizeText("rcvTraps.strings.description")), BString.make(ComUtil.insertLineFeeds(trapHandler.getDescription())));
        
        //reference
        trapData.put(makeValidName(localizeText("rcvTraps.strings.reference")), BString.make(ComUtil.insertLineFeeds(trapHandler.getReference())));
        
        //Enterprise
        trapData.put(makeValidName(localizeText("rcvTraps.strings.enterprise")), BString.make(ComUtil.insertLineFeeds(pdu.getTrapEnterprise())));
        
        //AgentAddr
        trapData.put(makeValidName(localizeText("rcvTraps.strings.agentAddr")), BString.make(ComUtil.insertLineFeeds(pdu.getAgentAddr())));
        
        //Generic
        trapData.put(makeValidName(localizeText("rcvTraps.strings.generic")), BString.make(ComUtil.insertLineFeeds(pdu.getGenericTrap())));
        
        //Specific
        trapData.put(makeValidName(localizeText("rcvTraps.strings.specific")), BString.make(ComUtil.insertLineFeeds(pdu.getSpecificTrap())));
        
        //Timestamp
        trapData.put(makeValidName(localizeText("rcvTraps.strings.timestamp")), BString.make(ComUtil.insertLineFeeds(pdu.getTrapTimeStamp())));
        
        // The leading "; " ends the variable list begun above.
        trapDataBuffer.append("; \n" + localizeText("rcvTraps.strings.description") + "= " + ComUtil.insertLineFeeds(trapHandler.getDescription()) + "; \n");
        trapDataBuffer.append(localizeText("rcvTraps.strings.reference") + "=" + ComUtil.insertLineFeeds(trapHandler.getReference()) + "; \n");
        
        //Trap Details
        trapDataBuffer.append("[" + localizeText("rcvTraps.strings.details") + "= \n");
        
        trapDataBuffer.append(localizeText("rcvTraps.strings.enterprise") + ": " + ComUtil.insertLineFeeds(pdu.getTrapEnterprise()) + "; \n");
        trapDataBuffer.append(localizeText("rcvTraps.strings.agentAddr") + ": " + ComUtil.insertLineFeeds(pdu.getAgentAddr()) + "; \n");
        trapDataBuffer.append(localizeText("rcvTraps.strings.generic") + ": " + ComUtil.insertLineFeeds(pdu.getGenericTrap()) + "; \n");
        trapDataBuffer.append(localizeText("rcvTraps.strings.specific") + ": " + ComUtil.insertLineFeeds(pdu.getSpecificTrap()) + "; \n");
        // Closes the bracket opened by the details heading.
        trapDataBuffer.append(localizeText("rcvTraps.strings.timestamp") + ": " + ComUtil.insertLineFeeds(pdu.getTrapTimeStamp()) + "]");
        
      } 
      else
      {
        //could not recognize the trap
        if(thisSnmpDevice.getTraps().getIgnoreUnrecognizedTraps())
          return;
        else
        {
          
          //TrapData
          trapData.put(makeValidName(localizeText("rcvTraps.strings.trapData")), BString.make(ComUtil.insertLineFeeds(localizeText("rcvTraps.strings.unrecognizedV1") + " " + thisSnmpDevice.getName() + "(" + pdu.getSourceIp() + ")" )) );
          
          //Enterprise
          trapData.put(makeValidName(localizeText("rcvTraps.strings.enterprise")), BString.make(ComUtil.insertLineFeeds(pdu.getTrapEnterprise())));
          
          //AgentAddr
          trapData.put(makeValidName(localizeText("rcvTraps.strings.agentAddr")), BString.make(ComUtil.insertLineFeeds(pdu.getAgentAddr())));
          
          //Generic
          trapData.put(makeValidName(localizeText("rcvTraps.strings.generic")), BString.make(ComUtil.insertLineFeeds(pdu.getGenericTrap())));
          
          //Specific
          trapData.put(makeValidName(localizeText("rcvTraps.strings.specific")), BString.make(ComUtil.insertLineFeeds(pdu.getSpecificTrap())));
          
          //Timestamp
          trapData.put(makeValidName(localizeText("rcvTraps.strings.timestamp")), BString.make(ComUtil.insertLineFeeds(pdu.getTrapTimeStamp())));
          
          // An unrecognized v1 trap is still reported, headed with the unrecognized label, and
          // every varbind is listed under a generated name.
          trapDataBuffer.append(ComUtil.insertLineFeeds(localizeText("rcvTraps.strings.unrecognizedV1") + " " + thisSnmpDevice.getName() + "(" + pdu.getSourceIp() + "): ") + "\n");
          
          // Unlike the recognized branch, the details heading here opens no bracket.
          trapDataBuffer.append(localizeText("rcvTraps.strings.details") + "= \n");
          trapDataBuffer.append(localizeText("rcvTraps.strings.enterprise") + ": " + ComUtil.insertLineFeeds(pdu.getTrapEnterprise()) + "; \n");
          trapDataBuffer.append(localizeText("rcvTraps.strings.agentAddr") + ": " + ComUtil.insertLineFeeds(pdu.getAgentAddr()) + "; \n");
          trapDataBuffer.append(localizeText("rcvTraps.strings.generic") + ": " + ComUtil.insertLineFeeds(pdu.getGenericTrap()) + "; \n");
          trapDataBuffer.append(localizeText("rcvTraps.strings.specific") + ": " + ComUtil.insertLineFeeds(pdu.getSpecificTrap()) + "; \n");
          trapDataBuffer.append(localizeText("rcvTraps.strings.timestamp") + ": " + ComUtil.insertLineFeeds(pdu.getTrapTimeStamp()) + "; \n");
          
          // The varbinds header is followed by all varbinds, each labeled varbinds_i by its
          // position in the PDU.
          trapDataBuffer.append(localizeText("rcvTraps.strings.varbinds") + ": \n");
          
          //Varbind attributes  
          for (int i = 0; i < vbs.length; i++)
          {
            if (host.getSnmpLog().isTraceOn())
              host.getSnmpLog().trace("trap var " + vbs[i].toString());
            
            if(i > 0)
            {
              trapDataBuffer.append(", \n");
            }
            SnmpOID  snmpOID   = vbs[i].getObjectID();
            SnmpVar  snmpVar   = vbs[i].getVariable();
            
            //varbind title
            trapDataBuffer.append(localizeText("rcvTraps.strings.varbinds") + "_" + i);
            
            trapDataBuffer.append(ComUtil.insertLineFeeds("= " + snmpVar.toStringValue() + " (" + localizeText("rcvTraps.strings.oid") + ": " + snmpOID.toString() + ")"));
            // Facet values here always carry the OID, since no configured name identifies the
            // varbind.
            trapData.put(makeValidName(localizeText("rcvTraps.strings.varbinds") + "_" + i), BString.make(ComUtil.insertLineFeeds(snmpVar.toStringValue() + " (" + localizeText("rcvTraps.strings.oid") + ": " + snmpOID.toString() + ")" )));
            
          }
          
        }
      }
      
    } 
    else  //SNMPv2 Trap
    {
      //got a trap for a SnmpDevice now process the individual trap information
      thisSnmpDevice = host.findDevice( pdu.getSourceIp() );
      // As in v1, a trap from an unknown address is dropped silently.
      if(thisSnmpDevice == null)
        return;
      
      // trap stays null unless some varbind has the object ID 1.3.6.1.6.3.1.1.4.1.0 and an OID
      // value. That value is then used to look up the configured trap type.
      BTrapType trap = null;
      
      for (int i = 0; i < vbs.length; i++)
      {
        // The loop does not stop at a match, so if several such varbinds appear, the last one
        // decides the trap type.
        if( vbs[i].getObjectID().equals( new SnmpOID("1.3.6.1.6.3.1.1.4.1.0") ) && vbs[i].getVariable() instanceof SnmpOID)
        {
          //find corresponding trap
          trap = thisSnmpDevice.getTraps().getTrapTypeByOID((SnmpOID)vbs[i].getVariable());
        }
      }
      
      if(trap != null)
      {
        //we got a trap handler so fill out attributes
        
        //TrapData
        trapData.put(makeValidName(localizeText("rcvTraps.strings.trapData")), BString.make(ComUtil.insertLineFeeds(localizeText("rcvTraps.strings.recognizedV2") + " " + thisSnmpDevice.getName() + "(" + pdu.getSourceIp() + ")" )) );
        trapDataBuffer.append(ComUtil.insertLineFeeds(localizeText("rcvTraps.strings.recognizedV2") + " " + thisSnmpDevice.getName() + "(" + pdu.getSourceIp() + "): ") + "\n");
        
        //name
        trapData.put(makeValidName(localizeText("rcvTraps.strings.name")), BString.make(ComUtil.insertLineFeeds(trap.getTrapName()+"(" + SnmpUtil.longArrayToString(trap.getOid())+")")));
        // The name shown in text and facet also carries the configured OID of the trap type,
        // rendered by SnmpUtil.longArrayToString.
        trapDataBuffer.append(ComUtil.insertLineFeeds(localizeText("rcvTraps.strings.name") + "= " + trap.getTrapName() + "(" + SnmpUtil.longArrayToString(trap.getOid()) + "); ") + "\n");
        
        trapDataBuffer.append(localizeText("rcvTraps.strings.objects") + "= \n");
        
        String varName[] = trap.getVariables();
        
        // count indexes the configured names apart from i, because the trap OID and sysUpTime
        // varbinds take positions in the PDU without using a name.
        int count = 0;
        
        for (int i = 0; i < vbs.length; i++)
        {
          if (host.getSnmpLog().isTraceOn())
            host.getSnmpLog().trace("trap var " + vbs[i].toString());
          
          // The trap OID varbind adds nothing to the text or the facets.
          if( vbs[i].getObjectID().equals( new SnmpOID("1.3.6.1.6.3.1.1.4.1.0") ) && vbs[i].getVariable() instanceof SnmpOID)
          {
            //skip the trap oid
          } 
          else 
          {
            if(i > 0)
              trapDataBuffer.append(", \n");
            
            // sysUpTime gets its own label rather than a configured name and does not advance
            // count. For example, varbinds [sysUpTime, trapOID, a, b] with names [n0, n1] label a
            // as n0 and b as n1.
            if(vbs[i].getObjectID().equals(new SnmpOID("1.3.6.1.2.1.1.3.0")))
            {
              //SysUpTime
              SnmpOID  snmpOID   = vbs[i].getObjectID();
              // sysUpTime is stored under its own localized label, so its facet key does not
              // depend on the configured names.
              SnmpVar  snmpVar   = vbs[i].getVariable();
              trapDataBuffer.append(ComUtil.insertLineFeeds(localizeText("rcvTraps.strings.sysUpTime") + "= " + snmpVar.toStringValue() + " (" + localizeText("rcvTraps.strings.oid") + ": " + snmpOID.toString() + ")"));
              trapData.put(makeValidName(localizeText("rcvTraps.strings.sysUpTime")), BString.make(ComUtil.insertLineFeeds(snmpVar.toStringValue())));
            } 
            else 
            {
              
              SnmpOID  snmpOID   = vbs[i].getObjectID();
              SnmpVar  snmpVar   = vbs[i].getVariable();
              
              //trap variables
              if( count < varName.length)
              {
                // The name at count is used, then count moves on, so only ordinary varbinds
                // consume names.
                trapDataBuffer.append(varName[count]);
                count++;
                trapDataBuffer.append(ComUtil.insertLineFeeds("= " + snmpVar.toStringValue() + " (" + localizeText("rcvTraps.strings.oid") + ": " + snmpOID.toString() + ")"));
                // count was already incremented, so count-1 is the name just written to the text.
                trapData.put(makeValidName(varName[count-1]), BString.make(ComUtil.insertLineFeeds(snmpVar.toStringValue())));
                
              } 
              else 
              {
                
                //unknown trap Variable
                //trap var name
                trapDataBuffer.append(localizeText("rcvTraps.strings.objects") + "_" +i);
                
                trapDataBuffer.append(ComUtil.insertLineFeeds("= " + snmpVar.toStringValue() + " (" + localizeText("rcvTraps.strings.oid") + ": " + snmpOID.toString() + ")"));
                trapData.put(makeValidName(localizeText("rcvTraps.strings.objects") + "_" + i), BString.make(ComUtil.insertLineFeeds(snmpVar.toStringValue() + " (" + localizeText("rcvTraps.strings.oid") + ": " + snmpOID.toString() + ")" )));
                
              }
            }
          }
        }
        
        //description
        trapData.put(makeValidName(localizeText("rcvTraps.strings.description")), BString.make(ComUtil.insertLineFeeds(trap.getDescription())));
        
        //reference
        trapData.put(makeValidName(localizeText("rcvTraps.strings.reference")), BString.make(ComUtil.insertLineFeeds(trap.getReference())));
        
        trapDataBuffer.append("; \n" + localizeText("rcvTraps.strings.description") + "= " + ComUtil.insertLineFeeds(trap.getDescription()) + "; \n");
        // Unlike the v1 text, this one ends without a trailing separator.
        trapDataBuffer.append(localizeText("rcvTraps.strings.reference") + "= " + ComUtil.insertLineFeeds(trap.getReference()));
        
        
      } 
      else
      {
        //could not recognize the trap
        if(thisSnmpDevice.getTraps().getIgnoreUnrecognizedTraps())
          return;
        
        //TrapData
        trapData.put(makeValidName(localizeText("rcvTraps.strings.trapData")), BString.make(ComUtil.insertLineFeeds(localizeText("rcvTraps.strings.unrecognizedV2") + " " + thisSnmpDevice.getName() + "(" + pdu.getSourceIp() + ")" )) );
        
        trapDataBuffer.append(ComUtil.insertLineFeeds(localizeText("rcvTraps.strings.unrecognizedV2") + " " + thisSnmpDevice.getName() + "(" + pdu.getSourceIp() + "): ") + "\n");
        
        trapDataBuffer.append(localizeText("rcvTraps.strings.objects") + "= \n");
        
        //Varbind attributes
        for (int i = 0; i < vbs.length; i++)
        {
          if (host.getSnmpLog().isTraceOn())
            host.getSnmpLog().trace("trap var " + vbs[i].toString());
          
          if(i > 0)
            trapDataBuffer.append(", \n");
          
          SnmpOID  snmpOID   = vbs[i].getObjectID();
          SnmpVar  snmpVar   = vbs[i].getVariable();
          
          //varbind title
          trapDataBuffer.append(localizeText("rcvTraps.strings.objects") + "_" + i);
          
          trapDataBuffer.append(ComUtil.insertLineFeeds("= " + snmpVar.toStringValue() + " (" + localizeText("rcvTraps.strings.oid") + ": " + snmpOID.toString() + ")"));
          trapData.put(makeValidName(localizeText("rcvTraps.strings.objects") + "_" + i), BString.make(ComUtil.insertLineFeeds(snmpVar.toStringValue() + " (" + localizeText("rcvTraps.strings.oid") + ": " + snmpOID.toString() + ")" )));
          
        }
        
      }
     
    } 
    
    // Reached only with a found device and after at least the heading entry was put, so the key
    // and value arrays are non-null and the same length.
    thisSnmpDevice.getTraps().issueTrapAlert(BFacets.make(trapData.getKeys(), trapData.getValues()), trapDataBuffer.toString());
    
  }

  /**
   * Custom trap data containing data keys and values
   *
    */
  private class TrapData {
    
    /**
     * keys and values stay null until the first put and always grow together, so index i of one
     * pairs with index i of the other.
     */
    private String[] keys = null ;
    private BIDataValue[] values = null ;
    
    /**
     * Starts empty; the arrays are created on the first put.
     */
    public TrapData() {
    }
    
    /**
     * Each call copies both arrays into new ones one longer and appends the pair at the end,
     * keeping insertion order. A repeated key is not detected and is appended as another entry.
     * Values are cast to BIDataValue, and every caller here passes a BString.
     */
    public void put(final String key, final BObject value) {
      if( (keys != null) && (values != null) ) {
        String[] tempKeys = new String[keys.length + 1] ;
        System.arraycopy(keys, 0, tempKeys, 0, keys.length) ;
        
        keys = tempKeys ;
        keys[keys.length-1] = key ;
        
        BIDataValue[] tempValues = new BIDataValue[values.length + 1] ;
        System.arraycopy(values, 0, tempValues, 0, values.length) ;
        
        values = tempValues ;
        values[values.length-1] = (BIDataValue)value ;
        
        return ;
      }
      
      // First call: both arrays are created with the single entry.
      keys = new String[1] ;
      values = new BIDataValue[1] ;
      
      keys[0] = key ;
      values[0] = (BIDataValue)value ;
    }
    
    /**
     * Returns the internal array itself, or null if nothing was put.
     */
    public String[] getKeys() {
      return keys ;
    }
    
    /**
     * Returns the internal array, parallel to getKeys, or null if nothing was put.
     */
    public BIDataValue[] getValues() {
      return values ;
    }
    
    
  }
  
  /**
   * Facet keys must be valid slot names. Localized labels that are not, such as text with spaces,
   * are escaped with SlotPath.escape, and valid names pass through unchanged.
   */
  private static String makeValidName(String validName) {
    if (!SlotPath.isValidName(validName)) {
      validName = SlotPath.escape(validName);
    }
    return validName;
  }
  
  /**
   * Null until start has opened a socket.
   */
  public DatagramSocket getSocket() { return sock;}

  /**
   * Looks up rcvTraps.strings.* keys in the network's lexicon. The resulting labels serve both as
   * text in the summary and, after makeValidName, as facet keys.
   */
  private String localizeText(String x)
  {
    return host.getLexicon().getText(x);
  }



  private BSnmpNetwork   host;


  /**
   * Starts as true so an instance that was never started counts as stopped; only start clears it
   * and only stop sets it again.
   */
  private boolean done = true;

  private DatagramSocket          sock;
  /**
   * Kept from start; stop does not join this thread and only signals it through the flag and the
   * socket.
   */
  private Thread                  myThread;


} // SnmpReceiveTraps
