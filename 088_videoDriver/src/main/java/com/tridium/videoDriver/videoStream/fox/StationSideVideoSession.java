/*
 * Streams video from a driver-supplied IVideoStream to a remote client over a Fox connection, one
 * chunk of up to 4096 bytes at a time, on a thread of its own. The coordinator creates the session
 * with a client id and stream id. receiveVideoStream then hands it the driver stream and starts
 * the thread, unless close already ran, in which case the late stream is closed at once. Each loop
 * pass registers the session with the coordinator's watchdog and reads one chunk. It sends the
 * chunk through the coordinator's connection and then waits on sendToGuiMonitor until
 * asyncMessageSent or close wakes it, or ten seconds pass. The closed and running flags, the
 * monitor and lastChunkToGuiTicks are shared by the transfer thread, the watchdog thread and the
 * Fox callback, and CPU load after each chunk tunes a backoff that throttles the loop.
 */
package com.tridium.videoDriver.videoStream.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxAsyncCallbacks;
import com.tridium.fox.session.FoxSession;
import com.tridium.sys.Nre;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.IVideoStream;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import java.io.IOException;

import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.sys.Clock;

public class StationSideVideoSession implements IVideoDestination, FoxAsyncCallbacks, Runnable {
    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////
    public String getVideoClientId() {
        return videoClientId;
    }

    public int getVideoStreamId() {
        return videoStreamId;
    }

    public BPlaybackParams getPlaybackParams() {
        return playbackParams;
    }

    public BFoxVideoSource getFoxVideoSource() {
        return foxVideoSource;
    }

    public StationSideVideoCoordinator getStationSideVideoCoordinator() {
        return stationSideVideoCoordinator;
    }

    /**
     * Driver callback that records the stream and its playback params. If close() already set
     * closed, the stream came too late, so it is closed right away and the coordinator is told to
     * drop this client/stream pair; otherwise the transfer thread starts.
     */
    public void receiveVideoStream(IVideoStream videoStream) {
        if (log.isTraceOn()) trace(log, "Received video stream for underlying video driver. " + closed);
        driverVideoStream = videoStream;
        playbackParams = videoStream.getPlaybackParams();
        if (closed) {
            if (stationSideVideoCoordinator.log.isTraceOn())
                stationSideVideoCoordinator.log.trace("Received stream from driver after the video stream was closed. Video client = " + videoClientId + ". Video stream = " + videoStreamId);
            try {
                videoStream.closeVideoStream();
                stationSideVideoCoordinator.closeVideoStream(getVideoClientId(), getVideoStreamId());
            } catch (IOException ioex) {
                if (log.isTraceOn()) trace(log, "Error closing late stream", ioex);
            }
        } else {
            startStationSideVideoSession();
        }
    } // receiveVideoStream

    /**
     * Passes this session to the coordinator and only logs a failure, so no exception from the
     * coordinator reaches the driver.
     */
    public void videoStreamTimeout() {
        if (log.isTraceOn()) trace(log, "Video stream timeout from underlying video driver.");
        if (stationSideVideoCoordinator.log.isTraceOn())
            stationSideVideoCoordinator.log.trace("Driver notified session of video stream timeout. Video client id = " + videoClientId + " Video stream = " + getVideoStreamId());
        try {
            stationSideVideoCoordinator.videoSessionTimeOut(this);
        } catch (Exception ex) {
            log.error("Unable to notify client that its video stream timed out:  " + ex);
        }
    } // videoStreamTimeout

    /**
     * Returns null; this destination supplies no IVideoSession, and getVideoDecoder below likewise
     * returns null.
     */
    public IVideoSession getVideoSession() {
        return null;
    } // getVideoSession

    public IVideoDecoder getVideoDecoder() {
        return null;
    } // getVideoDecoder

    public byte[] getReceiveBuffer() {
        return receiveBuffer;
    } // getReceiveBuffer

    /**
     * The running flag keeps a second call from starting another thread while one runs. The thread
     * name joins the client and stream ids, e.g. client "c1" with stream 3 gives
     * "Fox:VideoSession:c1.3".
     */
    public void startStationSideVideoSession() {
        if (!running) {
            if (log.isTraceOn()) trace(log, "startStationSideVideoSession()");
            running = true;
            myThread = new Thread(this, "Fox:VideoSession:" + getVideoClientId() + '.'
                + getVideoStreamId());
            myThread.start();
        }
    } // startStationSideVideoSession

    /**
     * Called by the watchdog only while a chunk transfer is in progress. If that transfer has run
     * 30 seconds (3 x 10000 ticks) with no chunk reaching the client, the session is closed, which
     * wakes the blocked send and interrupts the thread.
     */
    public void watchdog(Log watchDogLog) {
        if (watchDogLog.isTraceOn()) {
            trace(watchDogLog, "watchdog check. videoClientId=" + videoClientId + " videoStreamId="
                + videoStreamId);
        }
        // lastChunkToGuiTicks is reset before each transfer and after each send, so this
        // difference measures only the current transfer.
        if (Clock.ticks() - lastChunkToGuiTicks >= TEN_SECONDS_WORTH_OF_TICKS * 3) {
            if (watchDogLog.isTraceOn()) {
                trace(watchDogLog, "Too much time has elapsed. Closing video session videoClientId="
                    + videoClientId + " videoStreamId=" + videoStreamId);
            }
            try {
                close();
            } catch (IOException ex) {
                if (watchDogLog.isTraceOn()) {
                    trace(watchDogLog,
                        "IOException occurred while closing video session videoClientId="
                            + videoClientId + " videoStreamId=" + videoStreamId, ex);
                }
            }
        }
    } // watchdog

    /**
     * Only sets a flag; the run loop polls it every 100 ms and reads and sends nothing while it is
     * set, and the driver stream stays open.
     */
    public void pause() {
        paused = true;
    } // pause

    public void resume() {
        paused = false;
    } // resume

    /**
     * Sets closed and wakes any wait in transferOneChunk first, so the transfer thread doesn't sit
     * out its ten-second timeout. It then closes the driver stream if one has arrived; a failure
     * there is logged and rethrown before running is cleared or the thread interrupted.
     */
    public void close() throws IOException {
        if (log.isTraceOn()) trace(log, "close", null);
        closed = true;
        synchronized (sendToGuiMonitor) {
            sendToGuiMonitor.notifyAll();
        }
        try {
            // With no driver stream yet there is nothing to close here; receiveVideoStream sees
            // closed and closes the late stream itself.
            if (driverVideoStream == null) {
                if (log.isTraceOn()) {
                    closedEarly = true;
                    trace(log, "Closed before receiving video stream.");
                }
            } else {
                driverVideoStream.closeVideoStream();
            }
        } catch (IOException ioex) {
            log.error("IO Exception closing driver video stream", ioex);
            throw ioex;
        } catch (RuntimeException rucx) {
            log.error("Runtime Exception closing driver video stream", rucx);
            throw rucx;
        }
        running = false;
        if (myThread != null) {
            // The interrupt breaks the thread out of its 100 ms sleeps or its wait on the monitor.
            myThread.interrupt();
        }
        // Buffers are released here only once the thread has ended. When close runs from run's own
        // finally block, the thread is still alive, and run releases them itself.
        if (myThread != null && !myThread.isAlive()) {
            // Clean Up. Everything else will be garbage collected.
            receiveBuffer = null;
            playbackParams = null;
        }
    } // close

    /**
     * Fox callback once a queued chunk has been transmitted. The notify lets transferOneChunk
     * return, so the thread normally waits for each chunk to go out before reading the next.
     */
    public void asyncMessageSent(FoxSession foxSession, FoxMessage foxMessage) {
        if (xferLog.isTraceOn()) {
            trace(xferLog, "[" + Clock.ticks() + "]Chunk was transmitted. Video client id = "
                + videoClientId);
        }
        synchronized (sendToGuiMonitor) {
            sendToGuiMonitor.notifyAll();
        } // synchronized (sendToGuiMonitor)
    } // asyncMessageSent

    /**
     * The loop runs until close or an exception, and the finally block always calls close so the
     * driver stream is released.
     */
    public void run() {
        try {
            if (log.isTraceOn()) {
                trace(log, "Running", null);
            }
            // Cleared only when a chunk is actually sent, so the playback params ride on the first
            // sent chunk even after zero-byte reads.
            boolean firstChunk = true;
            while (running && !closed) {
                try {
                    /*
                     * If the video stream is paused, sleep the thread for a while, before the next
                     * check.
                     */
                    if (paused) {
                        Thread.sleep(100);
                        continue;
                    }
                    // Reset before registering so the watchdog's 30-second limit counts from the
                    // start of this transfer.
                    lastChunkToGuiTicks = Clock.ticks();
                    stationSideVideoCoordinator.getVideoSessionsWatchdog()
                        .startWatchingSession(this);
                    // The finally block removes the session from the watchdog even when the
                    // transfer throws.
                    try {
                        if (transferOneChunk(firstChunk)) {
                            firstChunk = false;
                        }
                    } finally {
                        stationSideVideoCoordinator.getVideoSessionsWatchdog()
                            .stopWatchingSession(this);
                    }
                    long now = Clock.ticks();
                    // Above 75% CPU, at most once per cpuBackoffInterval ticks, the thread sleeps
                    // 100 ms and the interval shrinks to half plus one: 1000, 501, 251, 126, 64,
                    // 33, 17, 9, 5, 3, 2. While load stays high, the sleeps therefore come more
                    // often, with 2 as the floor.
                    int cpuUtil = Nre.getPlatform().getCpuUsage();
                    if (cpuUtil > 75) {
                        if (now - ticksLastCpuBackoff >= cpuBackoffInterval) {
                            // Logs only when no backoff has happened for an hour, so a long busy
                            // stretch logs once at its start.
                            if (now - ticksLastCpuBackoff >= ONE_HOURS_WORTH_OF_TICKS) {
                                cpulog.message("Excessive CPU utilization."
                                    + " Slowing down fox video stream mechanism."
                                    + " cpuBackoffInterval = " + cpuBackoffInterval);
                            }
                            ticksLastCpuBackoff = now;
                            Thread.sleep(100);
                            cpuBackoffInterval = (cpuBackoffInterval / 2) + 1;
                        }
                    } else { // cpuUtil <= 75
                        // At or below 75% CPU, once per interval the interval doubles, clamped to
                        // the maximum, e.g. 126, 252, 504, then 1008 clamped to 1000.
                        if (now - ticksLastCpuBackoff >= cpuBackoffInterval) {
                            if (cpuBackoffInterval < MAX_CPU_BACKOFF_INTERVAL) {
                                cpuBackoffInterval = cpuBackoffInterval * 2;
                            }
                            if (cpuBackoffInterval > MAX_CPU_BACKOFF_INTERVAL) {
                                cpuBackoffInterval = MAX_CPU_BACKOFF_INTERVAL;
                            }
                        }
                    }
                    // ticksLastCpuTrace is static, so this ten-second trace throttle is shared by
                    // every session.
                    if (cpulog.isTraceOn()) {
                        if (now - ticksLastCpuTrace > TEN_SECONDS_WORTH_OF_TICKS) {
                            ticksLastCpuTrace = now;
                            trace(cpulog,
                                "Streaming video. CPU utilization = " + cpuUtil
                                    + "  cpuBackoffInterval = " + cpuBackoffInterval);
                        }
                    }
                } catch (Exception exception) {
                    if (log.isTraceOn()) {
                        trace(log,
                            "Exception occurred transferring a chunk of video Video Client Id = "
                                + getVideoClientId() + " Video stream Id = " + getVideoStreamId(),
                            exception);
                    }
                    // Clearing running ends the loop on any chunk failure, including the
                    // IOException thrown at end of stream.
                    running = false;
                }
            } // while (running && !closed)
        } finally {
            if (log.isTraceOn()) {
                trace(log, "finished running", null);
            }
            try {
                // Called from this thread, so myThread is still alive and close skips its cleanup;
                // the buffers are released just below instead.
                close();
                // Clean Up. Everything else will be garbage collected.
                receiveBuffer = null;
                playbackParams = null;
            } catch (IOException ioex) {
                log.error("Error closing/de-allocating driver video stream", ioex);
            }
        }
    } // run

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////
    protected static Log log = Log.getLog("fox.stationVideoSessions");
    protected static Log xferLog = Log.getLog("fox.stationVideoSessions.transfer");
    protected static Log cpulog = Log.getLog("fox.stationVideoSessions.cpu");
    /**
     * Ticks at the start of the current transfer or at its last send; read by the watchdog thread.
     */
    protected long lastChunkToGuiTicks;
    protected IVideoStream driverVideoStream;
    protected String videoClientId;
    protected int videoStreamId;
    protected BPlaybackParams playbackParams;
    protected StationSideVideoCoordinator stationSideVideoCoordinator;
    /**
     * One 4096-byte buffer reused for every read, so no chunk exceeds 4096 bytes.
     */
    protected byte receiveBuffer[];
    protected BFoxVideoSource foxVideoSource;
    /**
     * Lock the transfer thread waits on after each send; asyncMessageSent and close notify it.
     */
    protected Object sendToGuiMonitor;
    protected boolean running;
    protected boolean closed;
    protected boolean paused;
    protected boolean closedEarly;
    protected Thread myThread;
    protected static long ticksLastCpuTrace = 0L;
    /**
     * Ticks between CPU backoff adjustments; it starts at 1000 and stays between 2 and 1000.
     */
    protected int cpuBackoffInterval;
    protected long ticksLastCpuBackoff;
    protected static final int MAX_CPU_BACKOFF_INTERVAL = 1000;
    /**
     * These constants count one tick per millisecond.
     */
    protected static final int ONE_HOURS_WORTH_OF_TICKS = 60 * 60 * 1000;
    protected static final int TEN_SECONDS_WORTH_OF_TICKS = 10 * 1000;

    ////////////////////////////////////////////////////////////////
    // Logging
    ////////////////////////////////////////////////////////////////
    protected void trace(Log log, String message) {
        // Prefixes every message as clientId{vsId:N}, so traces from concurrent sessions can be
        // told apart.
        log.trace(new StringBuffer().append(videoClientId).append("{vsId:").append(videoStreamId)
            .append('}').append(message).toString());
    } // trace

    protected void trace(Log log, String message, Exception exception) {
        log.trace(new StringBuffer().append(videoClientId).append("{vsId:").append(videoStreamId)
            .append('}').append(message).toString(), exception);
    } // trace

    ////////////////////////////////////////////////////////////////
    // Private helpers
    ////////////////////////////////////////////////////////////////

    /** Returns true when a chunk was sent to the client. */
    private final boolean transferOneChunk(boolean firstChunk) throws Exception {
        // Read fresh from the coordinator for each chunk; a null connection throws, which ends the
        // run loop.
        FoxVideoConnection connectionToClient = stationSideVideoCoordinator.connectionToClient;
        if (connectionToClient == null) {
            throw new IllegalStateException("Fox video connection is null.");
        }
        int readLen = 0;
        if (xferLog.isTraceOn()) {
            trace(xferLog,
                "[" + Clock.ticks() + "]Reading 4K chunk from driver stream. Video stream id = "
                    + getVideoStreamId() + " Video client id = " + getVideoClientId());
        }
        // try/catch around driver read for handling read from 'closing stream'
        try {
            // A read exception is treated like end of stream (-1), so it takes the closing path
            // below.
            readLen = driverVideoStream.getInputStream().read(getReceiveBuffer());
        } catch (Exception ex) {
            if (xferLog.isTraceOn()) {
                trace(xferLog, "Exception while reading chunk of video from driver: ", ex);
            }
            readLen = -1;
        }
        // close may have run on another thread during the read; returning false sends nothing on a
        // closed session.
        if (closed) {
            return false; // Exit quickly if already closed.
        }
        if (readLen > 0) {
            if (xferLog.isTraceOn()) {
                trace(xferLog, "[" + Clock.ticks() + "]Sending chunk to Gui client. Size="
                    + readLen + " Video stream id = " + getVideoStreamId() + " Video client id = "
                    + connectionToClient.getVideoClientId());
            }
            FoxMessage msg = new FoxMessage();
            msg.add("msgType", "videoFrameData");
            msg.add("videoStreamId", getVideoStreamId());
            if (firstChunk) {
                msg.add("playbackParams",
                    ValueDocEncoder.marshal(playbackParams));
            }
            // Only the first readLen bytes of the shared buffer go into the message.
            msg.add("videoFrameChunk", getReceiveBuffer(), readLen);
            // Send it on down to Workbench
            synchronized (sendToGuiMonitor) {
                // If asyncMessageSent runs on another thread, holding the lock across the write
                // and the wait means its notify can't arrive before the wait begins. The wait ends
                // after ten seconds whether or not the chunk was sent.
                connectionToClient.writeChunkToCircuit(this, msg, getVideoStreamId());
                sendToGuiMonitor.wait(TEN_SECONDS_WORTH_OF_TICKS);
                lastChunkToGuiTicks = Clock.ticks();
            } // synchronized (sendToGuiMonitor)
            return true;
        } else if (readLen == 0) {
            if (xferLog.isTraceOn()) {
                trace(xferLog,
                    "Call to read from underlying video stream returned with zero bytes."
                        + " Video stream id = " + getVideoStreamId() + " Video client id = "
                        + connectionToClient.getVideoClientId());
            }
            // A zero-byte read sleeps 100 ms to avoid spinning, and returns false so firstChunk
            // stays set.
            Thread.sleep(100);
        } else { // readLen < 0
            // A negative length means the stream ended or the read failed. The coordinator drops
            // the stream, and the thrown IOException ends the run loop.
            stationSideVideoCoordinator.closeVideoStream(
                connectionToClient.getVideoClientId(), getVideoStreamId());
            throw new IOException("Stream closed closed while reading block of video for Workbench client."
                + " Video stream id = " + getVideoStreamId() + " Video client id = "
                + connectionToClient.getVideoClientId());
        }
        return false;
    } // transferOneChunk

    /**
     * Shared by both constructors; the backoff interval starts at its maximum, so CPU throttling
     * begins at its least frequent.
     */
    private final void initFields() {
        lastChunkToGuiTicks = Clock.ticks();
        receiveBuffer = new byte[4096];
        sendToGuiMonitor = new Object();
        running = false;
        closed = false;
        paused = false;
        closedEarly = false;
        cpuBackoffInterval = MAX_CPU_BACKOFF_INTERVAL;
        ticksLastCpuBackoff = 0;
    } // initFields

    ////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////
    protected StationSideVideoSession(StationSideVideoCoordinator stationSideVideoCoordinator,
        BFoxVideoSource foxVideoSource, BPlaybackParams playbackParams, String videoClientId,
        int videoStreamId) {
        initFields();
        this.stationSideVideoCoordinator = stationSideVideoCoordinator;
        this.foxVideoSource = foxVideoSource;
        this.playbackParams = playbackParams;
        this.videoClientId = videoClientId;
        this.videoStreamId = videoStreamId;
    } // StationSideVideoSession

    /**
     * Leaves the coordinator and ids unset; run uses the coordinator, so they must be assigned
     * before the thread starts.
     */
    protected StationSideVideoSession() {
        initFields();
    } // StationSideVideoSession
} // StationSideVideoSession
