package com.tridium.videoDriver.videoStream;

import com.tridium.util.EscUtil;

import java.util.Enumeration;

import javax.baja.data.BIDataValue;
import javax.baja.net.HttpConnection;
import javax.baja.net.UrlConnection;
import javax.baja.nre.util.Array;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;

public class HttpResponseHeaderUtil
{
///////////////////////////////////////////////////////////////
// Support for encoding UrlConnection response headers into BPlaybackParams
///////////////////////////////////////////////////////////////

    public static final String HTTP_HEADER_RESPONSE_VERSION_KEY = "ResponseVersion";

    /**
     * <PRE>
     * Takes an instance of BPlaybackParams and UrlConnection,
     * converts the current http response header to facets and writes them,
     * merged with the video facets, to the BPlaybackParams.
     * </PRE>
     */
    public static BPlaybackParams encodeHttpResponseHeader(BPlaybackParams playbackParams, UrlConnection urlConnection)
    {
        // create a facets describing the UrlConnection response headers
        BFacets headerFacets = responseHeaderToFacets(urlConnection);

        // fold our headerFacets into playbackParams Facets
        BFacets allFacets = BFacets.make( playbackParams.getVideoFacets(), headerFacets);

        playbackParams.setHttpRspHeader(allFacets);
        return playbackParams;
    }


    public static BFacets responseHeaderToFacets(HttpConnection httpConnection)
    {
        Enumeration headerNames = httpConnection.getResponseHeaderNames();
        String value;
        String name;
        BFacets headerFacets;
        // The response version is always the first facet, stored as an empty string when the
        // server sends none.
        Array<String> nameArray = new Array<String>(String.class);
        Array<BString> valArray = new Array<BString>(BString.class);
        nameArray.add(HTTP_HEADER_RESPONSE_VERSION_KEY);
        value = httpConnection.getResponseVersion();

        // check for no response version from server
        if (value == null)
        {
            value = "";
        }
        valArray.add(BString.make(value));

        // enumerate through all response header name value pairs
        while (headerNames.hasMoreElements())
        {
            name = (String) headerNames.nextElement();
            value = httpConnection.getResponseHeader(name);
            // Names and values are slot escaped so they are valid facet keys and values.
            nameArray.add(EscUtil.slot.escape(name));
            valArray.add(BString.make(EscUtil.slot.escape(value)));
        }
        String[] names = nameArray.trim();
        BIDataValue[] values = valArray.trim();
        // Facets are built once from parallel arrays, so names and values stay at matching
        // indexes.
        headerFacets = BFacets.make(names, values);
        return headerFacets;
    }
}
