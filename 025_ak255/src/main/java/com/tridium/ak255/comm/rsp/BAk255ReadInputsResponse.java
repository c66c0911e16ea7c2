package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.discover.BAk255PointDiscoveryLeaf;
import com.tridium.ak255.identify.BAk255PointDiscoverParams;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ddf.comm.rsp.BIDdfDiscoverResponse;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BAk255ReadInputsResponse processes the <var_output> response
 * and the <input> response
 */
public class BAk255ReadInputsResponse
        extends BAk255ReadResponse
        implements BIDdfDiscoverResponse {

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////
    
    /** Get the BTYPE for this BComponent */
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BAk255ReadInputsResponse.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    public void decodeResponse(InputStream input) throws Exception
    {
        try
        {
            // Parses the whole stream as one XML document; the scan below looks only at the root's
            // direct children.
            XElem elems[] = XParser.make(input).parse().elems();
            // Leaves are appended to a shared static vector, so each decode adds to any leaves
            // already collected and does not clear them.
            Vector pollPoints = BAk255PointDiscoverParams.pointDiscoveryVector;
            //scan through elems, collecting a discovery leaf for each matching reply element
            for (int i=0; i < elems.length; i++)
            {
                // The element name comes from getReplyXmlElem(), so subclasses choose which
                // children become leaves ("input" here, "relay" in the relay responses).
                if (elems[i].name().equals(this.getReplyXmlElem()))
                {
                    //elems[i] is a <var_output> or <input>
                    BAk255PointDiscoveryLeaf leaf = new BAk255PointDiscoveryLeaf();
                    // The element name is stored as the io type before decodeInfo runs, so the
                    // leaf records which reply kind it came from.
                    BAk255ReadParams readParams = (BAk255ReadParams) leaf.getReadParameters();
                    readParams.setIoType(this.getReplyXmlElem());
                    leaf.decodeInfo(elems[i]);
                    pollPoints.add(leaf);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        
    }
    public String getReplyXmlElem()
    {
        // Subclasses override this; it drives both the element match in decodeResponse and the
        // check in parseDiscoveryObjects.
        return "input";
    }
    /**
     * This method is invoked to parse the discovery objects from the resp.
     * 
     * @return the list of discovery objects
     */
    public BIDdfDiscoveryObject[] parseDiscoveryObjects(Context context)
    {
        String type = this.getReplyXmlElem();
        // Only a "var_output" reply yields discovery objects; "input" and "relay" replies get an
        // empty array, not null.
        if (!type.equals("var_output"))
            return new BIDdfDiscoveryObject[0];
        
        Vector v = BAk255PointDiscoverParams.pointDiscoveryVector;
        // A null vector gives null, not an empty array.
        if (v == null) return null;
        
        BIDdfDiscoveryObject[] objects = new BIDdfDiscoveryObject[v.size()];  
        // The array is sized exactly to the vector, so toArray fills it in place and returns the
        // same array.
        v.toArray(objects);
        v.toArray();
        return objects;
    }

    /**
     * Constructor
     */
    public BAk255ReadInputsResponse(ByteArrayInputStream in)
    {
        super();
        try {
            this.decodeResponse(in);
        } catch (Exception e) {
            //if we didn't parse, try un-zipping it
            try {
                // Rewinds to the start of the buffer so the gzip retry reads the raw bytes again,
                // not the rest after the failed plain parse.
                in.reset();
                decodeResponse(new GZIPInputStream(in));
                //if we still didn't parse, then
                //give up and punt it
            } catch (Exception none) {
                // A failed plain parse and a failed gzip parse leave no error to the caller;
                // leaves added before the failure stay in the shared vector.
                none.printStackTrace();
            }
        }
    }
}
