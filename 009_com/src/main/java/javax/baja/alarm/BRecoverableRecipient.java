package javax.baja.alarm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.baja.file.BFileSystem;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;

/**
 * BRecoverableRecipient is a base class for other alarm
 * recipient types that have the ability to retry sending alarms
 * that fail.  BRecoverableRecipient does not dictate how the
 * alarm must be sent, but rather whether the alarm is retained
 * in the event of a failure. If the "Persistent" property is
 * set to true, alarms will be saved to the local file system
 * until they are successfully sent, otherwise any alarms that
 * fail will be stored in a transient queue.
 *
 */
public abstract class BRecoverableRecipient
  extends BAlarmRecipient
  implements BIStatus
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>status</code> property.
   * @see javax.baja.alarm.BRecoverableRecipient#getStatus
   * @see javax.baja.alarm.BRecoverableRecipient#setStatus
   */
  public static final Property status = newProperty(1, BStatus.DEFAULT, null);
  
  /**
   * Get the <code>status</code> property.
   * Current status of the recipient.
   * @see javax.baja.alarm.BRecoverableRecipient#status
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /**
   * Set the <code>status</code> property.
   * Current status of the recipient.
   * @see javax.baja.alarm.BRecoverableRecipient#status
   */
  public void setStatus(BStatus v) { set(status,v,null); }
  
////////////////////////////////////////////////////////////////
// Property "lastSendTime"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>lastSendTime</code> property.
   * @see javax.baja.alarm.BRecoverableRecipient#getLastSendTime
   * @see javax.baja.alarm.BRecoverableRecipient#setLastSendTime
   */
  public static final Property lastSendTime = newProperty(1, BAbsTime.NULL, BFacets.make("showMilliseconds", BBoolean.TRUE));
  
  /**
   * Get the <code>lastSendTime</code> property.
   * Last time the recipient successfully sent an alarm.
   * @see javax.baja.alarm.BRecoverableRecipient#lastSendTime
   */
  public BAbsTime getLastSendTime() { return (BAbsTime)get(lastSendTime); }
  
  /**
   * Set the <code>lastSendTime</code> property.
   * Last time the recipient successfully sent an alarm.
   * @see javax.baja.alarm.BRecoverableRecipient#lastSendTime
   */
  public void setLastSendTime(BAbsTime v) { set(lastSendTime,v,null); }
  
////////////////////////////////////////////////////////////////
// Property "lastAckSendTime"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>lastAckSendTime</code> property.
   * @see javax.baja.alarm.BRecoverableRecipient#getLastAckSendTime
   * @see javax.baja.alarm.BRecoverableRecipient#setLastAckSendTime
   */
  public static final Property lastAckSendTime = newProperty(4, BAbsTime.NULL, null);
  
  /**
   * Get the <code>lastAckSendTime</code> property.
   * Internal timestamp used during alarm acknowledgment routing.
   * @see javax.baja.alarm.BRecoverableRecipient#lastAckSendTime
   */
  public BAbsTime getLastAckSendTime() { return (BAbsTime)get(lastAckSendTime); }
  
  /**
   * Set the <code>lastAckSendTime</code> property.
   * Internal timestamp used during alarm acknowledgment routing.
   * @see javax.baja.alarm.BRecoverableRecipient#lastAckSendTime
   */
  public void setLastAckSendTime(BAbsTime v) { set(lastAckSendTime,v,null); }
  
////////////////////////////////////////////////////////////////
// Property "lastFailureTime"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>lastFailureTime</code> property.
   * @see javax.baja.alarm.BRecoverableRecipient#getLastFailureTime
   * @see javax.baja.alarm.BRecoverableRecipient#setLastFailureTime
   */
  public static final Property lastFailureTime = newProperty(1, BAbsTime.NULL, BFacets.make("showMilliseconds", BBoolean.TRUE));
  
  /**
   * Get the <code>lastFailureTime</code> property.
   * Last time the recipient was unable to successfully send an alarm.
   * @see javax.baja.alarm.BRecoverableRecipient#lastFailureTime
   */
  public BAbsTime getLastFailureTime() { return (BAbsTime)get(lastFailureTime); }
  
  /**
   * Set the <code>lastFailureTime</code> property.
   * Last time the recipient was unable to successfully send an alarm.
   * @see javax.baja.alarm.BRecoverableRecipient#lastFailureTime
   */
  public void setLastFailureTime(BAbsTime v) { set(lastFailureTime,v,null); }
  
////////////////////////////////////////////////////////////////
// Property "lastFailureCause"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>lastFailureCause</code> property.
   * @see javax.baja.alarm.BRecoverableRecipient#getLastFailureCause
   * @see javax.baja.alarm.BRecoverableRecipient#setLastFailureCause
   */
  public static final Property lastFailureCause = newProperty(1, "", null);
  
  /**
   * Get the <code>lastFailureCause</code> property.
   * Short description of why the recipient was unable
   * to send an alarm.
   * @see javax.baja.alarm.BRecoverableRecipient#lastFailureCause
   */
  public String getLastFailureCause() { return getString(lastFailureCause); }
  
  /**
   * Set the <code>lastFailureCause</code> property.
   * Short description of why the recipient was unable
   * to send an alarm.
   * @see javax.baja.alarm.BRecoverableRecipient#lastFailureCause
   */
  public void setLastFailureCause(String v) { setString(lastFailureCause,v,null); }
  
////////////////////////////////////////////////////////////////
// Property "retryInterval"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>retryInterval</code> property.
   * @see javax.baja.alarm.BRecoverableRecipient#getRetryInterval
   * @see javax.baja.alarm.BRecoverableRecipient#setRetryInterval
   */
  public static final Property retryInterval = newProperty(0, BRelTime.make(15*1000L), null);
  
  /**
   * Get the <code>retryInterval</code> property.
   * This is the interval at which the recipient will try to resend the
   * alarms that are in its queue.
   * @see javax.baja.alarm.BRecoverableRecipient#retryInterval
   */
  public BRelTime getRetryInterval() { return (BRelTime)get(retryInterval); }
  
  /**
   * Set the <code>retryInterval</code> property.
   * This is the interval at which the recipient will try to resend the
   * alarms that are in its queue.
   * @see javax.baja.alarm.BRecoverableRecipient#retryInterval
   */
  public void setRetryInterval(BRelTime v) { set(retryInterval,v,null); }
  
////////////////////////////////////////////////////////////////
// Property "queuedAlarmCount"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>queuedAlarmCount</code> property.
   * @see javax.baja.alarm.BRecoverableRecipient#getQueuedAlarmCount
   * @see javax.baja.alarm.BRecoverableRecipient#setQueuedAlarmCount
   */
  public static final Property queuedAlarmCount = newProperty(3, 0, null);
  
  /**
   * Get the <code>queuedAlarmCount</code> property.
   * Number of alarms queued for transmission.
   * @see javax.baja.alarm.BRecoverableRecipient#queuedAlarmCount
   */
  public int getQueuedAlarmCount() { return getInt(queuedAlarmCount); }
  
  /**
   * Set the <code>queuedAlarmCount</code> property.
   * Number of alarms queued for transmission.
   * @see javax.baja.alarm.BRecoverableRecipient#queuedAlarmCount
   */
  public void setQueuedAlarmCount(int v) { setInt(queuedAlarmCount,v,null); }
  
////////////////////////////////////////////////////////////////
// Property "persistent"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>persistent</code> property.
   * @see javax.baja.alarm.BRecoverableRecipient#getPersistent
   * @see javax.baja.alarm.BRecoverableRecipient#setPersistent
   */
  public static final Property persistent = newProperty(0, true, null);
  
  /**
   * Get the <code>persistent</code> property.
   * Whether or not outstanding alarms are saved to the filesystem.
   * @see javax.baja.alarm.BRecoverableRecipient#persistent
   */
  public boolean getPersistent() { return getBoolean(persistent); }
  
  /**
   * Set the <code>persistent</code> property.
   * Whether or not outstanding alarms are saved to the filesystem.
   * @see javax.baja.alarm.BRecoverableRecipient#persistent
   */
  public void setPersistent(boolean v) { setBoolean(persistent,v,null); }
  
////////////////////////////////////////////////////////////////
// Action "clearAlarmQueue"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>clearAlarmQueue</code> action.
   * Removes all alarms from the recipient's queue.
   * @see javax.baja.alarm.BRecoverableRecipient#clearAlarmQueue()
   */
  public static final Action clearAlarmQueue = newAction(0, null);
  
  /**
   * Invoke the <code>clearAlarmQueue</code> action.
   * Removes all alarms from the recipient's queue.
   * @see javax.baja.alarm.BRecoverableRecipient#clearAlarmQueue
   */
  public void clearAlarmQueue() { invoke(clearAlarmQueue,null,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BRecoverableRecipient.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  /**
   * Start the component.
   */
  public void started()
    throws Exception
  {
// The queue directory is named after the component, so two recipients with the same name under the
// alarm directory share one set of queued files.
persistenceDirectory = BOrd.make("file:^alarm/"+ getName()+"AlarmQueue");

    // A retry thread is started on every start even with an empty queue; poll stops it after the
    // first interval if the count is still zero.
    retryThread = new RetryThread(this);
    retryThread.start();
  }

  /**
   * Stop the component..
   */
  public void stopped()
    throws Exception
  {
    // The thread may already be null here because poll clears the field once the queue drains.
    if (retryThread != null)
    {
      retryThread.kill();
      retryThread = null;
    }
  }

  /**
   * Spy on this object.
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps("RecoverableRecipient");
    out.prop("persistenceDirectory", persistenceDirectory+"");
    out.endProps();
    super.spy(out);
  }
  
////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  /**
   * Retry to send any queued alarms.
   */
  private final void poll()
  {
    try{
      // The disk path is taken whenever persistent, so files left from an earlier run are found;
      // otherwise the memory queue is drained, which is a no-op when empty. Exceptions are
      // swallowed so the count check below still runs.
      if (getPersistent())
        dequeueDisk();
      else // send from memory
        dequeueMemory();
    } catch(Exception e) {}
    // Stopping the thread on an empty queue relies on handleAlarm creating a new one the next time
    // a send fails.
    if (getQueuedAlarmCount()==0)
    {
      // poll runs on the retry thread itself, so kill here clears alive and interrupts the current
      // thread, ending its loop after this pass.
      retryThread.kill();
      retryThread = null;
    }
  }

////////////////////////////////////////////////////////////////
// Inherited Operations
////////////////////////////////////////////////////////////////

  /**
   * Send the alarm; subclasses define how.
   */
  protected abstract boolean sendAlarm(BAlarmRecord record)
    throws Exception;

  /**
   * Attempt to send alarm out, and enqueue it if
   * is not.
   */
  public void handleAlarm(BAlarmRecord record)
  {
    logger.trace("BRecoverableRecipient.handleAlarm " + record.getTimestamp());
    try{
      logger.trace("  sending ... " + record.getTimestamp());
      // A false return is neither a success nor a failure: status and times are left unchanged and
      // the alarm is not queued.
      if (!sendAlarm(record)) return;
      setLastSendTime(BAbsTime.make());
      logger.trace("  sent @ " + getLastSendTime());
      setStatus(BStatus.ok);
    } catch(Exception e) {
      setStatus(BStatus.fault);
      setLastFailureTime(BAbsTime.make());
      // For a BajaRuntimeException that wraps another exception, the wrapped cause is shown
      // instead of the wrapper text.
      if (e instanceof BajaRuntimeException && ((BajaRuntimeException)e).getCause() != null) {
        setLastFailureCause(((BajaRuntimeException)e).getCause().toString());
      } else {
        setLastFailureCause(e.toString());
      }
      logger.trace("  failed @ " + getLastFailureTime() + " -> " + getLastFailureCause());

      // Persistence is checked at failure time, so toggling the property can leave alarms split
      // between memory and disk; only the current mode is drained by poll and clearAlarmQueue.
      if (getPersistent()) // enqueue to disk
      {
        try{
          File qFile = null;
          synchronized(this){
            // The file name is the record UUID, so a second failure for the same alarm overwrites
            // its earlier file rather than adding a duplicate.
            qFile = new File(dirFile(), record.getUuid().toString() + ".xml");
          }
          ValueDocEncoder out = new ValueDocEncoder(qFile);
          out.encodeDocument(record);
          out.close();
          // The count is the number of files in the directory, so any other file placed there is
          // also counted.
          setQueuedAlarmCount(dirFile().listFiles().length);
        } catch (IOException eio) {eio.printStackTrace();}
      } else { // enqueue in memory
        // The memory queue has no size limit here; every failed alarm is kept until sent or
        // cleared.
        q.enqueue(record);
        setQueuedAlarmCount(q.size());
      }

      // A retry thread is only created when none is running, giving at most one per recipient
      // through this path.
      if (retryThread == null)
      {
        retryThread = new RetryThread(this);
        retryThread.start();
      }
    }
  }

  /**
   * Remove all queued alarms.
   */
  public void doClearAlarmQueue()
  {
    // On disk, files are deleted only when the count is positive; with a zero count the memory
    // branch runs instead.
    if (getPersistent() && (getQueuedAlarmCount()>0))
    {
      try{
        File[] files = dirFile().listFiles();
        for (int i=0; i<files.length; i++){
          files[i].delete();
          // The count is decremented per file so it tracks progress; an exception returns early
          // and leaves the partial count in place.
          setQueuedAlarmCount(getQueuedAlarmCount()-1);
        }
      }catch(Exception e){return;}
      setQueuedAlarmCount(0);
    }
    else
    {
      q.clear();
      setQueuedAlarmCount(0);
    }
  }

  /**
   * Go to the directory where we store alarm files.
   */
  private final File dirFile()
    throws IOException
  {
    // makeDir creates the queue directory if needed, and the cast assumes the file ord resolves to
    // a local file store so a java.io.File can be used.
    return ((BLocalFileStore)BFileSystem.INSTANCE.makeDir((FilePath)persistenceDirectory.parse()[0]).getStore()).getLocalFile();
  }

  /**
   * Dequeue and send out alarms stored in memory.
   */
  private final void dequeueMemory()
    throws Exception
  {
    // The size is captured first because a failed resend calls handleAlarm, which enqueues the
    // record again; looping on the live size would retry the same alarm forever in one pass.
    int qSize = q.size();
    for (int i=0; i<qSize; i++)
    {
      try{
        handleAlarm((BAlarmRecord)q.dequeue());
      } finally {
        // The count is refreshed even if handleAlarm throws, so it stays in step with the queue.
        setQueuedAlarmCount(q.size());
      }
    }
  }

  /**
   * Dequeue and send out alarms stored on the disk.
   */
  private final void dequeueDisk()
    throws Exception
  {
    File[] files = dirFile().listFiles();
    // Files are sent oldest first by modification time, giving roughly the order in which alarms
    // failed; equal times keep no defined order.
    Arrays.sort(files,
      new Comparator(){
        public final int compare(Object a, Object b){
          File fa = (File)a; File fb = (File)b;
          return fa.lastModified() < fb.lastModified() ? -1 : (fa.lastModified() > fb.lastModified() ? 1 : 0);
        }
      }
    );
    try{
      for (int i=0; i<files.length; i++)
      {
        // A file that cannot be decoded is skipped and left on disk, and the files after it are
        // still sent in this pass.
        BAlarmRecord record;
        try{
          record = (BAlarmRecord)new ValueDocDecoder(files[i]).decodeDocument();
        } catch(Exception de){ continue; }
        // delete before resending; a failed resend writes the file again
        files[i].delete();
        // A failed resend writes a new file with the current time, so it sorts after the others on
        // the next pass.
        handleAlarm(record);
      }
      // The count is recounted from the directory rather than decremented, since resends may have
      // added files back.
      setQueuedAlarmCount(dirFile().listFiles().length);
    } catch(Exception e){ return; }
  }

////////////////////////////////////////////////////////////////
// BIObject
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("alarm.png");

////////////////////////////////////////////////////////////////
// BIAlarmRecipient
////////////////////////////////////////////////////////////////

  /**
   * This routine scans all of the links in the
   * recipient to determine which alarm classes
   * the recipient is configured to receive.
   */
  public String[] getSubscribedAlarmClasses()
  {
    List names = new ArrayList();
    try{
      // Only BLink properties are scanned, so just alarm classes linked directly into this
      // recipient are reported.
      for(SlotCursor i = getProperties(); i.next(BLink.class);)
      {
        BLink link = (BLink)i.get();
        // A link whose source is not a BAlarmClass is skipped; a NullPointerException from an
        // unresolved link ends the scan and returns the names found so far.
        if (link.getSourceComponent() instanceof BAlarmClass)
          names.add(link.getSourceComponent().getName());
      }
    }
    catch(NullPointerException e) {}
    return (String[])names.toArray(new String[names.size()]);
  }

////////////////////////////////////////////////////////////////
// Threads
////////////////////////////////////////////////////////////////

  /**
   * The RetryThread periodically retries sending queued alarms
   * and stops itself once the queue is empty.
   */
  private class RetryThread
    extends Thread
  {
    /**
     * alive is set to true only when run begins, so isRunning reports false for a thread that has
     * been created but not yet started.
     */
    private void initFields() {alive = false;}

    RetryThread(BRecoverableRecipient owner)
    {
      super("alarm:RecipRetryThread");
      this.owner = owner;
      initFields();
    }
    
    void kill()  {alive = false; interrupt();}
    
    /**
     * Run method for this thread
     */
    public void run()
    {
      for(alive = true; alive;)
      {
        try{
          // The interval has a floor of one second; for example, a retry interval of 200 ms still
          // waits 1000 ms, and the default waits 15 s.
          sleep(Math.max(owner.getRetryInterval().getMillis(), 1000L));
        } catch (InterruptedException e) {
          // Interruption, as sent by kill, ends the thread immediately without a last poll.
          alive = false; return;
        }
        try{
          // Exceptions from poll are ignored so one bad pass does not end retries.
          owner.poll();
        } catch(Exception e) { }
      }
    }

    /**
     * Return whether thread is alive (running).
     */
    public boolean isRunning() { return alive;}

    private boolean alive;
    final BRecoverableRecipient owner;

  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  public BRecoverableRecipient()
  {
    initFields();
  }
  /**
   * The queue is created in the constructor so q is never null, even before started runs.
   */
  private void initFields() { q = new Queue();}
  
    ////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////
    
    private RetryThread retryThread;
    Queue q;
    BOrd persistenceDirectory;


  /**
   * One shared log named "alarm" is used by all recipients for the trace output.
   */
  public static final Log logger = Log.getLog("alarm");
}
