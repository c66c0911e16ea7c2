/*
 * Web manager view that lists weather reports in a table and lets users create, edit and delete
 * them. Its model accepts only BWeatherReport rows and offers every concrete weather provider type
 * for creation. A new report is built around a new instance of the chosen provider. Forecast and
 * sunrise/sunset columns are bound to the report's current-conditions property, and each derives
 * its text from that value.
 */
package com.tridium.weather.hx;

import com.tridium.weather.ui.BWeatherManager;

import javax.baja.hx.mgr.BHxAbstractManager;
import javax.baja.hx.mgr.HxMgrColumn;
import javax.baja.hx.mgr.HxMgrCommand;
import javax.baja.hx.mgr.HxMgrModel;
import javax.baja.hx.mgr.MgrOp;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherProvider;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.advisory.BAdvisory;
import javax.baja.weather.advisory.BAdvisoryContainer;

public final class BHxWeatherManager
    extends BHxAbstractManager
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public static final BHxWeatherManager INSTANCE = new BHxWeatherManager();

  /**
   * Singleton constructor.
   */
  protected BHxWeatherManager()
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType( BHxWeatherManager.class );

  @Override
  protected final HxMgrModel makeModel()
  {
    return new Model();
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  private static class Model
      extends HxMgrModel
  {
    @Override
    public String getTableTitle()
    {
      // Reuses the display name of the workbench BWeatherManager type as the table title.
      return BWeatherManager.TYPE.getDisplayName( null );
    }

    @Override
    public Type[] getIncludeTypes()
    {
      return new Type[]{ BWeatherReport.TYPE };
    }

    @Override
    public Type[] getNewTypes()
    {
      // Collects every concrete subtype of BWeatherProvider in the registry and resolves each to a
      // Type. These are the choices offered when creating a row.
      TypeInfo[] types = Sys.getRegistry().getConcreteTypes( BWeatherProvider.TYPE.getTypeInfo() );
      Type[] t = new Type[types.length];
      for( int i = 0; i < t.length; ++i )
      {
        t[i] = ( types[i].getTypeSpec().getResolvedType() );
      }
      return t;
    }

    @Override
    public BComponent newInstance( Type type )
        throws Exception
    {
      // The chosen type is a provider, not a report, so a new report is created to wrap an
      // instance of it.
      BWeatherReport wr = new BWeatherReport();
      wr.setProvider( (BWeatherProvider)type.getInstance() );
      return wr;
    }

    @Override
    protected HxMgrColumn[] makeColumns()
    {
      MgrOp mgrOp = getMgrOp();
      // Supplies the localized labels today, tomorrow, advisory and sunrise.sunset used by the
      // columns below.
      Lexicon lexicon = Lexicon.make( "weather", getMgrOp() );

      WeatherName name = new WeatherName();
      CurrentColumn current = new CurrentColumn( mgrOp );
      ForecastColumn forecast0 = new ForecastColumn( lexicon.getText( "today" ), 0 );
      ForecastColumn forecast1 = new ForecastColumn( lexicon.getText( "tomorrow" ), 1 );
      AdvisoryColumn advisories = new AdvisoryColumn( lexicon );
      SunriseColumn sunriseSunset = new SunriseColumn( lexicon );
      HxMgrColumn.Prop provider = new HxMgrColumn.Prop( BWeatherReport.provider, 3 );

      return new HxMgrColumn[]{
          name,
          current,
          forecast0,
          forecast1,
          advisories,
          sunriseSunset,
          provider
      };
    }

    @Override
    protected HxMgrCommand[] makeCommands()
    {
      // Every model returns the same static array of New, Edit and Delete commands.
      return cmds;
    }
  }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  private static HxMgrCommand[] cmds =
      new HxMgrCommand[]
          {
              new HxMgrCommand.New(),
              new HxMgrCommand.Edit(),
              new HxMgrCommand.Delete()
          };

////////////////////////////////////////////////////////////////
// Column
////////////////////////////////////////////////////////////////

  private static class WeatherName
      extends HxMgrColumn.Name
  {
    @Override
    public String getHyperlink( Object row, Object value, Context cx )
    {
      // Links each row's name to that component's nav ord.
      return ((BComponent)row).getNavOrd().toString();
    }
  }

  private static class CurrentColumn
      extends HxMgrColumn.Prop
  {
    public CurrentColumn( Context cx )
    {
      super( BWeatherReport.current.getDefaultDisplayName( cx), BWeatherReport.current, 0 );
    }
  }

  private static class ForecastColumn
      extends HxMgrColumn.Prop
  {
    public ForecastColumn( String displayName, int index )
    {
      // The column binds the current conditions and reaches the forecasts through that value's
      // parent report. initDefaults sets myIndex to 0, and the next line overwrites it.
      super( displayName, BWeatherReport.current, 0 );
      initDefaults();
      myIndex = index;
    }

    private final void initDefaults()
    {
      myIndex = 0;
    }

    @Override
    public String toDisplayString( Object row, Object value, Context cx )
    {
      BCurrentConditions currentConditions = (BCurrentConditions)value;
      BForecast[] forecast = ((BWeatherReport)currentConditions.getParent()).getForecast();
      // An index past the end shows "-". For example, a report with one forecast shows "-" in the
      // tomorrow column.
      if( myIndex < forecast.length )
      {
        return forecast[myIndex].toString( cx );
      }
      else
      {
        return "-";
      }
    }

    int myIndex;
  }

  private static class AdvisoryColumn
      extends HxMgrColumn
  {
    public AdvisoryColumn( Lexicon lex )
    {
      super( lex.getText( "advisory" ) );
    }

    @Override
    public String toDisplayString( Object row, Object value, Context cx )
    {
      // A null value, produced by get when there are no advisories, shows the localized
      // advisory.none text for the viewer's context.
      if( value != null )
      {
        return ((BAdvisory)value).getWeatherSummary().getValue();
      }
      else
      {
        return Lexicon.make( "weather", cx ).getText( "advisory.none" );
      }
    }

    @Override
    public Object get( Object row )
    {
      // Only the first advisory child is shown, even when the container holds several.
      BAdvisoryContainer container = ((BWeatherReport)row).getCurrent().getAdvisories();
      BAdvisory[] advisories = (BAdvisory[])container.getChildren( BAdvisory.class );
      if( advisories.length > 0 )
      {
        return advisories[0];
      }
      else
      {
        return null;
      }
    }
  }

  private static class SunriseColumn
      extends HxMgrColumn.Prop
  {
    public SunriseColumn( Lexicon lex )
    {
      super( lex.getText( "sunrise.sunset" ), BWeatherReport.current, 0 );
    }

    @Override
    public String toDisplayString( Object row, Object value, Context cx )
    {
      BCurrentConditions currentConditions = (BCurrentConditions)value;
      // Joins the sunrise and sunset string forms with "/".
      return "" + currentConditions.getSunrise() + "/" + currentConditions.getSunset();
    }
  }

}
