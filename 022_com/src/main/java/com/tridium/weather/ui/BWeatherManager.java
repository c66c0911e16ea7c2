/*
 * Builds a workbench manager table of weather report components. The inner Model admits only
 * BWeatherReport rows and offers one new-type entry for each registered provider type. Its
 * newInstance wraps the chosen provider in a fresh report. The column objects are built once by
 * the constructor through initColumns and stored in cols, which makeColumns extends with the
 * report's mix-in columns. Most custom columns lease the child component they read before
 * returning it, so its values are loaded for display.
 */
package com.tridium.weather.ui;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherProvider;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.advisory.BAdvisory;
import javax.baja.weather.advisory.BAdvisoryContainer;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Manager that configures weather reports.
 */
public class BWeatherManager
  extends BAbstractManager
{
////////////////////////////////////////////////////////////////
// Globals
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BWeatherManager.class);
  static Lexicon lex = Lexicon.make("weather");
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Manager
////////////////////////////////////////////////////////////////

  protected MgrModel makeModel() { return new Model(this); }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  class Model extends MgrModel
  {
    Model(BWeatherManager manager) { super(manager); }

    protected String makeTableTitle() { return TYPE.getDisplayName(null); }

    protected MgrColumn[] makeColumns() { return appendMixInColumns(cols, BWeatherReport.TYPE); }

    /**
     * Subscribing two levels deep reaches the report's children, such as its current conditions
     * and forecasts, and not just the report itself.
     */
    public int getSubscribeDepth() { return 2; }
    
    public Type[] getIncludeTypes() { return new Type[]{ BWeatherReport.TYPE }; }
    
    public MgrTypeInfo[] getNewTypes()
    {
      TypeInfo[] types = Sys.getRegistry().getTypes(BWeatherProvider.TYPE.getTypeInfo());
      Array arr = new Array(MgrTypeInfo.class);
      for(int i = 0; i < types.length; i++)
      {
        Type t = types[i].getTypeSpec().getResolvedType();
        // skip the abstract base provider
        if(t.equals(BWeatherProvider.TYPE))
        {
          continue;
        }
        // Each remaining provider type is instantiated to build its type info, so every registered
        // concrete provider must be creatable here.
        MgrTypeInfo ti = MgrTypeInfo.make((BComponent)t.getInstance());
        arr.add(ti);
      }
      return (MgrTypeInfo[])arr.trim();
    }

    public BComponent newInstance(MgrTypeInfo ti) throws Exception 
    { 
      BWeatherReport report = new BWeatherReport();
      // Whatever type the user picks, the row is always a plain BWeatherReport, and the picked
      // type only decides the provider slot.
      BWeatherProvider provider = (BWeatherProvider)ti.newInstance();
      report.setProvider(provider);
      return report;
    }
  }

////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////
  
  protected MgrColumn[] cols;
  
  MgrColumn colName;
  MgrColumn colCurrent;
  MgrColumn colToday;
  MgrColumn colTomorrow;
  MgrColumn colSunrise;
  MgrColumn colStatus;
  MgrColumn colProvider;
  MgrColumn colAdvisory;

  private final void initColumns()
  {
    colName = new MgrColumn.Name(); 

    colCurrent = new CurrentColumn();
    
    colToday = new ForecastColumn(lex.getText("today"), 0);
    
    colTomorrow = new ForecastColumn(lex.getText("tomorrow"), 1);
    
    colSunrise = new SunriseColumn();
    
    colStatus = new MgrColumn.Prop(BWeatherReport.status, 6);
    
    colProvider = new MgrColumn.Prop(BWeatherReport.provider, 3);
    
    colAdvisory = new AdvisoryColumn();

    // The order of this array is the table's column order, with the advisory column placed between
    // tomorrow's forecast and the sunrise column.
    cols = new MgrColumn[] { colName, colCurrent, colToday, colTomorrow, colAdvisory, colSunrise, colStatus, colProvider };
  }

  public BWeatherManager()
  {
    // Fills cols, which Model.makeColumns reads when it builds the table columns.
    initColumns();
  }
  
////////////////////////////////////////////////////////////////
// Column
////////////////////////////////////////////////////////////////
  
  class CurrentColumn
    extends MgrColumn.Prop
  {
    public CurrentColumn() { super(BWeatherReport.current, 4); }

    public Object get(Object row)
    {
      // prop is the report's current slot, so each cell holds the report's current conditions
      // object.
      BCurrentConditions current = (BCurrentConditions)((BComplex)row).get(prop);
      current.lease();
      return current;
    }
  }
  
  class ForecastColumn
    extends MgrColumn
  {
    int index;
    
    public ForecastColumn(String name, int index)
    {
      super(name, 4);
      // initIndex sets the index to 0 and the next line overwrites it, so the index ends up as the
      // argument: 0 for today, 1 for tomorrow.
      initIndex();
      this.index = index;
    }
    
    public String toDisplayString(Object row, Object cell, Context cx)
    {
      if(cell == null)
      {
        return "-";
      }
      
      return ((BForecast)cell).toString(cx);
    }
    
    public Object get(Object row)
    {
      BWeatherReport wr = (BWeatherReport)row;
      wr.lease();
      
      BForecast[] forecast = wr.getForecast();
      // A report with fewer forecasts than index + 1 yields null. For example, with one forecast
      // and index 1, the cell is null and toDisplayString shows "-".
      if(index < forecast.length)
      {
        BForecast f = wr.getForecast()[index];
        f.lease();
        return f;
      } 
      return null;
    }
    
    private final void initIndex()
    {
      index = 0;
    }
  }  

  class SunriseColumn
    extends MgrColumn.Prop
  {
    public SunriseColumn()
    {
      // Reads the same current-conditions slot as CurrentColumn, but under the sunrise/sunset
      // title, and displays the two times joined by a slash.
      super(lex.getText("sunrise.sunset"), BWeatherReport.current, 4);
    }
    
    public String toDisplayString(Object row, Object cell, Context cx)
    {
      BCurrentConditions c = (BCurrentConditions)cell;
      StringBuffer buf = new StringBuffer();
      buf.append(c.getSunrise());
      buf.append("/");
      buf.append(c.getSunset());
      return buf.toString();
    }
    
    public Object toSortKey(Object row)
    {
      // The parent returns the current conditions object, so rows sort by sunrise alone and the
      // sunset value does not affect the order.
      Object val = super.toSortKey(row);
      return ((BCurrentConditions)val).getSunrise();
    }
  }      
  
  class AdvisoryColumn
    extends MgrColumn
  {
    public AdvisoryColumn()
    {
      super(lex.getText("advisory"));
    }
    
    public String toDisplayString(Object row, Object cell, Context cx)
    {
      if(cell != null)
      {
        return ((BAdvisory)cell).getWeatherSummary().getValue();
      }
      else
      {
        return lex.getText("advisory.none");
      }
    }
    
    public Object get(Object row)
    {
      BWeatherReport wr = (BWeatherReport)row;
      // The advisories are read from the report's current conditions, not from the forecasts.
      BAdvisoryContainer advisories = wr.getCurrent().getAdvisories();
      advisories.lease();
      
      Object[] children = advisories.getChildren(BAdvisory.class);
      // Only the first advisory child is shown. With none, the cell is null and the lexicon's
      // no-advisory text is displayed.
      if(children.length > 0)
      {
        ((BAdvisory)children[0]).lease();
        return children[0];
      }
      else
      {
        return null;
      }
    }
  }
}
