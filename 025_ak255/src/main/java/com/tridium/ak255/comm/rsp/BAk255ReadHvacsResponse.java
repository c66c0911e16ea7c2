/*
 * Parses an XML reply and hands the root element to a BAk255HvacUnits container through
 * decodeXElem. Construction runs the whole flow: the container is stored, the bytes are parsed as
 * plain XML, and if that throws, the same buffer is rewound and parsed again through
 * GZIPInputStream. The constructor never throws; a failure on the retry is just printed.
 */
package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.components.BAk255HvacUnits;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class BAk255ReadHvacsResponse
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
  public static final Type TYPE = Sys.loadType(BAk255ReadHvacsResponse.class);


  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////
//	Attributes
////////////////////////////////////////////////////////////

  BAk255HvacUnits hvacUnits;

////////////////////////////////////////////////////////////
//	Response
////////////////////////////////////////////////////////////

  public void decodeResponse(InputStream resp) throws Exception
  {
    try
    {
      XElem root = XParser.make(resp).parse();
      // The container gets the full root and interprets its children itself.
      hvacUnits.decodeXElem(root);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Printing and then rethrowing signals the constructor to try the compressed form.
      throw e;
    }
  }

  /**
   * Reply element name; this class does not read it.
   */
  public String getReplyXmlElem()
  {
    return "device";
  }

  /**
   * hvacUnits is assigned first because decodeResponse dereferences it; failures from its own
   * decoding also trigger the retry.
   */
  public BAk255ReadHvacsResponse(ByteArrayInputStream resp, BAk255HvacUnits hvacUnits)
  {
    this.hvacUnits = hvacUnits;
    try
    {
      decodeResponse(resp);
    }
    catch (Exception e)
    {
      // not plain XML, retry the same bytes as gzip-compressed data
      try
      {
        // Rewinds to the buffer's mark, position 0 by default, so the retry reads the whole reply.
        resp.reset();
        GZIPInputStream gis = new GZIPInputStream(resp);
        decodeResponse(gis);
      }
      catch (Exception re)
      {
        // Printed and dropped, so construction completes even if decoding failed twice.
        re.printStackTrace();
      }
    }
  }
}
