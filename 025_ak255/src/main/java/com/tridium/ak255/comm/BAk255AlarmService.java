package com.tridium.ak255.comm;

import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
* Alarm service that listens on a TCP port for XML alarm messages
* and passes them on to its alarm source info.
**/
public class BAk255AlarmService
  extends BComponent
  implements BIService
  
{

  //region Property "alarmTcpIpPort"

  /**
   * Slot for the <code>alarmTcpIpPort</code> property.
   * @see com.tridium.ak255.comm.BAk255AlarmService#getAlarmTcpIpPort
   * @see com.tridium.ak255.comm.BAk255AlarmService#setAlarmTcpIpPort
   */
  public static final Property alarmTcpIpPort = newProperty(0, 3001, null);

  /**
   * Get the <code>alarmTcpIpPort</code> property.
   * @see com.tridium.ak255.comm.BAk255AlarmService#alarmTcpIpPort
   */
  public int getAlarmTcpIpPort() { return getInt(alarmTcpIpPort); }

  /**
   * Set the <code>alarmTcpIpPort</code> property.
   * @see com.tridium.ak255.comm.BAk255AlarmService#alarmTcpIpPort
   */
  public void setAlarmTcpIpPort(int v) { setInt(alarmTcpIpPort, v, null); }

  //endregion Property "alarmTcpIpPort"

  //region Property "currentConnections"

  /**
   * Slot for the <code>currentConnections</code> property.
   * @see com.tridium.ak255.comm.BAk255AlarmService#getCurrentConnections
   * @see com.tridium.ak255.comm.BAk255AlarmService#setCurrentConnections
   */
  public static final Property currentConnections = newProperty(0, 5, null);

  /**
   * Get the <code>currentConnections</code> property.
   * @see com.tridium.ak255.comm.BAk255AlarmService#currentConnections
   */
  public int getCurrentConnections() { return getInt(currentConnections); }

  /**
   * Set the <code>currentConnections</code> property.
   * @see com.tridium.ak255.comm.BAk255AlarmService#currentConnections
   */
  public void setCurrentConnections(int v) { setInt(currentConnections, v, null); }

  //endregion Property "currentConnections"

  //region Property "maxConnections"

  /**
   * Slot for the <code>maxConnections</code> property.
   * @see com.tridium.ak255.comm.BAk255AlarmService#getMaxConnections
   * @see com.tridium.ak255.comm.BAk255AlarmService#setMaxConnections
   */
  public static final Property maxConnections = newProperty(0, 5, null);

  /**
   * Get the <code>maxConnections</code> property.
   * @see com.tridium.ak255.comm.BAk255AlarmService#maxConnections
   */
  public int getMaxConnections() { return getInt(maxConnections); }

  /**
   * Set the <code>maxConnections</code> property.
   * @see com.tridium.ak255.comm.BAk255AlarmService#maxConnections
   */
  public void setMaxConnections(int v) { setInt(maxConnections, v, null); }

  //endregion Property "maxConnections"

  //region Property "socketTimeoutInMillis"

  /**
   * Slot for the <code>socketTimeoutInMillis</code> property.
   * If no message is received within this number of millis,
   * the socket is closed.
   * @see com.tridium.ak255.comm.BAk255AlarmService#getSocketTimeoutInMillis
   * @see com.tridium.ak255.comm.BAk255AlarmService#setSocketTimeoutInMillis
   */
  public static final Property socketTimeoutInMillis = newProperty(0, 30000, BFacets.makeInt(null, 30000, Integer.MAX_VALUE));

  /**
   * Get the <code>socketTimeoutInMillis</code> property.
   * If no message is received within this number of millis,
   * the socket is closed.
   * @see com.tridium.ak255.comm.BAk255AlarmService#socketTimeoutInMillis
   */
  public int getSocketTimeoutInMillis() { return getInt(socketTimeoutInMillis); }

  /**
   * Set the <code>socketTimeoutInMillis</code> property.
   * If no message is received within this number of millis,
   * the socket is closed.
   * @see com.tridium.ak255.comm.BAk255AlarmService#socketTimeoutInMillis
   */
  public void setSocketTimeoutInMillis(int v) { setInt(socketTimeoutInMillis, v, null); }

  //endregion Property "socketTimeoutInMillis"
  
  //region Property "alarmSourceInfo"

  /**
   * Slot for the <code>alarmSourceInfo</code> property.
   * @see com.tridium.ak255.comm.BAk255AlarmService#getAlarmSourceInfo
   * @see com.tridium.ak255.comm.BAk255AlarmService#setAlarmSourceInfo
   */
  public static final Property alarmSourceInfo = newProperty(0, new BAk255AlarmSourceInfo(), null);

  /**
   * Get the <code>alarmSourceInfo</code> property.
   * @see com.tridium.ak255.comm.BAk255AlarmService#alarmSourceInfo
   */
  public BAk255AlarmSourceInfo getAlarmSourceInfo() { return (BAk255AlarmSourceInfo)get(alarmSourceInfo); }

  /**
   * Set the <code>alarmSourceInfo</code> property.
   * @see com.tridium.ak255.comm.BAk255AlarmService#alarmSourceInfo
   */
  public void setAlarmSourceInfo(BAk255AlarmSourceInfo v) { set  (alarmSourceInfo, v, null); }

  //endregion Property "alarmSourceInfo"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255AlarmService.class);

  //endregion Type

	Ak255TcpIpServer alarmServer;
	/**
	 * One static log, shared by every instance of this service.
	 */
	public static Log almLog = Log.getLog( "akw55.almService" );

/**
 * Null before serviceStarted and after serviceStopped. Session receive threads call
 * closeConnection through it.
 */
public Ak255TcpIpServer getServer()
  {
	return alarmServer;
  }


/**
* Broker method to start the server input.  This is called by the system.
*/
public void serviceStarted() throws Exception
  {
	// start server	 
	alarmServer = new Ak255TcpIpServer( this );
	// A new server is built on each start, so a changed maxConnections applies only from the next
	// start. Start resets currentConnections to 0 and binds alarmTcpIpPort on its own thread, so
	// this returns before the port is open.
	alarmServer.start();
  }

/**
* Broker method to stop the server input  This is called by the system.
*/
public void serviceStopped() throws Exception
  {
	// stop server
	alarmServer.stop();
	// Stop closes every session and the listening socket. Dropping the reference lets the next
	// start build a fresh server.
	alarmServer = null;
  }

/**
* Returns the types this service is registered under.
*/
public Type[] getServiceTypes() 
  {
	// Registered under its own type only.
	return new Type[] { getType() };
  }
  
public Log getLog()
  {
	return almLog;
  }

}
