/*
 * Fetches current conditions and a forecast as XML over HTTP for the configured latitude,
 * longitude and key, and copies the values into the parent weather report. updateReport drives the
 * flow. getFeed builds the request path, and its URI overload performs the request and follows
 * 301/302 redirects by calling itself. The parsed elements then pass through setStatusString,
 * setStatusNumeric and setStatusEnum, which set each point's status along with its value. changed
 * starts a new update when a coordinate or the key is edited while the component is running, and
 * the forecast array's component class is looked up once through loadClass and cached in a static
 * field.
 */
package com.valdara.weather;

import java.net.URI;

import javax.baja.naming.BIpHost;
import javax.baja.net.HttpConnection;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.nre.util.Array;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherProvider;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.BWeatherService;
import javax.baja.weather.BWeatherState;
import javax.baja.weather.BWindDirection;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BWundergroundWeatherProvider queries wunderground.com for current weather
 * conditions and a forecast.
 */

public class BWundergroundWeatherProvider extends BWeatherProvider
{


  ///////////////////////////////////////////////////////////////////////////

  public static final Property latitude = newProperty( 8, 37.55,
                                                       BFacets.make( "units", BUnit.getUnit( "degrees angular" ),
                                                                     "precision", BInteger.make( 2 ) )
                                                     );

  /**
   * Like latitude, this carries degree units and two-digit precision facets; both values are
   * appended into the request path, so 37.55 and -77.46 produce "37.55,-77.46".
   */
  public static final Property longitude = newProperty(8, -77.46,
                                                       BFacets.make( "units", BUnit.getUnit( "degrees angular" ),
                                                                     "precision", BInteger.make( 2 ) )
                                                        );
  /**
   * Starts blank and is overwritten with the feed's display name on each successful update, so
   * toString shows an empty pair of parentheses until the first update succeeds.
   */
  public static final Property location = newProperty( 1,
                                                       "", null );
  /**
   * The key is embedded in the request path, and updateReport does nothing while it is empty.
   */
  public static final Property key = newProperty( 0, "", null );


  ///////////////////////////////////////////////////////////////////////////
  //Type
  ///////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BWundergroundWeatherProvider.class);

  ///////////////////////////////////////////////////////////////////////////
  // Accessors
  ///////////////////////////////////////////////////////////////////////////

  public double getLatitude() { return getDouble( latitude ); }
  public void setLatitude( double lat ) { setDouble( latitude, lat, null ); }

  public double getLongitude() { return getDouble( longitude ); }
  public void setLongitude( double lon ) { setDouble( longitude, lon, null ); }

  public String getLocation() { return getString( location ); }
  public void setLocation( String s ) { setString( location, s, null ); }
  
  public String getKey() { return getString( key ); }
  public void setKey( String s ) { setString( key, s, null ); }


  ///////////////////////////////////////////////////////////////////////////
  // BObject
  ///////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /** Return "valdara.com (current location)" */
  public String toString( Context cx )
  {
    // Built from the location property rather than the coordinates, so log lines from updateReport
    // name the place the feed last reported.
    return new StringBuffer( "valdara.com (" ).append( getLocation() ).append( ')' ).toString();
  }

  private static final BIcon icon = BIcon.make( "module://weatherUnderground/icons/wunderground.png" );

  /** Return our icon */
  public BIcon getIcon() { return icon; }


  ///////////////////////////////////////////////////////////////////////////
  // BWeatherProvider
  ///////////////////////////////////////////////////////////////////////////

  /** Update forecast if lat/lng or key has changed */
  public void changed( Property p, Context cx )
  {
    // The superclass is notified before any refresh is started here.
    super.changed( p, cx );

    // Edits made while the component is stopped are only stored; they take effect on the next
    // update run after start.
    if( isRunning() )
    {
      // Location is not watched, so the setLocation call inside updateReport does not trigger
      // another update.
      if( p.equals( longitude ) ||
          p.equals( latitude )  ||
          p.equals( key )
        )
      {
        updateReport();
        // Sun data is refreshed alongside the report because it depends on the same coordinates.
        updateSunStatus();
      }
    }
  }

  
  /** Request the feed for the configured location */
  private final XElem getFeed() throws Exception
  {
    // The query argument is ignored downstream because the URI overload passes only host, port and
    // path to the connection.
    URI uri = new URI( "http",                                                                   //scheme
                       null,                                                                     //authority
                       "api.valdara.com",                                                       //host
                       80,                                                                       //port
                       new StringBuffer( "/api/" ).append(getKey()).append("/forecast/alerts/conditions/lang:EN/q/" ).append( getLatitude() )
                         .append( ',' ).append( getLongitude() ).append( ".xml" ).toString(),      //path
                       "",                                                                       //query
                       null );                                                                   //fragment
    return getFeed( uri );
  }

  /**
   * Load forecast feed.
   */
  private final XElem getFeed( URI uri ) throws Exception
  {
    XElem xml = null;
    HttpConnection conn =
        new HttpConnection( new BIpHost( uri.getHost() ), uri.getPort(), uri.getPath() );
    try
    {
      // The user agent carries the framework name and the vendor version of the baja module.
      conn.setUserAgent( new StringBuffer( "Niagara/" ).append( Sys.getRegistry().getModule( "baja" ).getVendorVersion() ).toString() );
      // 30 seconds converts to 30000 milliseconds of allowed inactivity.
      conn.setTimeout( (int)BRelTime.makeSeconds( 30 ).getMillis() ); //30 sec on inactivity
      conn.connect();
      // A redirect is fetched by a nested call, and its result becomes this call's result, while
      // the finally block still closes this connection.
      if( conn.getStatusCode() == 301 ||
          conn.getStatusCode() == 302 )
      {
        //Redirect
        BWeatherService.log.trace( new StringBuffer( "Redirect to " ).append( conn.getResponseHeader( "Location" ) ).toString() );
        xml = getFeed( new URI( conn.getResponseHeader( "Location" ) ) );
      } else if( conn.getStatusCode()/100 != 2 )
      {
        // the path carries the API key, so only the host goes into the error
        throw new BajaException( new StringBuffer().append( conn.getStatusCode() ).append( ' ' ).append( conn.getStatusMessage() ).toString(),
                                 new Exception( uri.getHost() ) );
      } else
      {
        // The whole body is parsed into an element tree before the connection is closed.
        xml = XParser.make( conn.getInputStream() ).parse();
      }
    } finally
    {
      conn.close();
    }

    return xml;
  }

  /** Update the weather report */
  public void updateReport()
  {
    if(getKey().length() == 0)
    {
      return ;
    }
    // The cast sits outside the try, so a parent that is not a weather report throws out of
    // updateReport instead of being logged.
    BWeatherReport report = (BWeatherReport)getParent();
    try
    {
      XElem xml = getFeed();

      // An error element marks the report as faulted, and the thrown exception sends control to
      // the catch block, which also marks current conditions and forecasts stale.
      if( xml.elem( "error" )!=null )
      {
        report.setStatus( BStatus.fault );
        throw new Exception( new StringBuffer( "Error encountered: " ).append( xml.elem( "error" ).elem( "description" ).text().toString() ).toString() );
      } else
      {
        report.setStatus( BStatus.ok );
      }

      setLocation(xml.elem("current_observation").elem("display_location").elem("full").text().toString());
      
      BCurrentConditions current = report.getCurrent();

      setStatusString( current.getWeatherSummary(), xml.elem( "current_observation" ).elem( "weather" ).text().toString() );
      // The state enum is derived from the summary value just written; if that write failed, the
      // previous summary value is used.
      setStatusEnum( current.getState(), BWeatherState.make( current.getWeatherSummary().getValue() ) );
      setStatusNumeric( current.getTemp(), xml.elem( "current_observation" ).elem( "temp_f" ).text().toString() );
      setStatusNumeric( current.getHeatIndex(), xml.elem( "current_observation" ).elem( "heat_index_f" ).text().toString() );
      setStatusNumeric( current.getDewPoint(), xml.elem( "current_observation" ).elem( "dewpoint_f" ).text().toString() );
      setStatusNumeric( current.getVisibility(), xml.elem( "current_observation" ).elem( "visibility_mi" ).text().toString() );
      setStatusNumeric( current.getPressure(), xml.elem( "current_observation" ).elem( "pressure_in" ).text().toString() );
      setStatusNumeric( current.getWindGust(), xml.elem( "current_observation" ).elem( "wind_gust_mph" ).text().toString() );
      setStatusNumeric(current.getWindChill(), xml.elem("current_observation").elem("windchill_f").text().toString());
      setStatusNumeric(current.getWindChill(), xml.elem("current_observation").elem("windchill_f").text().toString());
      String value = xml.elem("current_observation").elem("relative_humidity").text().toString();
      // Drops the last character, turning "65%" into "65"; an empty value makes substring throw,
      // which ends the whole update in the catch block.
      value = value.substring(0, value.length() - 1);
      setStatusNumeric(current.getHumidity(), value);
      setStatusNumeric(current.getWindSpeed(), xml.elem("current_observation").elem("wind_mph").text().toString());
      // Only the first letter is checked, so "NNE" maps to north and "SW" to south; a value
      // starting with any other letter leaves the previous direction in place.
      switch( xml.elem( "current_observation" ).elem( "wind_dir" ).text().toString().charAt( 0 ) )
      {
        case( 'N' ):
          setStatusEnum( current.getWindDirection(), BWindDirection.north );
          break;
        case( 'S' ):
          setStatusEnum( current.getWindDirection(), BWindDirection.south );
          break;
        case( 'E' ):
          setStatusEnum( current.getWindDirection(), BWindDirection.east );
          break;
        case( 'W' ):
          setStatusEnum( current.getWindDirection(), BWindDirection.west );
          break;
      }

      current.setSun( getLongitude(), getLatitude() );

      XElem[] forecastDays = xml.elem( "forecast" ).elem("simpleforecast").elem("forecastdays").elems( "forecastday" );
      // The cached component class lets trim return a typed BForecast array for the cast below.
      Array forecast = new Array(forecastArrayClass == null ?
                                 forecastArrayClass = loadClass("[Ljavax.baja.weather.BForecast;", false) :
                                 forecastArrayClass );

      // A fresh BForecast is built for each forecastday element, and the resulting array replaces
      // the report's forecast as a whole.
      for( int i=0; i<forecastDays.length; i++ )
      {
        BForecast fcast = new BForecast();
        setStatusNumeric( fcast.getHigh(), forecastDays[ i ].elem( "high" ).elem("fahrenheit").text().toString() );
        setStatusNumeric( fcast.getLow(), forecastDays[ i ].elem( "low" ).elem("fahrenheit").text().toString() );
        setStatusString( fcast.getWeatherSummary(), forecastDays[ i ].elem( "conditions" ).text().toString() );
        setStatusEnum( fcast.getState(), BWeatherState.make( fcast.getWeatherSummary().getValue() ) );
        setStatusNumeric( fcast.getPrecipChance(), forecastDays[ i ].elem( "pop" ).text().toString() );
        try
        {
          // The month ordinal is one less than the feed's month, so a month of 3 gives ordinal 2
          // with year and day passed as given.
          fcast.setDate( BAbsTime.make( Integer.parseInt( forecastDays[ i ].elem( "date" ).elem("year").text().toString() ),
                                        BMonth.make( Integer.parseInt( forecastDays[ i ].elem( "date" ).elem("month").text().toString() )-1 ),
                                        Integer.parseInt( forecastDays[ i ].elem( "date" ).elem("day").text().toString() ) ) );
        } catch( NumberFormatException e )
        {
          // An unparseable date field yields a null time instead of aborting the update.
          fcast.setDate( BAbsTime.NULL );
        }
        fcast.setLastUpdate( BAbsTime.now() );
        // Sun data is computed from the date just set, including the null time when parsing
        // failed.
        fcast.setSun( fcast.getDate(), getLatitude(), getLongitude() );
        forecast.add( fcast );
      }

      report.setForecast( (BForecast[])forecast.trim() );

      if( BWeatherService.log.isTraceOn() ) BWeatherService.log.trace( new StringBuffer( "Updated weather for " ).append( toString() ).toString() );
      // These timestamps and ok statuses are reached only after every field and the forecast have
      // been written.
      current.setLastUpdate( BAbsTime.now() );
      report.getCurrent().setStatus( BStatus.ok );
      BForecast[] forecasts = (BForecast[])report.getChildren( forecastArrayClass == null ?
                                                               forecastArrayClass = loadClass("[Ljavax.baja.weather.BForecast;", false) :
                                                               forecastArrayClass );
      for( int i=0; i<forecasts.length; i++ )
      {
        forecasts[ i ].setStatus( BStatus.ok );
      }
    } catch( Exception e )
    {
      // Values written before the failure remain in place but are marked stale along with every
      // forecast child, and the error is logged with the location name.
      report.getCurrent().setStatus( BStatus.stale );
      BForecast[] forecasts =
        (BForecast[])report.getChildren( forecastArrayClass == null ?
                                         forecastArrayClass = loadClass("[Ljavax.baja.weather.BForecast;", false) :
                                         forecastArrayClass );
      for( int i=0; i<forecasts.length; i++ )
      {
        forecasts[ i ].setStatus( BStatus.stale );
      }
      BWeatherService.log.error( new StringBuffer( "Updating weather failed for " ).append( toString() ).toString(), e );
    }
  }

  private final void setStatusString( BStatusString bss, String val ) throws Exception
  {
    try
    {
      // A null value only changes the status, so the previous value stays in the point.
      if( val != null )
      {
        bss.setStatus( BStatus.ok );
        bss.setValue( val );
      } else
      {
        bss.setStatus( 64 );
      }
    } catch( Exception e )
    {
      bss.setStatus( 64 );
    }
  }

  private final void setStatusNumeric( BStatusNumeric bsn, String val ) throws Exception
  {
    try
    {
      // Values of "NA" or starting with "-999" (such as "-9999") are treated as missing, while
      // "72.5" becomes 72.5 with ok status.
      if( val != null &&
          !val.equals( "NA" ) &&
          !val.startsWith( "-999" )
        )
      {
        bsn.setStatus( BStatus.ok );
        // Status is set to ok before parsing, so a non-numeric string that throws here has its
        // status replaced in the catch below.
        bsn.setValue( Double.parseDouble(val) );
      } else
      {
        bsn.setStatus( 64 );
      }
    } catch( Exception e )
    {
      bsn.setStatus( 64 );
    }
  }

  private final void setStatusEnum( BStatusEnum bss, BEnum val ) throws Exception
  {
    try
    {
      // Mirrors setStatusString: a null enum changes only the status and keeps the old value.
      if( val != null )
      {
        bss.setStatus( BStatus.ok );
        bss.setValue( val );
      } else
      {
        bss.setStatus( 64 );
      }
    } catch( Exception e )
    {
      bss.setStatus( 64 );
    }
  }

  // Class loading
  static Class forecastArrayClass;

  /**
   * With literal false, the named class is replaced by its component type, so the array name
   * "[Ljavax.baja.weather.BForecast;" yields the BForecast class.
   */
  static Class loadClass(String className, boolean literal)   {
    try
    {
      Class c = Class.forName(className);

      if (!literal) c = c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException x)
    {
      String s = x.getMessage();
      // A missing class is rethrown as an error carrying the original message, which callers do
      // not catch.
      throw new NoClassDefFoundError(s);
    }
  }


}
