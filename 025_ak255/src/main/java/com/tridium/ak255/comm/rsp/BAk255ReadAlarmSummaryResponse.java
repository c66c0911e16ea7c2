/*
 * Decodes an XML reply into a BAk255AlarmDeviceExt by passing the parsed root element to
 * decodeAlarmSummary. Construction drives the flow: the target is stored, the bytes are parsed as
 * plain XML, and if that fails for any reason the same buffer is rewound and parsed again through
 * GZIPInputStream. No exception leaves the constructor; a failure on the retry is just printed.
 */
package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.BAk255AlarmDeviceExt;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class BAk255ReadAlarmSummaryResponse
  extends BAk255ReadResponse
{

//region /*+ ----------- BEGIN BAJA AUTO GENERATED CODE -----------   +!!*/
//@formatter:off

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadAlarmSummaryResponse.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////
//	Attributes
////////////////////////////////////////////////////////////

  BAk255AlarmDeviceExt almExt;

////////////////////////////////////////////////////////////
//	Response
////////////////////////////////////////////////////////////

  public void decodeResponse(InputStream resp) throws Exception
  {
    try
    {
      XElem root = XParser.make(resp).parse();
      // The extension receives the whole root and picks out what it needs.
      almExt.decodeAlarmSummary(root);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Printing and then rethrowing lets the caller log each attempt and still switch to the
      // compressed-data attempt.
      throw e;
    }
  }

  /**
   * Returns the expected reply element name; this class does not read it.
   */
  public String getReplyXmlElem()
  {
    return "device";
  }

  /**
   * The target must be assigned first because decodeResponse calls it. An exception from the
   * target's own decoding also triggers the gzip retry.
   */
  public BAk255ReadAlarmSummaryResponse(ByteArrayInputStream resp, BAk255AlarmDeviceExt almExt)
  {
    this.almExt = almExt;
    try
    {
      decodeResponse(resp);
    }
    catch (Exception e)
    {
      // not plain XML, retry the same bytes as gzip-compressed data
      try
      {
        // reset() returns the buffer to its mark, normally position 0, so the decompressor starts
        // from the first byte.
        resp.reset();
        GZIPInputStream gis = new GZIPInputStream(resp);
        decodeResponse(gis);
      }
      catch (Exception re)
      {
        // The second failure ends construction quietly, leaving the target as the failed decode
        // left it.
        re.printStackTrace();
      }
    }
  }
}
