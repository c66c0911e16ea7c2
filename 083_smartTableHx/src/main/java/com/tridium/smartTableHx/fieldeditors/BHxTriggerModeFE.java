/*
 * Renders an HTML editor for a trigger mode as three radio buttons (daily, interval and manual),
 * the first two each followed by a nested setup table, and rebuilds a trigger mode from the
 * submitted form. write builds a daily mode and an interval mode from the current value and
 * creates named child HxOps for their fields. It hands each child to the time, relative-time or
 * days-of-week field editor to render, and adds onclick scripts that toggle those children through
 * smartTable.disable. save reads the chosen radio, recreates children with the same names and asks
 * the same editors to save them, so the child names in write and save must stay identical.
 */
package com.tridium.smartTableHx.fieldeditors;

import com.tridium.hx.fieldeditors.BHxRelTimeFE;
import com.tridium.hx.fieldeditors.BHxTimeFE;

import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.Lexicon;

/**
 * Holds no per-request fields; the shared INSTANCE and protected constructor let callers reuse one
 * editor, with all request data carried by the HxOp.
 */
public class BHxTriggerModeFE
  extends BHxFieldEditor
{
          // Constants //

  final public static BHxTriggerModeFE INSTANCE = new BHxTriggerModeFE();

  ////////////////////////////////////////////////////////////////
  // class
  ////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Type TYPE = Sys.loadType(BHxTriggerModeFE.class);

  /**
   * @return the Slot's Type
   */
  public Type getType() { return TYPE; }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Write
  ////////////////////////////////////////////////////////////////

  public void write(HxOp op) throws Exception {

    // The edited value must be a BTriggerMode; any other value makes this cast throw
    // ClassCastException.
    BTriggerMode triggerMode = (BTriggerMode) op.get();
    // When the current mode is not daily, the daily fields are filled from
    // BDailyTriggerMode.DEFAULT, so the unselected group still shows values; the interval group
    // below falls back the same way.
    BDailyTriggerMode dailyTriggerMode = (triggerMode instanceof BDailyTriggerMode) ?
                                         (BDailyTriggerMode) triggerMode : BDailyTriggerMode.DEFAULT;
    BIntervalTriggerMode intervalTriggerMode = (triggerMode instanceof BIntervalTriggerMode) ?
                                         (BIntervalTriggerMode) triggerMode : BIntervalTriggerMode.DEFAULT;

    HtmlWriter ht = op.getHtmlWriter();

    // add smart table dependencies
    op.addStyleSheet("module://smartTableHx/rc/smartTable.css");
    // The onclick handlers written below call smartTable.disable and $(...), which depend on this
    // script being added to the page.
    op.addJavaScript("module://smartTableHx/rc/smartTable.js");

    // Child ops scope their form fields under this op by name; save rebuilds children named
    // timeOfDay, randomization and so on, which is how it finds the fields written here.
    HxOp timeOfDay = op.make("timeOfDay", dailyTriggerMode.getTimeOfDay(), null);
    HxOp randomizationInterval = op.make("randomization", dailyTriggerMode.getRandomizationInterval(), null);
    HxOp dailyDaysOfWeek = op.make("dailyDaysOfWeek", dailyTriggerMode.getDaysOfWeek(), null);

    // This child is never rendered through a field editor: only its path and its scoped "active"
    // name are used, for the hand-written checkbox and the scripts that read it.
    HxOp inRangeIntervalEnabled = op.make("rangeEnabled", BBoolean.make(intervalTriggerMode.isRangeEnabled()), null);
    HxOp intervalStartTime = op.make("startInterval", intervalTriggerMode.getStartTime(), null);
    HxOp intervalEndTime = op.make("endInterval", intervalTriggerMode.getEndTime(), null);
    HxOp intervalTimeBetweenRuns = op.make("interval", intervalTriggerMode.getInterval(), null);
    HxOp intervalDaysOfWeek = op.make("intervalDaysOfWeek", intervalTriggerMode.getDaysOfWeek(), null);

    // top-level table to make nested tables look pretty
    ht.w("<table>");

    // daily trigger radiobutton plus opening table <td>
    ht.w("<tr><td>");

    // daily trigger radiobutton
    ht.w("<input type='radio' value='daily' ");

    // daily trigger radiobutton and display
    ht.w(" ").attr("name", op.scope("triggerModeGroup"));
    // enable
    ht.w(" onclick='smartTable.disable(&quot;").w(inRangeIntervalEnabled.getPath()).w("&quot;, !this.checked);");
    // disabled
    ht.w("smartTable.disable(&quot;").w(intervalStartTime.getPath()).w("&quot;, !this.checked && $(&quot;").w(inRangeIntervalEnabled.scope("active")).w("&quot;).checked);");
    // Start and end time also depend on the range checkbox, found by the same scoped id the
    // checkbox gets further down, so they follow both the radio and the checkbox.
    ht.w("smartTable.disable(&quot;").w(intervalEndTime.getPath()).w("&quot;, !this.checked && $(&quot;").w(inRangeIntervalEnabled.scope("active")).w("&quot;).checked);");
    ht.w("smartTable.disable(&quot;").w(intervalTimeBetweenRuns.getPath()).w("&quot;, !this.checked);");
    ht.w("smartTable.disable(&quot;").w(intervalDaysOfWeek.getPath()).w("&quot;, !this.checked);");

    // The daily handler passes this.checked for the three daily fields and the negation for the
    // interval fields; the interval handler reverses this and the manual handler negates it for
    // all eight.
    ht.w("smartTable.disable(&quot;").w(timeOfDay.getPath()).w("&quot;, this.checked);");
    ht.w("smartTable.disable(&quot;").w(randomizationInterval.getPath()).w("&quot;, this.checked);");
    ht.w("smartTable.disable(&quot;").w(dailyDaysOfWeek.getPath()).w("&quot;, this.checked);'");


    // Both flags decide the initial read-only state: a writable op holding an interval mode, for
    // example, leaves the three daily editors read-only until the page scripts change them.
    boolean toggleOnRefresh = op.canWrite();
    boolean dailyOnRefresh  = triggerMode.getType().is(BDailyTriggerMode.TYPE);
    //toggleOnRefresh not writeable or mode not daily
    if (!toggleOnRefresh || !dailyOnRefresh)
    {
       timeOfDay.setReadonly(true);
       randomizationInterval.setReadonly(true);
       dailyDaysOfWeek.setReadonly(true);
    }
        
    // A radio is marked checked only when the current mode's type matches, so a mode that is none
    // of the three types leaves every radio unchecked.
    if (dailyOnRefresh)
       ht.w(" checked ");

    ht.w("/>");

    // daily trigger label
    ht.w(" ");
    ht.w("<span ").attr("class", "smartTable-setup-label").w(">");
    // The label comes from the DEFAULT instance, so it does not depend on the value being edited.
    ht.w(BDailyTriggerMode.DEFAULT.getDisplayName(op));
    ht.w("</span>");

    /////////////////////////
    // daily trigger setup
    /////////////////////////

    // daily trigger closing td and opening table <td>
    ht.w("</td><td>");

    // Row labels come from the "control" lexicon and are written with safe, which escapes them,
    // while the markup around them is written raw.
    Lexicon lex = Lexicon.make("control", op);

    // setup table
    ht.w("<table frame='border'>"); // opening table (daily trigger setup)

    // time of day
    ht.w("<tr><td>");
    ht.safe(lex.getText("trigger.timeOfDay"));
    ht.w("</td>");
    ht.w("<td>");
    // Each child editor writes through its child op into the same page, so its output lands inside
    // the open table cell.
    BHxTimeFE.INSTANCE.write(timeOfDay);
    ht.w("</td></tr>");

    // randomiztion interval
    ht.w("<tr><td>");
    ht.safe(lex.getText("trigger.randomization"));
    ht.w("</td>");
    ht.w("<td>");
    BHxRelTimeFE.INSTANCE.write(randomizationInterval);
    ht.w("</td></tr>");

    // days of week
    ht.w("<tr><td>");
    ht.safe(lex.getText("trigger.daysOfWeek"));
    ht.w("</td>");
    ht.w("<td>");
    BHxDaysOfWeekBitsFE.INSTANCE.write(dailyDaysOfWeek);
    ht.w("</td></tr>");

    // setup table closing table
    ht.w("</table>");

    // daily trigger setup closing td and tr
    ht.w("</td></tr>");


    /////////////////////////
    // interval trigger radio button
    /////////////////////////

    ht.w("<tr><td>");

    // interval trigger radiobutton
    ht.w("<input type='radio' value='interval' ");


    // interval trigger radiobutton and display
    ht.w(" ").attr("name", op.scope("triggerModeGroup"));
    // enable
    ht.w(" onclick='smartTable.disable(&quot;").w(inRangeIntervalEnabled.getPath()).w("&quot;, this.checked);");
    // disabled
    ht.w("smartTable.disable(&quot;").w(intervalStartTime.getPath()).w("&quot;, this.checked && $(&quot;").w(inRangeIntervalEnabled.scope("active")).w("&quot;).checked);");
    ht.w("smartTable.disable(&quot;").w(intervalEndTime.getPath()).w("&quot;, this.checked && $(&quot;").w(inRangeIntervalEnabled.scope("active")).w("&quot;).checked);");
    ht.w("smartTable.disable(&quot;").w(intervalTimeBetweenRuns.getPath()).w("&quot;, this.checked);");
    ht.w("smartTable.disable(&quot;").w(intervalDaysOfWeek.getPath()).w("&quot;, this.checked);");
    ht.w("smartTable.disable(&quot;").w(timeOfDay.getPath()).w("&quot;, !this.checked);");
    ht.w("smartTable.disable(&quot;").w(randomizationInterval.getPath()).w("&quot;, !this.checked);");
    ht.w("smartTable.disable(&quot;").w(dailyDaysOfWeek.getPath()).w("&quot;, !this.checked);'");

    // intervalOnRefresh only picks which radio is checked and whether the interval fields start
    // editable.
    boolean intervalOnRefresh = triggerMode.getType().is(BIntervalTriggerMode.TYPE);
    
    //toggleOnRefresh writeable and mode interval
    if (toggleOnRefresh && intervalOnRefresh)
    {
      // With a writable interval mode, start and end are editable only while the range is enabled;
      // the other interval fields keep the state they were created with.
      intervalStartTime.setReadonly(!intervalTriggerMode.isRangeEnabled());
      intervalEndTime.setReadonly(!intervalTriggerMode.isRangeEnabled());
    }
   //disable all
   else
   {
      // Otherwise every interval field, including the range flag, starts read-only.
      inRangeIntervalEnabled.setReadonly(true);
      intervalStartTime.setReadonly(true);
      intervalEndTime.setReadonly(true);
      intervalTimeBetweenRuns.setReadonly(true);
      intervalDaysOfWeek.setReadonly(true);
    }
        
    if (intervalOnRefresh)
       ht.w(" checked ");
    ht.w("/>");

    // interval trigger label
    ht.w(" ");
    ht.w("<span ").attr("class", "smartTable-setup-label").w(">");
    ht.w(BIntervalTriggerMode.DEFAULT.getDisplayName(op));
    ht.w("</span>");

    /////////////////////////
    // interval trigger setup
    /////////////////////////

    // interval trigger closing td and opening table <td>
    ht.w("</td><td>");

    // setup table
    ht.w("<table frame='border'>"); // opening table (interval trigger setup)

    // interval between runs
    ht.w("<tr><td>");
    ht.safe(lex.getText("trigger.interval"));
    ht.w("</td>");
    ht.w("<td>");
    BHxRelTimeFE.INSTANCE.write(intervalTimeBetweenRuns);
    ht.w("</td></tr>");

    // time interval subtable
    ht.w("<tr><td>");
    ht.w("<table><tr><td>"); // opening table (time interval subtable (start and end time))

    // time interval checkbox
    ht.safe(lex.getText("trigger.timeOfDay"));
    ht.w("</td><td>");
    ht.w("<input type='checkbox'  value='timeOfDay'");


     // The checkbox is disabled under the same condition that made the interval fields read-only
     // above.
     if (!toggleOnRefresh || !intervalOnRefresh)
     {
           ht.w(" disabled='disabled' ");
     }
    if (intervalTriggerMode.isRangeEnabled())
      ht.w(" checked ");
    // The id is what the radio and checkbox scripts look up with $(...), and the name is what save
    // reads through getFormValue("active"); an unchecked box submits nothing, which save treats as
    // range disabled.
    ht.w(" ").attr("id", inRangeIntervalEnabled.scope("active"));
    ht.w(" ").attr("name", inRangeIntervalEnabled.scope("active"));
    // The checkbox passes its own checked state for start and end, regardless of which radio is
    // selected.
    ht.w("onclick='smartTable.disable(&quot;").w(intervalStartTime.getPath()).w("&quot;, this.checked);");
    ht.w("smartTable.disable(&quot;").w(intervalEndTime.getPath()).w("&quot;, this.checked);'");
    ht.w("/>");


    // time interval subtable closing td and opening td
    ht.w("</td></tr></table>");
    ht.w("</td>");
    ht.w("<td>");

    ht.w("<table><tr><td>");

    // interval start time
    ht.safe(lex.getText("trigger.startTime"));
    ht.w("</td>");
    ht.w("<td>");
    BHxTimeFE.INSTANCE.write(intervalStartTime);
    ht.w("</td>");

    // interval end time
    ht.w("<td>");
    ht.safe(lex.getText("trigger.endTime"));
    ht.w("</td>");
    ht.w("<td>");
    BHxTimeFE.INSTANCE.write(intervalEndTime);
    ht.w("</td></tr></table>");

    // time interval td and tr
    ht.w("</td></tr>");

    // days of week subtable

    ht.w("<tr><td>");

    // days of week
    ht.safe(lex.getText("trigger.daysOfWeek"));
    ht.w("</td>");
    ht.w("<td>");
    BHxDaysOfWeekBitsFE.INSTANCE.write(intervalDaysOfWeek);
    ht.w("</td></tr>");

    // setup table closing table
    ht.w("</table>");
    // interval trigger setup td and tr
    ht.w("</td></tr>");

    /////////////////////////
    // manual trigger radio button
    /////////////////////////

    ht.w("<tr><td>");

    // manual trigger radiobutton
    ht.w("<input type='radio' value='manual' ");

    // manual trigger radiobutton and display
    ht.w(" ").attr("name", op.scope("triggerModeGroup"));
    // enable
    ht.w(" onclick='smartTable.disable(&quot;").w(inRangeIntervalEnabled.getPath()).w("&quot;, !this.checked);");
    // disabled
    ht.w("smartTable.disable(&quot;").w(intervalStartTime.getPath()).w("&quot;, !this.checked && $(&quot;").w(inRangeIntervalEnabled.scope("active")).w("&quot;).checked);");
    ht.w("smartTable.disable(&quot;").w(intervalEndTime.getPath()).w("&quot;, !this.checked && $(&quot;").w(inRangeIntervalEnabled.scope("active")).w("&quot;).checked);");
    ht.w("smartTable.disable(&quot;").w(intervalTimeBetweenRuns.getPath()).w("&quot;, !this.checked);");
    ht.w("smartTable.disable(&quot;").w(intervalDaysOfWeek.getPath()).w("&quot;, !this.checked);");
    ht.w("smartTable.disable(&quot;").w(timeOfDay.getPath()).w("&quot;, !this.checked);");
    ht.w("smartTable.disable(&quot;").w(randomizationInterval.getPath()).w("&quot;, !this.checked);");
    ht.w("smartTable.disable(&quot;").w(dailyDaysOfWeek.getPath()).w("&quot;, !this.checked);'");


    // Manual mode has no settings, so only its radio and label are written.
    boolean manualOnRefresh = triggerMode.getType().is(BManualTriggerMode.TYPE);
    if (manualOnRefresh)
      ht.w(" checked ");
    ht.w("/>");

    // manual trigger label
    ht.w(" ");
    ht.w("<span ").attr("class", "smartTable-setup-label").w(">");
    ht.w(BManualTriggerMode.DEFAULT.getDisplayName(op));
    ht.w("</span>");

    // manual trigger tr
    ht.w("</td></tr>");

    // top-level table to make nested tables look pretty
    ht.w("</table>");
       
  }

  /**
   * Builds a fresh trigger mode from the form instead of changing the previous value.
   */
  public BObject save(HxOp op) throws Exception
  {
    BObject newValue;
    // A missing value or "manual" gives the manual DEFAULT, "interval" builds an interval mode,
    // and any other value, "daily" included, falls through to the daily branch.
    String triggerModeName = op.getFormValue("triggerModeGroup");
    if (triggerModeName == null || triggerModeName.equals("manual"))
    {
      newValue = BManualTriggerMode.DEFAULT;

    }
    else if (triggerModeName.equals("interval"))
    {
        // DEFAULT only seeds the child ops; the values placed in the new mode come from each child
        // editor's save.
        BIntervalTriggerMode triggerMode = BIntervalTriggerMode.DEFAULT;
        HxOp inRangeIntervalEnabled = op.make("rangeEnabled", BBoolean.make(triggerMode.isRangeEnabled()), null);
        HxOp intervalStartTime = op.make("startInterval", triggerMode.getStartTime(), null);
        HxOp intervalEndTime = op.make("endInterval", triggerMode.getEndTime(), null);
        HxOp intervalTimeBetweenRuns = op.make("interval", triggerMode.getInterval(), null);
        HxOp intervalDaysOfWeek = op.make("intervalDaysOfWeek", triggerMode.getDaysOfWeek(), null);

        // With the range checkbox submitted, the four-argument make keeps start and end; without
        // it the two-argument make is used and any start or end time in the form is dropped.
        if (inRangeIntervalEnabled.getFormValue("active") != null)
        {
          newValue = BIntervalTriggerMode.make(
                       (BTime) BHxTimeFE.INSTANCE.save(intervalStartTime),
                       (BTime) BHxTimeFE.INSTANCE.save(intervalEndTime),
                       (BRelTime) BHxRelTimeFE.INSTANCE.save(intervalTimeBetweenRuns),
                       (BDaysOfWeekBits) BHxDaysOfWeekBitsFE.INSTANCE.save(intervalDaysOfWeek));
        }
        else
        {

          newValue = BIntervalTriggerMode.make(
                       (BRelTime) BHxRelTimeFE.INSTANCE.save(intervalTimeBetweenRuns),
                       (BDaysOfWeekBits) BHxDaysOfWeekBitsFE.INSTANCE.save(intervalDaysOfWeek));
        }
    }
    else
    {
        // The child editors' results are cast to BTime, BRelTime and BDaysOfWeekBits;
        // BDailyTriggerMode.make takes time, days and randomization in that order, unlike the
        // order the children are created.
        BDailyTriggerMode triggerMode = BDailyTriggerMode.DEFAULT;
        HxOp timeOfDay = op.make("timeOfDay", triggerMode.getTimeOfDay(), null);
        HxOp randomizationInterval = op.make("randomization", triggerMode.getRandomizationInterval(), null);
        HxOp dailyDaysOfWeek = op.make("dailyDaysOfWeek", triggerMode.getDaysOfWeek(), null);

          newValue = BDailyTriggerMode.make(
                       (BTime) BHxTimeFE.INSTANCE.save(timeOfDay),
                       (BDaysOfWeekBits) BHxDaysOfWeekBitsFE.INSTANCE.save(dailyDaysOfWeek),
                       (BRelTime) BHxRelTimeFE.INSTANCE.save(randomizationInterval));
    }

    // Exactly one branch assigns newValue, so it is never unset here.
    return newValue;

  }

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  protected BHxTriggerModeFE()
  {
  }

}
