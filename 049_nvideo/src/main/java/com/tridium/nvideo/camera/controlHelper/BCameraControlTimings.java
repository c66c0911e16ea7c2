package com.tridium.nvideo.camera.controlHelper;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Timing settings used by the camera control helpers.
 */
public class BCameraControlTimings extends BStruct
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  private static BFacets sf = BFacets.make( BFacets.make( "min", BRelTime.make( 0L ) ),
"showMilliseconds", BBoolean.TRUE );

  ////////////////////////////////////////////////////////////////
  // Property "moveWatchdogTimeout"
  ////////////////////////////////////////////////////////////////
  
  /*
   * [BRelTime moveWatchdogTimeout = 5 seconds]
   */
  public static final Property moveWatchdogTimeout = newProperty(0, BRelTime.makeSeconds(5), sf);

  /**
   * Get the {@code moveWatchdogTimeout} property.
   * @see #moveWatchdogTimeout
   */
  public BRelTime getMoveWatchdogTimeout() { return (BRelTime)get(moveWatchdogTimeout); }
  
  /**
   * Set the {@code moveWatchdogTimeout} property.
   * @see #moveWatchdogTimeout
   */
  public void setMoveWatchdogTimeout(BRelTime v) { set(moveWatchdogTimeout, v, null); }

////////////////////////////////////////////////////////////////
// Property "moveInterval"
////////////////////////////////////////////////////////////////

/*
 * [BRelTime moveInterval = 1 second]
 */
public static final Property moveInterval = newProperty(0, BRelTime.makeSeconds(1), sf);

/**
 * Get the {@code moveInterval} property.
 * @see #moveInterval
 */
public BRelTime getMoveInterval() { return (BRelTime)get(moveInterval); }

/**
 * Set the {@code moveInterval} property.
 * @see #moveInterval
 */
public void setMoveInterval(BRelTime v) { set(moveInterval, v, null); }

////////////////////////////////////////////////////////////////
// Property "zoomWatchdogTimeout"
////////////////////////////////////////////////////////////////

/*
 * [BRelTime zoomWatchdogTimeout = 5 seconds]
 */
public static final Property zoomWatchdogTimeout = newProperty(0, BRelTime.makeSeconds(5), sf);

/**
 * Get the {@code zoomWatchdogTimeout} property.
 * @see #zoomWatchdogTimeout
 */
public BRelTime getZoomWatchdogTimeout() { return (BRelTime)get(zoomWatchdogTimeout); }

/**
 * Set the {@code zoomWatchdogTimeout} property.
 * @see #zoomWatchdogTimeout
 */
public void setZoomWatchdogTimeout(BRelTime v) { set(zoomWatchdogTimeout, v, null); }

////////////////////////////////////////////////////////////////
// Property "zoomInterval"
////////////////////////////////////////////////////////////////

/*
 * [BRelTime zoomInterval = 1 second]
 */
public static final Property zoomInterval = newProperty(0, BRelTime.makeSeconds(1), sf);

/**
 * Get the {@code zoomInterval} property.
 * @see #zoomInterval
 */
public BRelTime getZoomInterval() { return (BRelTime)get(zoomInterval); }

/**
 * Set the {@code zoomInterval} property.
 * @see #zoomInterval
 */
public void setZoomInterval(BRelTime v) { set(zoomInterval, v, null); }

////////////////////////////////////////////////////////////////
// Property "irisWatchdogTimeout"
////////////////////////////////////////////////////////////////

/*
 * [BRelTime irisWatchdogTimeout = 5 seconds]
 */
public static final Property irisWatchdogTimeout = newProperty(0, BRelTime.makeSeconds(5), sf);

/**
 * Get the {@code irisWatchdogTimeout} property.
 * @see #irisWatchdogTimeout
 */
public BRelTime getIrisWatchdogTimeout() { return (BRelTime)get(irisWatchdogTimeout); }

/**
 * Set the {@code irisWatchdogTimeout} property.
 * @see #irisWatchdogTimeout
 */
public void setIrisWatchdogTimeout(BRelTime v) { set(irisWatchdogTimeout, v, null); }

////////////////////////////////////////////////////////////////
// Property "irisInterval"
////////////////////////////////////////////////////////////////

/*
 * [BRelTime irisInterval = 1 second]
 */
public static final Property irisInterval = newProperty(0, BRelTime.makeSeconds(1), sf);

/**
 * Get the {@code irisInterval} property.
 * @see #irisInterval
 */
public BRelTime getIrisInterval() { return (BRelTime)get(irisInterval); }

/**
 * Set the {@code irisInterval} property.
 * @see #irisInterval
 */
public void setIrisInterval(BRelTime v) { set(irisInterval, v, null); }

////////////////////////////////////////////////////////////////
// Property "focusWatchdogTimeout"
////////////////////////////////////////////////////////////////

/*
 * [BRelTime focusWatchdogTimeout = 5 seconds]
 */
public static final Property focusWatchdogTimeout = newProperty(0, BRelTime.makeSeconds(5), sf);

/**
 * Get the {@code focusWatchdogTimeout} property.
 * @see #focusWatchdogTimeout
 */
public BRelTime getFocusWatchdogTimeout() { return (BRelTime)get(focusWatchdogTimeout); }

/**
 * Set the {@code focusWatchdogTimeout} property.
 * @see #focusWatchdogTimeout
 */
public void setFocusWatchdogTimeout(BRelTime v) { set(focusWatchdogTimeout, v, null); }

////////////////////////////////////////////////////////////////
// Property "focusInterval"
////////////////////////////////////////////////////////////////

/*
 * [BRelTime focusInterval = 1 second]
 */
public static final Property focusInterval = newProperty(0, BRelTime.makeSeconds(1), sf);

/**
 * Get the {@code focusInterval} property.
 * @see #focusInterval
 */
public BRelTime getFocusInterval() { return (BRelTime)get(focusInterval); }

/**
 * Set the {@code focusInterval} property.
 * @see #focusInterval
 */
public void setFocusInterval(BRelTime v) { set(focusInterval, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
/**
 * Each watchdog timeout sets how long a control keeps being resent without a keepalive, and each
 * interval sets the spacing of resends. With the defaults, a move is resent about every second and
 * stops about 5 seconds after the last keepalive. The shared facets forbid negative times; an
 * interval of zero turns resending off.
 */
public static final Type TYPE = Sys.loadType(BCameraControlTimings.class);
}
