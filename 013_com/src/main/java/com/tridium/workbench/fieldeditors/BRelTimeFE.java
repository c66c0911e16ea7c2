package com.tridium.workbench.fieldeditors;

import java.util.ArrayList;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.workbench.CannotSaveException;

/**
 * BRelTimeFE is used to edit BRelTime values.
 */

public class BRelTimeFE
  extends BMultiFieldFE
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelTimeFE.class);

  public BRelTimeFE()
  {
    bigHour = new BigHourField();
    minute = new MinuteField();
    second = new SecondField();
    regularHour = new RegularHourField(this);
    millisecond = new MillisecondField();
    day = new DayField(this);
    sign = new SignField(this);
  }

// Load value
  protected void doLoadValue(BObject obj, Context cx)
  {
    // Bounds are reset on every load so a previous context's facets never carry over.
    min = Long.MIN_VALUE;
    max = Long.MAX_VALUE;
    long millis = ((BRelTime)obj).getMillis();

    if (cx == null)
    {
// Without a context, set the field array with no regard to the facets.
      fields = new Field[] {sign, bigHour, new LabelField("h "), minute, new LabelField("m "),
      second, new LabelField("."), millisecond, new LabelField("s")};
    }
    else
    {
// Get the minimum value, if any, set in facets.
      BRelTime temp = (BRelTime)cx.getFacet("min");
      if (temp != null)
         min = temp.getMillis();

// Get the maximum value, if any, set in the facets.
      temp = (BRelTime)cx.getFacet("max");
      if (temp != null)
         max = temp.getMillis();

      ArrayList list = new ArrayList();

// If both min and max are in the same +/- range as the initial value set the field array to contain only the 
// necessary fields without a sign field.  If both min and max are both of the same sign and the initial value
// is of the opposite, then include the sign field in the field array.
      if ((min < 0 && max > 0) || (min >= 0 && millis < 0) || (max <= 0 && millis > 0))
      {
        list.add(sign);
      }

// Only create a day field if necessary.
      if (getBooleanFacetValue(cx, SHOW_DAY, false))
      {
        list.add(day);
        list.add(new LabelField("d "));
        list.add(regularHour);
      }
      else
      {
        list.add(bigHour);
      }

      list.add(new LabelField("h "));
      list.add(minute);
      list.add(new LabelField("m"));

      if (getBooleanFacetValue(cx, "showSeconds", true))
      {
        list.add(new LabelField(" "));
        list.add(second);

// Include the millisecond field only if displaying seconds
        if (getBooleanFacetValue(cx, "showMilliseconds", false))
        {
          list.add(new LabelField("."));
          list.add(millisecond);
        }

        list.add(new LabelField("s"));
      }

      fields = new Field[list.size()];
      list.toArray(fields);
    }

// Show the allowed range in a label when a min or max is set.
    if (min == Long.MIN_VALUE && max == Long.MAX_VALUE)
    {
      // With no bounds set, no range label is shown and range stays as it was.
      datePickerButton = null;
    }
    else
    {
      range = "[";
      range += min == Long.MIN_VALUE ? "-inf" : BRelTime.make(min).toString();
      range += " - ";
      range += max == Long.MAX_VALUE ? "+inf" : BRelTime.make(max).toString();
      range += "]";
      datePickerButton = new BLabel(range);
      add(null, datePickerButton);
    }

// Split the value into the field values.
    if (millis < 0)
    {
      sign.set(1);
      millis = -millis;
    }
    else
    {
      sign.set(0);
    }

    // Example: 90061001 ms gives day 1, regularHour 1, bigHour 25, minute 1, second 1, millisecond
    // 1.
    day.set((int)(millis / 86400000L));
    regularHour.set((int)(millis % 86400000L / 3600000L));
    bigHour.set((int)(millis / 3600000L));
    minute.set((int)(millis % 3600000L / 60000L));
    // Fields left out of the array still get values, but doSaveValue only reads the day or bigHour
    // path it detects.
    second.set((int)(millis % 3600000L % 60000L / 1000L));
    millisecond.set((int)(millis % 3600000L % 60000L % 1000L));
  }

  private boolean getBooleanFacetValue(Context cx, String key, boolean def)
  {
    if (cx == null)
      return def;
    BBoolean facetValue =  (BBoolean)cx.getFacet(key);
    if (facetValue == null)
      return def;
    return facetValue.getBoolean();    
  }

// Save value
  protected BObject doSaveValue(BObject containerValueCopy, Context cx)
    throws Exception
  {
    long millis = 0;
    // The day field can only be first, or second after the sign field, so checking two slots is
    // enough to tell which hour field is in use.
    if ((fields[0] == day) || (fields[1] == day))
    {
      millis += day.value * 86400000L;
      millis += regularHour.value * 3600000L;
    }
    else
    {
      millis += bigHour.value * 3600000L;
    }
    millis += minute.value * 60000L;
    millis += second.value * 1000L;
    millis += millisecond.value;

    if (sign.value == 1)
    {
      millis = -millis;
    }

    // Bounds are checked after the sign is applied, so negative limits compare against signed
    // totals.
    if (millis < min)
      throw new CannotSaveException(BRelTime.make(millis) + " < " + 
        BRelTime.make(min) + " " + range);
    if (millis > max)
      throw new CannotSaveException(BRelTime.make(millis) + " > " + 
        BRelTime.make(max) + " " + range);

    return BRelTime.make(millis);
  }

  private BMultiFieldFE.Field bigHour;
  private BMultiFieldFE.Field regularHour;
  private BMultiFieldFE.Field day;
  private BMultiFieldFE.Field minute;
  private BMultiFieldFE.Field second;
  private BMultiFieldFE.Field millisecond;
  private BMultiFieldFE.Field sign;
  private long min = Long.MIN_VALUE;
  private long max = Long.MAX_VALUE;
  private String range = "";

  public static final String SHOW_DAY = "showDay";
}
