/*
 * Parses an XML reply and passes the root element to a BAk255HvacUnit's decodeXElem. The
 * constructor does all the work: it keeps the unit, tries the bytes as plain XML, and on any
 * failure rewinds the buffer and parses it again through a GZIP decompressor. No exception escapes
 * the constructor; a failure on the retry is only printed.
 */
package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.components.BAk255HvacUnit;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class BAk255ReadHvacUnitResponse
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
  public static final Type TYPE = Sys.loadType(BAk255ReadHvacUnitResponse.class);


  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////
//	Attributes
////////////////////////////////////////////////////////////

  BAk255HvacUnit hvacUnit;

////////////////////////////////////////////////////////////
//	Response
////////////////////////////////////////////////////////////

  public void decodeResponse(InputStream resp) throws Exception
  {
    try
    {
      XElem root = XParser.make(resp).parse();
      // The unit receives the entire root and reads the child elements it needs.
      hvacUnit.decodeXElem(root);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Rethrown after printing so that the constructor's handler can run the gzip attempt.
      throw e;
    }
  }

  /**
   * The expected reply element name, which nothing in this class reads.
   */
  public String getReplyXmlElem()
  {
    return "device";
  }

  /**
   * hvacUnit is stored before decoding because decodeResponse uses it; any exception, even one
   * from the unit's own decoding, leads to the retry.
   */
  public BAk255ReadHvacUnitResponse(ByteArrayInputStream resp, BAk255HvacUnit hvacUnit)
  {
    this.hvacUnit = hvacUnit;
    try
    {
      decodeResponse(resp);
    }
    catch (Exception e)
    {
      // not plain XML, retry the same bytes as gzip-compressed data
      try
      {
        // reset() moves the buffer back to its mark, the start unless mark() was called, so the
        // same bytes are decompressed.
        resp.reset();
        GZIPInputStream gis = new GZIPInputStream(resp);
        decodeResponse(gis);
      }
      catch (Exception re)
      {
        // A second failure is printed and swallowed; the caller still receives the object.
        re.printStackTrace();
      }
    }
  }
}
