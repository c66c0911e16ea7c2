/*
 * Parses an XML reply and passes the root element to a BAk255SubDevice's decodeXElem. The
 * constructor runs the whole sequence: it saves the device, tries the bytes as plain XML, and on
 * any exception rewinds the buffer and parses it again through GZIPInputStream. Nothing propagates
 * out of the constructor; a second failure is just printed.
 */
package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.components.BAk255SubDevice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class BAk255ReadDeviceResponse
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
  public static final Type TYPE = Sys.loadType(BAk255ReadDeviceResponse.class);


  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////
//	Attributes
////////////////////////////////////////////////////////////

  BAk255SubDevice device;

////////////////////////////////////////////////////////////
//	Response
////////////////////////////////////////////////////////////

  public void decodeResponse(InputStream resp) throws Exception
  {
    try
    {
      XElem root = XParser.make(resp).parse();
      // The device receives the full root and decides what each child element means.
      device.decodeXElem(root);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Printed, then rethrown, so the caller knows to try the compressed form.
      throw e;
    }
  }

  /**
   * Gives the expected reply element name; it is not read anywhere in this class.
   */
  public String getReplyXmlElem()
  {
    return "device";
  }

  /**
   * The device is saved first because decodeResponse uses it. Any exception from parsing or from
   * the device itself starts the retry.
   */
  public BAk255ReadDeviceResponse(ByteArrayInputStream resp, BAk255SubDevice device)
  {
    this.device = device;
    try
    {
      decodeResponse(resp);
    }
    catch (Exception e)
    {
      // not plain XML, retry the same bytes as gzip-compressed data
      try
      {
        // Rewinds to the buffer's mark, which is position 0 unless mark() was called, so the retry
        // sees the full reply.
        resp.reset();
        GZIPInputStream gis = new GZIPInputStream(resp);
        decodeResponse(gis);
      }
      catch (Exception re)
      {
        // The error is printed and dropped; construction still completes.
        re.printStackTrace();
      }
    }
  }
}
