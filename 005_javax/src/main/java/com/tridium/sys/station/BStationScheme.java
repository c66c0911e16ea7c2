/*
 * Handles the "station" ord scheme through one shared instance. parse ignores its body and always
 * returns the shared StationQuery, whose normalize asks the query list to shift it to the session
 * position. resolve casts the resolved space to BComponentSpace and roots a new target on it,
 * matching the space type that getSpaceType reports.
 */
package com.tridium.sys.station;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BSpace;
import javax.baja.space.BSpaceScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The {@code BStationScheme} singleton handles the "station" scheme.
 */
public class BStationScheme
  extends BSpaceScheme
{

  public static final BStationScheme INSTANCE = 
    new BStationScheme("station");

  /**
   * Private constructor.
   */
  private BStationScheme(String name)
  {
    super(name);
  }

  /**
   * Accessor for the singleton static QUERY.
   */
  public OrdQuery parse(String s)
  {
    // Both "station:" and "station:anything" yield the same QUERY object.
    return QUERY;
  }
  
  /**
   * Return ComponentSpace.
   */
  public Type getSpaceType() 
  { 
    return BComponentSpace.TYPE;
  }  

  /**
   * Return the target rooted by the resolved ComponentSpace.
   */
  public OrdTarget resolve(OrdTarget space, OrdQuery query, BSpace resolution)
  {
    // The cast throws ClassCastException if the resolved space is not a BComponentSpace.
    return new OrdTarget(space, (BComponentSpace)resolution);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Accessor for the type.
   */
  public Type getType() { return TYPE; }

  /**
   * The default {@link Type}.
   */
  public static final Type TYPE = Sys.loadType(BStationScheme.class);

////////////////////////////////////////////////////////////////
// StationQuery
////////////////////////////////////////////////////////////////

  static class StationQuery implements OrdQuery
  {
    public boolean isHost()
    {
      return false;
    }

    public boolean isSession()
    {
      return false;
    }

    public void normalize(OrdQueryList list, int indexOfThis)
    {
      // Normalizing hands the list this query's index so the list can move it to the session
      // position.
      list.shiftToSession(indexOfThis);
    }

    public String getScheme()
    {
      return "station";
    }

    public String getBody()
    {
      // The body is always empty, so the query's text form is only the scheme and a colon.
      return "";
    }

    public String toString()
    {
      return "station:";
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  final static StationQuery QUERY = new StationQuery();

}
