/*
 * Parses an XML reply and hands its root element to a BAk255Condenser through decodeXElem. All
 * decoding happens in the constructor: it keeps the condenser, tries the bytes as plain XML, and
 * if anything throws, it rewinds the same buffer and tries again through a GZIP stream. The
 * constructor never throws; a failed retry is only printed.
 */
package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.components.BAk255Condenser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class BAk255ReadCondenserResponse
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
  public static final Type TYPE = Sys.loadType(BAk255ReadCondenserResponse.class);


  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////
//	Attributes
////////////////////////////////////////////////////////////

  BAk255Condenser condenser;

////////////////////////////////////////////////////////////
//	Response
////////////////////////////////////////////////////////////

  public void decodeResponse(InputStream resp) throws Exception
  {
    try
    {
      XElem root = XParser.make(resp).parse();
      // The condenser gets the entire root element and interprets its children itself.
      condenser.decodeXElem(root);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Rethrown after printing so that the constructor's catch can start the compressed attempt.
      throw e;
    }
  }

  /**
   * The reply element name is defined here but is not used within this class.
   */
  public String getReplyXmlElem()
  {
    return "device";
  }

  /**
   * condenser is assigned before decoding because decodeResponse depends on it; a null or failing
   * condenser also leads to the gzip retry.
   */
  public BAk255ReadCondenserResponse(ByteArrayInputStream resp, BAk255Condenser condenser)
  {
    this.condenser = condenser;
    try
    {
      decodeResponse(resp);
    }
    catch (Exception e)
    {
      // not plain XML, retry the same bytes as gzip-compressed data
      try
      {
        // Moves back to the buffer's mark, the beginning unless mark() was called, so both
        // attempts read identical bytes.
        resp.reset();
        GZIPInputStream gis = new GZIPInputStream(resp);
        decodeResponse(gis);
      }
      catch (Exception re)
      {
        // Failure on the retry is printed and swallowed, so callers cannot tell from construction
        // alone that decoding failed.
        re.printStackTrace();
      }
    }
  }
}
