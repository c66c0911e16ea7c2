/*
 * Base read response: the frame constructor parses the frame bytes as XML into xmlMsg and turns
 * any parse failure into a DdfResponseException, while subclasses use the no-arg constructor and
 * decode streams themselves. parseReadValue turns a reading into a status value shaped for the
 * proxy's parent control point, choosing numeric, boolean, enum or string by that point's type.
 */
package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.identify.BAk255PointId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ak255.point.BAk255ProxyExt;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.IDdfReadable;
import com.tridium.ddf.comm.rsp.BDdfResponse;
import com.tridium.ddf.comm.rsp.BIDdfReadResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BStringPoint;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * The read response; parses the received frame as XML.
 */
public class BAk255ReadResponse
        extends BDdfResponse
        implements BIDdfReadResponse 
{
    /**
     * Protected so subclasses can set it; init resets it to zero in each constructor.
     */
    protected int error;
    private byte[] receiveBytes; 
    private BAk255ReadParams readParams;
    private XElem xmlMsg;

    private void init()
    {
        this.error = 0;
    }

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    /** Get the BTYPE for this BComponent */
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BAk255ReadResponse.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public BAk255ReadResponse()
    {
        init();
    } 
    
    public BAk255ReadResponse(IDdfDataFrame frame, BAk255ReadParams params)
        throws DdfResponseException
    {
        init();
        XParser parser,parser1 = null;
        try
           {
              // Failures from building the parser or from parsing are both rethrown as
              // DdfResponseException carrying only the message, so the original stack trace is not
              // kept.
              parser = XParser.make(new ByteArrayInputStream(frame.getFrameBytes()));
              this.xmlMsg = parser.parse(false);
           }
           catch(Exception e)
           {
               throw new DdfResponseException(e.getMessage());
           }
    }
   
    /**
     * Returns null for any readable that is not a BAk255ProxyExt; otherwise it casts the point id
     * to BAk255PointId, so a proxy with another id type throws ClassCastException.
     */
    public BStatusValue parseReadValue(IDdfReadable readable)
    {
        if (readable instanceof BAk255ProxyExt)
        {
            BAk255ProxyExt ext = (BAk255ProxyExt)readable;
            BAk255PointId poll = (BAk255PointId)ext.getPointId();
            return getReadValue(ext, poll);
        }
        else
        {
            return null;
        }
    }
    private final BStatusValue getReadValue(BAk255ProxyExt prox,
                                             BAk255PointId poll)
    {
        String cleansedActualValue = "";

        int intVal = 0;

        // Text maps case-insensitively: "on" or "ON" gives 1, "off" gives 0, and anything else
        // must be a decimal integer, for example "42" gives 42, or parseInt throws
        // NumberFormatException.
        if (cleansedActualValue.equalsIgnoreCase("on"))
            intVal = 1;
        else if (cleansedActualValue.equalsIgnoreCase("off"))
            intVal = 0;
        else
            intVal = Integer.parseInt(cleansedActualValue);

        BStatusValue newReadValue = null;
        BControlPoint p = prox.getParentPoint();

        // The checks run in this order, so a point that implements several of these interfaces
        // gets the first matching kind.
        if (p instanceof BINumeric)
        {
            newReadValue = new BStatusNumeric(intVal);
        }
        else if (p instanceof BIBoolean)
        {
            boolean bool = false;
            // Any positive value is true; zero and negatives are false, so 2 gives true and -1
            // gives false.
            if (intVal > 0)
            {
                bool = true;
            }
            newReadValue = new BStatusBoolean(bool);
        }
        else if (p instanceof BIEnum)
        {
            // Assumes an enum point is a BEnumPoint and reuses the range of its current out value,
            // so the new ordinal keeps the same tags.
            BStatusEnum stat = ((BEnumPoint)p).getOut();
            newReadValue = new BStatusEnum(BDynamicEnum.make(Math.round(intVal),
                                                    stat.getValue().getRange()));
        }
        else if (p instanceof BStringPoint)
        {
            // String points get the text itself rather than the parsed number.
            newReadValue = new BStatusString(cleansedActualValue);
        }
        else
        {
            // Any other parent point type ends the read with an IllegalStateException.
            throw new IllegalStateException("Unsupported control point type: " + 
                                             p.getType() + "! Please have my program fixed.");
        }
        return newReadValue;
    }
}
