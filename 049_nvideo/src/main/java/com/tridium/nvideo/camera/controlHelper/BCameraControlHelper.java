package com.tridium.nvideo.camera.controlHelper;

import com.tridium.nvideo.BVideoNetwork;
import com.tridium.nvideo.camera.BVideoCamera;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An abstract class used to help control generic pan-tilt zoom (PTZ) settings in 
 * the videoDevice framework
 */
public abstract class BCameraControlHelper extends BComponent implements Runnable
{

////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////  
  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // KeepAliveTimeStamp
  ////////////////////////////////////////////////////////////////
  /**
   * The last moment in time that the control was requested and got
   * a keepalive
   */
  protected long keepAliveTimeStamp;
  
  ////////////////////////////////////////////////////////////////
  // TYPE
  ////////////////////////////////////////////////////////////////
  
  /** This is the Type for BCameraControlHelper */
  public static final Type TYPE = Sys.loadType(BCameraControlHelper.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//////////////////////////////////////////////////////
//Class Methods
////////////////////////////////////////////////////// 
  
  /**
   * Returns the Type of this helper.
   */
  public Type getType() {
    return TYPE;
  }
  
  /**
   * Queues this helper again so that its current state is reevaluated
   */
  public void doReevaluate() {
    enqueue();
  }
  
  /**
   * Adds the this object to the ASync thread and cancels any pending reevaluation
   */
  private final synchronized void enqueue() {
    // A helper already waiting on the async thread is not posted twice; run clears the flag, so
    // repeated control calls between runs collapse into one send.
    if(inQ) return;   // already queued
    inQ=true;
    ((BVideoNetwork)camera.getNetwork()).getAsync().post(this);
    
    // Cancelling the pending reevaluation avoids a second, timer-driven run; the run just posted
    // will schedule its own next ticket if control continues.
    if( ticket!=null ) {
      ticket.cancel();
    }
    ticket=null;
  }
  
  /**
   * Sets the control reference of this move request an enqueues them.
   * 
   * @param cr Control reference that defines the type of movement
   * 
   */
  public void controlCamera(Object cr) {
    // The keepalive is refreshed before the new reference is stored, so a request that arrives
    // after the watchdog expired is not seen as timed out by the run it triggers.
    keepAlive();
    done=false;
    controlReference=cr;
    // Any reference other than the done one re-arms the single stop, so the next time control ends
    // the stop is sent again.
    if(controlReference!=doneReference) beenDone=false;
    enqueue();
  }
  
  /**
   * Runs camera data
   * If control is done, the stop is sent once. Otherwise the current control is sent 
   * and a reevaluation is scheduled after the resend interval.
   */
  public void run() {
    // The flag is cleared before the work, so a control request arriving while this run is sending
    // gets posted again rather than lost.
    synchronized(this) {
      inQ=false;
    }
    // The stop is sent only once per control session; later runs while done send nothing and
    // schedule nothing, which ends the resend cycle.
    if( this.isDone() ) {
      if(!beenDone) {
        onStopControlling();
        beenDone=true;
      }
    }
    else {
      
      onControlling();
      
      //schedule a reevaluation after the resend interval
      BRelTime interval=getResendInterval();
      // A zero interval disables resending: the current control is sent once and nothing
      // reevaluates it until another request arrives.
      if(interval.getMillis()>0) {
        ticket=Clock.schedule(camera, interval, BVideoCamera.reevaluate, this);
      }
    }
  }
  
  /**
   * Maintains control and updates the time the last time the camera recieved data
   */
  public void keepAlive() {
    // Callers must keep calling this faster than the watchdog timeout, or the next run treats
    // control as done and sends the stop.
    keepAliveTimeStamp=Clock.ticks();
  }
  
  /**
   * Checks to see if control is done by reviewing if the watchdog timer has timed out, done
   * is true or if the control reference is the done reference
   * 
   * @return Returns true if there is nothing more to be done with the PTZ
   */
  public boolean isDone() {
    boolean ret=false;
    // Uses tick time, so the watchdog measures elapsed time since the last keepalive. With the 5
    // second default and a keepalive at 1000 ticks, control is done once ticks pass 6000.
    if(done || controlReference==doneReference 
            || Clock.ticks()-keepAliveTimeStamp > getWatchdogTimeout().getMillis()  ) {
      ret=true;
    }
    return ret;
  }
  
  /**
   * Marks control as done. The stop is sent the next time this helper runs
   */
  public void stopControlling() {
    done=true;
  }
  
  
  ////////////////////////////////////////////////////////////////
  // Protected data
  ////////////////////////////////////////////////////////////////

  /**
   * Indicates if this helper is queued on the async thread
   */
  protected boolean inQ;
  
  /**
   * Gets the resend interval in which the thread will be processed
   * 
   * @return Returns the interval in which the thread will be processed
   */
  public abstract BRelTime getResendInterval();
  
  /**
   * Gets the watchdog timeout in which the movement will timeout
   * 
   * @return Timeout between updates for the camera movement
   */
  public abstract BRelTime getWatchdogTimeout();
  
  
  /**
   * Control reference to the camera, this will be communicated till stopped or done
   */
  protected Object controlReference;
  
  /**
   * Done value. This will be communicated when all done data is sent
   */
  protected final Object doneReference;

  /**
   * Checks the done state.
   * This will be done when, controlRerence is set to doneReference, done is set to true, 
   * or the watchdog timeout value is past.
   */
  protected boolean done;
  
  /**
   * Indicates if the done value has been set. This data is set only once
   */
  protected boolean beenDone;
  
  /**
   * Not read or written by the methods shown here.
   */
  protected boolean scheduled;
  
  /**
   * PTZ camera data
   */
  protected BVideoCamera camera;
  
  /**
   * Ticket of the scheduled reevaluation
   */
  Clock.Ticket ticket;

  private final void initTicket() {
    ticket=null;
  }
  
  /**
   * Method called by the thread to send the current control to the camera.
   */
  protected abstract void onControlling();
  
  /**
   * Method called by the thread to send the done control to the camera.
   */
  protected abstract void onStopControlling();

  
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  /** Zero Arg Constructor. */
  public BCameraControlHelper() 
  { 
    // Without a camera or done reference, run and enqueue dereference null; this form exists only
    // for type loading.
    initTicket();
    camera=null;
    doneReference=null;
  }
  
  /** Non Zero Arg Constructor. 
   * Saves the PTZ camera data and the done reference then sets the done data*/
  public BCameraControlHelper(BVideoCamera cam, Object doneRef)
  {
    initTicket();
    camera=cam;
    doneReference=doneRef;
    // Starts the watchdog at construction so a freshly built helper is not immediately seen as
    // timed out.
    keepAliveTimeStamp=Clock.ticks();
    done=false;
  }
  
}
