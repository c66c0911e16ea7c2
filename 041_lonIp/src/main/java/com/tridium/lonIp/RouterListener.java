package com.tridium.lonIp;

import com.tridium.lonIp.link.LonIpLinkLayer;
import com.tridium.lonworks.loncomm.NAppBuffer;
import com.tridium.lonworks.netmessages.NetMessages;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonComm;
import javax.baja.lonworks.LonMessage;

/**
 * RouterListener answers router configuration messages addressed to the
 * local node with a generic success response.
 */
public class RouterListener implements NetMessages
{
  /** A build in message has been received.  If it should be handled,
           *  send a reply and return true.  If not handled, return false.
           */
  public boolean receiveLonMessage(NAppBuffer buf)
  {
    // These codes are answered as successful without inspecting the payload; 123 is not among them
    // and is left to other listeners.
    switch (buf.getMessageCode())
    {
      case 116:
      case 117:
      case 118:
      case 119:
      case 120:
      case 121:
      case 122:
      case 124:
        sendResponse( buf );
        return true;

      default:
        return false;
    }
  }

  private final void sendResponse( NAppBuffer buf )
  {
    LonMessage response = new LonMessage();
    // The reply code is the request code minus 0x40, for example 116 gives 52.
    response.setMessageCode( buf.getMessageCode() - 0x40 );
    link.sendResponse( buf, response );
  }

  public RouterListener(LonIpLinkLayer link, LonComm lonComm, BLonNetwork lonworks)
  {
    this.lonComm = lonComm;
    this.lonworks = lonworks;
    this.link = link;
  }

  private BLonNetwork lonworks;
  private LonComm lonComm;
  private LonIpLinkLayer link;
}
