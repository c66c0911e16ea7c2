package javax.baja.nd;

import javax.baja.nre.util.Array;
import javax.baja.sys.Context;

/**
 *   SysDefSession
 */
public interface SysDefSession
  extends Context
{

//////////////////////////////////////////////////////////////////////////
// Session
//////////////////////////////////////////////////////////////////////////

  /**
   * Answer if this session is open.
   */
  public boolean isOpen();
  
  /**
   * Close the session.
   */
  public void close();
  
//////////////////////////////////////////////////////////////////////////
// Stations
//////////////////////////////////////////////////////////////////////////

   /**
   * Return the local station.
   */
  public BINiagaraStation getLocalStation();
  
  /**
   * Return a handle to a BINiagaraStation by name.
   */
  public BINiagaraStation getStation(String name);

  /**
   * Return the services for a station.
   */
  public Array getServices(BINiagaraStation station);

  /**
   * Get all of the stations at the next layer down.
   */
  public BINiagaraStation[] getSubordinates(BINiagaraStation station);

  /**
   * Get the supervisor stations.
   */
  public BINiagaraStation[] getSupervisors(BINiagaraStation station);

//////////////////////////////////////////////////////////////////////////
// Bindings
//////////////////////////////////////////////////////////////////////////

  /**
   * Return an array of arrays of station names representing
   * the routes between the "from" and "to" station.
   * Each element in the outer array represents a path
   * between "from" and "to".
   */
  public String[][] getRoutes(String from, String to);
  
}
