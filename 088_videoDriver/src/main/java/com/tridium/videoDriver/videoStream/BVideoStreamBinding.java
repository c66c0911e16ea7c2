/*
 * Streams video from a resolved video source component to a bound player widget, driven by a
 * per-binding ConnectionManager thread. started creates and starts that thread. targetChanged, the
 * player's reload topic and the playback callback then move it into ESTABLISH or REESTABLISH. In
 * those states initiateStream reruns the resolve chain (player, station target, source, session,
 * params, decoder) and opens the stream through the playback session. Failed attempts retry after
 * 3 or 10 seconds, and stopped ends the loop, after which the thread shuts down the session and
 * decoder. Subclasses override the resolve steps to narrow what they accept.
 */
package com.tridium.videoDriver.videoStream;

import com.tridium.util.EscUtil;
import com.tridium.videoDriver.VideoDriverLexicon;
import com.tridium.videoDriver.camera.BIRemoteVideoCamera;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.ui.BIVideoPlayer;
import com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane;
import com.tridium.videoDriver.ui.playback.VideoPlaybackSession;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;
import com.tridium.videoDriver.videoStream.fox.BFoxVideoSource;

import javax.baja.driver.BDevice;
import javax.baja.log.Log;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.UnboundException;

/*
----------------------------------------
A BBinding that streams video from a BIVideoSource target
to a bound BIVideoPlayer widget.
*/
public class BVideoStreamBinding extends BBinding
{
//////////////////////////////////////////////////////////////////////
// Debugging/Troubleshooting
//////////////////////////////////////////////////////////////////////
    int videoStreamBindingId;
    /**
     * A counter shared by all instances that hands out ids for trace messages and thread names. It
     * wraps to 0 at Integer.MAX_VALUE.
     */
    static int nextVideoStreamBindingId = 0;
    protected static Log log = Log.getLog("videoDriver.videoStreamBinding");

//////////////////////////////////////////////////////////////////////
// TYPE
//////////////////////////////////////////////////////////////////////
    public Type getType()
    {
        return TYPE;
    }

//////////////////////////////////////////////////////////////////////
// Lifecycle
//////////////////////////////////////////////////////////////////////

    public void started()
    {
        if (log.isTraceOn())
        {
            trace("started callback");
        }

        // Cleared before the thread starts so that a stop from an earlier lifecycle does not abort
        // the new attempt in initiateStream.
        isStopped = false;

        // start a connection manager thread
        connectionManager = new ConnectionManager();
        // Each start makes a new manager, which runs on a thread named by getResourcName, for
        // example VideoStreamBinding7. It begins in IDLE and waits with no timeout until decode or
        // restart notifies it.
        new Thread(connectionManager, getResourcName()).start();

        try
        {
            // Exceptions from the superclass are swallowed and only traced, so the manager thread
            // already started keeps running.
            super.started();
        }
        catch (Exception e)
        {
            if (log.isTraceOn())
            {
                log.trace("Exception in BVideoStreamBinding.started()", e);
            }
        }
    }


    public void stopped()
    {
        // Set first so that an initiateStream in progress sees it after its random pause and does
        // not open a stream.
        isStopped = true;

        if (log.isTraceOn())
        {
            trace("stopped callback.");
        }

        if (connectionManager != null)
        {
            // done only sets STOP and wakes the thread. shutDown then runs on the manager thread,
            // so stopped returns without waiting for the session or decoder to stop.
            connectionManager.done();
        }

        try
        {
            super.stopped();
        }
        catch (Exception e)
        {
            if (log.isTraceOn())
            {
                log.trace("Exception in BVideoStreamBinding.stopped()", e);
            }
        }
    }

    public void targetChanged()
    {
        if (log.isTraceOn())
        {
            trace("targetChanged callback");
        }

        applyDegradeBehavior();

        // The widget is relaid out after the degrade step so that the player reflects the new
        // target.
        BWidget boundWidget = getWidget();
        if (boundWidget != null)
        {
            boundWidget.relayout();
        }
        else
        {
            // no widget yet, attach this binding to a placeholder widget
            new BNullWidget().add("placeHolder?", this);
        }

        // start establishing the stream
        connectionManager.decode();
    }


    /**
     * Callback when an event has fired on the {@link javax.baja.ui.BWidget}.
     * Restarts the stream when the video player's reload topic fires.
     *
     * @return true for consumed, false for target resolution
     */
    public boolean firedOnWidget(Topic topic, BValue value, Context cx)
    {
        // The topic is consumed only when videoPlayer was already set by an earlier
        // resolveVideoPlayer. Before the first resolve, every topic goes to the superclass.
        if ( (this.getWidget() instanceof BIVideoPlayer)
          && (topic != null)
          && (videoPlayer != null)
          && (videoPlayer.getReloadVideoTopic() !=null)
          && (topic.equals(videoPlayer.getReloadVideoTopic())) )
        {
            if (log.isTraceOn())
            {
                trace("firedOnWidget - topic equals videoPlayer.getReloadVideoTopic()");
            }
            // From DECODING this moves to REESTABLISH and from IDLE to ESTABLISH. During a running
            // ESTABLISH or REESTABLISH it only issues a notify.
            connectionManager.restart();
            return true; // Consumed.
        }
        return super.firedOnWidget(topic, value, cx);
    }

    /* ------------------------------------------------------------
    Guts
    */

   private final boolean initiateStream(boolean stopDecoding)
   {
       if (log.isTraceOn())
       {
           trace("initiateStream");
       }
       try
       {
           // REESTABLISH is entered only from DECODING, which is set only after
           // resolveVideoDecoder has stored a decoder. Any exception here falls to the catch below
           // and counts as a failed attempt.
           if (stopDecoding && (!videoDecoder.isFinished()))
           {
               if (log.isTraceOn())
               {
                   trace("stopDecoding");
               }
               videoPlaybackSession.stopDecoding(videoDecoder, videoStream);
           }

           // Every attempt reruns the whole resolve chain, so a camera leaving its fault state or
           // a changed target is picked up on the next retry.
           if (!(resolveFresh()))
           {
               return false;
           }

           // pause a random time up to 500 ms so that many bindings don't all connect at once

           try
           {
               // 0 to 499 ms. Math.random is below 1.0, so the product never reaches 500.
               int pause = (int)(Math.random() * 500);
               Thread.sleep(pause);
           }
           catch (Exception e) {}

           if (isStopped)
           {
               // stopped in the meantime, don't start the stream
               return false;
           }

           // open a video stream to the video source, if possible
           videoStream = videoPlaybackSession.establishVideoStream(videoSource, playbackParams, videoDecoder, this);

           // A null stream is treated as a failed attempt, and the manager retries.
           if (videoStream != null)
           {
                return true;
           }
       }
       catch (Throwable e)
       {}
       // Any throwable from resolution, sleeping or connecting ends here as false, so the manager
       // thread keeps looping instead of dying.
       return false;
   }

    private final void shutDown()
    {
        // Runs on the manager thread once its loop has ended.
        if(videoPlaybackSession != null)
        {
            if (log.isTraceOn())
            {
                trace("Stopping video session.");
            }

            videoPlaybackSession.stopVideoSession();
        }

        if(videoDecoder != null)
        {
            if (log.isTraceOn())
            {
                trace("Stopping decoder.");
            }

            // The monitor is taken before stopDecoding is called, so another thread cannot notify
            // it in the gap before wait begins. The wait is capped at 5 seconds, so shutdown
            // continues after that time even without a notify.
            WaitForStopDecoding done = new WaitForStopDecoding();
            synchronized(done)
            {
                try
                {
                    videoDecoder.stopDecoding(done);
                    done.wait(5*1000);
                }
                catch (Throwable e) {}
            }
        }
    }


    /**
     * Returns true if everything is good to stream.
     * Might return false if there is an error, such as the camera is in a fault state
     */
    protected boolean resolveFresh()
    {
        // The order is required. Source resolution reads stationTargetComponent and videoPlayer,
        // the session needs videoSource, params use the session, and the decoder needs both. The
        // && chain stops at the first failure.
        if (resolveVideoPlayer() && resolveStationTarget() && resolveVideoSource())
        {
            resolveVideoPlaybackSession();
            resolvePlaybackParams();
            return resolveVideoDecoder();
        }
        return false;

    }

    // Make sure the source is a videoPlayer
    protected boolean resolveVideoPlayer()
    {
        if (log.isTraceOn())
        {
            trace("resolveVideoPlayer...");
        }
        BWidget boundWidget = getWidget();
        if ((boundWidget != null) && (boundWidget instanceof BIVideoPlayer))
        {
            videoPlayer = (BIVideoPlayer)boundWidget;
            // A pane, or a player standing alone, passes. A player found inside a multistream pane
            // returns false below, so only the pane's binding streams it. videoPlayer has been
            // assigned in every case that reaches here.
            if (boundWidget instanceof BVideoMultistreamPane)
            {
                return true;
            }
            else
            {
                // players inside a multistream pane are streamed by the pane
                BVideoMultistreamPane videoMultistreamPane = BVideoMultistreamPane.getVideoMultistreamPane(boundWidget);
                if (videoMultistreamPane == null)
                {
                    return true;
                }
            }
        }
        else
        {
            if (log.isTraceOn())
            {
                trace("The expected boundWidget is not a BIVideoPlayer.");
            }
            return false;
        }
        return false;
    }

    // Make sure the target is a BComponent that is a BIVideoSource
    protected boolean resolveStationTarget()
    {
        if (log.isTraceOn())
        {
            trace("resolveStationTarget...");
        }

        BComponent stationTarget = null;

        try
        {
            // get resolves the binding's ord. Only UnboundException is handled here; any other
            // exception propagates to initiateStream's catch.
            BObject resolveObject = get();

            if ((resolveObject instanceof BComponent) && (resolveObject instanceof BIVideoSource))
            {
                stationTarget = (BComponent)resolveObject;
            }
        }
        catch (UnboundException e)
        {
            if (log.isTraceOn())
            {
                trace("Unable to resolve station target: " + e);
            }
            stationTarget = null;
        }
        finally
        {
            // Assigned in finally so the field always reflects this attempt, and a failed resolve
            // clears a target left from an earlier one.
            stationTargetComponent = stationTarget;
        }

        return stationTarget != null;
    }

    protected boolean resolveVideoSource()
    {
        // resolveStationTarget only stores components that implement BIVideoSource.
        BIVideoSource videoSourceDevice = (BIVideoSource) stationTargetComponent;

        if (videoSourceDevice instanceof BDevice)
        {
            BDevice component = (BDevice)videoSourceDevice;
            // A faulted device shows its fault on the player and fails the attempt. In ESTABLISH,
            // the manager then retries every 3 seconds until the fault clears.
            if (component.isFault())
            {
                if (component instanceof BIVideoCamera)
                {
                    videoPlayer.setMessage(VideoDriverLexicon.getLexString("VideoStreamBinding.cameraDeviceFault",
                      ((BIVideoCamera)component).getCameraDescription(), component.getFaultCause()));
                }
                else
                {
                    videoPlayer.setMessage(VideoDriverLexicon.getLexString("VideoStreamBinding.cameraDeviceFault",
                      component.getName(),
                      component.getFaultCause()));
                }
                return false;
            }
        }
        else if (videoSourceDevice instanceof BIRemoteVideoCamera)
        {
            // This progress message is shown first and is replaced by the fault message if the
            // remote camera is in fault.
            videoPlayer.setMessage(VideoDriverLexicon.LEX.getText("VideoStreamBiding.ResolvingThroughNiagaraStation"));
            if (((BIRemoteVideoCamera)videoSourceDevice).isCameraFault())
            {
                String desc = ((BIRemoteVideoCamera)videoSourceDevice).getCameraDescription();
                String fault = ((BIRemoteVideoCamera)videoSourceDevice).getCameraFaultCause();
                videoPlayer.setMessage(VideoDriverLexicon.getLexString("VideoStreamBinding.cameraDeviceFault", desc, fault));
                return false;
            }
        }

        // Check the player's fox video stream setting
        boolean useFox = false;
        // yes and no force the choice, inherit asks the source, and any other value throws. The
        // throw is caught in initiateStream as a failed attempt.
        BFoxVideoStreamEnum foxStreamEnum = videoPlayer.getVideoStreamFox();

        if (foxStreamEnum == BFoxVideoStreamEnum.yes)
        {
            useFox = true;
        }
        else if (foxStreamEnum == BFoxVideoStreamEnum.no)
        {
            useFox = false;
        }
        else if (foxStreamEnum == BFoxVideoStreamEnum.inherit)
        {
            useFox = videoSourceDevice.isFoxVideoStreamPreferred();
        }
        else
        {
            throw new IllegalStateException("Unrecognized foxStreamEnum: " + foxStreamEnum);
        }

        if (useFox)
        {
            // On the Fox path, videoSource becomes a BFoxVideoSource child of the station target
            // rather than the target itself.
            return resolveFoxVideoSource();
        }

        videoSource = videoSourceDevice;

        return true;

    }

    protected void resolveVideoPlaybackSession()
    {
        // Created on the first successful resolve and reused by every later attempt of this
        // binding.
        if (videoPlaybackSession == null)
        {
            if (log.isTraceOn())
            {
                trace("Allocating video playback session object.");
            }

            videoPlaybackSession = videoSource.newPlaybackSession(videoPlaybackWidget);
        }
    }


    protected void resolvePlaybackParams()
    {
        if (log.isTraceOn())
        {
            trace("resolvePlaybackParams...");
        }

        // Make a copy of BPlaybackParams from the boundWidget.
        BPlaybackParams params = (BPlaybackParams)videoPlayer.getPlaybackParams().newCopy();

        // Set the videoSourceOrd to be the video source's SlotPath.
        params.setVideoSourceOrd(videoSource.getSlotPathOrd());

        // Let the video source initialize the params.
        videoSource.initPlaybackParams(params, videoPlaybackSession);
        // In this base version the slot path ord is set before initPlaybackParams, so the source
        // may still change it.
        playbackParams = params;
    }

    protected boolean resolveVideoDecoder()
    {
        // This local shadows the field, which is updated only after init succeeds. A failed init
        // therefore leaves the earlier decoder in the field and on the player.
        IVideoDecoder videoDecoder = videoSource.makeVideoDecoder(playbackParams);

        if (videoDecoder == null)
        {
            if (log.isTraceOn())
            {
                trace("ERROR : videoSource.makeVideoDecoder Returned null");
            }
            return false;
        }

        try
        {
            // A failed init prints its stack trace and fails the attempt instead of propagating.
            videoDecoder.init(videoSource, videoPlayer, BRelTime.makeSeconds(10), videoPlaybackSession);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        videoPlayer.setVideoDecoder(videoDecoder);
        this.videoDecoder = videoDecoder;

        return true;
    }


    /**
     * Use the BFoxVideoSource under the station target, creating it if missing.
     * Video requests will be transported via Fox.
     */
    protected boolean resolveFoxVideoSource()
    {
        BFoxVideoSource foxVideoSource = null;

        // The first existing Fox source child is reused, so repeated resolves do not keep adding
        // children.
        BFoxVideoSource[] foxVideoSources = stationTargetComponent.getChildren(BFoxVideoSource.class);
        if ((foxVideoSources != null) && (foxVideoSources.length > 0))
        {
            foxVideoSource = foxVideoSources[0];
        }
        else
        {
            // Create the BFoxVideoSource
            foxVideoSource = new BFoxVideoSource();
            try
            {
                // The name contains spaces, so it is escaped to form a valid slot name.
                String slotName = EscUtil.slot.escape("Fox Video Source");

                // Copy it into the station target
                new Mark(foxVideoSource, slotName).copyTo(stationTargetComponent, null);
            }
            catch (Exception e)
            {
                // Creation failure makes this resolve return false, and the manager retries later.
                foxVideoSource = null;
                log.error("Unexpected scenario: Unable to create Fox Video Source");
            }
        }
        videoSource = foxVideoSource;

        return foxVideoSource != null;
    }

    /* ----------------------------------------
    Misc utils
     */

    protected void trace(String msg)
    {
        // The id prefix separates the trace lines of different bindings that share one log.
        log.trace("[" + videoStreamBindingId + "] " + msg);
    }

    /* ----------------------------------------
    Public, package private
     */

    public boolean isStopped()
    {
        return isStopped;
    }

    String getResourcName()
    {
        // Used as the manager thread's name.
        return "VideoStreamBinding" + videoStreamBindingId;
    }

//////////////////////////////////////////////////////////////////
// Misc
//////////////////////////////////////////////////////////////////

    /*
    VIDEO CONFIGURATION STATE MACHINE
    */
    class ConnectionManager extends Thread
    {
        /**
         * IDLE waits for decode or restart, ESTABLISH and REESTABLISH retry until a stream opens,
         * DECODING waits for a notify, and STOP ends the loop.
         */
        static final int IDLE = 1;
        static final int ESTABLISH = 2;
        static final int REESTABLISH = 3;
        static final int DECODING = 4;
        static final int STOP = 5;

        int state;
        boolean done;

        public void run()
        {
            while (!done)
            {
                // A value of -1 means wait with no timeout. Only a failed attempt sets a positive
                // timeout.
                long timeout = -1;

                if (log.isTraceOn())
                {
                    trace("ConnectionManager " + stateToString());
                }

                // move with the state change based on the state function
                switch (state)
                {
                    case ESTABLISH:
                        // successfully established, change state accordingly
                        if (initiateStream(false))
                        {
                            state = DECODING;
                        }
                        else
                        {
                            // retry after 3 seconds
                            timeout = 3 * 1000;
                        }
                        break;

                    case REESTABLISH:
                        // stop and restart the stream
                        if (initiateStream(true))
                        {
                            state = DECODING;
                        }
                        else
                        {
                            // something went bad, wait more than we normally would before trying to re-establish a
                            // connection.
                            timeout = 10 * 1000;
                        }
                        break;
                    case STOP:
                        return;
                }

                // Checked after the attempt so that a stop issued during a long initiateStream
                // skips the wait and goes straight to shutDown.
                if (done)
                {
                    break;
                }

                // Waiting happens only after an attempt. A decode or restart made while an attempt
                // runs still changes state, but its notify finds no waiter.
                synchronized (this)
                {
                    if (timeout > 0)
                    {
                        try
                        {
                            // The state is unchanged, so the same attempt repeats when the wait
                            // ends. For example, a failing ESTABLISH retries about every 3 seconds
                            // plus the random pause.
                            wait(timeout); // wait until timeout
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                    else
                    {
                        try
                        {
                            wait();  // wait until notified
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                }
            }

            if (log.isTraceOn())
            {
                trace("ConnectionManager shutDown");
            }
            shutDown();
        }

        // if in idle state, start establishing a connection
        synchronized void decode()
        {
            // Outside IDLE the state is left alone and the call only wakes the thread.
            if (state == IDLE)
            {
                state = ESTABLISH;
            }
            notify();
        }

        // if connected, try to reconnect
        synchronized void restart()
        {
            // In ESTABLISH, REESTABLISH or STOP the state is kept and the thread is only woken.
            if (state == IDLE)
            {
                state = ESTABLISH;
            }
            else if (state == DECODING)
            {
                state = REESTABLISH;
            }
            notify();
        }

        synchronized void done()
        {
            // Setting both under the lock, then notifying, lets the loop exit either at its
            // condition or at the check after the switch.
            state = STOP;
            done = true;
            notify();
        }

        String stateToString()
        {
            switch (state)
            {
                case IDLE:
                    return "IDLE";
                case ESTABLISH:
                    return "ESTABLISH";
                case REESTABLISH:
                    return "REESTABLISH";
                case DECODING:
                    return "DECODING";
                case STOP:
                    return "STOP";
            }
            return "invalid state";
        }

        private void initFields()
        {
            state = IDLE;
            done = false;
        }

        ConnectionManager()
        {
            initFields();
        }
    }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

    protected BComponent stationTargetComponent;

    /**
     * Set to the station target or to its Fox child by resolveVideoSource.
     */
    protected BIVideoSource videoSource;
    protected IVideoStream videoStream;
    protected IVideoDecoder videoDecoder;

    protected BPlaybackParams playbackParams;

    /**
     * Handed to newPlaybackSession as the callback object. The default one restarts the stream
     * when playback changes.
     */
    protected IVideoPlayback videoPlaybackWidget;
    protected VideoPlaybackSession videoPlaybackSession;

    protected ConnectionManager connectionManager;

    /**
     * Volatile because stopped writes it on a lifecycle thread while initiateStream reads it on
     * the manager thread.
     */
    protected volatile boolean isStopped;
    protected BIVideoPlayer videoPlayer;
//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

    /**
     * @exclude
     */
    public static final Type TYPE = Sys.loadType(BVideoStreamBinding.class);

//////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////

    public BVideoStreamBinding(boolean dummy)
    {
        // Assigns an id like the no-argument constructor but skips the constructor trace.
        // videoPlaybackWidget stays null until set elsewhere.
        initFields();
        if (nextVideoStreamBindingId == Integer.MAX_VALUE)
        {
            nextVideoStreamBindingId = 0;
        }
        videoStreamBindingId = nextVideoStreamBindingId++;
    }


    public BVideoStreamBinding(IVideoPlayback videoPlaybackWidget)
    {
        // this() installs the default callback first, and the assignment below then replaces it.
        this();
        this.videoPlaybackWidget = videoPlaybackWidget;
    }

    public BVideoStreamBinding()
    {
        initFields();
        if (nextVideoStreamBindingId == Integer.MAX_VALUE)
        {
            nextVideoStreamBindingId = 0;
        }
        videoStreamBindingId = nextVideoStreamBindingId++;

        if (log.isTraceOn())
        {
            trace(this.getClass().getName());
        }

        // Playback changes restart the stream; before started there is no manager and the change
        // is ignored.
        videoPlaybackWidget = new IVideoPlayback()
        {
            public void changePlayback(BPlaybackParams p)
            {
                if (connectionManager != null)
                {
                    connectionManager.restart();
                }
            }
        };
    }

    private void initFields()
    {
        isStopped = false;
    }
}
