/*
 * Sorts each Milestone reply that arrives as a MilestoneTcpLinkMessage into the matching response
 * message. makeMessage checks the buffered reply for a connect reply first, then for an alarms
 * reply, and otherwise makes an unsolicited message. Each check reads the stream, so the stream is
 * reset to its start before the next check and before the chosen message reads it. The whole
 * sequence runs while holding syncObj, so concurrent calls go through it one at a time.
 */
package com.tridium.nmilestone.messages;

import com.tridium.ndriver.comm.IMessageFactory;
import com.tridium.ndriver.comm.LinkMessage;
import com.tridium.ndriver.comm.NMessage;
import com.tridium.ndriver.datatypes.BAddress;
import com.tridium.nmilestone.util.MilestoneReqUtil;

import java.io.InputStream;

import javax.baja.xml.XElem;

public class MilestoneMessageFactory
  implements IMessageFactory
{
  //////////////////////////////////////////////////////////////
  // Member Variables
  //////////////////////////////////////////////////////////////

  /**
   * Lock guarding message creation.
   */
  public Object syncObj = new Object();

  //////////////////////////////////////////////////////////////
  // Public Methods
  //////////////////////////////////////////////////////////////

  /**
   * Turns a LinkMessage into an NMessage by parsing the
   * incoming xml reply from Milestone.
   * @param lm <code>LinkMessage</code> object passed to this method to
   * parse and generate the NMessage.
   * @return NMessage object.
   */
  public NMessage makeMessage(LinkMessage lm)
    throws Exception
  {
    NMessage nmessage = null;

    synchronized (syncObj)
    {
      MilestoneTcpLinkMessage lmes = (MilestoneTcpLinkMessage)lm;

      if (isCameraConnectRsp(lmes.getInputStream()))
      {
        // The check has already read the stream, so rewinding it lets the response constructor
        // parse the reply from its start.
        lmes.getInputStream().reset();
        nmessage = new MilestoneCameraConnectRsp(lmes.getInputStream());
        nmessage.setAddress((BAddress)lmes.address);
        return nmessage;
      }
      lmes.getInputStream().reset();

      // A reply becomes an alarm response only when its methodname is exactly "alarms", since this
      // comparison is case-sensitive while the connect check is not.
      if (isEventRefreshAroundResp(lmes.getInputStream()))
      {
        lmes.getInputStream().reset();
        nmessage = new MilestoneEventRefreshAroundRsp(lmes.getInputStream());
        nmessage.setAddress((BAddress)lmes.address);
        return nmessage;
      }
      lmes.getInputStream().reset();

      // Anything that is neither a connect reply nor an alarms reply is passed on as unsolicited,
      // including a reply that failed both checks because it could not be parsed.
      nmessage = new MilestoneUnsolicitedMessage(lmes.getInputStream());
      nmessage.setAddress((BAddress)lmes.address);
      return nmessage;
    }
  }

  //////////////////////////////////////////////////////////////
  // Private Methods
  //////////////////////////////////////////////////////////////

  boolean isCameraConnectRsp(InputStream in)
  {
    try
    {
      XElem root = MilestoneReqUtil.getElem(in, "methodresponse");
      String methodname = MilestoneReqUtil.getText(root, "methodname");
      if (!methodname.equalsIgnoreCase("connect"))
      {
        return false;
      }
    }
    catch (Exception e)
    {
      // Any parse failure, missing element or null methodname counts as "not a connect reply", so
      // makeMessage does not fail here.
      return false;
    }

    return true;
  }

  boolean isEventRefreshAroundResp(InputStream in)
  {
    try
    {
      XElem root = MilestoneReqUtil.getMilestoneMethodResponseElem(in);
      String methodname = MilestoneReqUtil.getText(root, "methodname");
      if (!"alarms".equals(methodname))
      {
        return false;
      }
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }
}
