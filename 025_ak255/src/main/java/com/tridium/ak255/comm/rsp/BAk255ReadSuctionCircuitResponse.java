package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.components.BAk255SuctionCircuit;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BAk255ReadSuctionCircuitResponse is the reply from a scheduler read 
 * suction circuit request
 */
public class BAk255ReadSuctionCircuitResponse
  extends BAk255ReadResponse
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadSuctionCircuitResponse.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////////

  BAk255SuctionCircuit circuit = null;

//////////////////////////////////////////////////////////////////////////////
// Runtime
//////////////////////////////////////////////////////////////////////////////

  /**
   * decode the response from a stream.  No, we don't look for compressed responses
   */
  public void decodeResponse(InputStream bi)
    throws Exception
  {
    try
    {
      XParser parser = XParser.make(bi);
      XElem resultElem = parser.parse();
      // circuit must be assigned before this runs, so the constructor sets it first.
      circuit.decodeXElem(resultElem);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // The exception is rethrown so the constructor can fall back to gzip.
      throw ex;
    }
  }

  public String getReplyXmlElem() { return "device"; }

  public BAk255ReadSuctionCircuitResponse(ByteArrayInputStream bi, BAk255SuctionCircuit circuit)
  {
    this.circuit = circuit;
    // First try plain XML. If that fails, rewind to the stream mark and decode again through gzip.
    // A second failure is only printed, and circuit may already be partly updated.
    try
    {
      decodeResponse((InputStream)bi);
    }
    catch (Exception e1)
    {
      try
      {
        //In case it is compressed, try again
        bi.reset();
        decodeResponse(new GZIPInputStream(bi));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
