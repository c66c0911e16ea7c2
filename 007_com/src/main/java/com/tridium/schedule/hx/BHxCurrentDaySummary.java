package com.tridium.schedule.hx;

import com.tridium.schedule.ui.BCurrentDaySummary;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.workbench.view.BWbViewBinding;

/**
 * BHxCurrentDaySummary is used to implement the HX representation of
 * a bound current day summary widget.
 */
public class BHxCurrentDaySummary
  extends BHxPxWidget
{
  /**
   * Writes a 24-column hour grid and then one bar for each time-schedule event that occurs today.
   */
  public void write(HxOp op) throws Exception 
  { 
    // If the widget has no BWbViewBinding, this stays null, and the hyperlink and event bars
    // further down are then skipped.
    BWeeklySchedule calSchedule = null;
    boolean showTimeIn12HourFormat = false;
    if(op.get() instanceof BCurrentDaySummary)
    {
      BCurrentDaySummary widget = (BCurrentDaySummary)op.get();
      showTimeIn12HourFormat = widget.getShowTimeIn12HourFormat();
      
      // if we have a binding get the slot info from that
      BBinding[] bindings = widget.getBindings();
      for(int i=0; i<bindings.length; ++i)
      {
        if (!(bindings[i] instanceof BWbViewBinding)) continue;
        BWbViewBinding binding = (BWbViewBinding)bindings[i];
        // Only the first view binding is used; any later bindings are ignored.
        calSchedule = (BWeeklySchedule)binding.get();
        break;
      }
    }
    else
      calSchedule = (BWeeklySchedule)op.get();

    HtmlWriter out = op.getHtmlWriter();


    // figure out whether or not to activate the hyperlink
    BBoolean hyperlinkActive = (BBoolean)op.getConfig("hyperlinkActive", this.hyperlinkActive);

    // figure out appropriate brushes/colors to use as well
    BBrush foreground    = (BBrush)op.getConfig("foreground", this.foreground);
    // Each op config value overrides the instance default with the same name.
    BBrush foregroundText= (BBrush)op.getConfig("foregroundText", this.foregroundText);
    BBrush background    = (BBrush)op.getConfig("background", this.background);
    BBrush backgroundText= (BBrush)op.getConfig("backgroundText", this.backgroundText);
    BBrush backgroundGrid= (BBrush)op.getConfig("backgroundGrid", this.backgroundGrid);

    // Determine height: without a path force a fixed height, otherwise
    // fill the height of the parent div.
    String sHeightStyle = "height:100%;";
    // An empty path means there is no parent container to fill, so a fixed 40px height is used
    // instead.
    if (op.getPath().length() == 0)
      sHeightStyle = "height:40px;"; // default height is 40 pixels.

    // Box sizing styles for the various browser engines.
    String sBoxSize = "-webkit-box-sizing: border-box; -moz-box-sizing: border-box; ";
    sBoxSize += "-ms-box-sizing: border-box; -o-box-sizing: border-box; ";
    sBoxSize += "box-sizing: border-box;";

    
    // This outer div is the positioned parent for every absolute column and bar drawn below.
    out.w(new StringBuffer("<div style='position:relative; " +sHeightStyle+"border:1px solid black;").toString());
    // NOTE: border-box keeps padding and border inside the given width and height.
    out.w(sBoxSize);
    
    // Use background
    out.w(" background:").w(HxUtil.makeColor(background, "#eee")).w("; ");
    // When the hyperlink is active, clicking the summary opens the schedule's ord in the session.
    if (hyperlinkActive.getBoolean() && calSchedule != null)
    {
      String url = op.toUri(calSchedule.getOrdInSession());
      out.w(" cursor:pointer;' onclick='window.location=\"").w(url).w("\";'>");
    }
    else
    {
      out.w("'>");
    }

    // Draw the grid
    for(int i=0; i<24; ++i)
    {
      // Hour 0 has no column div, so its label sits directly in the outer div at the left edge.
      if (i > 0)
      {
        out.w("<div style='position:absolute; left:")
           .w(i * colWidth)
           .w("%; width:").w(colWidth).w("%; height:100%; ");
        out.w("border-left:1px solid ").w(HxUtil.makeColor(backgroundGrid, "#ccc"));
        out.w(";'>");
      }

      // time text
      int timeToDisplay = i;
      if(showTimeIn12HourFormat)
      {
        // In 12-hour format, 0 and 12 both show as 12; for example, hour 13 shows as 1.
        timeToDisplay = timeToDisplay % 12;
        if(timeToDisplay==0) timeToDisplay=12;
      }
      
      out.w("<div style='padding:2px; position:absolute; bottom:0;" +
            "color:").w(HxUtil.makeColor(backgroundText, "black")).w("; ");
      out.w("'>");
      out.w(timeToDisplay);
      out.w("</div>");
      // The closing tag is written only when i > 0, matching the column div opened for that hour.
      if (i > 0) out.w("</div>");
    }


    // write the current events
    BAbsTime now = BAbsTime.now();
    // The day runs from local midnight up to, but not including, the next midnight.
    BAbsTime todayStart = now.timeOfDay(0,0,0,0);
    BAbsTime todayEnd = todayStart.nextDay();    
    // The loop stops when nextEvent returns null or when it passes the end of today.
    for(BAbsTime t = todayStart; calSchedule!=null && t!=null && t.isBefore(todayEnd); t=calSchedule.nextEvent(t))
    {
      // grab the time schedule to help organize the layout of this event
      BAbstractSchedule sched = calSchedule.getOutputSource(t);
      // Outputs that are not BTimeSchedule sources are skipped and draw no bar.
      if (sched instanceof BTimeSchedule)
      {
        BTimeSchedule timeSched = (BTimeSchedule)sched;
        // Times are converted to fractional hours and seconds are ignored; for example, 08:30
        // becomes 8.5.
        float start  = timeSched.getStart().getHour() + ((float)timeSched.getStart().getMinute()/60f);
        float finish = timeSched.getFinish().getHour() + ((float)timeSched.getFinish().getMinute()/60f);
        BValue output = calSchedule.getOutput(t).getValueValue();
        String text = output.toString(calSchedule.getFacets());

        // a finish of 00:00 means the end of the day
        if (finish == 0f) finish = 24f;
        
        // calculate bar percentages
        float left  = start/24f*100f;
        // For example, 6 to 18 gives left 25% and width 50%.
        float width = (finish-start)/24f*100f;
        
        // write overlay

        out.w("<div style='position:absolute; height:100%;");
        out.w(sBoxSize);
        // leave some padding at the bottom
        out.w("padding-bottom: ").w(17f).w("px; ");
        out.w("left:").w(left).w("%; ");
        out.w("width:").w(width).w("%; ");
        out.w("'>");
        out.w("<div style='position:relative; height:100%; width:100%");
        out.w(sBoxSize);
        out.w("border: 1px solid black; border-top: none; ");
        out.w("color:").w(HxUtil.makeColor(foregroundText, "white")).w("; ");
        out.w("background:").w(HxUtil.makeColor(foreground, "#669")).w("; ");
        out.w("'>");
        out.w("<div style='padding:2px;'>");
        // The output text is escaped because it comes from schedule data.
        out.safe(text);
        out.w("</div>");
        out.w("</div>");  // foreground div
        out.w("</div>");  // start-end div
      }       
    }

    // close overall border container
    out.w("</div>");
  }

  /**
   * Each hour column is 100/24, about 4.17%, of the full width.
   */
  static final float colWidth = 100f/24f;
  /**
   * Not used in write.
   */
  static final float fontHeight = 12f;  

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public BBrush foreground;
  public BBrush foregroundText;
  public BBrush background;
  public BBrush backgroundText;
  public BBrush backgroundGrid;
  public BBoolean hyperlinkActive;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final BHxCurrentDaySummary INSTANCE = new BHxCurrentDaySummary();

  public Type getType() { return TYPE; }
  public static final Type TYPE;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private void initialize()
  {
    // These are the defaults used when the op has no config; they match the fallback colours used
    // in write.
    foreground = BColor.make(0x666699).toBrush();
    foregroundText = BColor.white.toBrush();
    background = BColor.make(0xeeeeee).toBrush();
    backgroundText = BColor.make(0x666666).toBrush();
    backgroundGrid = BColor.make(0xcccccc).toBrush();
    hyperlinkActive = BBoolean.TRUE;
  }

  /**
   * Assigns the defaults so that write can fall back on them.
   */
  protected BHxCurrentDaySummary() { initialize(); }

  static 
  { 
    TYPE = Sys.loadType(BHxCurrentDaySummary.class);
  }
}
