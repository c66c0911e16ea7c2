package com.tridium.lonIp;

import com.tridium.lonIp.link.LonIpLinkLayer;
import com.tridium.lonworks.loncomm.NAppBuffer;
import com.tridium.lonworks.netmessages.NetMessages;
import com.tridium.lonworks.netmessages.QueryStatusResponse;

import javax.baja.lonworks.BLocalLonDevice;
import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonComm;
import javax.baja.lonworks.LonMessage;
import javax.baja.lonworks.enums.BLonNodeState;

/**
 * NetMangementListener answers network management messages addressed
 * to the local node, including queries about the status of the local node.
 */
public class NetMangementListener implements NetMessages
{
  /** A build in message has been received.  If it should be handled,
           *  send a reply and return true.  If not handled, return false.
           */
  public boolean receiveLonMessage(NAppBuffer buf)
  {
    // Every code listed here is answered on the link and reported as handled; any other code
    // returns false so another listener may take it.
    switch (buf.getMessageCode())
    {
      // these operations fail if they reach our node

      case 82:
      case 83:
      case 84:
      case 97:
      case 103:
      case 104:
      case 106:
      case 107:
      case 109:
      case 110:
      case 111:
      case 112:
      case 113:
      case 114:
      case 115:
      case 125:
        // The failure code is derived from the low five bits of the request code.
        sendFailedResponse( buf );
        return true;

      // these operations succeed

      case 98:
      case 99:
      case 100:
      case 101:
      case 102:
      case 105:
      case 108:
        sendSuccessResponse( buf );
        return true;

      case 81:
        respondToQueryStatus( buf );
        return true;

      default:
        return false;
    }
  }

  private final void respondToQueryStatus( NAppBuffer buf )
  {
    QueryStatusResponse response = new QueryStatusResponse();
    // The node state is read from the local device on every query, so the reply follows the
    // current state.
    response.nodeState = getNodeState(local.getDeviceData().getNodeState());
    link.sendResponse( buf, response );
  }

  /** Maps the local device's node state ordinal to the query status node state code. */
  private final int getNodeState(BLonNodeState ns)
  {
    // Ordinals 0 and 1 share code 2; any ordinal outside 0 to 5 yields 0.
    switch(ns.getOrdinal())
    {
      case 0:
      case 1:  return 2;
      case 2:  return 4;
      case 3:  return 12;
      case 4:  return 3;
      case 5:  return 6;
    }
    return 0;
  }

  private final void sendSuccessResponse( NAppBuffer buf )
  {
    LonMessage success = new LonMessage();
    // Worked number: a request code of 105 is answered with code 65.
    success.setMessageCode( buf.getMessageCode() - 0x40 );
    link.sendResponse( buf, success );
  }

  private final void sendFailedResponse( NAppBuffer buf )
  {
    LonMessage failed = new LonMessage();
    // Worked number: a request code of 125 is answered with code 29.
    failed.setMessageCode( buf.getMessageCode() & 0x1F );
    link.sendResponse( buf, failed );
  }

  public NetMangementListener(LonIpLinkLayer link, LonComm lonComm, BLonNetwork lonworks)
  {
    this.lonComm = lonComm;
    this.lonworks = lonworks;
    this.link = link;
    // The local device is captured once here, so a later replacement on the network is not seen by
    // this listener.
    this.local= lonworks.getLocalLonDevice();
  }

  private BLonNetwork lonworks;
  private LonComm lonComm;
  private BLocalLonDevice local;
  private LonIpLinkLayer link;
}
