/*
 * Reads a boolean input point from an XML reply into the status-boolean property value, and
 * records an error code that later read requests check. decodeResponse parses the reply, sets
 * error from the root and from each matching input child, and stores the parsed text.
 * parseReadValue then either returns value or throws on a nonzero error. The test action wraps a
 * given text in canned reply markup and sends it through the same decoder, so initReplyStrings
 * must run first, which both constructors do.
 */
package com.tridium.ak255.comm.rsp;

import com.tridium.ddf.comm.req.IDdfReadable;

import java.io.ByteArrayInputStream;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class BAk255ReadInputResponse
  extends BAk255ReadResponse
{

//region /*+ ----------- BEGIN BAJA AUTO GENERATED CODE -----------   +!!*/
//@formatter:off

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "value"
  ////////////////////////////////////////////////////////////////

  /*+ 0 value */
  public static final Property value = newProperty(0, new BStatusBoolean(), null);

  /**
   * Holds the last successfully parsed input state, and keeps it when a later decode fails.
   */
  public BStatusBoolean getValue() { return (BStatusBoolean)get(value); }

  public void setValue(BStatusBoolean v) { set(value, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action "test"
  ////////////////////////////////////////////////////////////////

  /*+ 0 test */
  public static final Action test = newAction(0, BString.make(""), null);

  /**
   * Invoking the action runs doTest with the string parameter, through the Baja action mechanism.
   */
  public void test(BString parameter) { invoke(test, parameter, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadInputResponse.class);


  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////
//	Response
////////////////////////////////////////////////////////////

  public void decodeResponse(ByteArrayInputStream in)
  {
    try
    {
      XElem root = XParser.make(in).parse();
      // If the root has no error attribute, the default 0xFF counts as an error, so a reply must
      // state error="0" before any child is read.
      this.error = root.geti("error", 0xFF);
      if (this.error != 0) return;

      XElem[] elements = root.elems();
      for (int loop = 0; loop < elements.length; loop++)
      {
        XElem child = elements[loop];
        // Only children named "input" are read; others are skipped. With several matches, each one
        // overwrites error and value, so the last match decides.
        if (child.name().equals(getReplyXmlElem()))
        {
          // A missing child error attribute defaults to 0 here, unlike the root's 0xFF default.
          this.error = child.geti("error", 0);
          if (this.error != 0) continue;

          // The first content node of the element holds the state text, for example "1" in the
          // test reply.
          setValue(ParseUtil.parseBoolean(child.text(0).toString()));
        }
      }
    }
    catch (Exception e)
    {
      // Parse failures are printed and counted as error 0xFF, so parseReadValue throws.
      this.error = 0xFF;
      e.printStackTrace();
    }
  }

  /**
   * Read path for the driver: a nonzero error (0xFF after a parse failure or a missing root error)
   * becomes a RuntimeException; otherwise the stored value is returned.
   */
  public BStatusValue parseReadValue(IDdfReadable subject)
  {
    if (this.error != 0) throw new RuntimeException("error returned: " + error);
    return getValue();
  }

  public String getReplyXmlElem()
  {
    return "input";
  }

////////////////////////////////////////////////////////////
//	Testing
////////////////////////////////////////////////////////////

  public void doTest(BString parameter)
  {
    // For example, doTest("1") builds a read_input reply with error="0" and an input element whose
    // text is "1". Decoding that reply sets error to 0 and passes "1" to ParseUtil.parseBoolean.
    final String r = getTestReplyStart() + parameter + getTestReplyEnd();
    decodeResponse(new ByteArrayInputStream(r.getBytes()));
  }

  /**
   * These are instance fields set only by initReplyStrings; until that runs they are null.
   */
  private String TEST_REPLY_START;
  private String TEST_REPLY_END;

  public String getTestReplyStart()
  {
    return TEST_REPLY_START;
  }

  public String getTestReplyEnd()
  {
    return TEST_REPLY_END;
  }

  private final void initReplyStrings()
  {
    TEST_REPLY_START =
      "<resp action=\"read_input\" num_only=\"1\" error=\"0\">" + "\r\n" +
        "  <input node=\"1\" mod=\"2\" point=\"9\" name=\"Misc 1 Input\">";
    TEST_REPLY_END =
      "</input>" + "\r\n" +
        "</resp>";
  }

  /**
   * The reply strings are set here so that the test action works on a default-constructed
   * instance.
   */
  public BAk255ReadInputResponse()
  {
    initReplyStrings();
  }

  public BAk255ReadInputResponse(ByteArrayInputStream raw)
  {
    initReplyStrings();
    // Decoding happens only after the reply strings are set, and failures are recorded in error
    // rather than thrown.
    decodeResponse(raw);
  }


}
