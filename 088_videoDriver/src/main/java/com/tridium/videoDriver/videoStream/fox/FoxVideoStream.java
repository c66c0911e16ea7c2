package com.tridium.videoDriver.videoStream.fox;

import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.VideoStream;

import javax.baja.naming.BOrd;

/**
 * Used to stream video from a Fox (remote) source.
 */
public class FoxVideoStream extends VideoStream
{

    protected BFoxVideoSource foxVideoSource;

    /**
     * When this object is used on the the workbench side, this method returns the
     * client side channel.
     *
     * @return the channel through which the video stream will be requested.
     */
    protected BFoxVideoChannel getChannelBetweenWorkbenchAndStation()
    {
        // Locking on the class object serializes this lookup across all FoxVideoStream instances.
        synchronized(FoxVideoStream.class)
        {
            // The lookup walks source ORD, session, connection and channel registry; a source not
            // reached through a Fox session fails the casts, and a missing channel surfaces as an
            // exception from the lookup.
            BFoxVideoChannel vch = (BFoxVideoChannel)((BFoxConnection) ((BFoxSession) BOrd.toSession(foxVideoSource)).getConnection()).getChannels().get("FoxVideoChannel", BFoxVideoChannel.TYPE);
            return vch;
        }
    }

    /**
     * Opens the video stream for the given Fox source through the workbench-to-station channel.
     *
     * @throws Exception
     */
    protected FoxVideoStream(BFoxVideoSource foxVideoSrc, BPlaybackParams videoPlaybackParams, int videoStreamId, IVideoDestination videoDestination)
            throws Exception
    {
        foxVideoSource = foxVideoSrc;
        // The source must be assigned first, since the channel lookup resolves its session from
        // foxVideoSource. This stream instance is handed to the channel as the owner of the opened
        // input.
        videoInputStream = getChannelBetweenWorkbenchAndStation().openVideoStream(foxVideoSrc, "Wb", videoPlaybackParams, videoStreamId, videoDestination, this);
        this.videoPlaybackParams = videoPlaybackParams;
    }

    /**
     * No channel is opened here; videoInputStream and videoPlaybackParams stay unset unless
     * assigned elsewhere.
     */
    protected FoxVideoStream() throws Exception
    {
    }

}
