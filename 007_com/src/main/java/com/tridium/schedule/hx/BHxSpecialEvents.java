/*
 * Renders and saves a web view of a schedule's special events: a table of named events with date
 * summaries, forms to add, edit, view or remove one, and, for weekly schedules, a day column of
 * time blocks that can be added, changed or removed. write reads the selected row and an action
 * from session attributes under scoped keys and picks which form to show. save reads separate save
 * keys, applies the change and stores the clamped selection for the next write. Every link sets
 * scoped form values, then invokes the registered change-view command. Date choices travel as list
 * positions shifted by one, with -1 meaning any.
 */
package com.tridium.schedule.hx;

import com.tridium.schedule.ScheduleUtil;
import com.tridium.schedule.ui.ScheduleColors;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCustomSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BScheduleReference;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.schedule.BYearSchedule;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BEnumSet;
import javax.baja.util.Lexicon;

/**
 * The constructor is protected and INSTANCE is the shared object. The protected hooks below let an
 * overriding class change how children, summaries and the title are found while reusing the
 * rendering and saving code.
 */
public class BHxSpecialEvents
  extends BHxView
{

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  public static final BHxSpecialEvents INSTANCE = new BHxSpecialEvents();

  public static final Type TYPE = Sys.loadType(BHxSpecialEvents.class);

  /**
   * Lexicon used with no request context for the static choice lists, so those labels are built
   * once at class load; per-request text goes through lex instead.
   */
  public static final Lexicon scheduleLex = Lexicon.make("schedule");

  /**
   * Weekday choices for select lists: index 0 is the any entry, and index n is the weekday that
   * writeList sends as option value n-1, so Sunday is sent as 0.
   */
  private static String[] weekdays =
    { scheduleLex.getText("weekday.anyWeekday"),
      BWeekday.sunday.getDisplayTag(null),
      BWeekday.monday.getDisplayTag(null),
      BWeekday.tuesday.getDisplayTag(null),
      BWeekday.wednesday.getDisplayTag(null),
      BWeekday.thursday.getDisplayTag(null),
      BWeekday.friday.getDisplayTag(null),
      BWeekday.saturday.getDisplayTag(null) };

  /**
   * Week-of-month choices: any, weeks 1 to 5, then a last-seven-days entry at index 6. writeWeek
   * and save shift by one, so a stored week 6 maps to that last entry.
   */
  private static String[] weeks =
    { scheduleLex.getText("week.anyWeek"),
      scheduleLex.getText("week.week") + " 1",
      scheduleLex.getText("week.week") + " 2",
      scheduleLex.getText("week.week") + " 3",
      scheduleLex.getText("week.week") + " 4",
      scheduleLex.getText("week.week") + " 5",
      scheduleLex.getText("dayofmonth.last7days") };

  /**
   * Day-of-month choices filled in by the static block: index 0 is any and index d holds the text
   * of day d, for d from 1 to 31.
   */
  private static String [] days = new String[32];

  /**
   * Month choices with the any entry first; month ordinal m is shown at index m+1 and sent back as
   * m, so January travels as 0.
   */
  private static String [] months =
    { scheduleLex.getText("month.anyMonth"),
      BMonth.january.getShortDisplayTag(null),
      BMonth.february.getShortDisplayTag(null),
      BMonth.march.getShortDisplayTag(null),
      BMonth.april.getShortDisplayTag(null),
      BMonth.may.getShortDisplayTag(null),
      BMonth.june.getShortDisplayTag(null),
      BMonth.july.getShortDisplayTag(null),
      BMonth.august.getShortDisplayTag(null),
      BMonth.september.getShortDisplayTag(null),
      BMonth.october.getShortDisplayTag(null),
      BMonth.november.getShortDisplayTag(null),
      BMonth.december.getShortDisplayTag(null)
    };

  /**
   * Month choices for the week-and-day form: the twelve months plus two entries for alternating
   * month groups at indexes 13 and 14, sent as 12 and 13.
   */
  private static String [] complexMonths =
    { scheduleLex.getText("month.anyMonth"),
      BMonth.january.getShortDisplayTag(null),
      BMonth.february.getShortDisplayTag(null),
      BMonth.march.getShortDisplayTag(null),
      BMonth.april.getShortDisplayTag(null),
      BMonth.may.getShortDisplayTag(null),
      BMonth.june.getShortDisplayTag(null),
      BMonth.july.getShortDisplayTag(null),
      BMonth.august.getShortDisplayTag(null),
      BMonth.september.getShortDisplayTag(null),
      BMonth.october.getShortDisplayTag(null),
      BMonth.november.getShortDisplayTag(null),
      BMonth.december.getShortDisplayTag(null),
      scheduleLex.getText("month.jan_mar_may_jul_sep_nov"),
      scheduleLex.getText("month.feb_apr_jun_aug_oct_dec")
    };

  /**
   * Facets naming this class's module as the lexicon for typeList's tags.
   */
  private static BFacets options = BFacets.make("lexicon", Sys.getModuleForClass(BHxSpecialEvents.class).getModuleName());
  /**
   * Event kinds with ordinals 0 to 4, in the same order as the option values of the type select in
   * the form writer and the index branches in the private save.
   */
  public static BEnumRange typeList = BEnumRange.make(
    null,
    new int[] {0, 1, 2, 3, 4},
    new String[]{"dateSchedule",
                 "dateRangeSchedule",
                 "weekAndDaySchedule",
                 "customSchedule",
                 "scheduleReference"},
    5,
    options
  );

  /**
   * Runs after the static fields above are set up, since it uses scheduleLex; days has 32 slots,
   * so the loop fills positions 1 through 31.
   */
  static
  {
    days[0] = scheduleLex.getText("dayofmonth.anyDay");
    for (int i=1; i<days.length; i++)
    {
      days[i] = Integer.toString(i);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Rendering
////////////////////////////////////////////////////////////////

  protected BAbstractSchedule[] getChildSchedules(HxOp op)
  {
    // As written, this requires the viewed object to be a BWeeklySchedule; each child is a
    // BDailySchedule wrapping a date rule, which getDaysSchedule unwraps. write, save and
    // saveRemove use this array, indexed by the selected row.
    return ((BWeeklySchedule)op.get()).getSpecialEventsChildren();
  }

  protected BAbstractSchedule getDaysSchedule(BAbstractSchedule child, HxOp op)
  {
    // Returns the date rule inside a special event; both getSummaryString and the edit form go
    // through here, so an overriding class only needs to change this one hook.
    return ((BDailySchedule)child).getDays();
  }

  protected String getSummaryString(BAbstractSchedule schedule, HxOp op)
  {
    // The summary column shows the date rule's own text, not the event's times.
    BAbstractSchedule days = getDaysSchedule(schedule, op);
    return days.toString(op);
  }

  protected boolean isWeeklySchedule(HxOp op)
  {
    // Chooses between the weekly layout, which has the time column and event blocks, and the plain
    // list layout, in write, the form writer and the private save.
    return op.get() instanceof BWeeklySchedule;
  }

  protected String getViewTitle(HxOp op)
  {
    return lex("HxSpecialEvents.displayName", op);
  }

  /**
   * Renders the whole view for one request. The selection defaults to 0 when no attribute is
   * stored. Priority moves are applied here, before the children are fetched, so the table already
   * shows the new order. The action then decides what appears under the table: the button row when
   * there is no action or after a priority move, otherwise the add, edit, remove or event form.
   */
  public void write(HxOp op)
    throws Exception
  {
    BAbstractSchedule schedule = (BAbstractSchedule)op.get();
    String action = null;
    int selected = 0;
    if (op.getRequest().getSession().getAttribute(op.scope("selected")) != null)
      selected = Integer.parseInt((String)op.getRequest().getSession().getAttribute(op.scope("selected")));
    action = (String)op.getRequest().getSession().getAttribute(op.scope("action"));
    if (action != null)
    {
      // Priority moves change the component during rendering rather than in save. savePriority
      // needs selected to have a neighbour in the requested direction, and the button row only
      // links priorityUp when selected > 0 and priorityDown when selected < children.length-1.
      if (action.equals("priorityUp"))
        savePriority(selected, true, op);
      else if (action.equals("priorityDown"))
        savePriority(selected, false, op);
    }

    BHxScheduler.INSTANCE.nextStep(op);
    BAbstractSchedule[] children = getChildSchedules(op);
    HtmlWriter out = op.getHtmlWriter();
    boolean writable = op.canWrite();
    // save stores children.length-1 as the selection, which is -1 once the last event is removed;
    // clamping to 0 here keeps the highlight and the buttons on index 0.
    if (selected < 0) selected = 0;
    op.mergeFacets((BFacets)schedule.get("facets"));
    op.addStyleSheet("module://schedule/com/tridium/schedule/hx/schedule.css");
    op.addJavaScript("module://schedule/com/tridium/schedule/hx/schedule.js");

    // Outer Table
    out.w("<div class='schedule-HxSpecialEvents");
    // Adds an extra class for Internet Explorer user agents; the same check appears for the inner
    // table and the day grid.
    if (op.getUserAgent().isIE())
      out.print(" hollyHack");
    out.println("'>");
    out.w("<table width='100%' cellspacing='0' cellpadding='0'>");
    out.w("<tr>");

    // First Column
    out.w("<td valign='top' style='width:80%;'>");
      // Title
    out.w("<div style='text-align:center; ");
    out.w("padding-top:5px;'>");
    out.w("<b>").safe(getViewTitle(op)).w("</b></div>");
    out.w("<br/>");

    out.w("<div class='schedule-HxSpecialEvents-table");
    if (op.getUserAgent().isIE())
      out.print(" hollyHack");
    out.println("'>");
    out.w("<table width='100%' cellspacing='0' cellpadding='3'>");
    out.w("<tr>");
    out.w("<td class='schedule-HxSpecialEvents-rowHeader'>");
    out.w("<b>").safe(lex("name", op)).w("</b>");
    out.w("</td>");
    out.w("<td class='schedule-HxSpecialEvents-rowHeader' style='width:100%;'>");
    out.w("<b>").safe(lex("summary", op)).w("</b>");
    out.w("</td>");
    out.w("</tr>");

    //Name and Summary Column
    for (int i=0; i<children.length; i++)
    {
      String name = children[i].getDisplayName(op);
      String summary = getSummaryString(children[i], op);
      String cssClass = "schedule-HxSpecialEvents-row";
      // Both cells of the selected row get the same class, so the whole row is highlighted.
      if (i==selected)
        cssClass += " schedule-HxSpecialEvents-rowSelected";
      out.w("<tr>");
      out.w("<td ").attr("class", cssClass).w(">");
      // Clicking a name or summary sets only the selection, with no action, so the view redraws
      // with that row's times in the day column.
      out.w("<div onclick='" + makeOrd(i, op)).w("'>");
      writeNonBreaking(out, name);
      out.w("</div></td>");
      out.w("<td ").attr("class", cssClass).w(">");
      out.w("<div onclick='" + makeOrd(i, op)).w("'>");
      writeNonBreaking(out, summary);
      out.w("</div></td>");
      out.w("</tr>");
    }
    out.w("</table>");

// Buttons

    out.w("<br/>");
    // Read-only users get only a view link and the edit form, which the form writer renders with a
    // readonly name field and a done button; the add, remove and event actions are not handled for
    // them.
    if (writable)
    {
      // No action, or a finished priority move, shows the button row; any other action replaces it
      // with the matching form. Edit, remove, addEvent and modifyEvent index children[selected],
      // and their links are only written when children is non-empty.
      if (action == null || action.equals("priorityUp") || action.equals("priorityDown"))
      {
        String sep = "&nbsp;<span class='schedule-HxSpecialEvents-sep'>|</span>&nbsp;";
        // Add is always offered because it needs no existing row; makeOrd passes the current
        // selection along with the action.
        out.w("<a href='javascript:").w(makeOrd(selected, "add", op)).w("'>").safe(lex("add", op)).w("</a>");
        if (children.length > 0)
        {
          out.w(sep);
          out.w("<a href='javascript:").w(makeOrd(selected, "edit", op)).w("'>").safe(lex("edit", op)).w("</a>");
          out.w(sep);
          // Plain text replaces the link at the ends of the list, so a swap never reaches past the
          // first or last row.
          if (selected > 0)
            out.w("<a href='javascript:").w(makeOrd(selected, "priorityUp", op)).w("'>").safe(lex("priorityUp", op)).w("</a>");
          else
            out.safe(lex("priorityUp", op));
          out.w(sep);
          if (selected < children.length -1)
            out.w("<a href='javascript:").w(makeOrd(selected, "priorityDown", op)).w("'>").safe(lex("priorityDown", op)).w("</a>");
          else
            out.safe(lex("priorityDown", op));
          out.w(sep);
          out.w("<a href='javascript:").w(makeOrd(selected, "remove", op)).w("'>").safe(lex("remove", op)).w("</a>");
        }
      }
      else if (action.equals("add"))
        write(null, null, selected, op);
      else if (action.equals("edit"))
        write(children[selected].getDisplayName(op), getDaysSchedule(children[selected], op), selected, op);
      else if (action.equals("remove"))
        writeRemove(children[selected], selected, op);
      else if (action.equals("addEvent"))
        writeAddEvent(children[selected], selected, op);
      else if (action.equals("modifyEvent"))
        writeModifyEvent(children[selected], selected, op);
    }
    else
    {
      // Read-only mode reuses the edit form for viewing.
      if (action == null || action.equals("priorityUp") || action.equals("priorityDown"))
      {
        if (children.length > 0)
          out.w("<a href='javascript:").w(makeOrd(selected, "edit", op)).w("'>").safe(lex("view", op)).w("</a>");
      }
      else if (action.equals("edit"))
        write(children[selected].getDisplayName(op), getDaysSchedule(children[selected], op), selected, op);
    }

///End of First Column
    out.w("</div>");
    out.w("</td>");

// Separator Column
    if(isWeeklySchedule(op))
    {
// BDailySchedule Values Column
      BTimeSchedule[] times;
      // The day column shows the selected event's times; with no events it draws an empty grid.
      if (children.length > 0)
      {
        BDailySchedule daily = (BDailySchedule)children[selected];
        times = daily.getDay().getTimesInOrder();
        // The inline CSS from ScheduleColors goes with the value- classes that writeColumn
        // attaches to each block.
        out.w(ScheduleColors.generateInlineCss(daily, op));
      }
      else
        times = new BTimeSchedule[0];
// Spacer Column
      out.w("<td>&nbsp;</td>");

      // The action is passed on so event blocks are clickable only while the button row is shown.
      writeColumn(times, action, selected, op);

// Time Column
      BHxScheduler.INSTANCE.writeTimeColumn(null, false, op);
    }
    out.w("</tr>");
    out.w("</table>");
    
// Link to the weekly view
    if(isWeeklySchedule(op))
    {
      // The link back to the weekly scheduler view appears only in list mode, not while a form is
      // open.
      if (action == null || action.equals("priorityUp") || action.equals("priorityDown"))
      {
        out.w("<div style='text-align:center; padding:5px; border-top:1px solid #ccc;'>");
        out.w("<a href='").w(schedule.getSlotPathOrd()).w("'><b>").safe(lex("HxScheduler.displayName", op)).w("</b></a>");
        out.w(" | <b>").safe(lex("HxSpecialEvents.displayName", op)).w("</b>");
        out.w("</div>");
      }
    }
    out.w("</div>");
  }

  
  /**
   * Applies a submitted form. The action and selection come from "actionSave" and "selectedSave"
   * rather than the keys write reads; the checks are separate ifs, but each compares one distinct
   * string, so at most one runs. Afterwards the selection is clamped to the new child count and
   * stored under "selected"; e.g. with three events and row 2 removed, two remain and the
   * selection becomes 1.
   */
  public BObject save(HxOp op)
    throws Exception
  {
    String action = null;
    int selected = 0;
    if (op.getRequest().getSession().getAttribute(op.scope("selectedSave")) != null)
      selected = Integer.parseInt((String)op.getRequest().getSession().getAttribute(op.scope("selectedSave")));
    action = (String)op.getRequest().getSession().getAttribute(op.scope("actionSave"));
    if (action != null)
    {
      // Adding passes -1 because a new event has no row yet; the private save never reads selected
      // when addNew is true.
      if (action.equals("add"))
        save(true, -1, op);
      if (action.equals("edit"))
        save(false, selected, op);
      if (action.equals("remove"))
        saveRemove(selected, op);
      if (action.equals("addEvent"))
        saveAddEvent(selected, op);
      if (action.equals("modifyEvent"))
        saveModifyEvent(selected, op);
    }
    BAbstractSchedule[] childs = getChildSchedules(op);
    if (selected >=  childs.length)
      selected = childs.length -1;
    // Stored as a string because write parses it back with Integer.parseInt.
    op.getRequest().getSession().setAttribute(op.scope("selected"), selected + "");
    return op.get();
  }

  /**
   * Draws the right-hand day column: a 24-slot hour grid with each event block placed by top and
   * height percentages, then an add-event link. index is the selected event row and is carried in
   * every link written here.
   */
  void writeColumn(BTimeSchedule[] times, String action, int index, HxOp op)
    throws Exception
  {

    HtmlWriter out = op.getHtmlWriter();
    boolean active = false;
    // Blocks are clickable and the add link shows only in list mode, that is, with no action or
    // after a priority move.
    if (action == null || action.equals("priorityUp") || action.equals("priorityDown"))
      active = true;

    out.w("<td valign='top' style='width:15%;'>");

    out.w("<div class='schedule-HxScheduler-dayBox");
    out.w("'>");

    out.w("<b>").safe(lex("events", op)).w("</b><br/><br/>");
    out.w("<div class='schedule-HxScheduler-dayGrid");
    if (op.getUserAgent().isIE())
      out.w(" schedule-HxScheduler-dayGridIE");
    out.w("'>");
    // One slot per hour; the first slot gets the class suffix First and every third hour after it
    // gets Major, e.g. daySlotMajor for hours 3, 6 and 9.
    for (int i=0; i<24; i++)
    {
      out.w("<div class='schedule-HxScheduler-daySlot");
      if (i==0)
        out.w("First");
      else if (i%3==0)
        out.w("Major");
      if (op.getUserAgent().isIE())
        out.w(" schedule-HxScheduler-daySlotIE");
      out.w("'>&nbsp;</div>");
    }

    for(int i=0; i<times.length; i++)
    {
      // Clicking a block first stores its position in times as the event form value, then sets the
      // modifyEvent action and the row. writeModifyEvent and saveModifyEvent look up the same
      // position in getTimesInOrder, so all three must see the same order.
      String chooseEvent = setFormValue("event", i+"", op);
      String activate =  chooseEvent + makeOrd(index, "modifyEvent", op);
      BTime start = times[i].getStart(); 
      BTime finish = times[i].getFinish();
      BStatusValue output = times[i].getEffectiveValue();

      boolean isSelected = false;
      // The block is highlighted only while its own modify form is open, found by comparing i with
      // the event index stored in the session.
      if (action != null && action.equals("modifyEvent") && 
          op.getRequest().getSession().getAttribute(op.scope("event")) != null)
      {
        if (i == Integer.parseInt((String)op.getRequest().getSession().getAttribute(op.scope("event"))))
        isSelected = true;
      }
      // Times become fractional hours, e.g. 6:30 gives 6.5; seconds are ignored.
      float fstart = ((float)start.getHour()) + (((float)start.getMinute())/60);
      float ffinish = (float)finish.getHour() + (((float)finish.getMinute())/(float)60);
      // A finish of midnight means end of day, so 0 becomes 24; without this a block ending at
      // midnight would get a negative height.
      if (ffinish == 0)
        ffinish = 24;
      // Top and height are percentages of the 24-hour column: start 6:30 and finish 0:00 give top
      // 6.5/24*100 ≈ 27.08% and height 17.5/24*100 ≈ 72.92%.
      float fheight = (ffinish - fstart) / 24 * 100;
      float ftop = (fstart / 24) * 100;
      out.w("<div class='schedule-HxScheduler-dayEvent");
        if (active)
          out.w(" schedule-HxScheduler-dayEventActive");
          if (isSelected)
            out.w(" schedule-HxScheduler-dayEventSelected");
      out.w(" value-" + ScheduleColors.getValueString(output));
      out.w("'");
      out.w(" style='");
      out.w("top:").w(ftop).w("%;");
      out.w("height:").w(fheight).w("%;'");
      // Read-only users see the blocks but get no click handler.
      if (active && op.canWrite())
        out.w(" onclick='").w(activate).w("'");
      out.w(">");
      out.safe(times[i].getEffectiveValue().getValueValue().toString(op)); 
      out.w("</div>");
    }
    out.w("</div>");
//Add Event Button
    BAbstractSchedule[] children = ((BWeeklySchedule)op.get()).getSpecialEventsChildren();
    // Adding a time needs an existing special event to hold it, so the link is left out when there
    // are none.
    if (children.length >= 1)
    {
      String addEv = makeOrd(index, "addEvent", op);
      if (active && op.canWrite())
      {
        out.w("<br/>");
        out.w("<a href='javascript:").w(addEv).w("'>").safe(lex("addEvent", op)).w("</a>");
      }
    }
    out.w("</div>");
    out.w("</td>");
  }

  /**
   * Writes the add, edit or view form for one event; a null schedule means a new event. A default
   * instance of each date rule type is created so every type's row can be filled; the passed
   * schedule replaces the one of its own class. All rows are written, with only the date row
   * visible at first, and the scope of the type select is passed to
   * scheduleHx.specialEventsChanged on load and on change.
   */
  public void write(String name, BAbstractSchedule schedule, int selected, HxOp op)
    throws Exception
  {
    boolean newSchedule = false;
    if(schedule == null)
      newSchedule = true;

   HtmlWriter out = op.getHtmlWriter();
   BDateSchedule dateSchedule=new BDateSchedule();
   
   BDateRangeSchedule dateRangeSchedule=new BDateRangeSchedule();
   BWeekAndDaySchedule weekAndDaySchedule=new BWeekAndDaySchedule();
   BCustomSchedule customSchedule=new BCustomSchedule();
   BScheduleReference reftodd=new BScheduleReference();

    // Name Property
    out.w("<div style='padding:5px'>");
    out.w("<table>");
    out.w("<tr><td colspan='2'><b>");
    // The heading depends on write access first, then on whether the event is new.
    if (!op.canWrite())
      out.safe(lex("viewEvent", op));
    else
    {
      if (newSchedule)
        out.safe(lex("addEvent", op));
      else
        out.safe(lex("editEvent", op));
    }
    out.w("</b></td></tr>");
    out.w("<tr>");        
    out.w("<td>").safe(lex("name", op)).w(":</td>");
    out.w("<td><input ").attr("name", op.scope("name"));
    // Only existing events get their name filled in; a new event starts with an empty field.
    if (!newSchedule) out.attr(" value", name);
    if (!op.canWrite())
      out.attr("readonly", "readonly");
    out.w("type='text' size='40'/>");
    out.w("</td>");
    out.w("</tr>");

    // Type Property
    out.w("<tr>");
    out.w("<td>").safe(lex("type", op)).w(":</td>");
    out.w("<td>");
    out.w("<select name='").w(op.scope("type")).w("'");
    String onloadCode = "scheduleHx.specialEventsChanged(&quot;" + op.scope("type") + "&quot;, " + !op.canWrite() + ");";
    op.addOnload(onloadCode);
    // The type can be picked only for a new event. A disabled select is not submitted by the
    // browser, and the private save does not read the type when editing; it goes by the class of
    // the copied rule.
    if (!newSchedule || !op.canWrite())
      out.w(" disabled='disabled'");
    out.w("onchange=\"scheduleHx.specialEventsChanged('").w(op.scope("type")).w("');\"");
    out.w(">");
    out.w("<option");
    // Option values 0 to 4 match the index branches in the private save and the ordinals in
    // typeList.
    if (schedule instanceof BDateSchedule)
    {
      dateSchedule = (BDateSchedule)schedule;
      out.w(" selected='selected'");
    }
    out.w(" value='0'>").safe(lex("dateSchedule", op)).w("</option>");
    out.w("<option");
    if (schedule instanceof BDateRangeSchedule)
    {
      dateRangeSchedule = (BDateRangeSchedule)schedule;
      out.w(" selected='selected'");
    }
    out.w(" value='1'>").safe(lex("dateRangeSchedule", op)).w("</option>");
    out.w("<option");
    if (schedule instanceof BWeekAndDaySchedule)
    {
      weekAndDaySchedule = (BWeekAndDaySchedule)schedule;
      out.w(" selected='selected'");
    }
    out.w(" value='2'>").safe(lex("weekAndDaySchedule", op)).w("</option>");
    out.w("<option");
    if (schedule instanceof BCustomSchedule)
    {
      customSchedule = (BCustomSchedule)schedule;
      out.w(" selected='selected'");
    }
    out.w(" value='3'>").safe(lex("customSchedule", op)).w("</option>");

   // schedule references are only offered inside a weekly schedule
   if(isWeeklySchedule(op))
    {
    out.w("<option");
    if (schedule instanceof BScheduleReference)
    {
      reftodd = (BScheduleReference)schedule;
      out.w(" selected='selected'");
    }
    out.w(" value='4'>").safe(lex("scheduleReference", op)).w("</option>");
    }
    out.w("</select>");
    out.w("</td>");
    out.w("</tr>");

    // DateSchedule
    out.w("<tr id='").w(op.scope("dateSchedule")).w("'");
     out.w(">");
      out.w("<td colspan='2'>");
        // writeDay, writeWeek and writeYear shift their arrays in place before listing, so each
        // call is given a fresh one-element array.
        writeList(weekdays, "weekday", new int[]{dateSchedule.getWeekday()}, false, op);
        writeDay("day", new int[]{dateSchedule.getDay()}, false, op);
        writeList(months, "month", new int[]{dateSchedule.getMonth()}, false, op);
        writeYear("year", new int[]{dateSchedule.getYear()}, false, op);
      out.w("</td></tr>");

    // dateRangeSchedule
    out.w("<tr id='").w(op.scope("dateRangeSchedule")).w("'");
    // Starts hidden, unlike the date row above.
    out.w("style='display:none'");
      out.w(">");
      out.w("<td colspan='2'>");
        // The range row reuses the names day, month and year for its start date and uses day2,
        // month2 and year2 for its end, which the private save reads for the range end.
        BDateSchedule start = dateRangeSchedule.getStart();
        BDateSchedule end = dateRangeSchedule.getEnd();
        writeDay("day", new int[]{start.getDay()}, false, op);
        writeList(months, "month", new int[]{start.getMonth()}, false, op);
        writeYear("year", new int[]{start.getYear()}, false, op);
        out.w("<br/>");
        out.w("<br/>");
        out.safe(scheduleLex.getText("daterange.through"));
        out.w("<br/>");
        out.w("<br/>");
        writeDay("day2", new int[]{end.getDay()}, false, op);
        writeList(months, "month2", new int[]{end.getMonth()}, false, op);
        writeYear("year2", new int[]{end.getYear()}, false, op);
      out.w("</td></tr>");

    // weekAndDaySchedule
    out.w("<tr id='").w(op.scope("weekAndDaySchedule")).w("'");
    out.w("style='display:none'");
      out.w(">");
      out.w("<td colspan='2'>");
        writeList(weekdays, "weekday", new int[]{weekAndDaySchedule.getWeekday()}, false, op);
        writeWeek("week", new int[]{weekAndDaySchedule.getWeek()}, false, op);
        writeList(complexMonths, "month", new int[]{weekAndDaySchedule.getMonth()}, false, op);
      out.w("</td></tr>");

    // CustomSchedule
    out.w("<tr id='").w(op.scope("customSchedule")).w("'");
    out.w("style='display:none'");
      out.w(">");
      out.w("<td colspan='2' style='text-align:top;'> <span style='text-align:top;'>");
        // Each multi-select starts as {-1}, selecting only the any entry, when the set is null;
        // otherwise the set's ordinals are the chosen values.
        int[] days = new int[]{-1};
        BEnumSet set = customSchedule.getDaysOfMonth().getSet();
        if (!set.isNull())
          days = set.getOrdinals();
        writeDay("day", days, true, op);

        int[] months = new int[]{-1};
        set = customSchedule.getMonths().getSet();
        if (!set.isNull())
          months = set.getOrdinals();
        writeList(BHxSpecialEvents.months, "month", months, true, op);

        int[] weekdays = new int[]{-1};
        set = customSchedule.getWeekdays().getSet();
        if (!set.isNull())
          weekdays = set.getOrdinals();
        writeList(BHxSpecialEvents.weekdays, "weekday", weekdays, true, op);

        int[] weeks = new int[]{-1};
        set = customSchedule.getWeeksOfMonth().getSet();
        if (!set.isNull())
          weeks = set.getOrdinals();
        writeWeek("week", weeks, true, op);

        // The custom rule's year is a single choice, not a multi-select.
        writeYear("year", new int[]{customSchedule.getYear().getYear()}, false, op);
        out.w("</span>");
      out.w("</td></tr>");

    // ScheduleReference
    out.w("<tr id='").w(op.scope("scheduleReference")).w("'");
    out.w("style='display:none'");
      out.w(">");
      out.w("<td colspan='2'>");
      // The reference list holds slot path strings, and the current reference is matched by its
      // text form.
      writeList(getCalendarRefList(),
        "reference",
        new String[]{ reftodd.getRef().toString() },
        false, op);
      out.w("</td></tr>");

    out.w("</table>");
    out.w("</div>");
    // Buttons
    out.w("<br/>");
    // Read-only users get a done button that returns to the list with the same row selected;
    // writers get a submit button plus a cancel button that does the same without submitting.
    if (!op.canWrite())
    {
      out.w("<input type='button' class='button' value='").safe(lex("done", op)).w("' ");
      out.w("onclick='" + makeOrd(selected, op)).w("'/>");
    }
    else
    {
      if (newSchedule)
        out.w("<input type='submit' class='button' value='").safe(lex("add", op)).w("'/> ");
      else
        out.w("<input type='submit' class='button' value='").safe(lex("edit", op)).w("'/> ");
      out.w("<input type='button' class='button' value='").safe(lex("cancel", op)).w("' ");
      out.w("onclick='" + makeOrd(selected, op)).w("'/>");
    }
  }

  /**
   * Builds or edits one event from the form. For a new event the type index picks a fresh rule,
   * which is wrapped in a BDailySchedule under the special events component when weekly, or added
   * straight to the schedule otherwise. For an existing event the slot is renamed if the name
   * changed, then a copy of the rule is edited. The fields read depend on the rule's class. At the
   * end a new event is added and moved to the top, while an edit is copied back onto the original
   * slot with ScheduleUtil.auditableCopyFrom.
   */
  private final void save(boolean addNew, int selected, HxOp op)
      throws Exception
  {
    // The typed name is escaped so it can serve as a slot name, and it is compared in escaped form
    // with the existing name before renaming.
    String name = SlotPath.escape(op.getFormValue("name"));
    BAbstractSchedule schedule = (BAbstractSchedule)op.get();
    Property oldProp=null;
    BAbstractSchedule dateSchedule = null;
    BAbstractSchedule dateSchedule2 = null;
    BAbstractSchedule componentParent = null;
    if(addNew)
    {
      int index = Integer.parseInt(op.getFormValue("type"));
      if (index == 0)
        dateSchedule2 = new BDateSchedule();
      else if (index == 1)
        dateSchedule2 = new BDateRangeSchedule();
      else if (index == 2)
        dateSchedule2 = new BWeekAndDaySchedule();
      else if (index == 3)
        dateSchedule2 = new BCustomSchedule();
      else if (index == 4)
        dateSchedule2 = new BScheduleReference();
      // In a weekly schedule the rule is wrapped in a BDailySchedule, which carries the event's
      // times, and added under getSpecialEvents.
      if(isWeeklySchedule(op))
        {
        dateSchedule = new BDailySchedule(dateSchedule2);
        componentParent =(BAbstractSchedule)((BWeeklySchedule)schedule).getSpecialEvents();
        }
      else
      {
        dateSchedule = dateSchedule2;
        componentParent = schedule;
      }
    }
    else
    {
      BAbstractSchedule child;
      if(isWeeklySchedule(op))
      {
        BDailySchedule daily = ((BWeeklySchedule)schedule).getSpecialEventsChildren()[selected];
        child = daily.getDays();
        componentParent = daily;
        // oldProp is the rule's slot inside the daily wrapper. The rename below applies to the
        // wrapper's own slot, so oldProp still finds the rule at the end.
        oldProp = child.getPropertyInParent();
        if (!name.equals(daily.getName()))
          daily.getParent().asComponent().rename(daily.getPropertyInParent(), name, op);
      }
      else
      {
        // In the plain layout the selected row is the n-th BAbstractSchedule child of the viewed
        // schedule, and that child itself is renamed.
        child = schedule.getChildren(BAbstractSchedule.class)[selected];
        oldProp = child.getPropertyInParent();
        componentParent = (BAbstractSchedule)child.getParent();
        if (!name.equals(child.getName()))
          componentParent.rename(oldProp, name, op);
      }
      // edits are made on a copy and copied back at the end
      dateSchedule2 = (BAbstractSchedule)child.newCopy();
    }

    if (dateSchedule2 instanceof BDateSchedule)
    {
      int weekdaysel = Integer.parseInt(op.getFormValue("weekday"));
      int daysel = Integer.parseInt(op.getFormValue("day"));
      // Month and weekday values are stored as sent, since their lists need no shift: option value
      // 0 is January or Sunday.
      int monthsel = Integer.parseInt(op.getFormValue("month"));
      int yearsel = Integer.parseInt(op.getFormValue("year"));
      // Undoes the list shift: option value 14 becomes day 15, while -1 (any) stays -1.
      if (daysel != -1)
        daysel = daysel + 1;
      // Years are sent as offsets from the current year, so with current year N the offset 2
      // becomes N+2; -1 stays any.
      if (yearsel != -1)
        yearsel = yearsel+BAbsTime.now().getYear();
      BDateSchedule newDate = (BDateSchedule)dateSchedule2;
      newDate.setWeekday(weekdaysel);
      newDate.setDay(daysel);
      newDate.setMonth(monthsel);
      newDate.setYear(yearsel);
    }
    else if (dateSchedule2 instanceof BDateRangeSchedule)
    {
      int daysel = Integer.parseInt(op.getFormValue("day"));
      int monthsel = Integer.parseInt(op.getFormValue("month"));
      int yearsel = Integer.parseInt(op.getFormValue("year"));
      if (daysel != -1)
        daysel = daysel + 1;
      if (yearsel != -1)
        yearsel = yearsel+ BAbsTime.now().getYear();
      BDateRangeSchedule newRange = (BDateRangeSchedule)dateSchedule2;
      // The start and end dates are edited in place on the copied range.
      BDateSchedule start = newRange.getStart();
      start.setDay(daysel);
      start.setMonth(monthsel);
      start.setYear(yearsel);

      int daysel2 = Integer.parseInt(op.getFormValue("day2"));
      int monthsel2 = Integer.parseInt(op.getFormValue("month2"));
      int yearsel2 = Integer.parseInt(op.getFormValue("year2"));
      if (daysel2 != -1)
        daysel2 = daysel2 + 1;
      if (yearsel2 != -1)
        yearsel2 = yearsel2+ BAbsTime.now().getYear();
      BDateSchedule end = newRange.getEnd();
      end.setDay(daysel2);
      end.setMonth(monthsel2);
      end.setYear(yearsel2);
    }
    else if (dateSchedule2 instanceof BWeekAndDaySchedule)
    {
      int weekdaysel = Integer.parseInt(op.getFormValue("weekday"));
      int weeksel = Integer.parseInt(op.getFormValue("week"));
      int monthsel = Integer.parseInt(op.getFormValue("month"));
      BWeekAndDaySchedule newDate = (BWeekAndDaySchedule)dateSchedule2;
      newDate.setWeekday(weekdaysel);
      // Week values are shifted back by one, so option 5 becomes week 6, the last-seven-days
      // entry.
      if (weeksel != -1)
        weeksel = weeksel + 1;
      newDate.setWeek(weeksel);
      newDate.setMonth(monthsel);
    }
    else if (dateSchedule2 instanceof BCustomSchedule)
    {
      // Multi-select values come from form fields with a Multiple suffix, as semicolon-separated
      // integers parsed by getIntArrayFromForm.
      int[] weeksel = getIntArrayFromForm("weekMultiple", op);
      int[] weekdaysel = getIntArrayFromForm("weekdayMultiple", op);
      int[] daysel = getIntArrayFromForm("dayMultiple", op);
      int[] monthsel = getIntArrayFromForm("monthMultiple", op);
      int yearsel = Integer.parseInt(op.getFormValue("year"));
      // Days and weeks get the same +1 shift as the single-value forms; -1 entries are kept here
      // and skipped below.
      for(int i=0; i< daysel.length; i++)
      {
        if (daysel[i] != -1)
          daysel[i] = daysel[i] + 1;
      }
      if (yearsel != -1)
        yearsel = yearsel+ BAbsTime.now().getYear();
      for(int i=0; i< weeksel.length; i++)
      {
        if (weeksel[i] != -1)
          weeksel[i] = weeksel[i] + 1;
      }

      BCustomSchedule newDate = (BCustomSchedule)dateSchedule2;

      // Each set is cleared before it is refilled, so deselected values are dropped; if only -1
      // was sent, the set stays empty.
      newDate.getWeekdays().clear();
      for(int i=0; i< weekdaysel.length; i++)
      {
        if (weekdaysel[i] != -1)
        newDate.getWeekdays().add(weekdaysel[i]);
      }

      newDate.getWeeksOfMonth().clear();
      for(int i=0; i< weeksel.length; i++)
      {
        if (weeksel[i] != -1)
        newDate.getWeeksOfMonth().add(weeksel[i]);
      }

      newDate.getDaysOfMonth().clear();
      for(int i=0; i< daysel.length; i++)
      {
        if (daysel[i] != -1)
          newDate.getDaysOfMonth().add(daysel[i]);
      }


      newDate.getMonths().clear();
      for(int i=0; i< monthsel.length; i++)
      {
        if (monthsel[i] != -1)
          newDate.getMonths().add(monthsel[i]);
      }
      // The year rule is initialised with the chosen year, and its always-effective flag is true
      // only when the any entry (-1) was sent and false otherwise.
      BYearSchedule year = newDate.getYear().initYear(yearsel);
      boolean anyYear = false;
      if(yearsel < 0)
      anyYear = true;
      year.setAlwaysEffective(anyYear);
    }
    
    else if(dateSchedule2 instanceof BScheduleReference)
    {
      BScheduleReference refdate = (BScheduleReference)dateSchedule2;
      String ref = op.getFormValue("reference");
      // The none entry clears the reference to BOrd.NULL; any other value is a slot path ord
      // string from getCalendarRefList.
      if (ref.equals("none"))
        refdate.setRef(BOrd.NULL);
      else
        refdate.setRef(BOrd.make(ref));
    }
    
    if (addNew)
    {
      // For a weekly schedule dateSchedule is the daily wrapper; for the plain layout it is the
      // rule itself.
      componentParent.add(name, dateSchedule, op);

// reordering new schedules to the top of the list
      Property properties[] = componentParent.getDynamicPropertiesArray();
      // Takes the last dynamic property as the one just added and moves it to the top, so a new
      // event is listed first.
      componentParent.reorderToTop(properties[properties.length-1]);
    }
    else
      ScheduleUtil.auditableCopyFrom((BAbstractSchedule)componentParent.get(oldProp), dateSchedule2, op);

  }


  /**
   * Splits a semicolon-separated form value into integers; any non-numeric piece makes parseInt
   * throw and the save fails.
   */
  private final int[] getIntArrayFromForm(String key, HxOp op)
  {
    String[] props = TextUtil.split(op.getFormValue(key), ';');
    int[] val = new int[props.length];
    for(int i=0; i<props.length; ++i)
    {
      val[i] = Integer.parseInt(props[i]);
    }
    return val;
  }

  /**
   * Swaps the selected event with its neighbour in the dynamic property order, then reorders the
   * component; for a weekly schedule the swap is done on the special events component. Example:
   * selected 2 moved up trades places with 1.
   */
  private final void savePriority(int selected, boolean up, HxOp op)
    throws Exception
  {
    BAbstractSchedule schedule = (BAbstractSchedule)op.get();
    if(isWeeklySchedule(op))
    {
      schedule = ((BWeeklySchedule)schedule).getSpecialEvents();
    }
    // Only dynamic properties are collected, and selected indexes them directly, so the rows of
    // the list have to follow this property order.
    Array<Property> properties = new Array<Property>(Property.class);
    SlotCursor<Property> cursor = schedule.getProperties();
    while(cursor.next())
    {
      Property property = cursor.property();
      if (property.isDynamic())
        properties.add(property);
    }
    Property[] props = properties.trim();
    int neighbor = up ? selected-1 : selected+1;
    Property temp = props[selected];
    props[selected] = props[neighbor];
    props[neighbor] = temp;
    schedule.reorder(props, op);
    // The selection follows the moved event; without this the highlight would stay on the event
    // that moved the other way.
    op.addOnload(makeOrd(up ? selected-1 : selected+1, op));
  }

    //Code to confirm removal of the selected event
  private final void writeRemove(BAbstractSchedule schedule, int selected, HxOp op)
    throws Exception
  {
    // Name Property
    HtmlWriter out = op.getHtmlWriter();
    // Confirmation only; the submit button posts the form and saveRemove does the removal.
    out.w("<div style='padding:5px'>");
      out.w("<table>");
      out.w("<tr><td><b>").safe(lex("removeEvent", op)).w("</b></td></tr>");
      out.w("<tr><td>").safe(schedule.getDisplayName(op)).w("</td></tr>");
      out.w("</table>");
    out.w("</div>");
    // Buttons
    out.w("<br/>");
    out.w("<input type='submit' class='button' value='").safe(lex("remove", op)).w("'/> ");
    out.w("<input type='button' class='button' value='").safe(lex("cancel", op)).w("' ");
    out.w("onclick='" + makeOrd(selected, op)).w("'/>");
  }

  /**
   * Removes the selected event's slot from its parent; in the weekly layout that slot is the whole
   * daily wrapper, so its times go with it.
   */
  private final void saveRemove(int selected, HxOp op)
    throws Exception
  {
    BAbstractSchedule[] schedules = getChildSchedules(op);
    schedules[selected].getParent().asComponent().remove(schedules[selected].getPropertyInParent(), op);
  }

    //Code to Add a new event

  private final void writeAddEvent(BAbstractSchedule schedule, int selected, HxOp op)
    throws Exception
  {
    BDailySchedule daily = (BDailySchedule)schedule;
    HtmlWriter out = op.getHtmlWriter();

    // The output editor is chosen for the weekly schedule's default output value, so a new time's
    // value has that same type.
    BValue min = ((BWeeklySchedule)op.get()).getDefaultOutput().getValueValue();
    // One BTime editor serves both start and finish, written under the scopes start and finish;
    // saveAddEvent reads the same scopes, so the names must stay in step.
    BHxFieldEditor startView = BHxFieldEditor.makeFor(BTime.DEFAULT, op);
    BHxFieldEditor finishView = BHxFieldEditor.makeFor(min, op);
    BWeeklySchedule weekly = (BWeeklySchedule)op.get();
    // The output field is written under the scope value, with the weekly schedule's facets merged
    // in.
    HxOp outputOp = op.make("value", new OrdTarget(op, min));
    outputOp.mergeFacets(weekly.getFacets());

    out.w("<div style='padding:5px'>");
      out.w("<table>");
      out.w("<tr><td colspan='2'><b>").safe(lex("addEvent", op)).w("</b></td></tr>");
      out.w("<tr><td>").safe(lex("start", op)).w(":</td>");
      out.w("<td>");
      startView.write(op.make("start", new OrdTarget(op, BTime.DEFAULT)));
      out.w("</td></tr>");
      out.w("<tr><td>").safe(lex("finish", op)).w(":</td>");
      out.w("<td>");
      startView.write(op.make("finish", new OrdTarget(op, BTime.DEFAULT)));
      out.w("</td></tr>");
      out.w("<tr><td>").safe(lex("output", op)).w(":</td>");
      out.w("<td>");
      finishView.write(outputOp);
      out.w("</td></tr>");
      out.w("<tr><td colspan='2'>&nbsp;</td></tr>");
      out.w("<tr><td colspan='2'>");
      out.w("<input type='submit' class='button' value='").safe(lex("add", op)).w("'/> ");
      out.w("<input type='button' class='button' value='").safe(lex("cancel", op)).w("' ");
      out.w("onclick='" + makeOrd(selected, op)).w("'/>");
      out.w("</td></tr>");
      out.w("</table>");
    out.w("</div>");

  }

  /**
   * Reads start, finish and output from the scopes written by writeAddEvent and adds a new time
   * block to the selected special event, with the value wrapped as a BStatusValue.
   */
  private final void saveAddEvent(int selected, HxOp op)
    throws Exception
  {
    BWeeklySchedule weekly = (BWeeklySchedule)op.get();
    BValue min = weekly.getDefaultOutput().getValueValue();
    BHxFieldEditor hxStart = BHxFieldEditor.makeFor(BTime.DEFAULT, op);

    BTime start = (BTime)hxStart.save(op.make("start", new OrdTarget(op, BTime.DEFAULT)));
    BTime finish = (BTime)hxStart.save(op.make("finish", new OrdTarget(op, BTime.DEFAULT)));
    BHxFieldEditor hxValue = BHxFieldEditor.makeFor(min, op);
    BValue value = (BValue)hxValue.save(op.make("value", new OrdTarget(op, min)));
    BStatusValue out = (BStatusValue)BStatusValue.make(value, op);
    
    // selected must be a valid row; the add-event link is only written when at least one special
    // event exists.
    BDailySchedule daily = weekly.getSpecialEventsChildren()[selected];
    daily.add(start, finish, out, op);

  }

  //Code to modify/remove an event

  private final void writeModifyEvent(BAbstractSchedule schedule, int selected, HxOp op)
    throws Exception
  {
    BDailySchedule daily = (BDailySchedule)schedule;
    // The event index is set in the session by a block's click handler in writeColumn and indexes
    // getTimesInOrder in the same order the column was drawn.
    int eventSelected = Integer.parseInt((String)op.getRequest().getSession().getAttribute(op.scope("event")));
    BTimeSchedule time = daily.getDay().getTimesInOrder()[eventSelected];
    HtmlWriter out = op.getHtmlWriter();

    // The output editor is built for the type of this time's current value and filled with it.
    BValue min = time.getEffectiveValue().getValueValue();
    BHxFieldEditor startView = BHxFieldEditor.makeFor(BTime.DEFAULT, op);
    BHxFieldEditor finishView = BHxFieldEditor.makeFor(min, op);
    BWeeklySchedule weekly = (BWeeklySchedule)op.get();
    HxOp outputOp = op.make("value", new OrdTarget(op, min));
    outputOp.mergeFacets(weekly.getFacets());

    out.w("<div style='padding:5px;'>");
      out.w("<table>");
      out.w("<tr><td colspan='2'><b>").safe(lex("modifyEvent", op)).w("</b></td></tr>");
      out.w("<tr><td>").safe(lex("start", op)).w(":</td>");
      out.w("<td>");
      startView.write(op.make("start", new OrdTarget(op, time.getStart())));
      out.w("</td></tr>");
      out.w("<tr><td>").safe(lex("finish", op)).w(":</td>");
      out.w("<td>");
      startView.write(op.make("finish", new OrdTarget(op, time.getFinish())));
      out.w("</td></tr>");
      out.w("<tr><td>").safe(lex("output", op)).w(":</td>");
      out.w("<td>");
      finishView.write(outputOp);
      out.w("</td></tr>");
      out.w("<tr><td colspan='2'>&nbsp;</td></tr>");
      out.w("<tr><td colspan='2'>");
      out.w("<input type='submit' class='button' value='").safe(lex("modify", op)).w("'/>&nbsp;&nbsp;");
      // Hidden flag sent as remove; it sits directly before the remove button, so that button's
      // previousSibling is this input.
      out.w("<input type='hidden' value='false'").attr("name", op.scope("remove")).w("/>");
      out.w("<input type='button' class='button' value='").safe(lex("remove", op)).w("' onclick='");
      // Sets the flag to true and submits the page's first form, so saveModifyEvent removes the
      // time instead of changing it.
      out.w("this.previousSibling.value = \"true\"; document.forms[0].submit();");
      out.w("'/>&nbsp;&nbsp;");
      out.w("<input type='button' class='button' value='").safe(lex("cancel", op)).w("' ");
      out.w("onclick='" + makeOrd(selected, op)).w("'/>");
      out.w("</td></tr>");
      out.w("</table>");
    out.w("</div>");
  }

  /**
   * Changes or removes one time block. A change removes the old block and adds a new one from the
   * form values rather than editing it in place, so the block's position in getTimesInOrder can
   * change.
   */
  private final void saveModifyEvent(int selected, HxOp op)
    throws Exception
  {
    int eventSelected = Integer.parseInt((String)op.getRequest().getSession().getAttribute(op.scope("event")));
    // The flag is the hidden input from writeModifyEvent; any value but "true" means change.
    boolean remove = op.getFormValue("remove").equals("true");
    BDailySchedule daily = ((BWeeklySchedule)op.get()).getSpecialEventsChildren()[selected];
    BTimeSchedule time = daily.getDay().getTimesInOrder()[eventSelected];

    if (!remove)
    {
      BHxFieldEditor hxStart = BHxFieldEditor.makeFor(BTime.DEFAULT, op);

      BTime start = (BTime)hxStart.save(op.make("start", new OrdTarget(op, BTime.DEFAULT)));
      BTime finish = (BTime)hxStart.save(op.make("finish", new OrdTarget(op, BTime.DEFAULT)));
      // The value editor has to match the one writeModifyEvent used, so it is built from the
      // existing value, which is read before the block is removed below.
      BValue min = time.getEffectiveValue().getValueValue();
      BHxFieldEditor hxValue = BHxFieldEditor.makeFor(min, op);
      BValue value = (BValue)hxValue.save(op.make("value", new OrdTarget(op, min)));
      BStatusValue out = (BStatusValue)BStatusValue.make(value, op);

      // The old block is removed before the new one is added.
      time.getParent().asComponent().remove(time.getPropertyInParent(), op);
      daily.add(start, finish, out, op);
    }
    else
      time.getParent().asComponent().remove(time.getPropertyInParent(), op);
  }

  /**
   * Builds click code that sets one scoped form value, then runs the change-view command's invoke
   * code.
   */
  public String getOrdLink(HxOp op, String prop, String value)
  {
    return setFormValue(prop, value, op) + changeView.getInvokeCode(op);
  }

  /**
   * Selects row i and sets no action.
   */
  private final String makeOrd(int i, HxOp op)
  {
    return getOrdLink(op, "selected", ""+ i);
  }

  private static final String setFormValue(String prop, String value, HxOp op)
  {
    // Produces hx.setFormValue("scopedName", "value"); with double quotes, so it can sit inside
    // the single-quoted onclick and href attributes written above. The value is inserted as given.
    return "hx.setFormValue(\"" + op.scope(prop) + "\", \"" + value + "\");";
  }
  private final String makeOrd(int i, String action, HxOp op)
  {
    // Sets the action, then the selection, then invokes the command.
    return  setFormValue("action", action, op) +  getOrdLink(op, "selected", ""+i);
  }

  /**
   * Converts 1-based day numbers to list positions in place: day 15 becomes 14, which writeList
   * matches to option index 15, shown as "15". Zero and -1 are left alone.
   */
  private static final void writeDay(String name, int[] selections, boolean multiple, HxOp op)
    throws Exception
  {
   
    for(int i=0; i < selections.length; i++)
    {
      if (selections [i] > 0)
        selections[i] = selections[i] - 1;
    }
    writeList(days, name, selections, multiple, op);
  }

  /**
   * Same shift for weeks: week 6 becomes 5 and selects index 6, the last-seven-days entry.
   */
  private static final void writeWeek(String name, int[] selections, boolean multiple, HxOp op)
    throws Exception
  {
    for(int i=0; i < selections.length; i++)
    {
      if (selections [i] > 0)
        selections[i] = selections[i] -1;
    }
    writeList(weeks, name, selections, multiple, op);
  }

  /**
   * Only the first element is used. A positive year becomes its offset from the current year N,
   * e.g. N+3 becomes 3 and selects getYearList index 4, which shows N+3; -1 stays any.
   */
  private static final void writeYear(String name, int[] selections, boolean multiple, HxOp op)
    throws Exception
  {
    if (selections[0] > 0)
    {
      selections [0] = selections[0]-BAbsTime.now().getYear();
    }
    writeList(getYearList(), name, selections, multiple, op);
  }

  /**
   * Writes a select whose option i has value i-1, so index 0 (the any entry) sends -1 and the rest
   * send 0-based positions. Option i is marked selected when it equals some selection plus one. In
   * multiple mode it is a multi-select, at most 13 rows high, that calls
   * scheduleHx.multiSelectChanged on change.
   */
  private static final void writeList(String[] items, String name, int[] selections, boolean multiple, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<select ");
    if (!op.canWrite())
      out.attr("disbled", "disabled");
   if(multiple)
   {
    int mselect = items.length;
    out.attr("onchange","scheduleHx.multiSelectChanged(this)");
    out.attr("multiple", "multiple");
    // E.g. the 32 day choices show 13 rows, while the 8 weekday choices show all 8.
    if (items.length > 13)             // show at most 13 rows at a time
      mselect = 13;
    out.attr("size", mselect);
    out.attr("style","float:left");
   }
    out.attr("name", op.scope(name)).w(">");
    for (int i=0; i<items.length; i++)
    {
      out.w("<option value='").w(i-1).w("'");
      for(int s=0; s<selections.length; s++)
      {
        if(i == selections[s]+1)
        {
          out.w(" selected='selected'");
          // Read-only multi-selects also get a class on their chosen options.
          if (!op.canWrite() && multiple)
          out.attr("class", "schedule-HxSpecialEvents-optionSelected");
        }
      }
      out.w(">").w(items[i]).w("</option>");
    }
    out.w("</select>");
  }

  /**
   * String variant for the reference list: a none option comes first, then each item with its own
   * text as value, marked selected when it equals one of the selection strings.
   */
  private static final void writeList(String[] items, String name, String[] selections, boolean multiple, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<select ");
    if (!op.canWrite())
      out.attr("disbled", "disabled");
    if (multiple)
    {
      int mselect = items.length;
      out.attr("onchange","scheduleHx.multiSelectChanged(this)");
      out.attr("multiple", "multiple");
      if (items.length > 13)         // show at most 13 rows at a time
        mselect = 13;
      out.attr(" size", mselect);
      out.attr("style","float:left");
    } 
    out.attr("name", op.scope(name)).w(">");
      out.w("<option value='none'"); //None option
      out.w(">").safe(lex("none", op)).w("</option>");
    for (int i=0; i<items.length; i++)
    {
      out.w("<option value='").w(items[i]).w("'");
      for(int s=0; s<selections.length; s++)
      {
        if(items[i].equals(selections[s]))
        {
          out.w(" selected='selected'");
          if (!op.canWrite() && multiple)
            out.attr("class", "schedule-HxSpecialEvents-optionSelected");
        }
      }
      out.w(">").w(items[i]).w("</option>");
    }
    out.w("</select>");
  }

  /**
   * Runs a BQL query on the station for the slot path ords of calendar schedules whose parent is
   * not a schedule, that is, calendars not nested in another schedule, and returns their text
   * forms in query order.
   */
  private static final String[] getCalendarRefList()
  {
    Array<String> paths = new Array<String> (String.class);
    BITable table = ((BICollection)BOrd.make("station:|slot:/|bql: select slotPathOrd from schedule:CalendarSchedule where parent.type != schedule:AbstractSchedule").get()).toTable();
    Column c0 = table.getColumns().get(0);
    TableCursor i = (TableCursor)table.cursor();
      while(i.next())
      {
        paths.add(i.get(c0).toString(null));
      }
    return paths.trim();
  }

  public static String [] getYearList()
  {
    // One any entry plus ten years starting with the current one; index i (i ≥ 1) holds current
    // year + i - 1, so with current year N the list runs from N to N+9.
    String [] years = new String[11];
    years[0] = scheduleLex.getText("year.anyYear");
    int thisyear = BAbsTime.now().getYear();
    int range = years.length;
    for (int i=1; i<range; i++)
    {
      years[i] = Integer.toString(thisyear+i-1);
    }
    return years;
  }
  
  /**
   * Looks up text in the schedule lexicon for the op's context, unlike the static scheduleLex
   * lists.
   */
  static String lex(String key, HxOp op)
  {
    return Lexicon.make("schedule", op).getText(key);
  }

  /**
   * Writes text with each space turned into &nbsp; so names and summaries don't wrap. Each piece
   * between spaces is escaped with safe, while the entity is written raw so it is not escaped
   * itself; "Plant shutdown" gives Plant&nbsp;shutdown.
   */
  private static void writeNonBreaking(HtmlWriter out, String text)
  {
    StringBuilder part = new StringBuilder();
    for (int i=0; i<text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == ' ')
      {
        out.safe(part.toString());
        out.w("&nbsp;");
        part.setLength(0);
      }
      else
        part.append(c);
    }
    out.safe(part.toString());
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected BHxSpecialEvents()
  {
    // The change-view command is created and registered as an event here, so the invoke code built
    // by getOrdLink refers to a command this view handles.
    this.changeView  = new BHxScheduler.ChangeViewCommand(this);
    registerEvent(this.changeView);
  }
  
  /**
   * Used by every link and click handler this view writes, through getOrdLink.
   */
  private Command changeView;
}
