package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.components.BAk255Meters;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BAk255ReadMetersResponse decodes a meters response into the meters component
 */
public class BAk255ReadMetersResponse
        extends BAk255ReadResponse {

    BAk255Meters meters;

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/** Get the BTYPE for this BComponent */
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAk255ReadMetersResponse.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    public void decodeResponse(InputStream input) throws Exception {
        try {
            XElem elem = XParser.make(input).parse();
            // meters must be set before decoding; the constructor assigns it first.
            meters.decodeXElem(elem);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * This class does not use this value in its own decodeResponse.
     */
    public String getReplyXmlElem() {
        return "meter";
    }

    /**
     * Constructor
     */
    public BAk255ReadMetersResponse(ByteArrayInputStream in, BAk255Meters meters) {
        super();
        // Set before decodeResponse, which uses meters.
        this.meters = meters;
        try {
            this.decodeResponse(in);
        } catch (Exception e) {
            //if we didn't parse, try un-zipping it
            try {
                // Rewinds the buffer so the gzip retry starts at byte zero.
                in.reset();
                decodeResponse(new GZIPInputStream(in));
                //if we still didn't parse, then
                //give up and punt it
            } catch (Exception none) {
                // If both attempts fail, the error is only printed and construction continues.
                none.printStackTrace();
            }
        }
    }
}
