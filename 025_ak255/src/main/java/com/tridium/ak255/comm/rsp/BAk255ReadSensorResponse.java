package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.comm.req.BAk255ReadSensorRequest;
import com.tridium.ddf.comm.req.IDdfReadable;

import java.io.ByteArrayInputStream;

import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BAk255ReadSensorResponse is the reply from a AK255 sensor read request
 */
public class BAk255ReadSensorResponse
  extends BAk255ReadResponse
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "value"

  /**
   * Slot for the {@code value} property.
   * @see #getValue
   * @see #setValue
   */
  public static final Property value = newProperty(0, new BStatusNumeric(Double.NaN), null);
  
  /**
   * Get the {@code value} property.
   * @see #value
   */
  public BStatusNumeric getValue() { return (BStatusNumeric)get(value); }
  
  /**
   * Set the {@code value} property.
   * @see #value
   */
  public void setValue(BStatusNumeric v) { set(value, v, null); }

  //endregion Property "value"

  //region Action "testReq"

  /**
   * Slot for the {@code testReq} action.
   * @see #testReq(BString v)
   */
  public static final Action testReq = newAction(0, BString.make(""), null);
  
  /**
   * Invoke the {@code testReq} action.
   * @see #testReq
   */
  public void testReq(BString v) { invoke(testReq, v, null); }

  //endregion Action "testReq"

  //region Action "test"

  /**
   * Slot for the {@code test} action.
   * @see #test(BString v)
   */
  public static final Action test = newAction(0, BString.make(""), null);
  
  /**
   * Invoke the {@code test} action.
   * @see #test
   */
  public void test(BString v) { invoke(test, v, null); }

  //endregion Action "test"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadSensorResponse.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////////

  private String valueString = "";

//////////////////////////////////////////////////////////////////////////////
// Runtime
//////////////////////////////////////////////////////////////////////////////

  /**
   * decode the response
   */
  public void decodeResponse(ByteArrayInputStream bi)
  {
    try
    {
      // Parse the whole reply as one XML document. Any failure from here on is printed and
      // counted as error 255, so parseReadValue fails.
      XParser parser = XParser.make(bi);
      XElem resultElem = parser.parse();

      //--- get the "error" attribute --------------------------------------------------------

      error = resultElem.geti("error", 255);

      //--- skip decoding if error != 0 ------------------------------------------------------

      if (error != 0) return;

      //--- get result information ----------------------------------------------------------

      XElem[] childElems = resultElem.elems();
      // Each child whose name matches getReplyXmlElem() is decoded in turn. If several match, the
      // last one wins for both error and value.
      for (int i = 0; i < childElems.length; i++)
      {
        String name = childElems[i].name();
        if (name.equals(getReplyXmlElem()))
        {
          // A missing per-element error counts as success, unlike the top-level attribute which
          // defaults to 255.
          error = childElems[i].geti("error", 0);
          if (error == 0) 
          {
            // Only the first text child is read. The raw string is kept so parseReadValue can
            // report it when the parsed status is fault.
            valueString  = (String)childElems[i].text(0).toString();
            BStatusNumeric result = ParseUtil.parseNumeric(valueString);
            setValue(result);
          }
        }
      }
    }
    catch (Exception ex)
    {
      error = 255;
      ex.printStackTrace();
    }
  }

  /**
   * Fails on a nonzero device error or on a fault status from parsing. Otherwise it returns the
   * stored value. The resp argument is not used.
   */
  public BStatusValue parseReadValue(IDdfReadable resp)
  {
    if (error != 0)
      throw new RuntimeException("error returned: " + error);
    else if (getValue().getStatus().isFault())
      throw new RuntimeException("invalid numeric data returned: " + valueString);
    else
      return getValue();
  }

  public void doTestReq(BString dataByteString)
  {
    // The input must be at least three comma-separated integers, as in "1,2,9". Fewer items or
    // non-numeric items end up in the RuntimeException below.
    String[] params = TextUtil.split(dataByteString.getString(), ',');
    int[] paramInt = new int[params.length];
    try
    {
      paramInt[0] = Integer.parseInt(params[0]);
      paramInt[1] = Integer.parseInt(params[1]);
      paramInt[2] = Integer.parseInt(params[2]);
    }
    catch (Exception e)
    {
      throw new RuntimeException("Expecting #,#,# not : " + dataByteString.getString());
    }
    BAk255ReadSensorRequest req = new BAk255ReadSensorRequest(paramInt[0], paramInt[1], paramInt[2]);

    // The request bytes are built into a string here but not sent.
    String reqString = new String(req.toByteArray());

  }

  public void doTest(BString dataBytes)
  {
    // Wraps the given element body in a canned reply so decodeResponse can be exercised without a
    // device. For "12.5" the sensor element's text becomes 12.5.
    String dataString = getTestReplyStart() + dataBytes + getTestReplyEnd();

    decodeResponse(new ByteArrayInputStream(dataString.getBytes()));
  }

  /**
   * Subclasses override this to reuse the same decoding for a different child element name.
   */
  public String getReplyXmlElem() { return "sensor"; }
  public String getTestReplyStart() { return TEST_REPLY_START; }
  public String getTestReplyEnd() { return TEST_REPLY_END; }

  private String TEST_REPLY_START = "<resp units=\"U\" action=\"read_sensor\" error=\"0\">\r\n"+
                                    "  <sensor node=\"1\" mod=\"2\" point=\"9\" name=\"Comp \">";

  private String TEST_REPLY_END =   "</sensor>\r\n"+
                                    "</resp>";
  /**
   * No-arg constructor for the type system. It leaves value at NaN and error unset.
   */
  public BAk255ReadSensorResponse()
  {
  }

  public BAk255ReadSensorResponse(ByteArrayInputStream  bi)
  {
    decodeResponse(bi);
  }
}
