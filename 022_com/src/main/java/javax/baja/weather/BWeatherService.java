package javax.baja.weather;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.log.Log;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.BFolder;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.Invocation;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * WeatherService manages the periodic update of weather data from various sources.
 */
public class BWeatherService 
  extends BAbstractService
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
  /**
   * UpdatePeriod property specifies the time between periodic weather updates.
   */
  public BRelTime getUpdatePeriod() { return (BRelTime)get(updatePeriod); }
  public void setUpdatePeriod(BRelTime v) { set(updatePeriod, v, null); }
  
  public String getAirQualityApiKey() { return getString(airQualityApiKey); }
  public void setAirQualityApiKey(String v) { setString(airQualityApiKey, v, null); }
  
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  
  /**
   * Update the weather reports now (enqueue the action).
   */
  public void updateWeatherReports()
  {
    invoke(updateWeatherReports, null, null);
  }
  
  public Type getType() { return TYPE; }
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

////////////////////////////////////////////////////////////////
// BAbstractService
////////////////////////////////////////////////////////////////

  public void serviceStarted() throws Exception
  {
    // start queue
    if (worker == null)
    {
      // Created only once, so restarting the service reuses a live worker.
      worker = new Worker(queue);
      worker.start("WeatherService");
    }
  }

  public void stationStarted()
  {
    if (getEnabled())
    {
      // Uses the property value as the period without the zero check done in changed.
      updateTicket = Clock.schedulePeriodically(this, getUpdatePeriod(), updateWeatherReports, null);
    }
  }

  public void serviceStopped() throws Exception
  {
    // The ticket and worker are both cleared so a later start or enable can create new ones.
    if (updateTicket != null) 
    {
      updateTicket.cancel(); 
      updateTicket = null;
    }

    if (worker != null)
    {
      worker.stop();
      worker = null;
    }
    
    if (log.isTraceOn())
    {
      log.trace("BWeatherService.serviceStopped");
    }
  }

  protected void enabled()
  {
    // call from here to restart the schedule if it was stopped
    invoke(updateWeatherReports, null);
    
    // Enabling runs the update action directly and then refreshes status.
    updateStatus();
    
    if (log.isTraceOn())
    {
      log.trace("BWeatherService.enabled");
    }
  }
  
  protected void disabled()
  {
    updateStatus();
    // Pending updates are discarded; doUpdateWeatherReport also rechecks enabled state for items
    // already taken off the queue.
    queue.clear();
    
    if (log.isTraceOn())
    {
      log.trace("BWeatherService.disabled");
    }
  }

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////
  
  /**
   * Returns all child BWeatherReports under this weather service,
   * including all looking down through sub folders.
   */
  public BWeatherReport[] getReports()
  {
    return getReports(this);
  }

  /**
   * Returns all child BWeatherReports under the specified folder,
   * including all looking down through sub folders.
   */
  private final BWeatherReport[] getReports(BComponent folder)
  {
    if (folderClass == null) folderClass = classFor("[Ljavax.baja.util.BFolder;", false);
    // Recursion only descends into BFolder children. Reports nested under other component types
    // are not found.
    BFolder[] subs = (BFolder[])folder.getChildren(folderClass);
    if (subs.length > 0)
    {
      if (weatherReportClass == null) weatherReportClass = classFor("[Ljavax.baja.weather.BWeatherReport;", false);
      
      Array a = new Array(weatherReportClass);
      
      if (weatherReportClass == null) weatherReportClass = classFor("[Ljavax.baja.weather.BWeatherReport;", false);
      
      a.addAll((BWeatherReport[])folder.getChildren(weatherReportClass));
      
      for (int i = 0; i < subs.length; i++)
        a.addAll(getReports(subs[i]));
      
      // Direct reports come first, then each subfolder's reports in child order.
      return (BWeatherReport[])a.trim();
    }
    
    if (weatherReportClass == null) weatherReportClass = classFor("[Ljavax.baja.weather.BWeatherReport;", false);
    
    return (BWeatherReport[])folder.getChildren(weatherReportClass);
  }

  /**
   * Get the queue that runs the weather report updates.
   */
  Queue getQueue() { return queue; }
  
////////////////////////////////////////////////////////////////
// Do
////////////////////////////////////////////////////////////////
  
  /**
   * Use the queue to send update messages to each weather report.
   */
  public void doUpdateWeatherReports()
  {
    // Only enqueues; each report then re-posts through the same coalescing queue.
    if (!getEnabled()) return;
    
    BWeatherReport[] reports = getReports();
    for (int i = 0; i < reports.length; i++) 
      getQueue().enqueue(new Invocation(reports[i], BWeatherReport.updateWeatherReport, null, null));
  }
    
////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////
   
  /**
   * Reschedule the periodic update when its settings change.
   */
  public void changed(Property property, Context cx)
  {
    // The super call runs before the isRunning guard, so base handling happens even when stopped.
    super.changed(property, cx);
    if (!isRunning()) return;
    
    if (property.equals(enabled) || 
        property.equals(updatePeriod) || 
        property.equals(airQualityApiKey)) 
    {
      // reset the schedule
      if (updateTicket != null)
      {
        updateTicket.cancel();
        updateTicket = null;
      }
      // A period of zero disables periodic updates. The facet minimum of 15 minutes does not
      // prevent a zero written in code.
      if (getEnabled() && getUpdatePeriod().getMillis() != 0L)
        updateTicket = Clock.schedulePeriodically(this, getUpdatePeriod(), updateWeatherReports, null);
    }
  }
  
  /**
   * Spy support.
   */
  public void spy(SpyWriter out) throws Exception
  {
    super.spy(out);

    out.startProps();
    out.trTitle("Weather", 2);
    out.prop("queueSize", queue.size());
    out.endProps();
  }

  /**
   * Used by the client to get a station's BWeatherReports
   * @param station the name of the station to look into
   * @param cx the context passed in remotely
   * @return a BVector of BComponents, one for each BWeatherReport
   */
  public BVector getReports(Object station, Context cx)
  {
    try
    {
      // Throws NullPointerException if station is null; the catch below turns that into an empty
      // result.
      String stationName = station.toString();
      
      BNiagaraNetwork mgr = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
      BNiagaraStation stationObj = (BNiagaraStation)mgr.getStation(stationName); 

      if (stationObj == null)
      {
          throw new Exception("Station not found in Niagara Network: " + station);
      }
      // Attempt to access station
      else
      {
          // Leases the station entry before its connection settings are read.
          stationObj.lease(1);
          
          BIpHost remoteHost = (BIpHost)stationObj.getRemoteHost();

          BFoxSession foxConn;
          
          // Establish a connection if possible
          if ((foxConn = BFoxSession.make(stationObj.getName(), remoteHost, stationObj.getFoxPort(),
            stationObj.getClientConnection().getUseFoxs())) == null)
            throw new RuntimeException("Unable to connect to station " + station);            
          else
          {
            BUsernameAndPassword cred = new BUsernameAndPassword(stationObj.getClientConnection().getUsername(),
              stationObj.getClientConnection().getPassword());

            // Apply the station's credentials to the connection
            foxConn.setCredentials(cred);
            // The credentials are set both on the session and on its underlying connection.
            foxConn.getConnection().setUsername(cred.getUsername());
            foxConn.getConnection().setPassword(cred.getPassword());
              
            if (foxConn != null)
            {
              try
              {
                // Engage and disengage use the same key, so the finally block releases exactly
                // this engagement.
                foxConn.engageNoRetry(getType().toString() +
                  "_getReports");
                
                // Vector to be returned
                BVector vToReturn = new BVector();

                // Setup the query
                BOrd query = BOrd.make(
                  "station:|slot:/|bql:select displayName, slotPath from weather:WeatherReport");
                
                // Column 0 is the display name and column 1 the slot path, matching the order in
                // the BQL select.
                BITable table = (BITable)query.resolve(foxConn).get();

                ColumnList cols = table.getColumns();

                //to return a BWeatherReport
                //need a display name,
                //and an ord to go with it
                for (int i=0;i<table.size();i++)
                {
                  BComponent bc= new BComponent();
                  //the name of the BWeatherReport
                  bc.add("name",(BString)table.get(i,cols.get(0)));
                  //the BWeatherReport Ord
                  bc.add("ord",BOrd.make(table.get(i,(cols.get(1))).toString()));
                  // A null name lets the vector assign the slot name.
                  vToReturn.add(null,bc);
                }
  
                // Send the reports back to the client
                return vToReturn;
              }
              finally
              {
                if (foxConn != null )
                  foxConn.disengage(getType().toString() + "_getReports");
              }
            }
          }        
        
      }
    }
    catch (Exception e) 
    {
      // Any failure, including an unknown station, only prints a stack trace and gives an empty
      // vector, never an exception.
      e.printStackTrace();
    }
    
    return new BVector();
    
  }

  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public static final Property updatePeriod = newProperty(0, BRelTime.makeHours(1), BFacets.make("min", BRelTime.makeMinutes(15)));
  public static final Property airQualityApiKey = newProperty(0, "YOUR-AIR-QUALITY-API-KEY", null);

  public static final Action updateWeatherReports = newAction(16, null);

////////////////////////////////////////////////////////////////
// Class Cache
////////////////////////////////////////////////////////////////

  static Class weatherServiceClass; // cache
  static Class folderClass;         // cache
  static Class weatherReportClass;  // cache

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Log log = Log.getLog("weather");

  /**
   * A coalescing queue, so invocations that compare equal can merge while pending.
   */
  private CoalesceQueue queue = new CoalesceQueue();
  private Worker worker;
  private Clock.Ticket updateTicket;
  
////////////////////////////////////////////////////////////////
// Static Initialization
////////////////////////////////////////////////////////////////
  
  /**
   * Load a class by name, taking the component type when
   * the name denotes an array and keepArray is false.
   */
  static Class classFor(String name, boolean keepArray)
  {
    try
    {
      Class c = Class.forName(name);
      if (!keepArray) c = c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  static {
    if(weatherServiceClass == null) {
      weatherServiceClass = classFor("[Ljavax.baja.weather.BWeatherService;", false);
    }
    TYPE = Sys.loadType(weatherServiceClass);
  }
  private static final BIcon icon = BIcon.make("module://weather/icons/weather.png");

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE;

}
