/*
 * Supplies the relay variant of the single-point read response: it names "relay" as the reply
 * element and keeps a start and an end test reply fragment, which init fills in from both
 * constructors and the two getters hand out.
 */
package com.tridium.ak255.comm.rsp;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadRelayResponse processes the <relay> response
 */
public class BAk255ReadRelayResponse
        extends BAk255ReadInputResponse {
    private String TEST_REPLY_START;
    private String TEST_REPLY_END;
    
    /**
     * Called from both constructors; in the stream constructor it runs only after super(in)
     * returns, so the fragments are still null while the superclass constructor runs.
     */
    private void init() 
    {
        TEST_REPLY_START = "<resp action=\"read_relay\" num_only=\"1\" error=\"0\">\r\n"+
                           "  <relay node=\"1\" mod=\"2\" point=\"9\" name=\"Misc 1 Relay\">";
  
        // Closes the relay element left open by the start fragment, then the resp wrapper.
        TEST_REPLY_END = 
                           "</relay>\r\n"+
                           "</resp>";

    }

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/** Get the BTYPE for this BComponent */
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAk255ReadRelayResponse.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    public String getReplyXmlElem()
    {
        return "relay";
    }

    public String getTestReplyStart()
    {
        return this.TEST_REPLY_START;
    }

    public String getTestReplyEnd()
    {
        return this.TEST_REPLY_END;
    }

    /**
     * Constructor
     */
    public BAk255ReadRelayResponse()
    {
        init();
    }
    
    /**
     * Constructor
     */
    public BAk255ReadRelayResponse(ByteArrayInputStream in)
    {
        super(in);
        init();
     }
}
