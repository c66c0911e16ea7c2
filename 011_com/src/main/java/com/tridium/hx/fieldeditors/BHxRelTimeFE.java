/*
 * Renders a BRelTime value as an optional sign selector plus zero-padded text inputs for days,
 * hours, minutes, seconds and milliseconds, and rebuilds the value from the submitted form. write
 * and update both read the showSeconds, showMilliseconds, showDay, min and max facets and derive
 * the same field set from them, so the ids update targets match those write emitted. The value's
 * magnitude is split across the fields while its sign is held separately. save adds the fields
 * back into milliseconds, applies the sign, and rejects a total outside the min/max facets with
 * CannotSaveException.
 */
package com.tridium.hx.fieldeditors;

import java.io.IOException;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.CannotSaveException;

/**
 * BHxRelTimeFE is a Niagara X field editor for BRelTime
 * 
 */
public class BHxRelTimeFE
  extends BHxFieldEditor
{

  /*-
   class BHxRelTimeFE
   {
     properties
     {
     }
   }
  -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  protected BHxRelTimeFE()
  {

  }

////////////////////////////////////////////////////////////////
// Singleton Constant
////////////////////////////////////////////////////////////////

  /**
   * Use this instance constant when dealing with static methods.
   */
  public static final BHxRelTimeFE INSTANCE = new BHxRelTimeFE();

  /**
   * The type of this class.
   */
  public static final Type TYPE = Sys.loadType(BHxRelTimeFE.class);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The runtime type of this object.
   * @return The runtime type is the Type object which
   * reflects the information about this type.
   */
  public Type getType() { return TYPE; }

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
//  Write
////////////////////////////////////////////////////////////////

  /**
   * @see javax.baja.hx.BHxFieldEditor#write(HxOp)
   */
  public void write(HxOp hxOp)
  throws Exception
  {
    BRelTime rt = (BRelTime) hxOp.get();
    HtmlWriter out = hxOp.getHtmlWriter();
    boolean editable = hxOp.canWrite();
    
    BBoolean showSecondsFacet  = (BBoolean)hxOp.getFacet("showSeconds");
    boolean showSeconds        = (showSecondsFacet == null) ? true : showSecondsFacet.getBoolean();
    BBoolean showMsecondsFacet = (BBoolean)hxOp.getFacet("showMilliseconds");
    boolean showMilliseconds   = (showMsecondsFacet == null) ? true : showMsecondsFacet.getBoolean();
    boolean showDay            = hxOp.getFacets().getb("showDay", false);
    // With the day field the hour input holds only the 0–23 remainder, so it is 2 wide; without it
    // the input holds total hours and is 5 wide. The width is taken from the facet before the
    // range check below can turn showDay off.
    int  numLeadingBigHrDigits = (showDay) ? 2 : 5;
    boolean showBigHour        = true;
    boolean canBeNehative      = true;
    
    BRelTime min = (BRelTime)hxOp.getFacet("min");
    BRelTime max = (BRelTime)hxOp.getFacet("max");
    String suffix = null;

    if ((min != null) || (max != null))
    {
      // A missing bound counts as unbounded. -Long.MAX_VALUE keeps Math.abs positive;
      // Long.MIN_VALUE would give a negative abs, pass the "under one hour" test and hide the hour
      // field.
      long msec_min = (min == null) ? -Long.MAX_VALUE: min.getMillis();
      long msec_max = (max == null) ? Long.MAX_VALUE: max.getMillis();
      // The sign selector appears whenever negative values are allowed, e.g. min -5s and max
      // 10s; a range of 0 to 10s hides it.
      canBeNehative = (msec_min < 0);
      // Builds the range hint shown after the fields. With only max set, for example, it starts "
      // [-inf - " and is followed by max's string form and "]".
      StringBuffer sb = new StringBuffer();
      sb.append(" [");
      sb.append( (min == null) ? "-inf" : min.toString() );
      sb.append(" - ");
      sb.append( (max == null) ? "+inf" : max.toString() );
      sb.append("]");
      suffix = sb.toString();
      // Both bounds under one hour (3,600,000 ms) means no hour field; an unbounded side keeps it,
      // since abs(-Long.MAX_VALUE) and abs(Long.MAX_VALUE) are both large.
      if (Math.abs(msec_min) < 1 * 60 * 60 * 1000 && Math.abs(msec_max) < 1 * 60 * 60 * 1000)
        showBigHour = false;
      // Both bounds under one day (86,400,000 ms) turn the day field off even when the showDay
      // facet asks for it.
      if (Math.abs(msec_min) < 24 * 60 * 60 * 1000 && Math.abs(msec_max) < 24 * 60 * 60 * 1000)
        showDay = false;
    }

    // determine the pieces of the time
    boolean negative = false;
    long h = rt.getMillis();
    // The sign is split off so that every field below holds a non-negative magnitude.
    if (h < 0)
    {
      h = -h;
      negative = true;
    }
    // Example for 90,061,001 ms: days 1, hoursDay 1, bighours 25, min2 1, sec 1, msec 1. Minutes
    // and smaller come from the remainder within one hour, so they are the same whichever hour
    // field is shown.
    int days     = (int)(h / (24 * 60 * 60 * 1000));
    int hoursDay = (int)((h % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000));
    int bighours = (int)(h / (1 * 60 * 60 * 1000));
    int min2     = (int)((h % (1 * 60 * 60 * 1000)) / (60 * 1000));
    int sec      = (int)(((h % (1 * 60 * 60 * 1000)) % (60 * 1000)) / 1000);
    int msec     = (int)(((h % (1 * 60 * 60 * 1000)) % (60 * 1000)) % 1000);

    // The nowrap span keeps the sign, all the fields and the unit letters on one line.
    out.w("<span style='white-space:nowrap;'>");

    // write out the fields
    if (canBeNehative)
    {
      // The option values "negative" and "positive" are what save compares against. The select's
      // name is the scoped "sign" that save reads back.
      out.w("<select ").attr("name", hxOp.scope("sign"));
      out.w(" ").attr("id", hxOp.scope("sign"));
      if (!editable)
      {
        out.w(" disabled='disabled'");
      }
      out.w(">");

      out.w("<option ");
      out.attr("value", "negative");
      if (negative)
      {
        out.w(" selected='selected'");
      }
      out.w(">-</option>");

      out.w("<option ");
      out.attr("value", "positive");
      if (!negative)
      {
        out.w(" selected='selected'");
      }
      out.w(">+</option>");
      out.w("</select>");
    }

    // Day mode puts hoursDay (0–23) in the bigHour input; otherwise bigHour carries the whole hour
    // count, e.g. 25 for the example above.
    if (showDay)
    {
      writeField("day", days, 3, hxOp);
      out.w("&nbsp;d&nbsp;");
      writeField("bigHour", hoursDay, numLeadingBigHrDigits, hxOp);
      out.w("&nbsp;h&nbsp;");
    }
    else if (showBigHour)
    {
      writeField("bigHour", bighours, numLeadingBigHrDigits, hxOp);
      out.w("&nbsp;h&nbsp;");
    }
    // The minute field is always written because save parses "min" without a null check.
    writeField("min", min2, 2, hxOp);
    if (showSeconds)
    {
      out.w("&nbsp;m&nbsp;");
      writeField("sec", sec, 2, hxOp);
      // Milliseconds are only shown together with seconds, matching the nesting in update and
      // save.
      if (showMilliseconds)
      {
        out.w(".");
        writeField("millis", msec, 3, hxOp);
      }
      out.w("&nbsp;s");
    }
    else
    {
      out.w("&nbsp;m");
    }

    // The suffix exists only when a min or max facet is present.
    if (suffix != null)
    {
      out.safe(suffix);
    }

    out.w("</span>");
  }


////////////////////////////////////////////////////////////////
//  Update
////////////////////////////////////////////////////////////////

  /**
   * @see javax.baja.hx.BHxFieldEditor#update(HxOp )
   */
  public void update(HxOp hxOp)
  throws Exception
  {
    String Q = "\"";  // quote char
    BRelTime rt = (BRelTime) hxOp.get();
    HtmlWriter out = hxOp.getHtmlWriter();
    
    // Repeats write's facet and range logic so that update touches exactly the fields write
    // created; the two must be changed together.
    BBoolean showSecondsFacet  = (BBoolean)hxOp.getFacet("showSeconds");
    boolean showSeconds        = (showSecondsFacet == null) ? true : showSecondsFacet.getBoolean();
    BBoolean showMsecondsFacet = (BBoolean)hxOp.getFacet("showMilliseconds");
    boolean showMilliseconds   = (showMsecondsFacet == null) ? true : showMsecondsFacet.getBoolean();
    boolean showDay            = hxOp.getFacets().getb("showDay", false);
    int  numLeadingBigHrDigits = (showDay) ? 2 : 5;
    boolean showBigHour        = true;
    boolean canBeNehative      = true;
  
    BRelTime min = (BRelTime)hxOp.getFacet("min");
    BRelTime max = (BRelTime)hxOp.getFacet("max");
    if ((min != null) || (max != null))
    {
      long msec_min = (min == null) ? -Long.MAX_VALUE: min.getMillis();
      long msec_max = (max == null) ? Long.MAX_VALUE: max.getMillis();
      canBeNehative = (msec_min < 0);
      if (Math.abs(msec_min) < 1 * 60 * 60 * 1000 && Math.abs(msec_max) < 1 * 60 * 60 * 1000)
        showBigHour = false;
      if (Math.abs(msec_min) < 24 * 60 * 60 * 1000 && Math.abs(msec_max) < 24 * 60 * 60 * 1000)
        showDay = false;
    }
  
    // determine the pieces of the time
    boolean negative = false;
    long h = rt.getMillis();
    if (h < 0)
    {
      h = -h;
      negative = true;
    }
    int days     = (int)(h / (24 * 60 * 60 * 1000));
    int hoursDay = (int)((h % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000));
    int bighours = (int)(h / (1 * 60 * 60 * 1000));
    int min2     = (int)((h % (1 * 60 * 60 * 1000)) / (60 * 1000));
    int sec      = (int)(((h % (1 * 60 * 60 * 1000)) % (60 * 1000)) / 1000);
    int msec     = (int)(((h % (1 * 60 * 60 * 1000)) % (60 * 1000)) % 1000);

    // Each field that write emitted gets a script toggling its read-only or disabled state to
    // match current write access.
    if (canBeNehative)
    {
      setReadonly(hxOp.scope("sign"), !hxOp.canWrite(), hxOp);
    }
    if (showDay)
    {
      setReadonly(hxOp.scope("day"), !hxOp.canWrite(), hxOp);
    }
    if (showBigHour)
    {
      setReadonly(hxOp.scope("bigHour"), !hxOp.canWrite(), hxOp);
    }
    setReadonly(hxOp.scope("min"), !hxOp.canWrite(), hxOp);
    if (showSeconds)
    {
      setReadonly(hxOp.scope("sec"), !hxOp.canWrite(), hxOp);
      if (showMilliseconds)
      {
        setReadonly(hxOp.scope("millis"), !hxOp.canWrite(), hxOp);
      }
    }

    // Values are pushed only when the field cannot be written, so an editable form keeps whatever
    // the user has typed.
    if (!hxOp.canWrite())
    {
      if (canBeNehative)
      {
        if (negative)
        {
          out.w("document.getElementById(").w(Q).w(hxOp.scope("sign")).w(Q).w(").value=").w(Q).w("negative").w(Q).w(";");
        }
        else
        {
          out.w("document.getElementById(").w(Q).w(hxOp.scope("sign")).w(Q).w(").value=").w(Q).w("positive").w(Q).w(";");
        }
      }
      if (showDay)
      {
        // The pad widths here match the sizes writeField used, so a refreshed value looks like the
        // originally rendered one.
        out.w("document.getElementById(").w(Q).w(hxOp.scope("day")).w(Q).w(").value=").w(Q).w("").w(pad(days, 3)).w("").w(Q).w(";");
        out.w("document.getElementById(").w(Q).w(hxOp.scope("bigHour")).w(Q).w(").value=").w(Q).w("").w(pad(hoursDay, numLeadingBigHrDigits)).w("").w(Q).w(";");
      }
      else if (showBigHour)
      {
        out.w("document.getElementById(").w(Q).w(hxOp.scope("bigHour")).w(Q).w(").value=").w(Q).w("").w(pad(bighours, numLeadingBigHrDigits)).w("").w(Q).w(";");
      }
      out.w("document.getElementById(").w(Q).w(hxOp.scope("min")).w(Q).w(").value=").w(Q).w("").w(pad(min2, 2)).w("").w(Q).w(";");
      if (showSeconds)
      {
        out.w("document.getElementById(").w(Q).w(hxOp.scope("sec")).w(Q).w(").value=").w(Q).w("").w(pad(sec, 2)).w("").w(Q).w(";");
        if (showMilliseconds)
        {
          out.w("document.getElementById(").w(Q).w(hxOp.scope("millis")).w(Q).w(").value=").w(Q).w("").w(pad(msec, 3)).w("").w(Q).w(";");
        }
      }
    }
  }
  
  /**
   * Emits script that finds the element by id and skips it if it is missing. Text inputs get
   * readOnly set or removed; any other element, here the sign select, gets disabled instead.
   */
  private final void setReadonly(String id, boolean readonly, HxOp hxOp)
  throws IOException
  {
    HtmlWriter out = hxOp.getHtmlWriter();
    String Q = "\"";  // quote char
    out.w("var field; field = document.getElementById(").w(Q).w(id).w(Q).w(");");
    out.w("if (field != null && field.setAttribute != null) {");
    if (readonly)
    {
      out.w("if(field.type == "     ).w(Q).w("text").w(Q).w(")");
        out.w("field.setAttribute(" ).w(Q).w("readOnly").w(Q).w(",").w(Q).w("readOnly").w(Q).w("); ");
      out.w(" else ");
        out.w("field.setAttribute(" ).w(Q).w("disabled").w(Q).w(",").w(Q).w("disabled").w(Q).w(");");
    }
    else
    {
      out.w("if(field.type == " ).w(Q).w("text").w(Q).w(")");
        out.w("field.removeAttribute(" ).w(Q).w("readOnly").w(Q).w("); ");
      out.w(" else ");
        out.w("field.removeAttribute(" ).w(Q).w("disabled").w(Q).w(");");
    }
    out.w("}");
  }
  
  /*
   * @see javax.baja.hx.BHxFieldEditor#save(HxOp)
   */
  public BObject save(HxOp hxOp)
  throws Exception
  {
    // Without write access the stored value is returned unchanged and the form is ignored.
    BRelTime rt = (BRelTime) hxOp.get();
    if (!hxOp.canWrite())
    {
      return rt;
    }
    
    // The current value's sign is the default, used when no sign select was rendered because the
    // range excludes negatives.
    boolean positive = true;
    if (rt.getMillis() < 0)
    {
      positive = false;
    }
    
    // Fields that were not rendered come back null and count as zero. Any present field must hold
    // an integer, or Integer.parseInt throws NumberFormatException.
    String sign = hxOp.getFormValue("sign");
    String sec  = hxOp.getFormValue("sec");
    String msec = hxOp.getFormValue("millis");
    String bigHour = hxOp.getFormValue("bigHour");
    String day  = hxOp.getFormValue("day");

    long totalMillis = 0;
    int days = 0, minutes = 0, seconds = 0, millis = 0, bigHours = 0; 

    // Any submitted value other than "positive" makes the result negative.
    if (sign != null)
      positive = sign.equals("positive");
    if (bigHour != null)
      bigHours  = Integer.parseInt(bigHour);
    if (day != null)
      days  = Integer.parseInt(day);
    // "min" is parsed without a null check; a missing minute field makes Integer.parseInt throw
    // NumberFormatException.
    minutes = Integer.parseInt(hxOp.getFormValue("min"));
    if (sec != null)
      seconds = Integer.parseInt(sec);
    if (msec != null)
      millis  = Integer.parseInt(msec);
  
    // The long literals force long arithmetic. For example, 30 days is 2,592,000,000 ms, which
    // would overflow int.
    totalMillis += days * 24L * 3600 * 1000;
    // In day mode bigHour holds 0–23 on top of days; otherwise days is 0 and bigHour carries the
    // full hour count. Example: day 1, hour 1, min 1, sec 1, millis 1 gives 90,061,001, or
    // -90,061,001 with the negative sign.
    totalMillis += bigHours * 3600L * 1000;
    totalMillis += minutes * 60L * 1000;
    totalMillis += seconds * 1000L;
    totalMillis += millis;
    if (!positive)
      totalMillis = -totalMillis;
    
    BRelTime min = (BRelTime)hxOp.getFacet("min");
    BRelTime max = (BRelTime)hxOp.getFacet("max");
    // The bounds are inclusive: a total equal to min or max is accepted.
    if (min != null)
    {
      if (totalMillis < min.getMillis())
      {
        throw new CannotSaveException( BRelTime.make(totalMillis) + " < " + min);
      }
    }
    if (max != null)
    {
      if (totalMillis > max.getMillis())
      {
        throw new CannotSaveException( BRelTime.make(totalMillis) + " > " + max);
      }
    }
    return BRelTime.make(totalMillis);
  }
  

  /**
   * Writes one text input whose name and id are the scoped id, with its size and zero-padded value
   * using the same width.
   */
  private final void writeField(String id, int value, int size, HxOp hxOp)
  throws Exception
  {
    HtmlWriter out = hxOp.getHtmlWriter();
    boolean editable = hxOp.canWrite();
    
    out.w("<input ").attr("name", hxOp.scope(id)).w(" ").attr("id", hxOp.scope(id));
    if (!editable)
    {
      out.write(" readOnly='readOnly'");
    }
    
    out.w(" ").attr("type", "text");
    out.w(" ").attr("size", Integer.toString(size));
    out.w(" ").attr("value", pad(value, size));
    out.w("/>");
  }
  
  /**
   * Left-pads with zeros and never truncates: pad(7, 3) gives "007" and pad(1234, 3) gives "1234".
   */
  private final String pad(int i, int width)
  {
    String s = Integer.toString(i);
    while (s.length() < width)
    {
      s = "0" + s;
    }
    return s;
  }
}
