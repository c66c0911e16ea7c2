/*
 * Handles the relay list reply by reusing the inputs response decoding with "relay" as the element
 * to match, so each relay child of the reply becomes a discovery leaf in the shared static
 * pointDiscoveryVector. The stream constructor decodes at once, trying plain XML and then gzip,
 * while the test action decodes a built-in sample. The inherited parseDiscoveryObjects returns
 * objects only when the reply element is "var_output", so here it returns an empty array.
 */
package com.tridium.ak255.comm.rsp;

import com.tridium.ddf.comm.rsp.BIDdfDiscoverResponse;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadRelaysResponse processes the read_relays response
 */
public class BAk255ReadRelaysResponse
        extends BAk255ReadInputsResponse
        implements BIDdfDiscoverResponse {

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    public static final Action test = newAction(0, null);

    /**
     * Invoking the test action runs doTest.
     */
    public void test() { invoke(test, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    /** Get the BTYPE for this BComponent */
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BAk255ReadRelaysResponse.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    public String getReplyXmlElem()
    {
        // The inherited decodeResponse reads this through dynamic dispatch, also while the
        // superclass constructor runs, so only elements named relay are collected.
        return "relay";
    }

    /**
     * Decodes the sample relay response and walks its discovery objects.
     */
    public void doTest()
    {
        try
        {
            InputStream ins = new ByteArrayInputStream(readRelayResp.getBytes());
            // Decodes the sample directly, without the gzip fallback; its three relay elements add
            // three leaves to the shared vector, and total_count is skipped because its name does
            // not match.
            decodeResponse(ins);
            // With the reply element "relay" this returns an empty array, so the loop below does
            // not run.
            BIDdfDiscoveryObject[] objs = parseDiscoveryObjects(null);
            for (int i = 0; i < objs.length; i++)
            {
                objs[i].toString();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sample reply decoded by doTest: three relay entries followed by a total_count element.
     */
    public static String readRelayResp = "<resp action=\" read_relays \" error=\"0\">\r\n" +
            " <relay>\r\n" +
            "  <host>0</host>\r\n" +
            "  <legacy>0</legacy>\r\n" +
            "  <name>Rail Heat 1</name>\r\n" +
            "  <addr>01-3.1</addr>\r\n" +
            "  <node>1</node>\r\n" +
            "  <mod>3</mod>\r\n" +
            "  <point>9</point>\r\n" +
            "  <units>On/Off</units>\r\n" +
            " </relay>\r\n" +
            " <relay>\r\n" +
            "  <host>0</host>\r\n" +
            "  <legacy>0</legacy>\r\n" +
            "  <name>Rail Heat 2</name>\r\n" +
            "  <addr>01-3.2</addr>\r\n" +
            "  <node>1</node>\r\n" +
            "  <mod>3</mod>\r\n" +
            "  <point>10</point>\r\n" +
            "  <units>On/Off</units>\r\n" +
            " </relay>\r\n" +
            " <relay>\r\n" +
            "  <host>0</host>\r\n" +
            "  <legacy>0</legacy>\r\n" +
            "  <name>Misc Relay 1</name>\r\n" +
            "  <addr>01-1.2</addr>\r\n" +
            "  <node>1</node>\r\n" +
            "  <mod>1</mod>\r\n" +
            "  <point>10</point>\r\n" +
            "  <units>On/Off</units>\r\n" +
            " </relay>\r\n" +
            "<total_count>3</total_count>\r\n" +
            "</resp>\r\n";
    /**
     * Constructor
     */
    public BAk255ReadRelaysResponse(ByteArrayInputStream in)
    {
        super(in);
    }
}
