/*
 * Workbench manager that shows a table of advisory components found up to three levels below the
 * viewed component, with columns for summary, state, urgency, severity, certainty, effective and
 * expires. The constructor builds the column objects first, because the model's makeColumns()
 * reads cols and would otherwise get null. The model offers no new types and the controller no
 * commands, so the view only displays advisories. Double-clicking a row opens a
 * BAdvisoryDetailsDialog owned by this manager.
 */
package com.tridium.weather.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.status.BStatus;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.util.Lexicon;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.advisory.BAdvisory;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * This class displays a Manager for viewing Advisory components.
 */
public class BAdvisoryManager
  extends BAbstractManager
{
// class BAdvisoryManager


///////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////

  public BAdvisoryManager()
  {
    initColumns();
  }
  
///////////////////////////////////////////////////////////////
// BAbstractManager.Model
///////////////////////////////////////////////////////////////

  protected void init()
  {
    super.init();
    // Index 5 is colEffective, counting colSummary as 0, so the table starts ordered by effective
    // time; mix-in columns are appended after, so the index holds.
    getModel().getTable().sortByColumn(5, false);
  }

  protected MgrModel makeModel()
  {
    return new Model(this);
  }

  class Model
    extends MgrModel
  {
    Model(BAdvisoryManager owner)
    {
      super(owner);
    } 

    protected String makeTableTitle()
    {
      return BAdvisoryManager.TYPE.getDisplayName(null);
    }    
    
    protected MgrColumn[] makeColumns()
    {
      // Mix-in columns for BWeatherReport are appended after the fixed advisory columns.
      return appendMixInColumns(cols, BWeatherReport.TYPE);
    }
    
    public int getSubscribeDepth()
    {
      // Components are subscribed three levels deep so nested advisories are found and kept live.
      return 3;
    }

    public Type[] getIncludeTypes()
    {
      // Only BAdvisory components become rows.
      return new Type[] { BAdvisory.TYPE };
    }
    
    public MgrTypeInfo[] getNewTypes()
    {
      // An empty array means the manager offers nothing to create.
      return new MgrTypeInfo[0];
    }

    protected BMgrTable makeTable()
    {
      BMgrTable table = new BMgrTable(this);
      table.setCellRenderer(
        new BMgrTable.CellRenderer(table)
        {


          public final BBrush getForeground(TableCellRenderer.Cell cell)
          {
            return Theme.table().getTextBrush();
          }

          public final BBrush getBackground(TableCellRenderer.Cell cell)
          {
            // Every cell gets the background color of the ok status, whatever the advisory's own
            // status; a null color gives a null brush.
            BStatus bstatus = (BStatus)BStatus.ok;
            BColor color = (BColor)bstatus.getBackgroundColor(null);
            return color != null ? (BBrush)color.toBrush() : null;
          }
        }
      );
    return table;
  }
}

///////////////////////////////////////////////////////////////
// BAbstractManager.Controller
///////////////////////////////////////////////////////////////

  protected MgrController makeController()
  {
    return new Controller(this);
  }

  class Controller 
    extends MgrController
  {
    public Controller(BAbstractManager manager)
    {
      super(manager);
    }

    protected MgrController.IMgrCommand[] makeCommands()
    {
      // No toolbar or menu commands are offered.
      return new MgrController.IMgrCommand[0];
    }

    public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
    {
      // The dialog shows the first selected component rather than the clicked row and column,
      // relying on the double-click having selected that row.
      BAdvisoryDetailsDialog dlg = new BAdvisoryDetailsDialog(
        BAdvisoryManager.this,
        (BAdvisory)getSelectedComponents()[0]
      );
      
      // Centering on the owner before opening places the dialog over the manager.
      dlg.setBoundsCenteredOnOwner();
      dlg.open();
    }
  }

///////////////////////////////////////////////////////////////
// Columns
///////////////////////////////////////////////////////////////  

  private final void initColumns()
  {
    // The summary column takes BAdvisory's type display name as its header instead of the
    // property's own name.
    colSummary = new MgrColumn.Prop(BAdvisory.TYPE.getDisplayName(null),
                                    BAdvisory.weatherSummary, 
                                    4);

    colState     = new MgrColumn.Prop(BAdvisory.state, 4);
    colUrgency   = new MgrColumn.Prop(BAdvisory.urgency, 4);
    colSeverity  = new MgrColumn.Prop(BAdvisory.severity, 4);
    colCertainty = new MgrColumn.Prop(BAdvisory.certainty, 4);
    colEffective = new MgrColumn.Prop(BAdvisory.effective, 4);
    colExpires   = new MgrColumn.Prop(BAdvisory.expires, 4);

    // Order here sets column order and the indexes used by sortByColumn.
    cols = new MgrColumn[] 
      {
        colSummary,
        colState,
        colUrgency,
        colSeverity,
        colCertainty,
        colEffective,
        colExpires,
      };
  }

  class SunriseColumn
      extends MgrColumn.Prop
  {
    public SunriseColumn()
    {
      // Header text comes from the weather lexicon key sunrise.sunset; the cell value is the
      // report's current conditions.
      super(lex.getText("sunrise.sunset"), 
            BWeatherReport.current, 
            4);
    }

    public String toDisplayString(Object rowObj, Object cellVal, Context cx)
    {
      BCurrentConditions days = (BCurrentConditions)cellVal;
      // Shows sunrise and sunset joined by a slash, for example "6:10/19:45".
      return days.getSunrise() + "/" + days.getSunset();
    }

    // Need this override so the values can be sorted properly
    public Object toSortKey(Object rowObj)
    {
      // Rows are sorted by sunrise alone, so two rows with the same sunrise tie whatever their
      // sunset.
      return ((BCurrentConditions)super.toSortKey(rowObj)).getSunrise();
    }
  }  

  class ForecastColumn 
      extends MgrColumn.Prop
  {
    public ForecastColumn(String colName, int forecastNumber)
    {
      super(colName, 
            BWeatherReport.current, 
            4);

      resetIndex();
      myIndex = forecastNumber;
    }

    public String toDisplayString(Object rowObj, Object cellVal, Context cx)
    {
      // Forecasts come from the weather report that is the parent of the current conditions in the
      // cell.
      BWeatherReport wReport = (BWeatherReport)((BCurrentConditions)cellVal).getParent();
      BForecast[] forecasts = wReport.getForecast();
      // An index past the end shows "-": with forecastNumber 2 and only two forecasts (indexes 0
      // and 1), the cell reads "-".
      if (myIndex < forecasts.length)
      {
        return forecasts[myIndex].toString(cx);
      }
      else
      {
        return "-";
      }
    }

    // Need this override so the values can be sorted properly
    public Object toSortKey(Object rowObj)
    {
      BWeatherReport wReport = 
        (BWeatherReport)((BCurrentConditions)super.toSortKey(rowObj)).getParent();
      BForecast[] forecasts = wReport.getForecast();
      if (myIndex < forecasts.length)
      {
        // The forecast object itself is the sort key, and a missing forecast gives null.
        return forecasts[myIndex];
      }
      else
      {
        return null;
      }
    }
    
    private final void resetIndex()
    {
      myIndex = 0;
    }
  
    /**
     * Picks which of the report's forecasts this column shows, counting from 0.
     */
    int myIndex;
  }
  
  MgrColumn colSummary;
  MgrColumn colState;
  MgrColumn colUrgency;
  MgrColumn colSeverity;
  MgrColumn colCertainty;
  MgrColumn colEffective;
  MgrColumn colExpires;
  
  /**
   * Built by initColumns() and read by the model's makeColumns().
   */
  protected MgrColumn[] cols;  

///////////////////////////////////////////////////////////////
// class Type information
///////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAdvisoryManager.class);

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  static Lexicon lex = Lexicon.make("weather");
//end class BAdvisoryManager
}
