/*
 * Runs one background thread that, every 30 seconds, calls watchdog() on each
 * StationSideVideoSession currently registered, so a session whose chunk transfer has stalled
 * closes itself. Sessions register through startWatchingSession just before each transfer and
 * leave through stopWatchingSession after it, from their own threads. The registry is therefore a
 * synchronized Hashtable keyed by the session, and the sweep ends once stopWatchdog clears running
 * or the station stops.
 */
package com.tridium.videoDriver.videoStream.fox;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.baja.log.Log;
import javax.baja.sys.Sys;

public class VideoSessionsWatchdog implements Runnable {
    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////

    public void stopWatchdog() {
        // The interrupt wakes the thread from its 30-second sleep, so it rechecks running right
        // away.
        running = false;
        if (watchdogThread != null) {
            watchdogThread.interrupt();
        }
    } // stopWatchdog

    public void startWatchdog(String coordId) {
        // A new thread is created only when none exists or the last one has ended, so repeated
        // calls don't start duplicates.
        if (watchdogThread == null || !watchdogThread.isAlive()) {
            watchdogThread = new Thread(this, "Fox:VideoSession:Watchdog:" +
                coordId);
            watchdogThread.start();
        }
    } // startWatchdog

    public void startWatchingSession(StationSideVideoSession stationSideVideoSession) {
        if (watchDogLog.isTraceOn()) {
            stationSideVideoSession.trace(watchDogLog, "start watching");
        }
        // The session is both key and value, so registering it twice keeps a single entry.
        videoSessionsToWatch.put(stationSideVideoSession, stationSideVideoSession);
    } // startWatchingSession

    public void stopWatchingSession(StationSideVideoSession stationSideVideoSession) {
        if (watchDogLog.isTraceOn()) {
            stationSideVideoSession.trace(watchDogLog, "stop watching");
        }
        videoSessionsToWatch.remove(stationSideVideoSession);
    } // stopWatchingSession

    public void run() {
        if (watchDogLog.isTraceOn()) {
            watchDogLog.trace("run()");
        }
        while (running && Sys.getStation().isRunning()) {
            try {
                Thread.sleep(THIRTY_SECONDS_WORTH_OF_TICKS);
                // A Hashtable enumeration is not fail-fast, so sessions added or removed during a
                // sweep cause no exception; containsKey skips any that stopped being watched after
                // the enumeration began.
                Enumeration enumeration = videoSessionsToWatch.elements();
                while (enumeration.hasMoreElements()) {
                    StationSideVideoSession stationSideVideoSession = (StationSideVideoSession)
                        enumeration.nextElement();
                    if (videoSessionsToWatch.containsKey(stationSideVideoSession)) {
                        stationSideVideoSession.watchdog(watchDogLog);
                    }
                } // while (enumeration.hasMoreElements())
            } catch (InterruptedException ire) {
                if (watchDogLog.isTraceOn()) {
                    watchDogLog.trace("Interrupted!", ire);
                }
            } catch (Exception exception) {
                watchDogLog.error("Exception in VideoSessionsWatchdog.run", exception);
            }
        } // while (running)
    } // run

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////
    public static final int THIRTY_SECONDS_WORTH_OF_TICKS = 30 * 1000;
    protected static Log watchDogLog = Log.getLog("fox.stationVideoSessions.watchdog");
    protected boolean running;
    protected Hashtable videoSessionsToWatch;
    protected Thread watchdogThread;

    ////////////////////////////////////////////////////////////////
    // Private helpers
    ////////////////////////////////////////////////////////////////

    private final void initFields() {
        // running starts true, so the thread begins sweeping as soon as startWatchdog starts it.
        running = true;
        videoSessionsToWatch = new Hashtable();
    } // initFields

    ////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////
    public VideoSessionsWatchdog() {
        initFields();
    } // VideoSessionsWatchdog
} // VideoSessionsWatchdog
