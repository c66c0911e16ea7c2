package com.tridium.platform.daemon.message;

import javax.baja.xml.XElem;

/**
 * XmlResponseMessage is a request that the daemon answers with an XML document.
 */
public abstract class XmlResponseMessage
  extends DaemonMessage
{
  /** The daemon's answer, once it came. */
  public XElem getResponse() { return response; }
  public void setResponse(XElem response) { this.response = response; }

  /** The error the daemon answered, or null. */
  public String getErrorMessage() { return errorMessage; }
  public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

  /**
   * Both stay null until set, so a message not yet answered has neither a response nor an error.
   */
  private XElem response;
  private String errorMessage;
}
