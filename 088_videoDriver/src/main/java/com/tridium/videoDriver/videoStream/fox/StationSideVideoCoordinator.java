package com.tridium.videoDriver.videoStream.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.videoDriver.videoStream.BPlaybackParams;

import java.io.IOException;
import java.util.Iterator;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;

/**
 * Coordinates the video streams requested by a client over a {@link FoxVideoConnection}.
 * <p/>
 * The workbench passes in a video ORD that represents the original source. We then determine the
 * {@link BFoxVideoSource} that should handle it, and ask its video driver to stream it to a particular
 * {@link StationSideVideoSession}, which is tracked here by its stream id.
 */
public class StationSideVideoCoordinator
{

    protected IntHashMap videoSessions;
    protected VideoSessionsWatchdog videoSessionsWatchdog;
    protected FoxVideoConnection connectionToClient;
    protected Log log;

    protected StationSideVideoCoordinator()
    {
        initLog();
        videoSessionsWatchdog = new VideoSessionsWatchdog();
        videoSessions = new IntHashMap();
    }

    /**
     * Resolves the requested video source and asks its video driver to stream to a new video session.
     */
    public void openStreamAsync(BPlaybackParams playbackParams, String clientName, int streamId)
    {
        if(log.isTraceOn())
        {
            trace(clientName, streamId, "Opening a video stream for client.");
        }

        // IMPORTANT: It is very important that this code sequence execute in this order.
        // 1. create a video session
        // 2. add it to our list
        // 3. then ask the video driver to stream. This way, we will not drop any of the data
        // before we are set up to store it.

        // Let's find the proper video driver to handle this one.
        if(log.isTraceOn())
        {
            trace(clientName, streamId, "Video connection object = " + connectionToClient);
        }
        // An ORD without the "station:|" scheme is made station-relative, so "slot:/Cams/Cam1"
        // resolves as "station:|slot:/Cams/Cam1".
        String vidSourceAddress = playbackParams.getVideoSourceOrd().toString();
        if(!vidSourceAddress.startsWith("station:|"))
        {
            vidSourceAddress = "station:|" + vidSourceAddress;
        }
        BOrd stationVideoSourceOrd = BOrd.make(vidSourceAddress);
        if(log.isTraceOn())
        {
            trace(clientName, streamId, "Video source ord:" + stationVideoSourceOrd);
        }
        BObject object = stationVideoSourceOrd.get();
        BFoxVideoSource foxVideoSource;
        if(object instanceof BFoxVideoSource)
        {
            foxVideoSource = (BFoxVideoSource)object;
        }
        else if(object.isComponent())
        {
            BComponent component = object.asComponent();
            BFoxVideoSource[] childFoxSources;
            // Only the first Fox video child is used when several exist.
            childFoxSources = (BFoxVideoSource[])component.getChildren(BFoxVideoSource.class);
            if(childFoxSources == null || childFoxSources.length == 0)
            {
                //create an 'ad-hoc' fox video source on the fly
                foxVideoSource = new BFoxVideoSource();
                // The ad-hoc source is added under a fixed name, so the component gains a lasting
                // child that later requests find instead of creating another.
                object.asComponent().add("FoxVideoSource", foxVideoSource);
            }
            else
            {
                foxVideoSource = childFoxSources[0];
            }
        }
        else
        {
            throw new BajaRuntimeException(
                    "Video source neither a BComponent nor a BFoxVideoSource. Unable to stream video over fox.");
        }

        if(log.isTraceOn())
        {
            trace(clientName, streamId, "Video source name:" + foxVideoSource.getName());
        }
        StationSideVideoSession videoSession = new StationSideVideoSession(this, foxVideoSource, playbackParams, clientName, streamId);

        if(log.isTraceOn())
        {
            trace(clientName, streamId, "Created StationSideVideoSession.");
        }

        // The session must be registered before the driver is asked to stream, or data arriving
        // immediately would have no session to land in. A repeated stream id replaces the earlier
        // session without closing it.
        videoSessions.put(streamId, videoSession);

        if(log.isTraceOn())
        {
            trace(clientName, streamId, "Asking particular video driver for stream.");
        }

        // Streaming starts asynchronously; a stream that never arrives is ended through
        // videoSessionTimeOut.
        foxVideoSource.getVideoSourceParent().streamToDestination(videoSession.getPlaybackParams(), videoSession);

        if(log.isTraceOn())
        {
            trace(clientName, streamId, "Finished asking for stream. Stream will arrive or timeout shortly.");
        }

    }

    /**
     * Returns the playback parameters of the given video stream.
     *
     * @return the playback parameters, or null if there is no such video session.
     */
    protected BPlaybackParams getPlaybackParamsForStream(String clientName, int videoStreamId)
    {
        if(log.isTraceOn())
        {
            trace(clientName, videoStreamId, "getPlaybackParamsForStream.");
        }
        StationSideVideoSession videoSession = (StationSideVideoSession)videoSessions.get(videoStreamId);
        if(videoSession == null)
        {
            return null;
        }
        return videoSession.getPlaybackParams();
    }

    /**
     * Pauses the given video stream, if its video session exists.
     *
     * @throws IOException
     */
    protected void pauseVideoStream(String clientName, int videoStreamId) throws IOException
    {
        if(log.isTraceOn())
        {
            trace(clientName, videoStreamId, "pauseVideoStream.");
        }
        StationSideVideoSession videoSession = (StationSideVideoSession)videoSessions.get(videoStreamId);
        if(videoSession != null)
        {
            videoSession.pause();
        }
    }

    /**
     * Resumes the given video stream, if its video session exists.
     *
     * @throws IOException
     */
    protected void resumeVideoStream(String clientName, int videoStreamId) throws IOException
    {
        if(log.isTraceOn())
        {
            trace(clientName, videoStreamId, "resumeVideoStream.");
        }
        StationSideVideoSession videoSession = (StationSideVideoSession)videoSessions.get(videoStreamId);
        if(videoSession != null)
        {
            videoSession.resume();
        }
    }

    /**
     * Stream is being stopped intentionally.
     *
     * @throws IOException
     */
    protected void closeVideoStream(String clientName, int videoStreamId)
            throws IOException
    {
        // Removing before closing makes a second close for the same id a no-op.
        StationSideVideoSession videoSession = (StationSideVideoSession)videoSessions.remove(videoStreamId);
        if(videoSession != null)
        {
            if(log.isTraceOn())
            {
                trace(clientName, videoStreamId, "closeVideoStream. Calling videoSession.close()");
            }
            videoSession.close();
        }
    }

    /**
     * With no connection yet, the sessions are closed under the generic name "Client", which only
     * affects trace tags.
     */
    public void stopCoordinating()
    {
        videoSessionsWatchdog.stopWatchdog();
        if(connectionToClient == null)
        {
            closedCircuitToClient("Client");
        }
        else
        {
            closedCircuitToClient(connectionToClient.getVideoClientId());
        }
    }

    //////////////////////
    /// Internal Methods

    protected void videoSessionTimeOut(StationSideVideoSession videoSession)
            throws Exception
    {
        // The client is told of the timeout before the session is closed and dropped from the map.
        connectionToClient.sendTimeout(videoSession);
        closeVideoStream(videoSession.getVideoClientId(), videoSession.getVideoStreamId());
    }

    /**
     * Protocol order is fixed: our hello goes out first, then one reply is read. clientNameBuff
     * gets the client name even when the reply is not a hello.
     */
    protected boolean handshakeClient(FoxCircuit fcir, StringBuffer clientNameBuff) throws Exception
    {

        // 1. Send 'hello' message to the client
        if(log.isTraceOn())
        {
            log.trace("Sending 'hello' to client: " + clientNameBuff);
        }
        FoxMessage fmsg = new FoxMessage();
        fmsg.add("msgType", "hello");
        fcir.writeMessage(fmsg);

        // 2. Wait for their 'hello' message in reply...
        if(log.isTraceOn())
        {
            log.trace("Hoping to receive 'hello' back from client: " + clientNameBuff);
        }
        fmsg = fcir.readMessage();
        // With the "clientId" field present the name becomes e.g. "Wb:7"; without it the plain
        // name or "Client" is used.
        String clientId = fmsg.getString("client", "Client");
        int vidClientId = -1;
        try
        {
            vidClientId = fmsg.getInt("clientId");
            clientId = clientId + ':' + vidClientId;
        }
        catch(Exception e)
        {
            if(log.isTraceOn())
            {
                log.trace("NOTE: This video client does not have a unique integer in this server. Assuming unique name: "
                          + clientId);
            }
        }
        clientNameBuff.append(clientId);
        String msgType = fmsg.getString("msgType");
        if("hello".equals(msgType))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Blocks the calling thread, polling once a second, until the circuit closes; interrupts are
     * logged and polling continues.
     */
    protected void holdCircuitOpen(FoxVideoConnection connection, String clientName)
    {
        try
        {
            if(log.isTraceOn())
            {
                log.trace("Holding the circuit connection open = " + clientName);
            }
            while(connection.circuit.isOpen())// wait until the circuit is closed
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch(InterruptedException e)
                {
                    if(log.isTraceOn())
                    {
                        log.trace("Interupted while servicing client " + clientName);
                    }
                }
            }
        }
        finally
        {
            // Runs even if polling throws, so the connection is always notified of the close.
            connection.connectionClosed();
            if(log.isTraceOn())
            {
                log.trace("Done holding the circuit connection open = " + clientName);
            }
        }
    }

    /**
     * Blocks for the life of the client circuit. The watchdog starts before the connection exists,
     * so a timeout in that gap would see a null connectionToClient.
     */
    public void coordinateVideoForClient(FoxCircuit fcir)
            throws Exception
    {
        String clientName = "Unknown";
        try
        {
            StringBuffer clientNameBuff = new StringBuffer();
            if(handshakeClient(fcir, clientNameBuff))
            {
                if(log.isTraceOn())
                {
                    log.trace("Hankshake successful. client: " + clientNameBuff);
                }
                clientName = clientNameBuff.toString();

                if(log.isTraceOn())
                {
                    log.trace("Starting video watchdog. client: " + clientNameBuff);
                }
                videoSessionsWatchdog.startWatchdog(clientName);

                this.connectionToClient = new FoxVideoConnection(this, fcir, clientName);

                // does not return until circuit is closed
                if(log.isTraceOn())
                {
                    log.trace("Video connection open to client: " + clientName);
                }

                holdCircuitOpen(connectionToClient, clientName);

                // After the circuit closes, every open session is closed so drivers stop streaming
                // to a client that is gone.
                closedCircuitToClient(clientName);

            }
            else
            {
                // Handshake failed: the peer does not speak this protocol.
                int sessId = -1;
                if(fcir.session() != null)
                {
                    sessId = fcir.session().getId();
                }
                if(log.isTraceOn())
                {
                    log.trace("Hankshake unsuccessful. Session id: " + sessId);
                }
            }
        }
        finally
        {
            if(log.isTraceOn())
            {
                log.trace("Circuit to Workbench client must close. Client: " + clientName + '[' + Clock.ticks() + ']');
            }
        }
    }

    /**
     * Close failures are logged per session so one bad session does not stop the rest; the map is
     * cleared afterwards regardless.
     */
    public void closedCircuitToClient(String clientName)
    {
        Iterator it = videoSessions.iterator();
        while(it.hasNext())
        {
            StationSideVideoSession videoSession = (StationSideVideoSession)it.next();
            try
            {
                if(log.isTraceOn())
                {
                    trace(clientName, videoSession.getVideoStreamId(), "Close video session ");
                }
                videoSession.close();
            }
            catch(IOException e)
            {
                //log and trap it.
                log.error(dtag(clientName, videoSession.getVideoStreamId()) + "Unable to close video session after circuit was closed.", e);
            }
        }
        videoSessions.clear();
    }

    /////////////////////
    //  Useful methods
    private final void trace(String clientName, int videoStreamId, String msg)
    {
        log.trace(dtag(clientName, videoStreamId) + ' ' + msg);
    }

    private final String dtag(String clientName, int videoStreamId)
    {
        // Produces tags such as "Wb:7{vsId:3}".
        return clientName + "{vsId:" + videoStreamId + '}';
    }

    public VideoSessionsWatchdog getVideoSessionsWatchdog()
    {
        return videoSessionsWatchdog;
    }

    private final void initLog()
    {
        log = Log.getLog("fox.videoCoordinator");
    }

}
