/*
 * Edits an absolute time as a row of HTML form fields, laid out by the pattern TimeFormat returns
 * for the op. write emits one select or text input per pattern code, and writes codes outside 1 to
 * 17 as literal characters. update emits script that sets each field's readonly or disabled state
 * from the op's write permission, and save reads the posted fields back into a calendar. A
 * TimeZone facet shifts the displayed and edited values into that zone, while the saved value
 * keeps the original time's zone.
 */
package com.tridium.hx.fieldeditors;

import com.tridium.util.TimeFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.workbench.CannotSaveException;

/**
 * BHxAbsTimeFE is a Hx field editor for editing a BAbsTime value.
 *
 */
public class BHxAbsTimeFE extends BHxFieldEditor
{

  /*-
   class BHxAbsTimeFE
   {
     properties
     {
     }
   }
   -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final com.tridium.hx.fieldeditors.BHxAbsTimeFE INSTANCE = new com.tridium.hx.fieldeditors.BHxAbsTimeFE();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxAbsTimeFE.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BHxAbsTimeFE() { init(); }

  /**
   * Numeric fields are selects whose option values are the raw numbers that save parses back; the
   * converters only change the visible text.
   */
  public void write(HxOp op) throws Exception
  {
    BAbsTime time = (BAbsTime)op.get();
    int[] pattern = TimeFormat.pattern(op);

    HtmlWriter out = op.getHtmlWriter();
    
    out.w("<span style='white-space:nowrap;'>");
    
    boolean showMillis = false;
    // Milliseconds are shown only when the showMilliseconds facet is present and true.
    BBoolean facet = (BBoolean)op.getFacet("showMilliseconds");
    if (facet != null) showMillis = facet.getBoolean();
    
    BTimeZone targetTimeZone = (BTimeZone)op.getFacet("TimeZone");
    // The value is converted to the facet's zone before any field is read, so the fields show that
    // zone's wall-clock time.
    if (targetTimeZone != null) time = BAbsTime.make(time, targetTimeZone);

    for(int i=0; i<pattern.length; i++)
    {
      switch(pattern[i])
      {
        // year
        case 1:
        case 2:
          BAbsTime.now();

          // The year is a free text box rather than a select, so any year can be typed; save
          // rejects values above 2100.
          writeYearField("year", time.getYear(), op);
          break;

        // numeric month
        case 3:
        case 4:
          // Month options use the 0-based ordinal as their value, so save can pass it straight to
          // Calendar.MONTH.
          writeField("month", time.getMonth().getOrdinal(), 0, 11, monthConverter, op);
          break;
          
        // month tag
        case 5:
          writeField("month", time.getMonth().getOrdinal(), 0, 11, monthTagConverter, op);
          break;

        // day
        case 6:
        case 7:
          writeField("day", time.getDay(), 1, 31, padConverter, op);
          break;

        // 12 hour
        case 8:
        case 9:
          {
            // Maps hours 0 to 23 onto 1 to 12 and stores the result minus one. Hour 0 gives 12 and
            // option 11, hour 13 gives 1 and option 0, and hour 12 stays 12 with option 11.
            int hour = time.getHour();
            if (hour > 12)
              hour -= 12;
            if (hour == 0)
              hour = 12;

            writeField("twelveHour", hour - 1, 0, 11, hourConverter, op);
          }
          break;
        // 24 hour
        case 10:
        case 11:
          writeField("hour", time.getHour(), 0, 23, padConverter, op);
          break;

        // minute
        case 12:
          writeField("min", time.getMinute(), 0, 59, padConverter, op);
          break;

        // am/pm
        case 13:
          // The selected option is 0 for hours before noon and 1 from noon on, matching
          // AmPmConverter's AM for 0 and PM otherwise.
          int value = 0;
          int hour = time.getHour();
          if (hour < 12)
            value = 1;
          writeField("ampm", 1 - value, 0, 1, ampmConverter, op);
          break;

        // second
        case 14:
          writeField("sec", time.getSecond(), 0, 59, padConverter, op);
          if (showMillis)
          {
            int m = time.getMillisecond();
            // Pads to three digits, so 7 becomes 007.
            String s = m + "";
            while (s.length() < 3) s = '0'+s;
            out.w(".");
            out.w("<input ").attr("type", "text");
            // Read-only inputs, unlike disabled ones, are still submitted with the form.
            if (!op.canWrite())
              out.w(" readonly='readonly'");
            out.w(" ").attr("name", op.scope("millis"));
            out.w(" ").attr("size", "3");
            out.w(" ").attr("value", s) ;
            out.w("/>");
          }
          break;

        // time zone
        case 15:
          // The zone name is plain text with no form field, so save never sees it. A null name is
          // shown as ???.
          String text = time.getTimeZoneShortName(op);
          if (text == null)
            text = "???";

          out.w(text);
          break;

        case 16:
        case 17:
          break;

        default:
          // Any other code is written as a single character, which is how the separators between
          // fields appear.
          out.w((char)pattern[i]);
      }
    }
    
    out.w("</span>");
  }

  /**
   * Produces script rather than markup. Each field the pattern would have written gets its
   * read-only or disabled state refreshed from the op's write permission, in the same order and
   * with the same facet handling as write.
   */
  public void update(HxOp op) throws Exception
  {
    BAbsTime time = (BAbsTime)op.get();
    int[] pattern = TimeFormat.pattern(op);

    boolean showMillis = false;
    BBoolean facet = (BBoolean)op.getFacet("showMilliseconds");
    if (facet != null) showMillis = facet.getBoolean();
    
    BTimeZone targetTimeZone = (BTimeZone)op.getFacet("TimeZone");
    if (targetTimeZone != null) time = BAbsTime.make(time, targetTimeZone);
    
    for(int i=0; i<pattern.length; i++)
    {
      switch(pattern[i])
      {
        // year
        case 1:
        case 2:
          {
            BAbsTime now = BAbsTime.now();
            updateField("year", time.getYear(), 1969, now.getYear() + 7 , null, op);
          }
          break;

        // numeric month
        case 3:
        case 4:
          updateField("month", time.getMonth().getOrdinal(), 0, 11, monthConverter, op);
          break;
          
        // month tag
        case 5:
          updateField("month", time.getMonth().getOrdinal(), 0, 11, monthTagConverter, op);
          break;

        // day
        case 6:
        case 7:
          updateField("day", time.getDay(), 1, 31, padConverter, op);
          break;

        // 12 hour
        case 8:
        case 9:
          {
            int hour = time.getHour();
            if (hour > 12)
              hour -= 12;
            if (hour == 0)
              hour = 12;
            updateField("twelveHour", hour - 1, 0, 11, hourConverter, op);
          }
          break;
          
        // 24 hour
        case 10:
        case 11:
          updateField("hour", time.getHour(), 0, 23, padConverter, op);
          break;

        // minute
        case 12:
          updateField("min", time.getMinute(), 0, 59, padConverter, op);
          break;

        // am/pm
        case 13:
        {
          int value = 0;
          int hour = time.getHour();
          if (hour < 12)
            value = 1;
          updateField("ampm", 1 - value, 0, 1, ampmConverter, op);
        }
        break;

        // second
        case 14:
          updateField("sec", time.getSecond(), 0, 59, padConverter, op);
          if (showMillis)
          {
            int m = time.getMillisecond();
            String s = m + "";
            while (s.length() < 3) s = '0'+s;
          }
          break;

        // time zone
        case 15:
          String text = time.getTimeZoneShortName(op);
          if (text == null)
            text = "???";
          break;

        case 16:
        case 17:
          break;

        default:
      }
    }
  }

  /**
   * Starts from the old value's instant in the displayed zone, so fields missing from the form keep
   * their current values.
   */
  public BObject save(HxOp op) throws Exception
  {
    BAbsTime old = (BAbsTime)op.get();
    BTimeZone tz = old.getTimeZone();
    BTimeZone targetTimeZone = (BTimeZone)op.getFacet("TimeZone");
    // Fields are interpreted in the facet zone when one is present, else in the value's own zone,
    // mirroring the conversion write applied.
    BTimeZone fieldTz = (targetTimeZone != null) ? targetTimeZone : tz;
    Date curTime = new Date(old.getMillis());
    Calendar calendar = new GregorianCalendar((TimeZone)fieldTz.tzSupport());
    calendar.setTime(curTime);

    boolean twelve = false;
    boolean pm = false;
    boolean am = false;
    int seconds = -1;
    int millis  = -1;

    String[] fields = op.getFormKeys();
    // If no fields are posted, the value is left unchanged.
    if (fields.length == 0)
      return op.get();

    for(int j=0; j<fields.length; j++)
    {
      String field = fields[j];
      String value = op.getFormValue(field);

      int newVal = 0;
      try
      {
        // A non-numeric field value makes parseInt throw NumberFormatException, which propagates
        // and aborts the save.
        newVal = Integer.parseInt(value);
      }
      catch (Exception e)
      {
        throw e;
      }

      // Once twelveHour has been seen, twelve stays true for the rest of the loop, so a later ampm
      // field adjusts the calendar hour directly.
      if (field.equals("twelveHour"))
        twelve = true;

      if (field.equals("year"))
      {
        if (newVal > 2100)
        {
          throw new CannotSaveException("Invalid year: " + newVal + " > 2100");
        }
        calendar.set(Calendar.YEAR, newVal);
      }
      if (field.equals("month"))
        calendar.set(Calendar.MONTH, newVal);
      if (field.equals("day"))
        calendar.set(Calendar.DAY_OF_MONTH, newVal);
      if (field.equals("hour") || field.equals("twelveHour"))
      {
        int hour = newVal;
        // Twelve-hour option values are the hour minus one, so one is added back, and an ampm
        // field seen earlier is applied here. For example, option 6 with pm gives 7 and then 19,
        // and option 11 with am gives 12 and then 0.
        if (twelve) hour = hour + 1;

        // normalize the twelvehour vs am/pm fields
        if (twelve && pm)
        {
          if (hour < 12)
            hour += 12;
        }
        else if (twelve && am && hour == 12)
          hour = 0;
        calendar.set(Calendar.HOUR_OF_DAY, hour);
      }
      if (field.equals("min"))
        calendar.set(Calendar.MINUTE, newVal);
      if (field.equals("sec"))
        seconds = newVal;
      if (field.equals("millis"))
        millis = newVal;
      // Form keys may come before or after the hour field. This branch handles ampm arriving after
      // twelveHour, and the pm or am flag handles ampm arriving before it.
      if (field.equals("ampm"))
      {
        if (twelve)
        {
          int hour = calendar.get(Calendar.HOUR_OF_DAY);
          if (newVal == 1)      // PM
          {
            if (hour < 12)
              calendar.set(Calendar.HOUR_OF_DAY, hour + 12);
          }
          else // AM
          {
            if (hour == 12)
              calendar.set(Calendar.HOUR_OF_DAY, 0);
          }
        }
        else
        {
          // need to handle the AM/PM logic now, but wait in case we hit the
          // hour field after this
          if (newVal == 1)
            pm = true;
          else
            am = true;
        }
      }
    }

    // Seconds and milliseconds fall back to 0, not to the old value, when they are not posted.
    if (seconds != -1) calendar.set(Calendar.SECOND, seconds);
    else calendar.set(Calendar.SECOND, 0);
    if (millis != -1) calendar.set(Calendar.MILLISECOND, millis);
    else calendar.set(Calendar.MILLISECOND, 0);

    // The calendar's instant is rebuilt in the original zone, so the result keeps the old value's
    // zone even when a TimeZone facet was used.
    BAbsTime newTime = BAbsTime.make(calendar.getTime().getTime(), tz);
    return newTime;
  }

  /**
   * Write a popup menu form field
   * @param min first value to write
   * @param max last value to write
   */
  private final void writeField(String name, int val, int min, int max, Converter conv, HxOp op) throws Exception
  {
    // Writes one option per value from min to max inclusive. Each option's id is the scoped name
    // plus a dot and the value, which updateField uses to find and select it.
    HtmlWriter out = op.getHtmlWriter();
    boolean disabled = !op.canWrite();
    out.w("<select ").attr("name", op.scope(name));
    out.w(" id='").w(op.scope(name)).w("'");
    if (disabled)
      out.w(" disabled='disabled'");
    out.w(">");
    for (int j=min; j<=max; ++j)
    {
      out.w("<option value='").w(j).w("'");
      if (val == j)
        out.w(" selected='selected'");
      out.w(" id='").w(op.scope(name + '.' + j) + "'");
      out.w(">");
      if (conv != null)
        out.w(conv.convert(j, op));
      else
        out.w(j);
      out.w("</option>");
    }
    out.w("</select>");
  }

  /**
   * Writes a size-4 text input holding the year; it is made read-only rather than disabled when
   * the op cannot write.
   */
  private final void writeYearField(String name, int val, HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    boolean disabled = !op.canWrite();
    out.w("<input ").attr("name", op.scope(name));
    out.attr("type", "text");
    out.attr("size", "4");
    out.attr("value", val+"");
    out.w(" id='").w(op.scope(name)).w("'");
    if (disabled)
      out.w(" readonly='readonly'");
    out.w("/>");
  }

  /**
   * Writes script that looks up the field by its scoped id. When the op cannot write, the script
   * selects the option whose id matches val, and it either sets a text field's value and marks it
   * readOnly or disables a select. Otherwise it removes those attributes.
   */
  private final void updateField(String name, int val, int min, int max, Converter conv, HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    boolean disabled = !op.canWrite();
    String quote = "\"";
    out.w("var field = document.getElementById(").w(quote).w(op.scope(name)).w(quote).w(");");
    // The brace opened here is closed at the end of whichever branch is written.
    out.w("if (field.setAttribute != null) {");

    if(disabled)
    {
      out.w("var value = document.getElementById(").w(quote).w(op.scope(name + '.' + val)).w(quote).w(");");
      out.w("if (value) {value.selected=true;}");

      out.w("if(field.type == ").w(quote).w("text").w(quote).w("){");
      out.w("field.value = " + val + ';');
      out.w("field.setAttribute(").w(quote).w("readOnly").w(quote).w(",").w(quote).w("readOnly").w(quote).w("); ");
      out.w("}");
      out.w(" else ");
      out.w("field.setAttribute(").w(quote).w("disabled").w(quote).w(",").w(quote).w("disabled").w(quote).w("); }");


    }
    else
    {
      out.w("if(field.type == ").w(quote).w("text").w(quote).w(")");
      out.w("field.removeAttribute(").w(quote).w("readOnly").w(quote).w("); ");
      out.w(" else ");
      out.w("field.removeAttribute(").w(quote).w("disabled").w(quote).w("); }");
    }
  }
  
  /**
   * Parent class for converters which are registered with an HxOp
   */
  abstract class Converter
  {
    /**
     * Takes an option value and returns its visible label; the Context allows locale-dependent
     * text.
     */
    public abstract String convert(int javaField, Context cx);
  }

  class MonthConverter
    extends Converter
  {
    public String convert(int val, Context cx)
    {
      // Shifts the 0-based ordinal to 1 through 12 and pads it to two digits, so 0 gives 01 and 11
      // gives 12.
      if (++val < 10)
       return "0" + Integer.toString(val);
      return Integer.toString(val);
    }
  }

  class MonthTagConverter
    extends Converter
  {
    public String convert(int val, Context cx)
    {
      // Returns the short localized month tag for the 0-based ordinal.
      return BMonth.make(val).getShortDisplayTag(cx);
    }
  }
  
  /**
   * Converter for Hour of day field
   */
  class HourConverter extends Converter
  {
    public String convert(int val, Context cx)
    {
      // Returns the option value plus one, padded, so 0 gives 01, 8 gives 09 and 9 gives 10.
      if (val < 9) return "0" + Integer.toString(val+1);
      return Integer.toString(val+1);
    }
  }

  /**
   * Converter for AM/PM field
   */
  class AmPmConverter extends Converter
  {
    public String convert(int val, Context cx)
    {
      return val == 0 ? "AM" : "PM";
    }
  }

  class SimplePadConverter extends Converter
  {
    public String convert(int val, Context cx)
    {
      // Pads to two digits, so 5 gives 05 and 0 gives 00.
      if (val < 10) return "0" + Integer.toString(val);
      return Integer.toString(val);
    }
  }

  /**
   * Runs from the constructor, so every converter field is set before write or update uses it.
   */
  private final void init()
  {
    monthConverter = new MonthConverter();
    monthTagConverter = new MonthTagConverter();
    hourConverter = new HourConverter();
    ampmConverter = new AmPmConverter();
    padConverter = new SimplePadConverter();
  }

  MonthConverter monthConverter;
  MonthTagConverter monthTagConverter;
  HourConverter hourConverter;
  AmPmConverter ampmConverter;
  SimplePadConverter padConverter;

}
