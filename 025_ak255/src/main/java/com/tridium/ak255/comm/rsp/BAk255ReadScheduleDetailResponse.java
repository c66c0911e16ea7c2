package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.components.BAk255Schedule;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BAk255ReadScheduleDetailResponse decodes a schedule detail response into a single schedule
 */
public class BAk255ReadScheduleDetailResponse
        extends BAk255ReadResponse {

    BAk255Schedule schedule;

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/** Get the BTYPE for this BComponent */
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAk255ReadScheduleDetailResponse.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    public void decodeResponse(InputStream input) throws Exception {
        try {
            XElem elem = XParser.make(input).parse();
            // schedule must be set before decoding; the constructor assigns it first.
            schedule.decodeXElem(elem);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Constructor
     */
    public BAk255ReadScheduleDetailResponse(ByteArrayInputStream in, BAk255Schedule schedules) {
        super();
        // Set before decodeResponse, which uses schedule.
        this.schedule = schedules;
        try {
            this.decodeResponse(in);
        } catch (Exception e) {
            //if we didn't parse, try un-zipping it
            try {
                // Rewinds the buffer so the gzip retry reads the whole response again.
                in.reset();
                decodeResponse(new GZIPInputStream(in));
                //if we still didn't parse, then
                //give up and punt it
            } catch (Exception none) {
                // If both attempts fail, the error is only printed and construction still
                // completes.
                none.printStackTrace();
            }
        }
    }
}
