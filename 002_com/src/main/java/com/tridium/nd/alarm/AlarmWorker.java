/*
 * Sends queued alarm work for one Niagara station over that station's Fox "alarm" channel. start
 * registers the worker with the network's worker pool. Each run pass peeks the shared queue,
 * engages the client connection and then dequeues until the queue is empty. InitJob items execute
 * directly, and runs of alarm records with the same ack state are grouped into one batch, which
 * goes out as acks, proxy updates or new alarms. On a send failure the queue is refilled with the
 * failed job and three init jobs, and the finally block disengages the connection.
 */
package com.tridium.nd.alarm;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.alarm.BNiagaraAlarmDeviceExt.AlarmRecordQueueItem;
import com.tridium.nd.alarm.BNiagaraAlarmDeviceExt.InitJob;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.ICoalesceable;
import javax.baja.util.Queue;

/**
 * Alarm Worker.
 *
 */
public class AlarmWorker
    implements Runnable, ICoalesceable
{
    /**
     * Poll interval in milliseconds passed to the worker pool at registration; it is public and
     * non-final, so a change affects only later start calls.
     */
    public static int WORKER_SLEEP = 1000;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    private final BFoxClientConnection getConnection()
        throws Exception
    {
        // Looked up on every call rather than cached, so each step uses whatever connection the
        // station holds at that moment.
        return station.getClientConnection();
    }

    private final BAlarmChannel getAlarmChannel()
        throws Exception
    {
        // Fetches the channel named "alarm" with the BAlarmChannel type; any exception from
        // getConnection propagates to the caller.
        return (BAlarmChannel)getConnection().getChannels().get("alarm", BAlarmChannel.TYPE);
    }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

    public void start()
    {
        // Set before registering so the run loop can proceed as soon as the pool first invokes it.
        isAlive = true;
        BNiagaraNetwork net = station.getNiagaraNetwork();
        // With no network the worker is marked alive but never registered, so the pool never calls
        // run.
        if (net != null)
            net.getWorkers().register(this, WORKER_SLEEP);
    }

    /**
     * Empty text yields the state string "stopped ()".
     */
    public void kill() { kill(""); }

    public void kill(String text)
    {
        isAlive = false;
        BNiagaraNetwork net = station.getNiagaraNetwork();
        if (net != null)
            net.getWorkers().unregister(this);
        // For example, kill("link down") sets the worker state to "stopped (link down)".
        ext.setWorkerState(new StringBuffer("stopped (").append(text).append(')').toString());
        if (BNiagaraAlarmDeviceExt.logger.isTraceOn()) BNiagaraAlarmDeviceExt.logger.trace(new StringBuffer("stopped (").append(text).append(')').toString());
    }

    public boolean isRunning() { return isAlive; }

////////////////////////////////////////////////////////////////
// Runnable
////////////////////////////////////////////////////////////////

    public void run()
    {
        // The loop ends when kill clears isAlive, when the queue is empty, or when engaging fails;
        // the pool can call run again on its next interval.
        while(isAlive)
        {
            ext.setWorkerState("waiting for alarms...");
            // Peek, not dequeue, so the job stays queued until the connection is engaged; a failed
            // engage leaves the queue untouched.
            Object job = workQueue.peek();
            try
            {
                // This break comes before the inner try, so its finally block does not run and no
                // disengage is attempted.
                if (job == null) break;

                try
                {
                    ext.setWorkerState("waiting for connection...");
                    if (BNiagaraAlarmDeviceExt.logger.isTraceOn()) BNiagaraAlarmDeviceExt.logger.trace("waiting for connection...");

                    try
                    {
                        // On failure the stack trace is printed and the loop exits; the inner
                        // finally still runs its disengage check first.
                        getConnection().engageNoRetry(ext, getConnection().getRetryPeriod().getMillis(), true);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        break;
                    }

                    // Drains the whole queue in one engagement, including items enqueued while
                    // earlier batches are being sent.
                    while (workQueue.size() > 0)
                    {
                        job = workQueue.dequeue();

                        if (job instanceof InitJob)
                        {
                            ext.setWorkerState(new StringBuffer("executing init (").append(job.getClass()).append(") job...").toString());
                            if (BNiagaraAlarmDeviceExt.logger.isTraceOn()) BNiagaraAlarmDeviceExt.logger.trace(new StringBuffer("executing init (").append(job.getClass()).append(") job...").toString());
                            ((InitJob)job).execute();
                        }
                        else if (job instanceof AlarmRecordQueueItem)
                        {
                            BAlarmRecord record = ((AlarmRecordQueueItem)job).record;
                            Class klass = alarmRecordClass;
                            // Class.forName on the array descriptor with forName false yields the
                            // BAlarmRecord component type, cached statically so later batches skip
                            // the lookup; a typed Array lets trim() be cast to BAlarmRecord[].
                            if (klass == null) klass = classForName("[Ljavax.baja.alarm.BAlarmRecord;", false);
                            alarmRecordClass = klass;
                            Array batchOfAlarms = new Array(klass);

                            Class klass2 = uuidClass;
                            if (klass2 == null) klass2 = classForName("[Ljavax.baja.util.BUuid;", false);
                            uuidClass = klass2;
                            Array batchOfAlarmUuids = new Array(klass2);

                            batchOfAlarms.add(record);
                            batchOfAlarmUuids.add(record.getUuid());

                            ext.setWorkerState(new StringBuffer("batching alarms of type '").append(record.getAckState()).append('\'').toString());
                            if (BNiagaraAlarmDeviceExt.logger.isTraceOn()) BNiagaraAlarmDeviceExt.logger.trace(new StringBuffer("batching alarms of type '").append(record.getAckState()).append('\'').toString());

                            // The next item joins the batch only if it is an alarm record with the
                            // same ack state, and, unless that state is ackPending, the same proxy
                            // status. Example: queue [A unacked proxy, B unacked proxy, C unacked
                            // local] gives batch [A, B], and C starts the next batch.
                            while (isNextAlarmOfType(workQueue, record.getAckState())
                                && (record.getAckState() == BAckState.ackPending
                                    || isProxyAlarm(((AlarmRecordQueueItem)workQueue.peek()).record) == isProxyAlarm(record)))
                            {                               
                                // peek() says this Item is an AlarmRecordQueueItem.
                                BAlarmRecord r = ((AlarmRecordQueueItem)workQueue.dequeue()).record;
                                // The service is fetched per record, so a change to its coalesce
                                // setting applies mid-batch.
                                BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
                                // Skip this record if it already exists and the service is
                                // configured to coalesce repeated alarms
                                if (!batchOfAlarmUuids.contains(r.getUuid()) || !service.getCoalesceAlarms())
                                {
                                    // A record whose UUID is already in the batch is dropped only
                                    // when coalescing is on; otherwise duplicates are sent as
                                    // well.
                                    batchOfAlarms.add(r);
                                    batchOfAlarmUuids.add(r.getUuid());
                                }
                            }

                            ext.setWorkerState("sending alarms...");
                            if (BNiagaraAlarmDeviceExt.logger.isTraceOn()) BNiagaraAlarmDeviceExt.logger.trace(new StringBuffer("sending ").append(batchOfAlarms.size()).append(" alarms...").toString());

                            // The first record's ack state and source decide the send method for
                            // the whole batch, which is consistent because the batching loop
                            // admitted only records sharing its ack state and, for non-ackPending
                            // batches, its proxy status.
                            if (record.getAckState() == BAckState.ackPending)
                                // this is an ACK_PENDING alarm
                                getAlarmChannel().ackAlarms((BAlarmRecord[])batchOfAlarms.trim());
                            else
                            if (record.getSource().get(record.getSource().size() - 1).toString().equals(getAlarmChannel().getDeviceExt().getSlotPath().toString()))
                                // This is an Proxy Alarm
                                sendAlarmUpdates((BAlarmRecord[])batchOfAlarms.trim());
                            else
                                getAlarmChannel().newAlarms((BAlarmRecord[])batchOfAlarms.trim());
                        }
                    }
                }
                catch (Exception e)
                {
                    //
                    // Oops, an error occurred sending the alarms.
                    //
                    e.printStackTrace();

                    // Cause and time are kept on the extension so the last failure stays visible
                    // after the queue is rebuilt.
                    ext.setLastSendFailureCause(new StringBuffer("Cannot send Alarms ").append(e).toString());
                    ext.setLastSendFailureTime(BAbsTime.now());
                    if (BNiagaraAlarmDeviceExt.logger.isTraceOn()) BNiagaraAlarmDeviceExt.logger.trace(new StringBuffer("Cannot send Alarms: ").append(e.getMessage()).toString());

                    //
                    // Empty the queue, re-enqueue the job that failed, queue
                    // the InitJobs after it, then sleep for a bit before
                    // trying again...
                    //
                    workQueue.clear();
                    // job holds the last item taken from the queue, so it goes back in first; the
                    // three init jobs after it are built from the extension's last send time.
                    workQueue.enqueue(job);
                    workQueue.enqueue(ext.new InitNewAlarms(ext.getLastSendTime()));
                    workQueue.enqueue(ext.new InitAlarmUpdates(ext.getLastSendTime()));
                    workQueue.enqueue(ext.new InitAckPending());

                    // Pause before the next pass; an interrupt here is caught by the outer
                    // InterruptedException handler.
                    Thread.sleep(1000);
                }
                finally
                {
                    ext.setWorkerState("disengaging...");

                    // Disengages only while the connection is engaged and the extension is
                    // running.
                    if (getConnection().isEngaged(ext) && ext.isRunning())
                        getConnection().disengage(ext);
                    ext.setWorkerState("disengaged");
                    if (BNiagaraAlarmDeviceExt.logger.isTraceOn()) BNiagaraAlarmDeviceExt.logger.trace("disengaged\n");
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (Throwable e)
            {
                // Any other throwable is printed and the loop continues with another pass while
                // isAlive holds.
                e.printStackTrace();
            }
        }
    }

////////////////////////////////////////////////////////////////
// Queue helpers
////////////////////////////////////////////////////////////////

    /**
     * Looks to see if the next alarm in the queue is of the specified
     * type.
     */
    boolean isNextAlarmOfType(Queue workQueue, BAckState acktype)
    {
        // Peek leaves the item in place; the caller dequeues it only after this check succeeds.
        Object object = workQueue.peek();
        if (object == null) return false;
        if (!(object instanceof AlarmRecordQueueItem)) return false;
        boolean result = false;
        // Ack states are compared by identity, matching the comparisons in run.
        if (((AlarmRecordQueueItem)object).record.getAckState() == acktype) result = true;
        return result;
    }

////////////////////////////////////////////////////////////////
// Working with alarm data
////////////////////////////////////////////////////////////////

    private final boolean isProxyAlarm(BAlarmRecord r)
        throws Exception
    {
        // A record counts as a proxy alarm when the last ord in its source list equals the slot
        // path of the alarm channel's device extension.
        return r.getSource().get(r.getSource().size() - 1).toString().equals(getAlarmChannel().getDeviceExt().getSlotPath().toString());
    }

    private final void sendAlarmUpdates(BAlarmRecord[] alarms)
        throws Exception
    {
        for (int i = 0; i < alarms.length; i++)
        {
            // HERE WE FORMAT THE HYPERLINK ORD
            BAlarmRecord a = alarms[i];
            BOrdList source = a.getSource();
            // Removes that trailing extension ord from the record itself, so the records in the
            // passed array are changed in place before updateAlarms sends them.
            a.setSource(BOrdList.remove(source, source.size() - 1));
            BObject hyperlinkOrd = a.getAlarmData().get("hyperlinkOrd");

            if (hyperlinkOrd != null)
            {
                String station1 = makeStationSessionOrdSegment((BNiagaraStation)getAlarmChannel().getDeviceExt().getParent());
                // Only hyperlinks starting with this station's session segment are shortened;
                // others are left as they are. Example: with address text A and port 1911 over
                // plain fox, "A|fox:1911|slot:/x" becomes "slot:/x".
                if (hyperlinkOrd.toString().startsWith(station1))
                {
                    String hyperlinkOrdString = hyperlinkOrd.toString().substring(station1.length());
                    a.setAlarmData(BFacets.make(a.getAlarmData(), "hyperlinkOrd", BString.make(hyperlinkOrdString)));
                }
            }
        }
        getAlarmChannel().updateAlarms(alarms);
    }

    static final String makeStationSessionOrdSegment(BNiagaraStation station)
    {
        // Builds address, then "|fox" or "|foxs" depending on the connection's foxs flag, then ":"
        // plus the Fox port and a trailing "|"; with address text A and port 1911 over plain fox
        // this gives "A|fox:1911|".
        StringBuffer sb = new StringBuffer();
        sb.append(station.getAddress().toString());
        sb.append("|fox");
        if (station.getClientConnection().getUseFoxs())
            sb.append("s");
        sb.append(":");
        sb.append(station.getFoxPort());
        sb.append("|");
        return sb.toString();
    }

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

    public String toString()
    {
        try
        {
            // If reading the station name throws, the default Object string is returned instead.
            return new StringBuffer().append(station.getName()).append(":Alarm Worker").toString();
        }
        catch (Exception e)
        {
            return super.toString();
        }
    }

////////////////////////////////////////////////////////////////
// ICoalesceable
////////////////////////////////////////////////////////////////

    public Object getCoalesceKey() { return this; }

    /**
     * The key is this instance, so repeated submissions of the same worker coalesce into one,
     * keeping the incoming one.
     */
    public ICoalesceable coalesce(ICoalesceable incoming) { return incoming; }

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

    static Class alarmRecordClass, uuidClass;

    /**
     * With forName true the named class is returned; with false, the component type of the named
     * array class. A ClassNotFoundException is rethrown as NoClassDefFoundError carrying its
     * message.
     */
    static Class classForName(String cls, boolean forName)
    {
        try
        {
            Class c = Class.forName(cls);
            if (!forName) c = c.getComponentType();
            return c;
        }
        catch (ClassNotFoundException e)
        {
            String msg = e.getMessage();
            throw new NoClassDefFoundError(msg);
        }
    }
    private final void resetState()
    {
        // The alive flag is the only state reset here.
        isAlive = false;
    }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

    AlarmWorker(BNiagaraAlarmDeviceExt ext, Queue workQueue)
    {
        resetState();
        this.ext = ext;
        this.workQueue = workQueue;
        // The cast requires the extension's device to be a BNiagaraStation; any other device makes
        // construction throw ClassCastException.
        this.station = (BNiagaraStation)ext.getDevice();
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    private Queue workQueue;
    /**
     * Owning extension: it receives the state strings and failure details and is the party engaged
     * on the connection.
     */
    private BNiagaraAlarmDeviceExt ext;
    private BNiagaraStation station;
    /**
     * Written by start, kill and resetState, and checked at the top of each run pass.
     */
    private boolean isAlive;
}
