package com.tridium.nmilestone.messages;

import com.tridium.ndriver.comm.NMessage;

import java.io.InputStream;

import javax.baja.sys.BajaRuntimeException;

public class MilestoneRsp extends com.tridium.ndriver.comm.NMessage
{
  //////////////////////////////////////////////////////////////
  // Public methods
  //////////////////////////////////////////////////////////////

  public void fromInputStream(InputStream in)
    throws Exception
  {
    // Subclasses must override this to be parsed. The base class throws an exception instead.
    throw new BajaRuntimeException("fromInputStream is not implemented");
  }

  /**
   * @return the tag <code>"Unsolicited"</code>.
   */
  public Object getTag()
  {
    return "Unsolicited";
  }

  /**
   * Returns the same result code (2) for every response.
   *
   * @param rhs the response message.
   *
   * @exception Exception
   */
  public int validateResponse(NMessage rhs)
    throws Exception
  {
    return 2;
  }

  /**
   * @overridden To always return <code>true</code>.
   *
   * @return true default
   */
  public boolean isResponse()
  {
    return true;
  }
}
