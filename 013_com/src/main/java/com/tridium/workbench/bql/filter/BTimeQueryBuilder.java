package com.tridium.workbench.bql.filter;

import com.tridium.workbench.filter.BWbFilter;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * A widget capable of building a time query.  The query is fairly static,
 * so most of the widget consists of a choice of select statements, and
 * logic to base time off of that.
 *
 */
public class BTimeQueryBuilder 
  extends BFlowPane
{


  /**
   * bqlEnabled specifies whether this filter is capable of producing
   * BQL.
   *
   */
  public boolean getBqlEnabled() { return getBoolean(bqlEnabled); }
  public void setBqlEnabled(boolean v) { setBoolean(bqlEnabled, v, null); }
  
  
  /**
   * reflects a change in the state of the widget.
   */
  public void updateState() { invoke(updateState, null, null); }
  public void doUpdateState()
  {
    // The range choice is shown only when BQL is enabled.
    boolean shouldShowTypeBox = getBqlEnabled();
    RangeType timeType = (RangeType)typeChoice.getSelectedItem();

    typeChoice.setVisible(shouldShowTypeBox);
    boolean willShowEditors = (timeType.getId() == ABSOLUTE_RANGE);
    // The start and end editors show for an absolute range, and always when BQL is off, since
    // absolute is then the only mode.
    timeEditors.setVisible(willShowEditors || !shouldShowTypeBox);

    relayout();
  }



  public boolean requiresBql()
  {
    RangeType type = (RangeType)typeChoice.getSelectedItem();
    // Any relative range can only be expressed as BQL.
    return (type.getId() != ABSOLUTE_RANGE);
  }

  /**
   * Generate BQL to reflect the state of the widget.
   *
   */
  public String getBqlQualifier(String qual)
  {
    String restriction;
    RangeType type = (RangeType)typeChoice.getSelectedItem();
    
    // If this widget supports bql and the selected item is not an absolute range
    if (getBqlEnabled() && (type == null || type.getId() != ABSOLUTE_RANGE))
    {
      // A relative range becomes "qual in <BqlTime expression>"; with no selection the result is
      // null.
      if (type != null)
        restriction = qual + " in " + type.toBql();
      else
        restriction = null;
    }
    else
    {
      try
      {
        BAbsTime start = (BAbsTime)startEditor.saveValue(null);
        BAbsTime end = (BAbsTime)endEditor.saveValue(null);
        
        StringBuffer restr = new StringBuffer (64);
        
        // If the editor contain valid time information between which 
        // we should filter
        if (start != null)
        {
          restr.append(qual + " >= AbsTime '"+(start.encodeToString())+"'");
        }
        if (end != null)
        {
          // With only one bound the result has no "and"; with neither bound it is an empty string.
          if (start != null) restr.append(" and ");
          restr.append(qual + " <= AbsTime '"+(end.encodeToString())+"'");
        }
        
        restriction = restr.toString();
      }
      catch (Exception ex)
      {
        // An editor that cannot save gives a null restriction instead of an exception.
        ex.printStackTrace();
        restriction =  null;
      }
    }
   
    return restriction;
  }
  
  /**
   * If the builder is in the mode to provide an absolute range, it 
   * returns the selected begin time.
   *
   */
  public BAbsTime getStartTime()
  {
    RangeType type = (RangeType)typeChoice.getSelectedItem();
    // Returns null for relative ranges, since only the absolute mode has concrete times.
    if (type.getId() != ABSOLUTE_RANGE) return null;

    try
    {
      return (BAbsTime)startEditor.saveValue(null);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * If the builder is in the mode to provide an absolute range, it 
   * returns the selected end time.
   *
   */
  public BAbsTime getEndTime()
  {
    RangeType type = (RangeType)typeChoice.getSelectedItem();
    if (type.getId() != ABSOLUTE_RANGE) return null;

    try
    {
      return (BAbsTime)endEditor.saveValue(null);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Sets the begin time fillin for the times
   * editor.
   *
   */
  public void setStartTime(BAbsTime value)
  {
    // truncate seconds
    if (value.getSecond() != 0 || value.getMillisecond() != 0)
    {
      // Drops seconds and milliseconds to match the editors, which hide them; for example
      // 10:15:42.500 becomes 10:15:00.000.
      value = BAbsTime.make(value.getYear(), value.getMonth(), value.getDay(), value.getHour(), value.getMinute());
    }
    try
    {
      // A value the editor rejects is ignored and the old value stays.
      startEditor.loadValue(value, timeFacets);
      
    }
    catch (Exception ex)
    {

    }
  }

  /**
   * Sets the end time fillin for the times
   * editor.
   *
   */
  public void setEndTime(BAbsTime value)
  {
    // truncate seconds
    if (value.getSecond() != 0 || value.getMillisecond() != 0)
    {
      value = BAbsTime.make(value.getYear(), value.getMonth(), value.getDay(), value.getHour(), value.getMinute());
    }
    try
    {
      endEditor.loadValue(value, timeFacets);
    }
    catch (Exception ex)
    {

    }
  }

  /**
   * Fill the choice with the appropriate items based on the
   * support of bqlEnabled.
   *
   */
  private void updateOptions()
  {
    boolean shouldBql = getBqlEnabled();
    Lexicon lex = Lexicon.make("bql");
    BList list = typeChoice.getList();
    // Rebuilds the list each time, so item positions equal the id constants and setSelectedIndex
    // can use them.
    list.removeAllItems();
    list.addItem(new RangeType(ABSOLUTE_RANGE, lex.getText("timeRange.absoluteRange"), null));
    if (shouldBql)
    {
      list.addItem(new RangeType(TODAY, lex.getText("timeRange.today"), "BqlTime.today"));
      list.addItem(new RangeType(YESTERDAY, lex.getText("timeRange.yesterday"), "BqlTime.yesterday"));
    }
    if (shouldBql)
    {
      list.addItem(new RangeType(LAST_WEEK, lex.getText("timeRange.lastWeek"), "BqlTime.lastWeek"));
      list.addItem(new RangeType(LAST_7_DAYS, lex.getText("timeRange.last7Days"), "BqlTime.last7Days"));
      list.addItem(new RangeType(LAST_MONTH, lex.getText("timeRange.lastMonth"), "BqlTime.lastMonth"));
      list.addItem(new RangeType(LAST_YEAR, lex.getText("timeRange.lastYear"), "BqlTime.lastYear"));
      list.addItem(new RangeType(MONTH_TO_DATE, lex.getText("timeRange.monthToDate"), "BqlTime.monthToDate"));
      list.addItem(new RangeType(YEAR_TO_DATE, lex.getText("timeRange.yearToDate"), "BqlTime.yearToDate"));
    }
    if (shouldBql)
    {
      // With BQL the default is Today; without it Absolute is the only item.
      list.setSelectedIndex(TODAY);
    }
    else
    {
      list.setSelectedIndex(ABSOLUTE_RANGE);
    }
    updateState();
  }

  public void computePreferredSize()
  {
    boolean bql_enabled = getBqlEnabled();

    // Fewer than two items means the list was built with BQL off, so it is rebuilt before sizing.
    if (bql_enabled && typeChoice.getList().getItemCount() < 2)
    {
      updateOptions();
    }
    
    timeEditors.computePreferredSize();
    double pref_w = timeEditors.getPreferredWidth();
    if (bql_enabled)
    {
      typeChoice.computePreferredSize();
      // Adds the choice width plus the 6 pixel gap passed to the constructor.
      pref_w += typeChoice.getPreferredWidth() + 6;  // 6 is hgap
    }
    
    double pref_h = timeEditors.getPreferredHeight();
    if (bql_enabled)
    {
      pref_h = Math.max(pref_h, typeChoice.getPreferredHeight());  
    }
    setPreferredSize(pref_w, pref_h);
  }

  public void doLayout(BWidget[] kids)
  {
    boolean show_drop = getBqlEnabled(); 

    if (show_drop && typeChoice.getList().getItemCount() < 2)
    {
      updateOptions();
    }

    super.doLayout(kids);
  }


  public void changed(Property property, Context cx)
  {
    super.changed(property, cx);
    if (property == bqlEnabled)
    {
      // Toggling bqlEnabled changes which range items exist.
      updateOptions();
    }
  }

  public Type getType()
  {
    return TYPE;
  }
  public BTimeQueryBuilder()
  {
    super(BHalign.left, 6, 4);

    add("typeChoice", typeChoice);

    Lexicon lex = Lexicon.make("bql");

    timeEditors = new BFlowPane(BHalign.left, 4, 4);
    timeFacets = BFacets.make("showMilliseconds", BBoolean.FALSE);
    timeFacets = BFacets.make(timeFacets, "showSeconds", BBoolean.FALSE);
    timeFacets = BFacets.make(timeFacets, "showTimeZone", BBoolean.FALSE);

    // generate defaults (now)
    BAbsTime now = BAbsTime.now();
    // Rounds now down to the minute so defaults match the editors, which hide seconds.
    now = BAbsTime.make(now.getYear(), now.getMonth(), now.getDay(), now.getHour(), now.getMinute());
    
    timeEditors.add("startLabel", new BLabel(lex.getText("dynamicTimeRangeFE.startTime")));
    startEditor = new BWbFilter(BWbFieldEditor.makeFor(now));
 
    // A null default lets an empty editor give null, so getBqlQualifier can leave out that bound.
    startEditor.setDefault(null);
    
    try
    {
      startEditor.loadValue(now, timeFacets);
    }
    catch (Exception ex)
    {
    }
    
    timeEditors.add("startEd", startEditor);
    timeEditors.add("endLabel", new BLabel(lex.getText("dynamicTimeRangeFE.endTime")));
    endEditor = new BWbFilter(BWbFieldEditor.makeFor(now));

    endEditor.setDefault(null);

    try
    {
      endEditor.loadValue(now, timeFacets);
    }
    catch (Exception ex)
    {
    }

    timeEditors.add("endEd", endEditor);

    add("timeEditors", timeEditors);
    timeEditors.setVisible(true);

    // Picking a range updates editor visibility.
    add("typeChange", new BLink(typeChoice, BListDropDown.listActionPerformed, updateState));

    updateOptions();
  }

  /**
   * The RangeType item is the entry that will be stuffed into the choice.
   * It is a simplistic item that returns an internal-use id, a display string
   * and the BQL text to use for the filtered query.
   *
   */

  private class RangeType
  {
    public RangeType(int id, String text, String bqlText)
    {
      this.id = id;
      this.displayText = text;
      this.bqlText = bqlText;
    }

    public String toString() { return displayText; }

    public String toBql() { return bqlText; }

    public int getId() { return id; }
    
    int id;
    String displayText;
    String bqlText;
  }


  private BListDropDown typeChoice = new BListDropDown();
  private BWbFilter startEditor;
  private BWbFilter endEditor;
  private BPane timeEditors;
  private BFacets timeFacets;

  // Property Accessors

  public static final Property bqlEnabled = newProperty(0, true, null);

  // Action Accessors

  public static final Action updateState = newAction(0, null);

  // Kind details

  private static final int ABSOLUTE_RANGE = 0;
  private static final int TODAY = 1;
  private static final int YESTERDAY = 2;
  private static final int LAST_WEEK  = 3;
  private static final int LAST_7_DAYS = 4 ;
  private static final int LAST_MONTH = 5;
  private static final int LAST_YEAR = 6;
  private static final int MONTH_TO_DATE = 7;
  private static final int YEAR_TO_DATE = 8;

  // Type management

  public static final Type TYPE = Sys.loadType(BTimeQueryBuilder.class);

}
