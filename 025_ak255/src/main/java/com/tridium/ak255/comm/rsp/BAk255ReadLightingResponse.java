package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.components.BAk255LightingZones;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BAk255ReadLightingResponse decodes a lighting response into the lighting zones
 */
public class BAk255ReadLightingResponse
        extends BAk255ReadResponse {

    BAk255LightingZones lightingZones;

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/** Get the BTYPE for this BComponent */
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAk255ReadLightingResponse.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    public void decodeResponse(InputStream input) throws Exception {
        try {
            XElem elem = XParser.make(input).parse();
            // Dumps the parsed element on every decode, before the zones are updated.
            elem.dump();
            // lightingZones must be set before decoding; the constructor assigns it before calling
            // decodeResponse.
            lightingZones.decodeXElem(elem);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Constructor
     */
    public BAk255ReadLightingResponse(ByteArrayInputStream in, BAk255LightingZones zones) {
        super();
        // Must come before decodeResponse, which dereferences lightingZones.
        this.lightingZones = zones;
        try {
            this.decodeResponse(in);
        } catch (Exception e) {
            //if we didn't parse, try un-zipping it
            try {
                // Rewinds the buffer so the gzip retry starts from the first byte.
                in.reset();
                decodeResponse(new GZIPInputStream(in));
                //if we still didn't parse, then
                //give up and punt it
            } catch (Exception none) {
                // If both the plain and gzip attempts fail, the error is only printed and
                // construction still succeeds.
                none.printStackTrace();
            }
        }
    }
}
