/*
 * Polls the device for its meter list and turns each meter element of the reply into a BAk255Meter
 * child kept under this component.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.req.BAk255ReadMetersRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

public class BAk255Meters extends BStatusPollableComponent {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType( BAk255Meters.class );

    @Override
    public void doPoll() {
        // The request is built with this component as its argument and is sent synchronously, and
        // only when both the device and the network exist; otherwise the poll does nothing.
        BAk255ReadMetersRequest req = new BAk255ReadMetersRequest( this );
        BAk255Device d = getDevice();
        if( d != null && getNetwork() != null ) DdfRequestUtil.communicateSync( d.getDdfCommunicator(), req );
    }

    public void decodeXElem( XElem xelem ) {
        decodeReplyError( xelem );
        // The update time is stamped before any meter is parsed, whatever the reply holds; only
        // children named meter are parsed, and meters missing from a reply are never removed here.
        setLastUpdate( BAbsTime.now() );

        XElem[] xelems = xelem.elems();
        
        for( int i = 0; i < xelems.length; i++ ) {
            if( xelems[ i ].name().equals( "meter" ) ) BAk255Meter.parseMeter( this, xelems[ i ] );
        }

    }
}
