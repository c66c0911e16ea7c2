/*
 * Renders a weekly schedule as an HTML week grid in the web UI and applies add, modify and remove
 * edits of single events back to the schedule. Clicks on an event or an add link run script that
 * sets a scoped form value and invokes ChangeViewCommand, which copies the form values into the
 * session and refreshes the view. write then reads the "add" and "modify" session values to pick
 * the day and event being edited, and nextStep moves them to "addSave" and "modifySave" and clears
 * the originals. save reads those saved keys on submit and edits a copy of the day schedule,
 * copying it back only when validation passes, so the order is command, then write, then save.
 */
package com.tridium.schedule.hx;

import com.tridium.schedule.ScheduleUtil;
import com.tridium.schedule.ui.ScheduleColors;
import com.tridium.util.TimeFormat;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.TextUtil;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;

/**
 * The view which presents a scheduler in a web UI
 */
public class BHxScheduler
    extends BHxView
{

////////////////////////////////////////////////////////////////////////////////
// Object Initialization
////////////////////////////////////////////////////////////////////////////////
  public static final BHxScheduler INSTANCE = new BHxScheduler();

  /**
   * Assigned in the static initializer by loading the type for this class.
   */
  public static final Type TYPE;

  public Type getType()
  {
    return TYPE;
  }

  /**
   * Registers the command so that getOrdLink can emit its invoke code into the generated links.
   */
  protected BHxScheduler()
  {
    registerEvent(changeView = new ChangeViewCommand(this));
  }

  // Commands

  /**
   * Command to handle a change of view.
   * It stores the submitted form values in the session and refreshes the view.
   */
  public static class ChangeViewCommand
    extends Command
  {
    /**
     * Copies six form values into the session under keys scoped to this op. Each one except "view"
     * is overwritten on every call, so a missing value clears the old one, since a servlet session
     * treats setting null as removal. "view" is stored only when present, so an earlier choice
     * survives posts that omit it.
     */
    public void handle(HxOp op)
      throws Exception
    {
      // get values from form

      String add = (String) op.getFormValue("add");
      String modify = (String) op.getFormValue("modify");
      String view = (String) op.getFormValue("view");
      String selected = (String) op.getFormValue("selected");
      String action = (String) op.getFormValue("action");
      String event = (String) op.getFormValue("event");

      // set values in session

      op.getRequest().getSession().setAttribute(op.scope("add"), add);
      op.getRequest().getSession().setAttribute(op.scope("modify"), modify);
      if (view != null) op.getRequest().getSession().setAttribute(op.scope("view"), view);
      op.getRequest().getSession().setAttribute(op.scope("selected"), selected);
      op.getRequest().getSession().setAttribute(op.scope("action"), action);
      op.getRequest().getSession().setAttribute(op.scope("event"), event);

      // Re-renders the view so that write sees the session values just stored.
      refresh(op);
    }

    public ChangeViewCommand(BHxView view) { super(view); }
  }

  /**
   * Used by getOrdLink to append the script that fires this command.
   */
  Command changeView;

////////////////////////////////////////////////////////////////////////////////
// Write and Save
////////////////////////////////////////////////////////////////////////////////

  /**
   * Write the scheduler view.  The view shows the Weekly Schedule
   * in a visual week format.
   */
  public void write(HxOp op)
    throws Exception
  {
    // get the weekly schedule

    BWeeklySchedule ws = (BWeeklySchedule) op.get();

    // Serves both as the first column and as the stop marker of the day loop below.
    BWeekday start = BWeekday.getFirstDayOfWeek(op);

    // merge the facets
    op.mergeFacets((BFacets) ws.get("facets"));

    // if this read only we don't want any links to work
    boolean edit = op.canWrite();

    // check if we are displaying add/modify

    int modDay = -1;
    // modDay stays -1 when nothing is being edited; modDay set with modEvent at -1 means an add
    // form, and both set means a modify form.
    int modEvent = -1;
    BTimeSchedule event = null;

    // read in the add day

    String addDay = (String) op.getRequest().getSession().getAttribute(op.scope("add"));
    // The "add" value is a weekday ordinal in text form, as written by the add link.
    if (addDay != null) modDay = Integer.parseInt(addDay);

    // read in the modify event

    String modifyEvent = (String) op.getRequest().getSession().getAttribute(op.scope("modify"));
    if (modifyEvent != null)
    {
      // The "modify" value has the form "day,index", so "2,1" gives modDay 2 and modEvent 1. Text
      // without a comma makes substring throw.
      modDay = Integer.parseInt(modifyEvent.substring(0, modifyEvent.indexOf(",")));
      modEvent = Integer.parseInt(modifyEvent.substring(modifyEvent.indexOf(",")+1));
    }

    // Must run after the reads above, because it clears "add" and "modify". A later render that
    // has no new command therefore shows the plain grid.
    nextStep(op);

    HtmlWriter out = op.getHtmlWriter();

    op.addStyleSheet("module://schedule/com/tridium/schedule/hx/schedule.css");
    out.w(ScheduleColors.generateInlineCss(ws, op));

    out.w("<div class='schedule-HxScheduler");
    if (op.getUserAgent().isIE()) out.w(" hollyHack");
    out.w("'>");

    out.w("<table width='100%' cellpadding='0' cellspacing='0'>");
    out.w("<tr>");

    // The left time column gets a 4% width. The right column below passes null, which drops the
    // width and adds the right-aligned class. Seven days at 13% each plus 4% fill 95% of the
    // table.
    writeTimeColumn("4%", modDay != -1, op);

    // write each day of the week
    BWeekday day = start;
    // Walks the days from the first day of the week through day.next() until it wraps back to
    // start, writing one column per day.
    do
    {
      out.w("<td style='width:13%;'>");

      // draw the line and the day title
      out.w("<div class='schedule-HxScheduler-dayBox");
      // While an add or modify is pending, the chosen day is highlighted and every other day gets
      // the help style.
      if (modDay == day.getOrdinal())
      {
        out.w(" schedule-HxScheduler-dayBoxSelected");
      }
      else if (modDay != -1)
      {
        out.w(" schedule-HxScheduler-dayBoxSelectedHelp");
      }
      out.w("'>");
      out.w("<b>").w(day.toString(op)).w("</b><br/><br/>");
      out.w("<div class='schedule-HxScheduler-dayGrid");
      if (op.getUserAgent().isIE()) out.w(" schedule-HxScheduler-dayGridIE");
      out.w("'>");

      // draw each of the hour divisions for the grid

      for (int i=0; i<24; i++)
      {
        // One slot per hour. The first slot and every third hour get distinct classes, which line
        // up with the 3-hour labels of the time column.
        String rule = "schedule-HxScheduler-daySlot";
        if (i==0) rule += "First"; else if (i%3==0) rule += "Major";
        if (op.getUserAgent().isIE()) rule += " schedule-HxScheduler-daySlotIE";
        out.w("<div class='").w(rule).w("'>&nbsp;</div>");
      }

      // draw the day schedule events
      BDaySchedule ds = (BDaySchedule) ws.get(day);
      // Child event order here sets the index used in modify links. saveModify reads the children
      // of a copy of the same day in the same way, so both indexes must agree. The component class
      // is looked up once and cached.
      BTimeSchedule[] times = (BTimeSchedule[]) ds.getChildren(timeScheduleClass == null ? (timeScheduleClass = classForName("[Ljavax.baja.schedule.BTimeSchedule;", false)) : timeScheduleClass);
      for (int i=0; i<times.length; ++i)
      {
        // Clicking this event stores "ordinal,index" as the modify value and fires the change-view
        // command.
        String ordScript = getOrdLink(op, "modify", day.getOrdinal() + "," + i);

        BStatusValue out_ = (BStatusValue) times[i].getEffectiveValue();
        BTime start_ = times[i].getStart();
        BTime stop_ = times[i].getFinish();
        boolean active = false;
        // Events are clickable only when no edit is pending. During an edit only the chosen event
        // is marked as selected, and it is kept so writeModify can prefill from it.
        if (modDay == -1) active = true;
        boolean selected = false;
        if (modDay == day.getOrdinal() && modEvent == i)
        {
          selected = true;
          event = times[i];
        }

        // now we take the start and stop information and compute
        // the start position and height of the event on the grid.

        float hstart = (float) start_.getHour() + (float) start_.getMinute() / 60.0f;
        // Hours become percentages of a 24-hour grid, and seconds are ignored. For 06:30 to 18:00,
        // hstart is 6.5 and hstop is 18, so top is 27.08% and height is 47.92%.
        float hstop = (float) stop_.getHour() + (float) stop_.getMinute() / 60.0f;
        // A finish of 00:00 means the end of the day, so 22:00 to 00:00 gives top 91.67% and
        // height 8.33% instead of a negative height.
        if (hstop == 0.0f) hstop = 24.0f;
        float height = (hstop-hstart) / 24.0f * 100.0f;
        float top = hstart / 24.0f * 100.0f;

        // write the "box"

        out.w("<div class='schedule-HxScheduler-dayEvent");
        if (active) out.w(" schedule-HxScheduler-dayEventActive");
        if (selected) out.w(" schedule-HxScheduler-dayEventSelected");
        out.w(" value-").w(ScheduleColors.getValueString(out_));
        out.w("' style='");
        out.w("top:").w(top).w("%;");
        out.w("height:").w(height).w("%;");
        out.w("'");
        // Read-only users get no onclick, so the boxes stay display only.
        if (active && edit) out.w(" onclick='").w(ordScript).w('\'');
        out.w(">");

        // write the value label

        if (out_.getStatus().isNull()) out.safe(lex("day.null", op));
        else out.safe(out_.getValueValue().toString(op));
        // Events with null status show the lexicon text "day.null" instead of a value.
        out.w("</div>");
      }
      out.w("</div>");


      // The add link appears only when no edit is pending and the user can write. It stores the
      // day ordinal as the "add" value.
      if (modDay == -1 && edit)
      {
        String ordScript = getOrdLink(op, "add", day.getOrdinal()+"");
        out.w("<br/>");
        out.w("<a ").attr("href", "javascript:" + ordScript).w(">");
        out.safe(lex("addEvent", op));
        out.w("</a>");
      }

      out.w("</div>");
      out.w("</td>");

      day = day.next();

    } while (day != start);
    writeTimeColumn(null, modDay != -1, op);
    out.w("</tr>");
    out.w("</table>");


    // add schedule add/modify options

    if (modDay != -1)
    {
      // A day with no event index means an add. Otherwise event holds the time schedule found in
      // the day loop.
      if (modEvent == -1)
      {
        writeAdd(op);
      }
      else
      {
        writeModify(event, op);
      }

    }

    // render the scheduler title and the link to the special events view

    if (modDay == -1)
    {
      out.w("<div style='text-align:center; padding:5px; border-top:1px solid #ccc;'>");
      out.w("<b>").safe(lex("HxScheduler.displayName", op)).w("</b>");
      out.w(" | ");
      // Links to the special events view of the same schedule through its slot path and a view
      // selector.
      out.w("<a ").attr("href", ws.getSlotPathOrd() + "|view:schedule:HxSpecialEvents").w(">");
      out.w("<b>").safe(lex("HxSpecialEvents.displayName", op)).w("</b></a>");
      out.w("</div>");
    }

    out.w("</div>");
  }

  /**
   * Builds script text such as hx.setFormValue("<scoped name>", "2,1"); followed by the command's
   * invoke code. The value is placed between the quotes as it is given. The cancel buttons pass
   * null for both scope and value.
   */
  public String getOrdLink(HxOp op, String scope, String value)
  {
    StringBuffer out = new StringBuffer();
    out.append("hx.setFormValue(\"").append(op.scope(scope)).append("\", \"").append(value).append("\")");
    out.append(';');
    out.append(changeView.getInvokeCode(op));
    return out.toString();
  }

  /**
   * Save changes to the schedule.  Save also handles modification
   * to schedule events.
   */
  public BObject save(HxOp op)
    throws Exception
  {
    // These keys were set by nextStep during the render that showed the form. Each branch runs
    // only when its key is present.
    String addDay = (String) op.getRequest().getSession().getAttribute(op.scope("addSave"));
    if (addDay != null) saveAdd(Integer.parseInt(addDay), op);

    String modifyEvent = (String) op.getRequest().getSession().getAttribute(op.scope("modifySave"));
    if (modifyEvent != null) saveModify(modifyEvent, op);

    // Returns the same weekly schedule object, because the edits were already copied into its day
    // schedule.
    return op.get();
  }


////////////////////////////////////////////////////////////////////////////////
// View Sections
////////////////////////////////////////////////////////////////////////////////

  void writeTimeColumn(String width, boolean activeEdit, HxOp op)
    throws Exception
  {
    // Writes one label for each entry of timeColumn. The first and last labels get top and bottom
    // classes, and spaces become &nbsp; so a label never wraps.
    HtmlWriter out = op.getHtmlWriter();
    out.w("<td valign='top'");
    if (width != null) out.attr(" style", new StringBuffer().append("width:").append(width).append(';').toString());
    out.w(">");
    out.w("<div class='schedule-HxScheduler-dayBox");
    // While editing, the column takes the help style and extra bottom padding, which differs for
    // IE.
    if (activeEdit)
    {
      out.w(" schedule-HxScheduler-dayBoxSelectedHelp");
    if (op.getUserAgent().isIE())
        out.w("' style='padding-bottom:5px;");
    else
        out.w("' style='padding-bottom:4px;");
    }
    out.w("'>");
    for (int i=0; i<timeColumn.length; ++i)
    {
      out.w("<div class='schedule-HxScheduler-times");
      if (width == null) out.w(" schedule-HxScheduler-timesRight");
      if (i == 0) out.w(" schedule-HxScheduler-timesTop");
      if (i == timeColumn.length - 1) out.w(" schedule-HxScheduler-timesBottom");
      out.w("'>");
      out.w(TextUtil.replace(TimeFormat.format(timeColumn[i], op), " ", "&nbsp;"));
      out.w("</div>");
    }
    out.w("</div>");
    out.w("</td>");
  }

////////////////////////////////////////////////////////////////////////////////
// Add
////////////////////////////////////////////////////////////////////////////////

  private final void writeAdd(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    // The schedule's default output value picks the kind of value editor. For a boolean, the
    // prefilled value is inverted, so a default of false offers true.
    BWeeklySchedule ws = (BWeeklySchedule) op.get();
    BValue val = ws.getDefaultOutput().getValueValue();
    BHxFieldEditor startEd = BHxFieldEditor.makeFor(BTime.DEFAULT, op);
    BHxFieldEditor valueEd1 = BHxFieldEditor.makeFor(val, op);
    if (val instanceof BBoolean)
    {
      val = BBoolean.make(!((BBoolean) val).getBoolean());
    }
    // The form field names "start", "finish" and "value" used here must match those that saveAdd
    // reads back.
    HxOp valueOp = op.make("value", new OrdTarget(op, val));

    valueOp.mergeFacets(ws.getFacets());

    // Cancel stores null under a null scope and re-renders, leaving no pending add or modify.
    String ordScript = getOrdLink(op, null, null);

    out.w("<div class='schedule-HxScheduler-modBox'>");
    out.w("<table>");
    out.w("<tr><td colspan='2'><b>").safe(lex("addEvent", op)).w("</b></td></tr>");
    out.w("<tr><td>").safe(lex("start", op)).w(":</td><td>");
    startEd.write(op.make("start", new OrdTarget(op, BTime.DEFAULT)));
    out.w("</td></tr>");
    out.w("<tr><td>").safe(lex("finish", op)).w(":</td><td>");
    startEd.write(op.make("finish", new OrdTarget(op, BTime.DEFAULT)));
    out.w("</td></tr>");
    out.w("<tr><td>").safe(lex("output", op)).w(":</td><td>");
    valueEd1.write(valueOp);
    out.w("</td></tr>");
    out.w("<tr><td colspan='2'>&nbsp;</td></tr>");
    out.w("<tr><td colspan='2'>");

    // Submitting the form leads to save, which finds "addSave" and calls saveAdd.
    out.w("<input type='submit' class='button' value='").safe(lex("add", op)).w("'/>&nbsp;&nbsp;");
    out.w("<input type='button' class='button' value='").safe(lex("cancel", op)).w("' ");
    out.w(new StringBuffer().append("onclick='").append(ordScript).append("'/>").toString());


    out.w("</td></tr>");
    out.w("</table>");
    out.w("</div>");
  }

  private final void saveAdd(int modifyDay, HxOp op)
    throws Exception
  {
    // Users without operator write permission are refused with a CannotSaveException before
    // anything is read.
    BUser user = op.getUser();
    if (!user.getPermissions(op).hasOperatorWrite())
    {
      throw new CannotSaveException(new StringBuffer().append("Cannot save: user '").append(user.getDisplayName(null)).append("' does not have write permissions.").toString());
    }

    BWeeklySchedule ws = (BWeeklySchedule) op.get();

    // setup the new "old" and "new" initial values - new is a clone

    BValue v1 = ws.getDefaultOutput().getValueValue();
    BWeekday day = BWeekday.make(modifyDay);
    BHxFieldEditor startEd = BHxFieldEditor.makeFor(BTime.DEFAULT, op);
    // BTime.DEFAULT only serves as the type template; the real times come from the "start" and
    // "finish" fields.
    BTime start = (BTime) startEd.save(op.make("start", new OrdTarget(op, BTime.DEFAULT)));
    BTime stop = (BTime) startEd.save(op.make("finish", new OrdTarget(op, BTime.DEFAULT)));

    // make sure we don't have a start time greater than
    // a stop time.  note that 00:00 for stop is valid.

    if (!start.isBefore(stop) && !stop.equals(BTime.MIDNIGHT))
    {
      // Reached when start is not before finish and finish is not 00:00. So 10:00 to 09:00 and
      // 08:00 to 08:00 are rejected, while 22:00 to 00:00 and 00:00 to 00:00 are accepted.
      throw new CannotSaveException(new StringBuffer().append("Start Time must be before Finish Time:   ").append(start).append(" not < ").append(stop).toString());
    }

    BHxFieldEditor valueEd1 = BHxFieldEditor.makeFor(v1, op);
    // The new value is parsed with an editor built from the default output value, under the
    // "value" field name.
    BValue new1 = (BValue) valueEd1.save(op.make("value", new OrdTarget(op, v1)));

    BDaySchedule ds1a = (BDaySchedule) ws.get(day);
    // The add is done on a copy, so a rejected add leaves the running day schedule unchanged.
    BDaySchedule ds1b = (BDaySchedule) ds1a.newCopy();

    // commit all our changes

    if (!ds1b.add(start, stop, (BStatusValue) BStatusValue.make(new1, op), null))
    {
      // Thrown when add on the copy returns false.
      throw new CannotSaveException("New Events must not overlap existing events.");
    }

    // Commits the copy to the live day schedule through the auditable copy helper.
    ScheduleUtil.auditableCopyFrom(ds1a, ds1b, op);

  }

////////////////////////////////////////////////////////////////////////////////
// Modify
////////////////////////////////////////////////////////////////////////////////

  private final void writeModify(BTimeSchedule event, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    BWeeklySchedule ws = (BWeeklySchedule) op.get();
    // The form is prefilled with the event's current start, finish and effective value.
    BValue val = event.getEffectiveValue().getValueValue();
    BHxFieldEditor startEd = BHxFieldEditor.makeFor(BTime.DEFAULT, op);
    BHxFieldEditor valueEd1 = BHxFieldEditor.makeFor(val, op);

    String ordScript = getOrdLink(op, null, null);

    HxOp valueOp = op.make("value", new OrdTarget(op, val));
    valueOp.mergeFacets(ws.getFacets());

    out.w("<div class='schedule-HxScheduler-modBox'>");
    out.w("<table>");
    out.w("<tr><td colspan='2'><b>").safe(lex("modifyEvent", op)).w("</b></td></tr>");
    out.w("<tr><td>").safe(lex("start", op)).w(":</td><td>");
    startEd.write(op.make("start", new OrdTarget(op, event.getStart())));
    out.w("</td></tr>");
    out.w("<tr><td>").safe(lex("finish", op)).w(":</td><td>");
    startEd.write(op.make("finish", new OrdTarget(op, event.getFinish())));
    out.w("</td></tr>");
    out.w("<tr><td>").safe(lex("output", op)).w(":</td><td>");
    valueEd1.write(valueOp);
    out.w("</td></tr>");

    out.w("<tr><td colspan='2'>&nbsp;</td></tr>");
    out.w("<tr><td colspan='2'>");

    out.w("<input type='submit' class='button' value='").safe(lex("modify", op)).w("'/>&nbsp;&nbsp;");
    // The hidden field comes directly before the remove button, with no text in between. That lets
    // the button's this.previousSibling set it to "true" before it submits the first form, so
    // inserting markup between them breaks removal.
    out.w("<input type='hidden' value='false'").attr("name", op.scope("remove")).w("/>");
    out.w("<input type='button' class='button' value='").safe(lex("remove", op)).w("' onclick='");
    out.w("this.previousSibling.value = \"true\"; document.forms[0].submit();");
    out.w("'/>&nbsp;&nbsp;");
    out.w("<input type='button' class='button' value='").safe(lex("cancel", op)).w("' ");
    out.w(new StringBuffer().append("onclick='").append(ordScript).append("'/>").toString());

    out.w("</td></tr>");

    out.w("</table>");
    out.w("</div>");
  }

  private final void saveModify(String modifyEvent, HxOp op)
    throws Exception
  {
    BUser user = op.getUser();
    if (!user.getPermissions(op).hasOperatorWrite())
    {
      throw new CannotSaveException(new StringBuffer().append("Cannot save: user '").append(user.getDisplayName(null)).append("' does not have write permissions.").toString());
    }

    // Parses the same "day,index" form as write. The index addresses the children of the copy, in
    // the order the grid showed them.
    int modifyDay = Integer.parseInt(modifyEvent.substring(0, modifyEvent.indexOf(",")));
    int modifyEventID = Integer.parseInt(modifyEvent.substring(modifyEvent.indexOf(",")+1));

    // True only when the remove button set the hidden field.
    boolean remove = (op.getFormValue("remove").equals("true"));

    BWeeklySchedule ws = (BWeeklySchedule) op.get();
    BDaySchedule ds1a = (BDaySchedule) ws.get(BWeekday.make(modifyDay));
    BDaySchedule ds1b = (BDaySchedule) ds1a.newCopy();
    BTimeSchedule[] times = (BTimeSchedule[]) ds1b.getChildren(timeScheduleClass == null ? (timeScheduleClass = classForName("[Ljavax.baja.schedule.BTimeSchedule;", false)) : timeScheduleClass);

    // remove the event from the copy; unless the user asked for
    // removal, it is added back below with the edited values.

    ds1b.remove(times[modifyEventID].getPropertyInParent(), null);
    // The old event was removed from the copy above, so the edited event cannot overlap its own
    // old times. For a removal, nothing is added back.
    if (!remove)
    {
      try
      {

        BHxFieldEditor startEd = BHxFieldEditor.makeFor(BTime.DEFAULT, op);
        BTime start = (BTime) startEd.save(op.make("start", new OrdTarget(op, BTime.DEFAULT)));
        BTime stop = (BTime) startEd.save(op.make("finish", new OrdTarget(op, BTime.DEFAULT)));

        // make sure we don't have a start time greater than
        // a stop time.  note that 00:00 for stop is valid.

        if (!start.isBefore(stop) && !stop.equals(BTime.MIDNIGHT))
        {
          throw new CannotSaveException(new StringBuffer().append("Start Time must be before Finish Time:   ").append(start).append(" not < ").append(stop).toString());
        }

        // The removed event object still gives the template value for the editor.
        BValue v1 = times[modifyEventID].getEffectiveValue().getValueValue();
        BHxFieldEditor valueEd1 = BHxFieldEditor.makeFor(v1, op);
        BValue new1 = (BValue) valueEd1.save(op.make("value", new OrdTarget(op, v1)));

        if (!ds1b.add(start, stop, (BStatusValue) BStatusValue.make(new1, op), null))
        {
          throw new CannotSaveException("Modified Events must not overlap other existing events.");
        }
      }
      catch (Exception fault)
      {
        throw fault;
      }
    }

    // if all went well copy the modified copy into the running schedule

    ScheduleUtil.auditableCopyFrom(ds1a, ds1b, op);

  }


////////////////////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////////////////////

  public void nextStep(HxOp op)
  {
    // Moves the pending add, modify, selection and action into their "...Save" keys for save, then
    // clears the originals so they last one render. The "event" and "view" attributes are left
    // untouched.
    String addDay = (String) op.getRequest().getSession().getAttribute(op.scope("add"));
    String modifyEvent = (String) op.getRequest().getSession().getAttribute(op.scope("modify"));
    String view = (String) op.getRequest().getSession().getAttribute(op.scope("selected"));
    String selection = (String) op.getRequest().getSession().getAttribute(op.scope("action"));

    op.getRequest().getSession().setAttribute(op.scope("addSave"), addDay);
    op.getRequest().getSession().setAttribute(op.scope("modifySave"), modifyEvent);
    op.getRequest().getSession().setAttribute(op.scope("selectedSave"), view);
    op.getRequest().getSession().setAttribute(op.scope("actionSave"), selection);

    op.getRequest().getSession().setAttribute(op.scope("add"), null);
    op.getRequest().getSession().setAttribute(op.scope("modify"), null);
    op.getRequest().getSession().setAttribute(op.scope("selected"), null);
    op.getRequest().getSession().setAttribute(op.scope("action"), null);

  }

  /**
   * Looks up text in the lexicon of the "schedule" module for the op's context.
   */
  static String lex(String s, HxOp op) { return Lexicon.make("schedule", op).getText(s); }

  /**
   * With fullName false, the name is an array class descriptor and its component type is returned.
   * For example, "[Ljavax.baja.schedule.BTimeSchedule;" gives the BTimeSchedule class. A missing
   * class is rethrown as NoClassDefFoundError.
   */
  static Class classForName(String clsName, boolean fullName)
  {
    try
    {
      Class cls;
      if (fullName) cls = Class.forName(clsName);
      else cls = Class.forName(clsName).getComponentType();
      return cls;
    }
    catch(ClassNotFoundException x)
    {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }

////////////////////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////////////////////

  static Class schedulerClass;
  /**
   * Cached on first use by write and saveModify.
   */
  static Class timeScheduleClass;

  static BTime timeColumn[]; // grid label times, every 3 hours from midnight to midnight

  // Class-level Initialization

  static
  {
    TYPE = Sys.loadType(schedulerClass == null ? (schedulerClass = classForName("[Lcom.tridium.schedule.hx.BHxScheduler;", false)) : schedulerClass);
    // Nine entries, with midnight at both ends, so the labels frame the 24 hour slots of each day
    // column.
    timeColumn = new BTime[] {
          BTime.make(0, 0, 0),
          BTime.make(3, 0, 0),
          BTime.make(6, 0, 0),
          BTime.make(9, 0, 0),
          BTime.make(12, 0, 0),
          BTime.make(15, 0, 0),
          BTime.make(18, 0, 0),
          BTime.make(21, 0, 0),
          BTime.make(0, 0, 0)
    };
  }

}
