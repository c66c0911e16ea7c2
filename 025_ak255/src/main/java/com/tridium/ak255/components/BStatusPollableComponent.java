package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

/**
 * BStatusPollableComponent is polled periodically at its poll
 * interval.  Subclasses must implement the actual polling logic.
 *
 */
public abstract class BStatusPollableComponent
        extends BStatusComponent
        implements BIStatus {


    /*@ $com-tridium-ak255-components-BStatusPollableComponent.faultCause$ @*/
    /* Generated Code - Do Not Modify! */
    public static final Property faultCause = newProperty(3, "", null);
    public String getFaultCause() { return getString(faultCause); }
    public void setFaultCause(String v) { setString(faultCause, v, null); }
    /*@ $com-tridium-ak255-components-BStatusPollableComponent.faultCause$ @*/

    /*@ $com-tridium-ak255-components-BStatusPollableComponent.pollInterval$ @*/
    /* Generated Code - Do Not Modify! */
    public static final Property pollInterval = newProperty(0, BRelTime.makeSeconds(30), BFacets.make("showMilliseconds", false));
    public BRelTime getPollInterval() { return (BRelTime)get(pollInterval); }
    public void setPollInterval(BRelTime v) { set(pollInterval, v, null); }
    /*@ $com-tridium-ak255-components-BStatusPollableComponent.pollInterval$ @*/

    /*@ $com-tridium-ak255-components-BStatusPollableComponent.lastUpdate$ @*/
    /* Generated Code - Do Not Modify! */
    public static final Property lastUpdate = newProperty(3, BAbsTime.NULL, BFacets.make("showSeconds", true));
    public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
    public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }
    /*@ $com-tridium-ak255-components-BStatusPollableComponent.lastUpdate$ @*/

    /*@ $com-tridium-ak255-components-BStatusPollableComponent.poll()$ @*/
    /* Generated Code - Do Not Modify! */
    public static final Action poll = newAction(16, null);
    public void poll() { invoke(poll, null, null); }
    /*@ $com-tridium-ak255-components-BStatusPollableComponent.poll()$ @*/

    /*@ $com-tridium-ak255-components-BStatusPollableComponent.read()$ @*/
    /* Generated Code - Do Not Modify! */
    public static final Action read = newAction(20, null);
    public void read() { invoke(read, null, null); }
    /*@ $com-tridium-ak255-components-BStatusPollableComponent.read()$ @*/

    /*@ $com-tridium-ak255-components-BStatusPollableComponent.TYPE$ @*/
    /* Generated Code - Do Not Modify! */
    public static final Type TYPE = Sys.loadType(BStatusPollableComponent.class);
    public Type getType() { return TYPE; }
    /*@ $com-tridium-ak255-components-BStatusPollableComponent.TYPE$ @*/


    /**
     * Override to initialize the poller.
     **/
    public void started() throws Exception
    {
      // Polling starts only once the component is running. initPollTicket returns early otherwise.
      initPollTicket();
   }

   /**
     * Override to cancel the poller.
     **/
   public void stopped() throws Exception
   {
     cancelPollTicket();
   }

   public String getDeviceType()
   {
     // Without a device ancestor, getDevice returns null and this line throws
     // NullPointerException.
     BAk255Device parch =  getDevice();
     return parch.getType().toString();
   }

    /**
   * Reinitialize the poller if the poll interval changes.
   **/
  public void changed(Property prop, Context cx)
  {
    // A new interval replaces the old periodic ticket instead of adding a second one.
    if (prop.equals(pollInterval))
      initPollTicket();

    super.changed(prop, cx);
  }

  /**
   * Post the poll and read actions asynchronously.
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    if( action.equals(poll) )
    {
      return postPoll();
    }
    else if( action.equals(read) )
    {
      return postRead();
    }
    // Actions other than poll and read go through the normal superclass post path.
    return super.post(action, arg, cx);
  }


  /**
   * Asynchronous read
   */
  protected IFuture postRead()
  {
    // Read skips the subscription check that postPoll makes, so an explicit read runs even when
    // nothing is watching. It still queues the poll action, so both end in doPoll.
    if (!isRunning() || getStatus().isDisabled() || getStatus().isDown()) return null;
    // Work is queued on the device's asynchronous queue, so it does not run on the caller's
    // thread.
    return getDevice().postAsync(new Invocation(this, poll, null, null));
  }


  public void doRead()
  {
    doPoll();
  }

  /**
   * Asynchronous poll.
   */
  protected IFuture postPoll()
  {
    // A disabled or down component is never polled. Returning null tells the caller that nothing
    // was queued.
    if (!isRunning() || getStatus().isDisabled() || getStatus().isDown()) return null;
    // Polling is skipped unless this component or a direct status-component child is subscribed,
    // so unwatched points cause no device traffic.
    if ( (!isSubscribed()) && (!isChildSubscribed()) ) return null;
    return getDevice().postAsync(new Invocation(this, poll, null, null));
  }

  /**
   * Override to perform non-blocking poll
   */
  public void doPoll()
  {
    System.out.println("*** Warning *** subclass must override sendPoll() Method()");
  }


  /**
   * Initialize the polling ticket.
   **/
  private final void initPollTicket()
  {
    // if no longer running, this call is a timer clean-up from before
    // the component was stopped, so just exit
    if (!isRunning()) return;
    // The previous ticket is cancelled first so that only one periodic poll stays active.
    if (pollTicket != null) pollTicket.cancel();

    // Each period the clock fires the poll action, which goes through post and postPoll with their
    // running and subscription checks.
    pollTicket = Clock.schedulePeriodically(this, getPollInterval(), poll, null);
  }

  /**
   * Cancel the polling ticket.
   **/
  private final void cancelPollTicket()
  {
    if (pollTicket != null)
    {
      // The ticket reference is kept after cancel. initPollTicket cancels it again before it
      // schedules a new one.
      pollTicket.cancel();
    }
  }


  /**
   * Return true if any of the child components are subscribed.
   */
  protected boolean isChildSubscribed()
  {
      Class member = statusComponentClass;
      if (member == null) {

         member = loadClass("[Lcom.tridium.ak255.components.BStatusComponent;", false);
         statusComponentClass = member;
      }

      BStatusComponent[] c = (BStatusComponent[])getChildren(member);
      for(int i=0; i<c.length; ++i)
      {
        if (c[i].isSubscribed()) return true;
      }
      return false;
  }

  /**
   * If pollable is subscribed, then poll when live monitoring is started
   */
  public void subscribed()
  {
    // An immediate poll on subscription gives fresh values without waiting for the next interval.
    if (isRunning()) poll();
    super.subscribed();
  }

  /**
   * Call this to decode a '<b>reply</b>' message.  Sets faultCause
   * if an error occurred.  Return true if we should not
   * process the results further (ie, because an error occurred).
   * Return false if all went well.
   */
  public boolean decodeReplyError(XElem res)
  {
    // A missing error attribute counts as 0, meaning success. On an error, the first content node
    // of the reply becomes the faultCause text.
    if (res.geti("error", 0) != 0)
    {
      setStatus(BStatus.makeFault(getStatus(), true));
      setFaultCause(res.content(0).toString());
      return true;
    }
    else
    {
      // Success clears the fault bit but leaves the previous faultCause text in place.
      setStatus(BStatus.makeFault(getStatus(), false));
      return false;
    }
  }


   /**
    * Load a class from its array descriptor name. Unless keepArray is set,
    * the component type of the array class is returned.
    */
   static Class loadClass(String name, boolean keepArray) {
      try {
         Class c = Class.forName(name);
         if (!keepArray) {
            c = c.getComponentType();
         }

         return c;
      } catch (ClassNotFoundException e) {
         String message = e.getMessage();
         throw new NoClassDefFoundError(message);
      }
   }


/** Poll ticket handle */
  Clock.Ticket pollTicket;


  public BStatusPollableComponent()
  {
     clearPollTicket();
 }


   private final void clearPollTicket()
   {
      pollTicket = null;
   }


}
