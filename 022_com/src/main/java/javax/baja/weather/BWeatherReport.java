package javax.baja.weather;

import com.tridium.weather.nws.BNwsWeatherProvider;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * Container for a weather provider and the resulting weather
 * forecast information for a specific location.
 */
public class BWeatherReport 
  extends BComponent
  implements BIStatus
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
  /**
   * Status of the report
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  
  /**
   * Provider
   */
  public BWeatherProvider getProvider() { return (BWeatherProvider)get(provider); }
  public void setProvider(BWeatherProvider v) { set(provider, v, null); }
  
  /**
   * Current Conditions
   */
  public BCurrentConditions getCurrent() { return (BCurrentConditions)get(current); }
  public void setCurrent(BCurrentConditions v) { set(current, v, null); }
  
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  
  /**
   * Update the current weather report.
   **/
  public void updateWeatherReport() {
    invoke(updateWeatherReport, null, null);
  }
  
  public Type getType() { return TYPE; }

  /**
   * Every start posts an update; post drops it unless the component is running.
   */
  public void started() {
    updateWeatherReport();
  }

////////////////////////////////////////////////////////////////
// Forecast
////////////////////////////////////////////////////////////////
  
  /**
   * Get the forecast kid's array.
   */
  public BForecast[] getForecast()
  {
    // The element class is resolved lazily on first use and cached in a static field.
    if (forecastClass == null) forecastClass = classFor("[Ljavax.baja.weather.BForecast;", false);
    return (BForecast[])getChildren(forecastClass);
  }

  /**
   * Set the forecast kid's array.
   */
  public void setForecast(BForecast[] v)
  {
    // Children are matched to the array by name: element i always maps to the "day" + i child.
    // Existing children beyond v.length are left untouched.
    for (int i = 0; i < v.length; i++)
    {
      String name = "day" + i;
      BForecast forecast = (BForecast)get(name);
      if (forecast != null)
      {
        // kid already exists, copy slot values into it
        for(SlotCursor c = forecast.getProperties(); c.next(); )
        {
          Property p = c.property();
          // Existing forecast components are kept and their property values are overwritten with
          // copies, so links and references to them survive the update. The caller's array
          // elements are not attached in this case.
          forecast.set(p, v[i].get(p).newCopy(true));
        }
      }
      else
      {
        // kid didn't exist, just add it
        add(name, v[i]);
      }
    }
  }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////
  
  public String getDisplayName(Slot slot, Context cx)
  {
    // if a forecast we use "Today", "Tomorrow", or day name
    if (slot.isProperty() && slot.asProperty().getType().is(BForecast.TYPE))
    {
      // Assumes every BForecast slot is named "day" followed by an integer; any other name throws
      // NumberFormatException.
      int day = Integer.parseInt(slot.getName().substring("day".length()));
      if (day == 0) return lexToday;
      if (day == 1) return lexTomorrow;
      BAbsTime t = BAbsTime.now();
      // Day n is labelled with the weekday n days from now, for example day 3 on a Monday shows
      // Thursday.
      for(int i=0; i<day; ++i) t = t.nextDay();
      return t.getWeekday().toString();
    }
    
    // otherwise return normal display name
    return super.getDisplayName(slot, cx);
  }
  
  /**
   * Handle property changes
   */
  public void changed (Property property, Context cx)
  {
    // Changes while stopped, such as during load, trigger no update and also skip super.changed.
    if (!isRunning()) return;
    
    // A new provider triggers an immediate refetch.
    if (property.equals(provider)) updateWeatherReport();
    super.changed(property, cx);
  }
  
////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////
    
  /**
   * Execute actions asynchronously
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Update requests go onto the service's coalescing queue instead of running inline, so
    // repeated requests for the same report can merge.
    if (action.equals(updateWeatherReport))
    {
      // only support coalesce multiple calls while running
      if (isRunning())
      {
        BWeatherService service = (BWeatherService)Sys.getService(BWeatherService.TYPE);
        service.getQueue().enqueue(new Invocation(this, action, arg, cx));
      }
      // Returns no future, so callers cannot wait on completion.
      return null;
    }
    else
    {
      return super.post(action, arg, cx);
    }
  }

  /**
   * Do the update reading the data.
   */
  public void doUpdateWeatherReport() {
    // need to protect against this happening during de-init/ shutdown
    if (!isRunning()) return;
    
    try
    {
      // check enabled flag
      BWeatherService service = (BWeatherService)Sys.getService(BWeatherService.TYPE);
      if (!service.getEnabled()) return;
      
      // read provider and update
      BWeatherProvider pr = getProvider();
      // Exceptions from the provider are logged below and not rethrown, so one failing report does
      // not stop the queue worker.
      pr.updateReport();
      // Goes after updateReport so that the sun status uses the freshly fetched sunrise and
      // sunset.
      pr.updateSunStatus();
    }
    catch(Exception e)
    {
      BWeatherService.log.error("Unable to update", e);
    }
  }  
  
  
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////
  
  public static final Property status = newProperty(75, BStatus.ok,  null);
  /**
   * A new report defaults to the NWS provider.
   */
  public static final Property provider = newProperty(0, new BNwsWeatherProvider(),  null);
  public static final Property current = newProperty(0, new BCurrentConditions(),  null);
  
  public static final Action updateWeatherReport = newAction(16, null);

////////////////////////////////////////////////////////////////
// Class Cache
////////////////////////////////////////////////////////////////
  
  static Class weatherReportClass; // cache

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  static Class forecastClass;  // cache
  
  static Lexicon lex = Lexicon.make("weather");
  static final String lexToday = lex.getText("today");
  static final String lexTomorrow = lex.getText("tomorrow");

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
    if(weatherReportClass == null) {
      weatherReportClass = classFor("[Ljavax.baja.weather.BWeatherReport;", false);
    }
    TYPE = Sys.loadType(weatherReportClass);
  }
  private static final BIcon icon = BIcon.make("module://weather/icons/weatherReport.png");

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE;
}
