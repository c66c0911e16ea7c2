package com.tridium.ak255.comm.req;

import com.tridium.ak255.identify.BAk255DeviceId;

/**
 * Builds the common prefix of an AK255 XML command request,
 * up to the opening quote of the action attribute.
 */
public class RequestHelper

{
  /**
   * The result ends just after an opening quote, so the caller must append the action value plus
   * its closing quote next. The space before action is written as %20 for the URL.
   */
  public static StringBuffer getBaseRequest(BAk255DeviceId deviceId)
  {

    StringBuffer req = new StringBuffer();
    req.append("post http://");
    req.append(deviceId.getUrlAddress());
    req.append("/html/xml.cgi?<cmd%20action=");
    req.append('\"');

    return req;
  }


}
