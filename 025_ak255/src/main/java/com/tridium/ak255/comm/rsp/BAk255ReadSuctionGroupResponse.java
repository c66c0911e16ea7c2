package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.components.BAk255SuctionGroup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BAk255ReadSuctionGroupResponse is the reply from a scheduler read 
 * suction Group request
 */
public class BAk255ReadSuctionGroupResponse
  extends BAk255ReadResponse
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadSuctionGroupResponse.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////////

  BAk255SuctionGroup suctionGroup = null;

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
      // suctionGroup must be assigned before this runs, so the constructor sets it first.
      suctionGroup.decodeXElem(resultElem);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // The exception is rethrown so the constructor can fall back to gzip.
      throw ex;
    }
  }

  public String getReplyXmlElem() { return "device"; }

  public BAk255ReadSuctionGroupResponse(ByteArrayInputStream bi, BAk255SuctionGroup suctionGroup)
  {
    this.suctionGroup = suctionGroup;
    // First try plain XML. If that fails, rewind to the stream mark and decode again through gzip.
    // A second failure is only printed, and suctionGroup may already be partly updated.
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
