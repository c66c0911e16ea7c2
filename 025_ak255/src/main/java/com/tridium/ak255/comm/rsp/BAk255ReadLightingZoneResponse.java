package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.components.BAk255LightingZone;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BAk255ReadLightingZoneResponse decodes a lighting zone response into a single lighting zone
 */
public class BAk255ReadLightingZoneResponse
        extends BAk255ReadResponse {

    BAk255LightingZone lightingZone;

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/** Get the BTYPE for this BComponent */
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAk255ReadLightingZoneResponse.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public void decodeResponse(InputStream input) throws Exception {
        try {
            XElem elem = XParser.make(input).parse();
            // lightingZone must be set before decoding; the constructor assigns it first.
            lightingZone.decodeXElem(elem);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Constructor
     */
    public BAk255ReadLightingZoneResponse(ByteArrayInputStream in, BAk255LightingZone zone) {
        super();
        // Set before decodeResponse, which uses lightingZone.
        this.lightingZone = zone;
        try {
            this.decodeResponse(in);
        } catch (Exception e) {
            //if we didn't parse, try un-zipping it
            try {
                // Rewinds the buffer so the gzip retry reads from the start rather than from where
                // the plain parse stopped.
                in.reset();
                decodeResponse(new GZIPInputStream(in));
                //if we still didn't parse, then
                //give up and punt it
            } catch (Exception none) {
                // If both attempts fail, the error is only printed and the zone may be left partly
                // decoded.
                none.printStackTrace();
            }
        }
    }
}
