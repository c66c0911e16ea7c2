/*
 * Decodes an XML reply into a BAk255AlarmDeviceExt by handing the parsed root element to its
 * decodeAlarmDetail method. The constructor does all the work: it stores the target, tries the
 * bytes as plain XML, and on any failure rewinds the same buffer and parses it again through a
 * GZIP decompressor. The constructor never throws; a failure on the second attempt is only
 * printed.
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

public class BAk255ReadAlarmDetailResponse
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
  public static final Type TYPE = Sys.loadType(BAk255ReadAlarmDetailResponse.class);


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
      // The whole root element goes to the extension, so the extension decides which child
      // elements matter.
      almExt.decodeAlarmDetail(root);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Rethrown after printing so that the constructor sees the failure and starts the gzip
      // retry.
      throw e;
    }
  }

  /**
   * Names the reply element, but nothing in this class reads it.
   */
  public String getReplyXmlElem()
  {
    return "device";
  }

  /**
   * almExt is stored before decoding because decodeResponse dereferences it. Any exception,
   * including one raised inside the extension's own decoding, leads to the retry.
   */
  public BAk255ReadAlarmDetailResponse(ByteArrayInputStream resp, BAk255AlarmDeviceExt almExt)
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
        // Rewinds the buffer to its mark, which is the start unless mark() was called, so the
        // retry reads the same bytes again.
        resp.reset();
        GZIPInputStream gis = new GZIPInputStream(resp);
        decodeResponse(gis);
      }
      catch (Exception re)
      {
        // A failure here is printed and swallowed, so the caller gets an object even though
        // nothing was decoded.
        re.printStackTrace();
      }
    }
  }
}
