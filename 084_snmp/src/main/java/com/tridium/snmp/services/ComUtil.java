package com.tridium.snmp.services;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.snmptypes.SnmpPDU;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 *  Class used to send and receive snmp packets.
 *               
 */
public class ComUtil
{
  //////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////
  
  public ComUtil()
  {
  }    

  
  /**
   * Inserts line feeds so that the text wraps after about 75
   * characters, breaking at the next space where possible.
   */
  public static String insertLineFeeds(String source) 
  {
    // A line may run past 75 characters up to the next space; with no space, the cut is at 100.
    final int maxLength = 75;
    
    if (source.length() <= maxLength) return source;
    
    StringBuffer output = new StringBuffer();
    
    source = new String(source);
    
    while(source.length() > maxLength)
    {
      int spaceIndex = source.indexOf(" ", maxLength);
      
      // With no space after position 75, the break is placed 25 characters further on. If the rest
      // is no longer than that, it is appended whole.
      if(spaceIndex < 0) spaceIndex = maxLength + 25;

      //Done...
      if(spaceIndex >= source.length()) 
      { 
        output.append(source);
        return output.toString(); 
      }
      
      // The space is written before the newline and then kept again as the start of the next
      // chunk, because the substring starts at spaceIndex. Continuation lines therefore begin with
      // a space.
      output.append(source.substring(0, spaceIndex + 1));
      
      output.append("\n");
      
      source = source.substring(spaceIndex, source.length());
      
    }  
    
    if (source.length() > 0) output.append(source);
    
    return output.toString();
  }  
  
  public static void send(BSnmpNetwork snmp, SnmpPDU pdu) { send(snmp, pdu, snmp.getSocket()); }
  
  /**
   * sends the packet.
   */
  public static void send(BSnmpNetwork snmp, SnmpPDU pdu, DatagramSocket socket)
  {

    byte[] data = pdu.getData();
                 
    if(snmp.getSnmpLog().isTraceOn())
    {
      snmp.getSnmpLog().trace("Sending PDU: " + pdu.getDestinationIp() + ":"+ pdu.getRemotePort() +"\n" + pdu);              
      // Hex dump of the outgoing bytes, printed to standard output only while trace is on.
      printReport(data, data.length);
    }

    try 
    {
      socket.send(new DatagramPacket(data, data.length, pdu.getDestinationIp(), pdu.getRemotePort()));      
    }
    catch (Exception e)
    {      
      // Send failures are swallowed and show up only in the trace log; callers never learn that a
      // send failed.
      if(snmp != null && snmp.getSnmpLog().isTraceOn()) snmp.getSnmpLog().trace("Could not send packet: " + e);
    }
    
  }
  
  /**
   * debugging
   */
  public static void  printReport(byte[] data, int length)
  {
    
    for(int i = 0; i < length; i++)
    {
      // Each byte is printed as two hex digits, high nibble first; masking with 0xf stops sign
      // extension for negative bytes.
      System.out.print( Integer.toString( data[i] >> 4 & 0xf, 16) +  
      Integer.toString (data[i] & 0xf, 16) +  
      " ");
      
      // A line break after every 20 bytes.
      if (i % 20 == 19) System.out.println();
    }

    System.out.println();    
  }

  /**
   * Constructs a pdu based on info from the packet.
   * @param packet a DatagramPacket containing snmp bytes.
   */
  public static SnmpPDU receive(BSnmpNetwork snmp, DatagramSocket socket, DatagramPacket packet)
  {
    SnmpPDU rpdu = null;
    
    try 
    {                     
      socket.receive(packet);
            
      byte[] data = packet.getData();
      
      if(snmp.getSnmpLog().isTraceOn()) 
      { 
        snmp.getSnmpLog().trace("Received packet \n");
        printReport(data, packet.getLength()); 
      }
      
      rpdu = new SnmpPDU(data);

      // A datagram that fills the whole buffer may have been truncated, so it is marked full and
      // the receiver can reject it.
      if (packet.getLength() >= data.length) rpdu.setFull(true);
      else rpdu.setFull(false);
      
      rpdu.setRemotePort(packet.getPort());
      rpdu.setSourceIp(packet.getAddress());
    }                      
    catch (Throwable e)
    {          
      if(snmp != null && snmp.getSnmpLog().isTraceOn()) snmp.getSnmpLog().trace("\n SnmpUtil.receive() exception " + e);      
      // Any failure, including the exception thrown when the socket is closed, returns null.
      // Receive loops treat null as the signal to stop or to reopen the socket.
      return null;
    }

    if(snmp.getSnmpLog().isTraceOn()) snmp.getSnmpLog().trace(
      "Received from: " + packet.getAddress() + ":" + packet.getPort() +"\n" + rpdu);      
          
    return rpdu;
  }

}
