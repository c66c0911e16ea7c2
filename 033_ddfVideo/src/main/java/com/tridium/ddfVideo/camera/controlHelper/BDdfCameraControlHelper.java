package com.tridium.ddfVideo.camera.controlHelper;

import com.tridium.ddf.BDdfNetwork;
import com.tridium.ddf.clock.BDdfScheduler;
import com.tridium.ddfVideo.camera.BDdfVideoCamera;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Repeats one camera control command on the network background processor until it is stopped,
 * replaced by the done value, or its watchdog expires. Then it sends the done value once.
 */
public abstract class BDdfCameraControlHelper extends BComponent implements Runnable
{
/*-
  class BDdfCameraControlHelper
  {
    actions
    {
      reevaluate()
    }
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Action "reevaluate"
  /**
   * Slot for the <code>reevaluate</code> action.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlHelper#reevaluate()
   */
  public static final Action reevaluate = newAction(0,null);
  /**
   * Invoke the <code>reevaluate</code> action.
   * @see com.tridium.ddfVideo.camera.controlHelper.BDdfCameraControlHelper#reevaluate
   */
  public void reevaluate() { invoke(reevaluate, null, null); }
  //endregion Action "reevaluate"

  //region Type

  /**
   * Get the type information.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfCameraControlHelper.class);

  //endregion Type

  public BDdfCameraControlHelper(BDdfVideoCamera camera, Object doneReference)
  {
    this.camera = camera;
    this.doneReference = doneReference;
    // Starting the watchdog at construction gives a new helper one full timeout before isDone can
    // report expiry.
    keepAliveTimeStamp = Clock.ticks();
    done = false;
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void doReevaluate()
  {
    // queue this helper on the network's background processor
    synchronized(this)
    {
      // The scheduled resend has fired, so the next run may schedule another.
      scheduled = false;
      // The inQ flag keeps at most one pending run per helper on the background queue. Repeated
      // reevaluate calls collapse into it.
      if (!inQ)
      {
        inQ = true;
        BDdfNetwork network = (BDdfNetwork)camera.getNetwork();
        network.getBackgroundProcessor().processInBackground(this);
      }
    }
  }

  /**
   * Each call renews the watchdog. Passing the done reference ends control on the next run and
   * still sends the stop once.
   */
  public void controlCamera(Object control)
  {
    keepAlive();
    done = false;
    controlReference = control;
    // A new non-done command re-arms the one-shot stop, so a later stop is sent again.
    if (control != doneReference)
      beenDone = false;
    synchronized(this)
    {
      if (!inQ)
      {
        inQ = true;
        BDdfNetwork network = (BDdfNetwork)camera.getNetwork();
        network.getBackgroundProcessor().processInBackground(this);
      }
    }
  }

  public void run()
  {
    // Cleared before the work, so a control call made during this run queues a fresh run instead
    // of being lost.
    synchronized(this)
      { inQ = false; }
    if (isDone())
    {
      // beenDone makes onStopControlling fire once per stop, however many runs see the helper as
      // done.
      if (!beenDone)
      {
        onStopControlling();
        beenDone = true;
      }
      return;
    }
    onControlling();

    // Only one resend is pending at a time, so runs queued by repeated control calls start no
    // further resend chains. A zero or negative interval disables resending, leaving one send per
    // control call.
    if (!scheduled)
    {
      long resendInterval = getResendInterval().getMillis();
      if (resendInterval > 0)
      {
        BDdfScheduler.INSTANCE.schedule(this, resendInterval, reevaluate, null);
        scheduled = true;
      }
    }
  }

  public void keepAlive()
  {
    keepAliveTimeStamp = Clock.ticks();
  }

  public boolean isDone()
  {
    // With the 5 second default, a helper last kept alive 5001 ms ago counts as done, even while
    // the command is still active.
    return done || controlReference == doneReference || (Clock.ticks() - keepAliveTimeStamp > getWatchdogTimeout().getMillis());
  }

  public void stopControlling()
  {
    done = true;
  }

  public abstract BRelTime getResendInterval();
  public abstract BRelTime getWatchdogTimeout();

  protected abstract void onStopControlling();

  protected abstract void onControlling();

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  protected Object controlReference;
  protected final Object doneReference;
  protected long keepAliveTimeStamp;
  protected boolean done;
  protected boolean beenDone;
  protected boolean scheduled;
  protected BDdfVideoCamera camera;
  protected boolean inQ;
}
