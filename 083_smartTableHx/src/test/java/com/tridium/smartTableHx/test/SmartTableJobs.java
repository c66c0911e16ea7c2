package com.tridium.smartTableHx.test;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.web.BWebService;
import javax.baja.web.WebOp;

/**
 * The jobs of the smart table hx part that the build holds, run beneath its module's class
 * loader (ModuleTestHome.run): its days of week editor found for a value of a component tree
 * made here, written into a page and saved from a posted form, as the hx views drive it.
 */
public class SmartTableJobs
{
  /** A component tree: plant / schedule with occupied days Monday and Friday, and a note. */
  static BComponent tree()
  {
    BComponent plant = new BComponent();
    BComponent schedule = new BComponent();
    // 0x22 has bits 1 and 5 set. These are Monday and Friday, so bit 0 is Sunday.
    schedule.add("occupiedDays", BDaysOfWeekBits.make(0x22));
    // The note holds markup and quote characters, so any page that writes it shows whether they
    // are escaped.
    schedule.add("note", BString.make("<b>closed</b> & \"open\""));
    plant.add("schedule", schedule);
    // The schedule is returned, not the plant. The plant stays as its parent, so the schedule has
    // a path of its own.
    return schedule;
  }

  /** An hx op on the component, as the web service makes one for a request. */
  static HxOp op(BComponent c, String method, Map<String, String> form, Servlets.Answer a) throws Exception
  {
    // The target ord is passed as the query string, under the path /ord.
    return new HxOp(new WebOp(OrdTarget.makeRoot(c), new BWebService(),
      Servlets.request(method, "/ord", "station:|slot:/plant/schedule", form), Servlets.response(a)));
  }

  /**
   * The editor of the occupied days written as a field of the schedule's form, then a form with
   * other days posted back to it: "editorType\nhtml\nsaved".
   */
  public static String daysOfWeekEditor() throws Exception
  {
    BComponent schedule = tree();
    BValue days = schedule.get("occupiedDays");
    Servlets.Answer a = new Servlets.Answer();
    HxOp op = op(schedule, "GET", null, a);
    BHxFieldEditor fe = BHxFieldEditor.makeFor(days, op);
    fe.write(op.make("occupiedDays", new OrdTarget(op, days)));
    op.getHtmlWriter().flush();

    // Sunday and Wednesday ticked; Thursday's value is no tick ("yes" is not what a box posts)
    Map<String, String> form = new LinkedHashMap<String, String>();
    form.put("occupiedDays.0", "on");
    form.put("occupiedDays.3", "on");
    // Only boxes 0 and 3 count as ticked, so the saved bits are 0x9 (Sunday and Wednesday), and
    // the return ends in "9".
    form.put("occupiedDays.4", "yes");
    HxOp post = op(schedule, "POST", form, new Servlets.Answer());
    BDaysOfWeekBits saved = (BDaysOfWeekBits)BHxFieldEditor.makeFor(days, post)
      .save(post.make("occupiedDays", new OrdTarget(post, days)));
    // toHexString has no leading zeros, so 0x09 prints as "9".
    return fe.getType() + "\n" + a.body() + "\n" + Integer.toHexString(saved.getBits());
  }

  /**
   * The trigger mode editor of an interval mode (every 15 minutes, 8:00 to 17:00 on weekdays),
   * then a form that chooses the daily mode at 06:30 posted back: "html\nsaved".
   */
  public static String triggerModeEditor() throws Exception
  {
    BComponent schedule = tree();
    // 0x3e has bits 1 to 5 set, Monday to Friday.
    javax.baja.control.trigger.BIntervalTriggerMode mode = javax.baja.control.trigger.BIntervalTriggerMode.make(
      javax.baja.sys.BTime.make(8, 0, 0), javax.baja.sys.BTime.make(17, 0, 0), javax.baja.sys.BRelTime.makeMinutes(15), BDaysOfWeekBits.make(0x3e));
    schedule.add("trigger", mode);
    Servlets.Answer a = new Servlets.Answer();
    HxOp op = op(schedule, "GET", null, a);
    BHxFieldEditor fe = BHxFieldEditor.makeFor(mode, op);
    fe.write(op.make("trigger", new OrdTarget(op, mode)));
    op.getHtmlWriter().flush();

    Map<String, String> form = new LinkedHashMap<String, String>();
    form.put("trigger.triggerModeGroup", "daily");
    form.put("trigger.timeOfDay.time.twelveHour", "5");
    form.put("trigger.timeOfDay.time.min", "30");
    form.put("trigger.timeOfDay.time.ampm", "0");
    // All seven days are ticked, so the daily days are expected as 0x7f.
    for (int d=0; d<7; ++d) form.put("trigger.dailyDaysOfWeek." + d, "on");
    form.put("trigger.randomization.sign", "positive");
    form.put("trigger.randomization.bigHour", "0");
    form.put("trigger.randomization.min", "0");
    form.put("trigger.randomization.sec", "0");
    HxOp post = op(schedule, "POST", form, new Servlets.Answer());
    BObject saved = fe.save(post.make("trigger", new OrdTarget(post, mode)));
    // If the posted form did not switch the mode to daily, this cast throws ClassCastException.
    javax.baja.control.trigger.BDailyTriggerMode daily = (javax.baja.control.trigger.BDailyTriggerMode)saved;
    return fe.getType() + "\n" + a.body() + "\n" + saved.getType() + " " + daily.getTimeOfDay().getHour() + ":"
      + daily.getTimeOfDay().getMinute() + " days " + Integer.toHexString(daily.getDaysOfWeek().getBits());
  }

  /**
   * The editors the field sheet makes for the properties of an export's data and of a pdf style
   * (the style picker that the style's field editor facet names, the colored font, image and color
   * editors registered on their types), then the download of an exported file: its ord resolved
   * by the export file scheme, served by the hx view registered on the file, and once an ord of a
   * file the scheme does not hold (the warning page). "property: editor" lines, then the answers.
   */
  public static String exportEditorsAndDownload() throws Exception
  {
    // tree() returns the schedule component, so data and style are added under it.
    BComponent plant = tree();
    com.tridium.smartTableHx.export.BExportData data = new com.tridium.smartTableHx.export.BExportData("Zones");
    com.tridium.smartTableHx.export.BPdfStyle style = new com.tridium.smartTableHx.export.BPdfStyle();
    plant.add("data", data);
    plant.add("style", style);
    HxOp op = op(plant, "GET", null, new Servlets.Answer());
    StringBuilder r = new StringBuilder();
    // targets and props are paired by index and must be the same length. The style appears twice
    // because two of its properties are checked.
    javax.baja.sys.BComplex[] targets = { data, style, style, (javax.baja.sys.BComplex)style.get("title") };
    String[] props = { "style", "title", "image", "foregroundColor" };
    for (int i = 0; i < props.length; ++i)
    {
      javax.baja.sys.Property p = targets[i].getProperty(props[i]);
      // Facets are null, so only the registered editors and any facet on the property's slot
      // decide the editor.
      r.append(props[i]).append(": ").append(com.tridium.smartTableHx.BHxFieldSheet.INSTANCE.makeFor(targets[i], p, targets[i].get(p), null, op).getType()).append('\n');
    }

    com.tridium.smartTableHx.export.BExportFileWrapper file = com.tridium.smartTableHx.export.ExportCommand.makeExportFileWrapper("zones.csv");
    file.getOutputStream().write("zone,temp\nlobby,21.5\n".getBytes("UTF-8"));
    // Output is closed before the wrapper is registered, so the download serves the whole content.
    file.closeOutput();
    com.tridium.smartTableHx.export.BExportFileScheme.addWrapper(file);
    // The second ord names a freshly made UUID that was never added, so it gets the scheme's
    // warning page.
    for (String ord : new String[] { file.getNavOrd().toString(), "exportFile:/" + javax.baja.util.BUuid.make() })
    {
      BObject target = javax.baja.naming.BOrd.make(ord).get();
      javax.baja.agent.AgentInfo view = target.getAgents(null).filter(javax.baja.agent.AgentFilter.is(javax.baja.hx.BHxView.TYPE)).getDefault();
      Servlets.Answer a = new Servlets.Answer();
      ((javax.baja.hx.BHxView)view.getInstance()).service(new WebOp(javax.baja.naming.BOrd.make(ord).resolve(), new BWebService(),
        Servlets.request("GET", "/ord", ord, null), Servlets.response(a)));
      // The bytes written to the stream come first, then the text from the writer. A download uses
      // one or the other.
      r.append(view.getAgentType()).append(' ').append(a.status).append(' ').append(a.headers).append('\n')
       .append(a.bytes.toString("UTF-8")).append(a.body()).append('\n');
    }
    return r.toString();
  }

  /** The update script of a two-line note, then the script that sets a form value ending in \. */
  public static String scripts() throws Exception
  {
    BComponent schedule = tree();
    schedule.add("memo", BString.make("first\nsecond"));
    Servlets.Answer a = new Servlets.Answer();
    HxOp op = op(schedule, "POST", null, a);
    // The op is a POST with no form, so the update writes the script for the memo's value
    // "first\nsecond".
    com.tridium.smartTableHx.fieldeditors.BHxSmartDefaultFE.INSTANCE.update(op.make("memo", new OrdTarget(op, schedule.get("memo"))));
    op.getHtmlWriter().flush();
    // The value passed is C: followed by a backslash, and ' is the quote, so the script must
    // escape both the trailing backslash and the quote.
    return a.body() + "\n" + com.tridium.smartTableHx.SmartCommand.getInvokeCodeForSetFormValue("dir", "C:\\", "'", true, op);
  }
}
