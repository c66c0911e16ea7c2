package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.components.BAk255StoreHolidays;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BAk255ReadStoreHolidaysResponse is the reply from a AK255 scheduler read 
 * store holidays request
 */
public class BAk255ReadStoreHolidaysResponse
  extends BAk255ReadResponse
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadStoreHolidaysResponse.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////////

  BAk255StoreHolidays storeHolidays = null;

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
      // storeHolidays must be set before decoding, so the constructor assigns it first.
      storeHolidays.decodeXElem(resultElem);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // The exception is rethrown so the constructor can retry the stream as gzip.
      throw ex;
    }
  }

  public BAk255ReadStoreHolidaysResponse(ByteArrayInputStream bi, BAk255StoreHolidays storeHolidays)
  {
    this.storeHolidays = storeHolidays;
    // First try the bytes as plain XML. On failure rewind to the stream mark, which is the start
    // unless mark was moved, and retry as gzip. A second failure is only printed.
    try
    {
      decodeResponse(bi);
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
