/*
 * Defines a notification whose single property is the ord of a job. The ord defaults to BOrd.NULL
 * unless it is given to the constructor or set later through setJobOrd.
 */
package com.tridium.exporttags.util;

import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;

/**
 * Notification carrying the ord of a job.
 */
public final class BJobNotification extends BNotification
{

  /* default property values */
  public final static Property jobOrd  = newProperty(0, BOrd.NULL, null);

  /* setters and getters */
  public final BOrd   getJobOrd() { return (BOrd)get(jobOrd); }
  public final void   setJobOrd(BOrd v) { set(jobOrd, v, null); }

  /* constructors */
  public BJobNotification() { }
  /**
   * Stores the ord through setJobOrd, the same path a later change takes.
   */
  public BJobNotification(BOrd _jobOrd)
  {
    setJobOrd(_jobOrd);
  }
  
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BJobNotification.class);
}
