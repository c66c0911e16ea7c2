/*
 * Computes the text and background colors for one schedule event block from its status value, and
 * renders them as Baja brushes or as CSS rules. The getters call rebuild, which picks a background
 * color and fills the color, brush and gradient-stop fields. Enum and boolean values take their
 * color from the weekly schedule's "colors" facet, then the schedule lexicon, then a built-in
 * palette. Null values use a separate null color with no gradient. The static generateInlineCss
 * methods collect one instance per distinct value string from a weekly or daily schedule and emit
 * a style block with one CSS class per value.
 */
package com.tridium.schedule.ui;

import com.tridium.gx.util.ColorUtil;
import com.tridium.util.ArrayUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.log.Log;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Type;
import javax.baja.sys.BValue;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.util.Lexicon;

/**
 * A utility class to manage the colors of a schedule event block
 *
 */
public class ScheduleColors {
  private static Log LOG = Log.getLog("schedule");

  // Default background color for the timeline background
  private static BColor scheduleBackground;
  private static final BColor NULL_BACKGROUND_COLOR = BColor.make("#f8cccccc");

  // Boolean specific defaults
  private static final BColor FALSE_BACKGROUND_COLOR = BColor.make("#f8e17171"); /* salmon */
  private static final BColor TRUE_BACKGROUND_COLOR = BColor.make("#f865cb65");

  // Enum specific defaults
  private static final BColor DEFAULT_BACKGROUND_COLOR = BColor.make("#f88fbc8f"); /* dark sea green */
  /**
   * Fourteen palette entries, indexed by getDefaultColor using the value's position in its enum
   * range. The boolean false and true colors are reused as entries 7 and 8.
   */
  private static final BColor[] DEFAULT_ENUM_COLORS = new BColor[] {
    BColor.make("#f88c0000"), /* dark red */
    BColor.make("#f8387038"),
    BColor.make("#f8703870"),
    BColor.make("#f825255a"), /* dark slate blue */
    BColor.make("#f81f6f70"),
    BColor.make("#f8704308"), /* sienna */
    BColor.make("#f8606060"), /* dark gray */
    FALSE_BACKGROUND_COLOR,
    TRUE_BACKGROUND_COLOR,
    BColor.make("#f8cb7fcb"), /* medium orchid */
    BColor.make("#f86c6ccb"),
    BColor.make("#f854b7b8"), /* cadet blue */
    BColor.make("#f8c88435"), /* peru */
    BColor.make("#f8e1e171")  /* khaki */
  };

  /**
   * Read once from the system property "schedule.lumaThreshold" by getLumaThreshold, then cached
   * for the life of the class.
   */
  private static Integer lumaThreshold;
  /**
   * The empty last prefix emits the unprefixed linear-gradient declaration after the
   * vendor-specific ones.
   */
  private static final String[] VENDOR_PREFIXES = {"-webkit-", "-moz-", "-ms-", ""};

  /**
   * The context the colors were last built for
   */
  private Context cx;

  /**
   * The status value
   */
  private BStatusValue statusValue;

  /**
   * Whether the colors have been built
   */
  private boolean built;

  /**
   * The foreground (text) color of the block
   */
  private BColor foregroundColor;

  /**
   * Background color of block
   */
  private BColor backgroundColor;

  /**
   * The brush used for text
   */
  private BBrush foreground;

  /**
   * The brush used for the background
   * of the block (gradient).
   */
  private BBrush background;

  /**
   * CSS representation for blocks
   * <p>
   * <strong>Note:</strong> The CSS does not
   * define the class to use... that must be
   * assigned by the caller.
   */
  private String css;

  /**
   * Set only by applyGradient. applyPlainColor leaves it untouched, so a null-status block keeps
   * it null and generateCss writes no gradient lines.
   */
  private BBrush.Stop[] stops;

  /**
   * Constructor
   */
  public ScheduleColors(BStatusValue statusValue) {
    // These theme brushes hold only until the first rebuild. Every getter rebuilds before it
    // returns a brush.
    initDefaults();
    this.statusValue = statusValue;
  }

  private final void initDefaults()
  {
    foreground = Utils.clrSelFg;
    background = Utils.clrSelBg;
    css = null;
  }

  /**
   * @param cx The context
   */
  private final void rebuild(Context cx)
  {
    // The cache is keyed on Context identity, not equality, so a different but equivalent Context
    // object causes a full rebuild.
    if((this.cx == cx) && built) return;

    // The null check runs first, so a null enum or boolean gets the null color instead of a color
    // for its last value.
    if(statusValue.getStatus().isNull())
      applyPlainColor(getNullColor(statusValue));
    else if(statusValue instanceof BStatusEnum)
      applyGradient(getBlockColor((BStatusEnum)statusValue));
    else if(statusValue instanceof BStatusBoolean)
      applyGradient(getBlockColor((BStatusBoolean)statusValue));
    else
      applyGradient(DEFAULT_BACKGROUND_COLOR);

    this.cx = cx;
    // Clearing the cached CSS makes getCss regenerate it from the newly built fields.
    this.css = null;
    this.built = true;
  }

  /**
   * @return The foreground brush.
   */
  public BBrush getForeground(Context cx)
  {
    rebuild(cx);
    return foreground;
  }


  /**
   * @return The background brush.
   */
  public BBrush getBackground(Context cx)
  {
    rebuild(cx);
    return background;
  }

  /**
   * @param cx
   * @return String containing the blocks CSS
   */
  public String getCss(Context cx) {
    rebuild(cx);
    // Built lazily from the fields that rebuild has just set, and reused until the next rebuild
    // clears it.
    if(css == null) {
      css = generateCss(this);
    }
    return css;
  }

  /**
   * Returns a String value that represents the specified
   * status value.  This is used to generate a CSS class
   * name from a value: "null" for a null status, the ordinal
   * index for an enum, "true" or "false" for a boolean and
   * "default" otherwise.
   */
  public static String getValueString(BStatusValue value)
  {
    String result = null;
    if (value.getStatus().isNull())
      result = "null";
    else if (value instanceof BStatusEnum)
      result = Integer.toString(getOrdinalIndex((BStatusEnum)value));
    else if (value instanceof BStatusBoolean)
      result = ((BStatusBoolean)value).getValueValue().toString();
    else
      result = "default";
    return result;
  }


  /**
   * Removes duplicates by value string: the first schedule seen for each key supplies the
   * ScheduleColors. The keys become the CSS class suffixes used by getHxCssSelector.
   */
  private static final Map generateAllColorValues(BTimeSchedule[] schedules, Context cx)
  {
    Map map = new HashMap();
    for (int i = 0; i < schedules.length; ++i)
    {
      BStatusValue value = schedules[i].getEffectiveValue();
      String str = ScheduleColors.getValueString(value);
      if (!map.containsKey(str))
      {
        map.put(str, new ScheduleColors(value));
      }
    }
    return map;
  }

  private static final Map generateAllColorValues(BWeeklySchedule sched, Context cx)
  {
    // Visits every weekday once, starting from the locale's first day and stopping when next()
    // wraps back to it. putAll lets a later day replace an earlier entry with the same key.
    BWeekday firstDOW = BWeekday.getFirstDayOfWeek(cx);
    BWeekday curDOW = firstDOW;
    Map allMap = new HashMap();
    do
    {
      BDaySchedule day = (BDaySchedule)sched.get(curDOW);
      // The class is looked up lazily and cached in timeScheduleArrayClass. Passing false turns
      // the array class into its component type, which getChildren uses to select the children.
      // The cast relies on the array returned matching that type.
      BTimeSchedule[] list = (BTimeSchedule[])day.getChildren(timeScheduleArrayClass!=null?timeScheduleArrayClass:(timeScheduleArrayClass=classForName("[Ljavax.baja.schedule.BTimeSchedule;", false)));
      allMap.putAll(generateAllColorValues(list, cx));
    }
    while((curDOW = curDOW.next()) != firstDOW);
    return allMap;
  }

  private static final String getHxCssSelector(String key)
  {
    // For example, key "2" gives ".schedule-HxScheduler-dayEvent.value-2".
    return new StringBuffer(".schedule-HxScheduler-dayEvent.value-").append(key).toString();
  }

  /**
   * The map is a HashMap, so the rules come out in no fixed order. Each rule body is the
   * instance's getCss output for the same context.
   */
  private static final String colorMapToCss(Map map, Context cx)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("<style>\n");
    Iterator it = map.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry entry = (Map.Entry)it.next();
      String key = (String)entry.getKey();
      ScheduleColors colors = (ScheduleColors)entry.getValue();
      buf.append(getHxCssSelector(key)).append('{');
      buf.append(colors.getCss(cx));
      buf.append("}\n");
    }
    buf.append("</style>\n");
    return buf.toString();
  }

  public static String generateInlineCss(BWeeklySchedule sched, Context cx)
  {
    return colorMapToCss(generateAllColorValues(sched, cx), cx);
  }

  public static String generateInlineCss(BDailySchedule sched, Context cx)
  {
    return colorMapToCss(generateAllColorValues(sched.getDay().getTimesInOrder(), cx), cx);
  }

  /**
   * Clamps into [0, max]. For example, v*1.35 = 1.08 becomes 1.0, and a negative value becomes 0.
   */
  private static final double normalize(double val, double max)
  {
    return Math.max(0d, Math.min(val, max));
  }

  private static final int normalize(int val, int max)
  {
    return Math.max(0, Math.min(val, max));
  }

  private static final double[] rgbToHsv(int r, int g, int b)
  {
    return ColorUtil.toHsb(BColor.make(normalize(r, 255), normalize(g, 255), normalize(b, 255)));
  }

  /**
   * Hue is passed through unclamped; only saturation and value are forced into [0, 1].
   */
  private static final BColor hsvToRgb(double h, double s, double v)
  {
    // Clamp saturation and value
    s = normalize(s, 1d);
    v = normalize(v, 1d);

    // Saturation and value are now between 0.0 - 1.0
    return ColorUtil.toRgb(new double[] {h, s, v});
  }

  private final void applyPlainColor(BColor color)
  {
    backgroundColor = color;
    foregroundColor = getContrastingColor(backgroundColor);
    foreground = foregroundColor.toBrush();
    background = backgroundColor.toBrush();
  }

  /**
   * Builds a vertical gradient from four shades of the input color. Each shade has lower
   * saturation and higher value toward the top. For example, with s = 0.6 and v = 0.8, the first
   * stop uses s = 0.3 and v = 1.08, which is clamped to 1.0. The flat background color and the
   * contrast test use that lightest shade.
   */
  private final void applyGradient(BColor color)
  {
    // Alpha is saved because the HSB conversion drops it. It is reapplied to each shade.
    int alpha = color.getAlpha();
    double[] hsv = rgbToHsv(color.getRed(), color.getGreen(), color.getBlue());
    double h = hsv[0];
    double s = hsv[1];
    double v = hsv[2];

    BColor color1 = BColor.make(hsvToRgb(h, s * 0.5, v * 1.35), alpha); // gradient start
    BColor color2 = BColor.make(hsvToRgb(h, s * 0.6, v * 1.25), alpha);
    BColor color3 = BColor.make(hsvToRgb(h, s * 0.9, v * 1.05), alpha); // solid end
    BColor color4 = BColor.make(hsvToRgb(h, s, v), alpha);

    this.stops = new BBrush.Stop[] {
      BBrush.stop(0,   color1),
      BBrush.stop(30,  color2),
      BBrush.stop(90,  color3),
      BBrush.stop(97,  color4),
      BBrush.stop(100, color3),  // duplicate color
    };

    // Used as the solid background-color in CSS and as the basis for choosing the text color.
    backgroundColor = color1;

    background = BBrush.makeLinearGradient(stops, 1, 270);
    foregroundColor = getContrastingColor(color1);
    foreground = foregroundColor.toBrush();
  }

  /**
   * Perceived brightness on a 0–255 scale. Translucent colors are first composited over the theme
   * window background, so the text color suits what the user actually sees.
   */
  private static final double luma(BColor color)
  {
    double r = color.getRed();
    double g = color.getGreen();
    double b = color.getBlue();

    if (color.getAlpha() < 255)
    {
      // We need to convert the translucent into a solid-looking, so we
      // need to blend it with the color we are displaying on

      BColor bg = getScheduleBackground();
      double rbg = bg.getRed();
      double gbg = bg.getGreen();
      double bbg = bg.getBlue();

      // Our simulated blending is:
      //   (1 - a) * bg + a * fg;
      // Which is the same as:
      //   bg + a * (fg - bg)
      double a = color.getAlpha() / 255.0;
      // For example, alpha 128 gives a ≈ 0.502, so red 200 over background red 255 becomes 255 +
      // 0.502 × (−55) ≈ 227.4.
      r = rbg + (a * (r - rbg));
      g = gbg + (a * (g - gbg));
      b = bbg + (a * (b - bbg));
    }

    // Rec. 709 luma values for RGB
    return 0.2126d * r + 0.7152d * g + 0.0722d * b;
  }

  private static final BColor getContrastingColor(BColor color)
  {
    double y = luma(color);
    // Bright backgrounds get black text, dark ones white. Opaque white has luma 255, above the
    // default 150, so it gets black text. Opaque pure blue has luma ≈ 18.4, so it gets white text.
    return y > getLumaThreshold() ? BColor.black : BColor.white;
  }

  private static final int getLumaThreshold()
  {
    if (lumaThreshold == null)
    {
      try {
        // A missing property uses "150". A value that cannot be parsed also falls back to 150
        // through the catch.
        int value = Integer.parseInt(System.getProperty("schedule.lumaThreshold", "150"));
        lumaThreshold = new Integer(value);
      }
      catch(Exception ex) {
        lumaThreshold = new Integer(150);
      }
    }
    return lumaThreshold.intValue();
  }

  /**
   * Return the block color that should be used for the specified enum
   * status.
   *
   */
  private final BColor getBlockColor(BStatusEnum enumStatus)
  {
    // Three sources in order: the schedule's configured "colors" facet, keyed by the raw ordinal;
    // then the lexicon and then the palette, both keyed by the position in the range.
    BDynamicEnum dynEnum = (BDynamicEnum)enumStatus.getValue();
    BWeeklySchedule sched = getWeeklySchedule(enumStatus);
    BColor color = getConfiguredColor(dynEnum.getOrdinal(), sched);
    if (color == null)
    {
      color = getLexiconColor(enumStatus);
    }
    if (color == null)
    {
      color = getDefaultColor(enumStatus);
    }
    return color;
  }

  private static final BEnumRange getEnumRange(BStatusEnum enumStatus)
  {
    // If the value carries only the default range, the enclosing weekly schedule's "range" facet
    // is used instead, when it holds an enum range.
    BEnumRange range = ((BDynamicEnum)enumStatus.getValue()).getRange();
    if (range == BEnumRange.DEFAULT)
    {
      BWeeklySchedule sched = getWeeklySchedule(enumStatus);
      if (sched != null)
      {
        BFacets facets = sched.getFacets();
        BObject obj = facets.get("range");
        if ((obj instanceof BEnumRange))
        {
          range = (BEnumRange)obj;
        }
      }
    }
    return range;
  }

  public static int getOrdinalIndex(BStatusEnum enumStatus)
  {
    BDynamicEnum dynEnum = (BDynamicEnum)enumStatus.getValue();
    BEnumRange range = getEnumRange(enumStatus);
    int ordinal = dynEnum.getOrdinal();

    // Turns the ordinal into its position within the range's ordinals. For range ordinals {5, 10,
    // 20}, ordinal 10 gives 1. An ordinal not in the range, such as 7, is returned as-is.
    int index = ArrayUtil.indexOf(range.getOrdinals(), ordinal);
    if (index == -1)
    {
      index = ordinal;
    }
    return index;
  }

  private final BColor getLexiconColor(BStatusEnum enumStatus)
  {
    int index = getOrdinalIndex(enumStatus);
    BColor result = null;
    // A negative index, which can only come from a raw negative ordinal, skips the lexicon lookup.
    if (index >= 0)
    {
      StringBuffer keybuf = new StringBuffer();
      keybuf.append("EnumSchedule.colors.").append(index);
      result = getColorFromLexicon(keybuf.toString());
    }
    return result;
  }

  private static final BColor getDefaultColor(BStatusEnum enumStatus)
  {
    // Wraps the index into the palette. With 14 colors, index 17 gives 17 % 28 = 17, then 17 % 14
    // = 3. Index 30 gives 2, then 2.
    int index = Math.abs(getOrdinalIndex(enumStatus));
    int divisor = DEFAULT_ENUM_COLORS.length;
    int nextIdx = (index % (2 * divisor)) % divisor;
    return DEFAULT_ENUM_COLORS[nextIdx];
  }

  private final BColor getBlockColor(BStatusBoolean boolStatus)
  {
    // False maps to 0 and true to 1. This is both the ordinal looked up in the "colors" facet and
    // the suffix of the lexicon key "BooleanSchedule.colors.N".
    int index = boolStatus.getValue() ? 1 : 0;
    BColor color = getConfiguredColor(index, getWeeklySchedule(boolStatus));
    if (color == null)
    {
      color = getLexiconColor(index != 0);
    }
    if (color == null)
    {
      color = getDefaultColor(index != 0);
    }
    return color;
  }

  private final BColor getLexiconColor(boolean val)
  {
    StringBuffer keybuf = new StringBuffer();
    keybuf.append("BooleanSchedule.colors.").append(val ? 1 : 0);
    return getColorFromLexicon(keybuf.toString());
  }

  private static final BColor getDefaultColor(boolean val)
  {
    return val?TRUE_BACKGROUND_COLOR:FALSE_BACKGROUND_COLOR;
  }

  private static final BColor getConfiguredColor(int ordinal, BWeeklySchedule sched)
  {

    // A null schedule fails the instanceof test, so values outside any weekly schedule fall
    // straight through to null.
    if (sched instanceof BWeeklySchedule)
    {
      BFacets facets = sched.getFacets();

      BObject obj = facets.get("colors");
      if (obj instanceof BEnumRange)
      {
        BEnumRange colors = (BEnumRange)obj;
        if (colors.isOrdinal(ordinal))
        {
          // The color string is the display tag that the facet's range gives this ordinal. A
          // string that cannot be parsed is logged, and the method returns null so the next source
          // is tried.
          String str = colors.getDisplayTag(ordinal, null);
          try {
            return BColor.make(str);
          }
          catch (Exception e)
          {
            LOG.error("Invalid color configured on schedule: " + str);
          }
        }
      }
    }
    return null;
  }

  private final BColor getColorFromLexicon(String key)
  {
    // The lexicon is resolved with the context stored in this.cx.
    String value = getScheduleLex().get(key);
    if (value != null)
    {
      try {
        return BColor.make(value);
      }
      catch (Exception e)
      {
        LOG.error("Invalid color in lexicon: " + key + " = " + value);
      }
    }
    return null;
  }

  private final BColor getNullColor(BStatusValue statusVal)
  {
    BColor result = null;
    if (statusVal instanceof BStatusEnum)
    {
      // Only enum and boolean values have lexicon keys. Any other type, or a missing key, gets
      // NULL_BACKGROUND_COLOR.
      result = getColorFromLexicon("EnumSchedule.colors.null");
    }
    else
      if (statusVal instanceof BStatusBoolean)
      {
      result = getColorFromLexicon("BooleanSchedule.colors.null");
      }
    if(result == null)
    {
      result = NULL_BACKGROUND_COLOR;
    }
    return result;
  }

  private final Lexicon getScheduleLex()
  {
    return Lexicon.make("schedule", cx);
  }

  private static final BColor getScheduleBackground() {

    if(scheduleBackground == null) {
      // Assumes the theme window background is a solid brush. The color is read once and cached
      // for all later luma blends.
      scheduleBackground = ((BBrush.Solid)Utils.clrBg.getPaint()).getColor();
    }
    return scheduleBackground;
  }

  /**
   * Walks up the component tree from the status value itself. It stops at the first ancestor whose
   * type is a weekly schedule, or returns null on reaching a null parent or a node whose isNull()
   * is true.
   */
  private static final BWeeklySchedule getWeeklySchedule(BStatusValue sv)
  {
    BWeeklySchedule sched = null;
    BValue node = (BValue)sv; // start with the old value
    while(node != null && !((BComplex)node).isNull())
    {
      Type type = ((BComplex)node).getType();
      if(type.is(BWeeklySchedule.TYPE))
      {
        sched = (BWeeklySchedule)node;
        break;
      }
      node = (BValue)((BComplex)node).getParent();
    }
    return sched;
  }

  /**
   * Opaque colors use the shorter rgb() form. Any other alpha becomes a fraction rounded to two
   * places. For example, alpha 128 gives 0.50196, then Math.round(50.196) = 50, then 0.5, which
   * yields "rgba(r,g,b,0.5)".
   */
  private static final String toRgba(BColor color)
  {
    StringBuffer buf = new StringBuffer();

    if(color.getAlpha() == 255)
    {
      buf.append("rgb(")
        .append(color.getRed()).append(',')
        .append(color.getGreen()).append(',')
        .append(color.getBlue()).append(')');
    }
    else
    {
      // Round to the nearest hundredth
      double a = color.getAlpha() / 255.0;
      a = Math.round(a * 100) / 100.0;

      // Generate an 'rgba' value
      buf.append("rgba(")
        .append(color.getRed()).append(',')
        .append(color.getGreen()).append(',')
        .append(color.getBlue()).append(',')
        .append(a).append(')');
    }

    return buf.toString();
  }

  /**
   * A two-color filter that can show only the start and end colors, not the intermediate stops.
   */
  private static final String makeIEFilter(BColor start, BColor end)
  {
    StringBuffer buf = new StringBuffer();
    buf
      .append("progid:DXImageTransform.Microsoft.gradient(")
      .append("GradientType=0,")
      .append("startColorstr='").append(start.toHtmlString()).append("',")
      .append("endColorstr='").append(end.toHtmlString()).append("')");
    return buf.toString();
  }

  /**
   * Maps an angle to the two points where a line through the box center meets its edge, as
   * percentages. For angle 0: cos = 1 and sin = 0, so x1 = 100%, y1 = 50%, x2 = 0%, y2 = 50%, and
   * the result is "0% 50%, 100% 50%". For angle 90 the result is "50% 100%, 50% 0%".
   */
  private static final String createGradientPointData(double angle)
  {
    // Start and end points of a gradient at the given angle, in percent of the box
    double rad = angle * Math.PI / 180.0;
    double cos = Math.cos(rad);
    double sin = Math.sin(rad);

    // Dividing by the larger of |sin| and |cos| stretches the unit vector so that one coordinate
    // reaches ±1, the box edge.
    double s = 1 / Math.max(Math.abs(sin), Math.abs(cos));
    double x1, x2, y1, y2;
    x1 = s * cos;
    y1 = -sin * s;
    x2 = -x1;
    y2 = -y1;

    x1 = Math.round((x1 + 1.0) * 50.0);
    y1 = Math.round((y1 + 1.0) * 50.0);
    x2 = Math.round((x2 + 1.0) * 50.0);
    y2 = Math.round((y2 + 1.0) * 50.0);

    return new StringBuffer().append(x2).append("% ").append(y2).append("%, ").append(x1).append("% ").
      append(y1).append('%').toString();
  }


  /**
   * Uses the older -webkit-gradient syntax, which takes explicit endpoints and a
   * color-stop(offset%, color) entry per stop.
   */
  private static final String makeWebkitGradient(BBrush.Stop[] stops)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("(linear, left top, left bottom");
    for (int i = 0; i < stops.length; ++i)
    {
      BBrush.Stop s = stops[i];
      BColor c = s.getColor();
      buf.append(", color-stop(").append(s.getOffset()).append("%, ").append(toRgba(c)).append(")");
    }
    buf.append(")");
    return buf.toString();
  }

  /**
   * Produces, for example, "(top, rgba(...) 0%, rgba(...) 30%, …, rgba(...) 100%)". The separator
   * is omitted after the last stop.
   */
  private static final String makeLinearGradient(BBrush.Stop[] stops)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("(top, ");
    for (int i = 0, sz = stops.length; i < sz; ++i)
    {
      BBrush.Stop s = stops[i];
      BColor c = s.getColor();
      buf.append(toRgba(c)).append(" ").append(s.getOffset()).append("%");
      if (i + 1 < sz)
      {
        buf.append(", ");
      }
    }
    buf.append(")");
    return buf.toString();
  }

  /**
   * Outputs declarations only; the caller wraps them in a selector. Later background-image lines
   * take precedence wherever a browser understands them, so the unprefixed form comes last.
   */
  private static final String generateCss(ScheduleColors schedCol)
  {
    StringBuffer buf = new StringBuffer();

    // Add context fg/bg colors
    buf.append(" color:").append(toRgba(schedCol.foregroundColor)).append(";\n");
    buf.append(" background-color:").append(toRgba(schedCol.backgroundColor)).append(";\n");

    // Add gradient
    BBrush.Stop[] stops = schedCol.stops;
    if (stops != null && stops.length != 0)
    {
      // The last stop repeats the third shade, so the filter runs from the lightest shade to that
      // one, not to the base color.
      BColor color1 = stops[0].getColor();
      BColor color2 = stops[stops.length - 1].getColor();

      buf.append(" background-image:").append("-webkit-gradient").append(makeWebkitGradient(stops))
        .append(";\n");

      String grad = makeLinearGradient(stops);
      for(int i = 0; i < VENDOR_PREFIXES.length; ++i)
      {
        buf.append(" background-image:")
          .append(VENDOR_PREFIXES[i])
          .append("linear-gradient")
          .append(grad)
          .append(";\n");
      }
      buf.append(" filter: ").append(makeIEFilter(color1, color2)).append(";\n");
    }
    return buf.toString();
  }

  /**
   * With buildArrayClass false, an array descriptor resolves to its element class. A class that
   * cannot be found becomes a NoClassDefFoundError carrying the original message.
   */
  static Class classForName(String className, boolean buildArrayClass) {
    Class classLookup;
    try {
      classLookup = Class.forName(className);
      if(!buildArrayClass)
        classLookup = classLookup.getComponentType();
    } catch(ClassNotFoundException ex) {
      String s = ex.getMessage();
      throw new NoClassDefFoundError(s);
    }
    return classLookup;
  }
  /**
   * Cached BTimeSchedule class used when collecting the day's time schedules
   */
  static Class timeScheduleArrayClass;



}
