/*
 * Parses an XML reply and hands its root element to a BAk255Devices container through decodeXElem.
 * Everything happens in the constructor: it stores the container, parses the bytes as plain XML,
 * and if that throws, it rewinds the same buffer and parses it again as GZIP-compressed data. The
 * constructor itself never throws; a failure on the second pass is printed.
 */
package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.components.BAk255Devices;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class BAk255ReadDevicesResponse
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
  public static final Type TYPE = Sys.loadType(BAk255ReadDevicesResponse.class);


  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////
//	Attributes
////////////////////////////////////////////////////////////

  BAk255Devices devices;

////////////////////////////////////////////////////////////
//	Response
////////////////////////////////////////////////////////////

  public void decodeResponse(InputStream resp) throws Exception
  {
    try
    {
      XElem root = XParser.make(resp).parse();
      // The container gets the whole root element and walks its children itself.
      devices.decodeXElem(root);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Rethrowing after printing lets the constructor detect the failure and try the compressed
      // form.
      throw e;
    }
  }

  /**
   * Unlike the sibling reply classes this returns "meter"; nothing in this class reads the value.
   */
  public String getReplyXmlElem()
  {
    return "meter";
  }

  /**
   * devices must be assigned first because decodeResponse calls it; an exception from its decoding
   * also triggers the retry.
   */
  public BAk255ReadDevicesResponse(ByteArrayInputStream resp, BAk255Devices devices)
  {
    this.devices = devices;
    try
    {
      decodeResponse(resp);
    }
    catch (Exception e)
    {
      // not plain XML, retry the same bytes as gzip-compressed data
      try
      {
        // Returns the buffer to its mark, normally the start, so the decompressor reads every
        // byte.
        resp.reset();
        GZIPInputStream gis = new GZIPInputStream(resp);
        decodeResponse(gis);
      }
      catch (Exception re)
      {
        // Printed and swallowed, so construction completes even when neither form decoded.
        re.printStackTrace();
      }
    }
  }
}
