/*
 * Wraps an open UrlConnection as a video stream. At construction the connection's response headers
 * are folded into the playback params as facets, and the connection's input stream becomes the
 * stream data. Closing the stream closes the connection.
 */
package com.tridium.videoDriver.videoStream;

import java.io.IOException;

import javax.baja.log.Log;
import javax.baja.net.UrlConnection;

/*
VideoStream wrapper for a UrlConnection
 */
public class HttpVideoStream extends VideoStream
{
    public UrlConnection urlVideoStreamConnection;

    /**
     * Arguments are evaluated left to right, so the headers are written into the passed params
     * before getInputStream runs. An IOException from getInputStream propagates out of the
     * constructor.
     */
    public HttpVideoStream(BPlaybackParams playbackParams,
                       UrlConnection urlVideoStreamConnection)
                              throws IOException
    {
        // encode the response header into the params and stream from the connection's input
        super(HttpResponseHeaderUtil.encodeHttpResponseHeader(playbackParams, urlVideoStreamConnection),
              urlVideoStreamConnection.getInputStream());

        this.urlVideoStreamConnection = urlVideoStreamConnection;
    }

    /*
    Close down the stream and the server connection.
     */
    public void closeVideoStream() throws IOException
    {
        // This check only traces and does not skip the close below.
        if ((urlVideoStreamConnection != null) && !(urlVideoStreamConnection.isOpen()) && (log.isTraceOn()) )
        {
            log.trace("Close: URL Connection Not Open");
        }

        // close the underlying connection
        if (urlVideoStreamConnection != null)
        {

            if (log.isTraceOn())
            {
                log.trace(
                  "\n" +
                    "  Closing underlying url stream connection.\n" +
                    "  urlVideoStreamConnection.isOpen()=" + urlVideoStreamConnection.isOpen());
            }

            // Close is called whenever a connection exists, even when isOpen reported false.
            urlVideoStreamConnection.close();

        }
        else
        {
            if (log.isTraceOn())
            {
                log.trace("There is no underlying url stream connection to close.");
            }
        }
    }


//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

    public static Log log = Log.getLog("videoDriver.httpVideoStream");
}
