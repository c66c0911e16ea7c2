/*
 * Exposes schedule discovery for an oBIX client. The submitScheduleDiscoveryJob action builds a
 * BObixScheduleDiscoveryJob from the client's 'lobby' child and submits it, and the getClient
 * action returns the client's slot-path ord. The client is found by casting the parent. The
 * network, the log and the queue used by post are all reached through that client, so the
 * extension must sit directly under a BObixClient. An attached flag follows the attach and detach
 * callbacks.
 */
package com.tridium.obix.driver.schedule;

import javax.baja.driver.util.BDescriptorDeviceExt;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

import obix.Uri;

public class BObixScheduleDeviceExt
    extends BDescriptorDeviceExt {

  public BObixScheduleDeviceExt() {
    initFields();
  }

  private final void initFields() {
    attached = false;
    log = null;
  }

// TYPE
  public Type getType() {
    return TYPE;
  }


  /**
   * Resolves this class once through classForName and caches it in forCls0; the initializer of
   * TYPE calls it.
   */
  static Class getClassRef( ) {
    if( forCls0 == null )
      forCls0 = classForName( "[Lcom.tridium.obix.driver.schedule.BObixScheduleDeviceExt;", false );

    return forCls0;
  }

  /**
   * This field is declared before TYPE, so its null initializer runs before TYPE's initializer
   * fills it. If it were declared after TYPE, it would be reset to null.
   */
  static  Class forCls0 = null;

  static Class classForName( String clsName, boolean component ) {
    try {
      Class cls = Class.forName( clsName );

      if( !component ) cls = cls.getComponentType();

      return cls;
    } catch( ClassNotFoundException cnfe ) {
      String name = cnfe.getMessage();

      throw new java.lang.NoClassDefFoundError( name );
    }
  }

  /////////////////////////////////////////////////////////////////
  // Actions
  /////////////////////////////////////////////////////////////////

  public static final Action getClient = newAction( 0x00000004, null );

  public BOrd getClient() {
    // Goes through the action slot rather than calling doGetClient directly.
    return (BOrd)invoke( getClient, null, null );
  }

  public BOrd doGetClient() {
    // Relies on getObixClient, so a parent of another type throws ClassCastException here.
    return getObixClient().getSlotPathOrd();
  }

  public static final Action submitScheduleDiscoveryJob = newAction( 0x00000004, null );
  public static final Type TYPE = Sys.loadType(getClassRef());

  public BOrd submitScheduleDiscoveryJob() {
    return (BOrd)invoke( submitScheduleDiscoveryJob, null, null );
  }

  public BOrd doSubmitScheduleDiscoveryJob( Context cx ) {
    // The 'lobby' child value becomes the job's args. The job's doDiscover later uses that value's
    // string form as the oBIX path to start reading from. The ord returned by submit is passed
    // back to the caller.
    BObixScheduleDiscoveryJob discoveryJob =
        new BObixScheduleDiscoveryJob( this, getObixClient().get("lobby"));
    return discoveryJob.submit( cx );
  }

  /////////////////////////////////////////////////////////////////
  // Component Callbacks
  /////////////////////////////////////////////////////////////////

  public void attach() {
    attached = true;

  }

  public void detach() {
    attached = false;

  }

  public boolean isAttached() {
    return attached;
  }

  public boolean isChildLegal(BComponent kid) {
    return true;
  }

  private boolean attached;

  /////////////////////////////////////////////////////////////////
  // API Fields
  /////////////////////////////////////////////////////////////////

  public final BIcon getIcon() { return icon; }
  /**
   * A schedule icon with an add badge, built once and shared by every instance.
   */
  private static final BIcon icon =
    BIcon.make(BIcon.std("schedule.png"), BIcon.std("badges/add.png"));

  /////////////////////////////////////////////////////////////////
  // BDescriptorDeviceExt Abstracts
  /////////////////////////////////////////////////////////////////

  public Type getDeviceType() {
    return BObixClient.TYPE;
  }

  public void execute( BObixScheduleExport export ) throws Exception {
    throw new UnsupportedOperationException( "BObixScheduleDeviceExt.execute() not implemented");
  }

  /////////////////////////////////////////////////////////////////
  // API
  /////////////////////////////////////////////////////////////////

  /**
   * Get the logger for schedule messages
   */
  public Log getLog()
  {
    // The log is created on the first call and named after the client's log with '-Schedules'
    // appended. If that throws, the client's own log is used instead, and either result is cached.
    if( log == null )
    {
      try
      {
        log = Log.getLog(getObixClient().getLog().getLogName() + "-Schedules");
      }
      catch( Exception err )
      {
        log = getObixClient().getLog();
      }
    }
    return log;
  }

  /**
   * Get the device network
   */
  public BObixNetwork getObixNetwork()
  {
    return getObixClient().getObixNetwork();
  }

  /////////////////////////////////////////////////////////////////
  // Methods
  /////////////////////////////////////////////////////////////////

  /**
   * Get my device.
   */
  public BObixClient getObixClient()
  {
    // A parent of another type throws ClassCastException; an unparented extension gives null.
    return (BObixClient)getParent();
  }

  /**
   * Post an action invocation to the network's queue.
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // The action runs when the network works through its queue, not inside this call.
    getObixNetwork().enqueue(new Invocation(this, action, arg, cx));
    return null;
  }

  public Uri getScheduleContract()
  {
    return null;
  }

  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////

  private Log log;
}
