package com.tridium.nmilestone.messages;

import com.tridium.ndriver.comm.NMessage;
import com.tridium.ndriver.datatypes.BAddress;

public class MilestoneReq
  extends com.tridium.ndriver.comm.NMessage
{
  //////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////
  
  /**
   * Default constructor
   */
  public MilestoneReq()
  {
  }

  /**
   * Constructor with address.
   * 
   * @param address the address of the message.
   */
  public MilestoneReq(BAddress address)
  {
    super(address);
  }

  //////////////////////////////////////////////////////////////
  // Public methods
  //////////////////////////////////////////////////////////////

  /**
   * Returns the same result code (2) for every response.
   *
   * @param rhs the response message.
   */
  public int validateResponse(NMessage rhs)
    throws Exception
  {
    // Every response gets result code 2, whatever its content.
    return 2;
  }

  /**
   * Get the default response timeout, default is 10 seconds.
   */
  public int getResponseTimeOut()
  {
    // The timeout is in milliseconds, so 10000 is 10 seconds.
    return 10000;
  }

  /**
   * Default retries is 2.
   */
  public int getRetryCount()
  {
    return 2;
  }

  //////////////////////////////////////////////////////////////
  //Protected methods
  //////////////////////////////////////////////////////////////

  /**
   * Escapes the XML special characters in text.
   */
  protected static String escapeXml(String text)
  {
    // Null passes through unchanged, so a caller that concatenates it gets the text "null".
    if (text == null)
    {
      return null;
    }
    StringBuffer buf = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); ++i)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        // All five XML special characters are replaced, so the text is safe in both element
        // content and attribute values.
        case '\'': buf.append("&apos;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }
}
