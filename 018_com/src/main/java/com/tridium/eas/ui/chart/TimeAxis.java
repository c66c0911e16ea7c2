/*
 * Maps millisecond timestamps to pixel positions on a chart axis and draws the axis's ticks, tick
 * labels and a date-range title. updateRange widens the data range and then calls
 * updateDisplayRange, which picks a minimum time unit from the span and rounds the displayed
 * bounds to whole multiples of it. The tick step starts at that unit and doubles until there are
 * at most 30 ticks, and its pixel width comes from the pixels-per-millisecond ratio. valueToPixel
 * and pixelToValue count whole ticks from the first rounded time and interpolate within a tick.
 * doLayout fills the cached spacing and labels, resetLayout clears them, and zooming saves and
 * restores the displayed range in TimeZoomRec objects.
 */
package com.tridium.eas.ui.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.baja.util.Lexicon;

public class TimeAxis extends Axis
{
    /**
     * Scale codes returned by getScale and accepted by setScale; -1 lets getScale pick a scale
     * from the displayed span.
     */
    public static final int SCALE_AUTO      = -1;
    public static final int SCALE_MILLISECOND = 0;
    public static final int SCALE_SECOND = 1;
    public static final int SCALE_MINUTE = 2;
    public static final int SCALE_HOUR      = 3;
    public static final int SCALE_HOUR_BY_DAY      = 4;
    public static final int SCALE_DAY = 5;
    public static final int SCALE_MONTH  = 6;     // assume 30 days in a month
    public static final int SCALE_YEAR = 7;  // assume 365 days in a year

    public static final long MILLIS_PER_MILLI = 1;
    public static final long MILLIS_PER_SECOND = 1000;
    public static final long MILLIS_PER_MINUTE = 1000 * 60;
    public static final long MILLIS_PER_HOUR  = 1000 * 60 * 60;
    public static final long MILLIS_PER_DAY    = MILLIS_PER_HOUR * 24;
    /**
     * Month and year lengths are fixed approximations, so calendar month and leap-year boundaries
     * are not followed.
     */
    public static final long MILLIS_PER_MONTH  = MILLIS_PER_DAY * 30;
    public static final long MILLIS_PER_YEAR   = MILLIS_PER_DAY * 365;

    /**
     * updateRange treats min greater than max as an unset range, so the first call copies its
     * arguments instead of merging them.
     */
    private long min = 1;    // swapped initially to mark the range as unset
    private long max = 0;

    /**
     * Display bounds start as the data range and are then rounded to minIncrement multiples, or
     * replaced by a zoom selection.
     */
    private long displayMin, displayMax; // may be different from exact max and min

    /**
     * Chosen by getMinIncrement from the display span; both the rounding and getFirstIncrement
     * divide by it.
     */
    private long minIncrement;  // minimal time unit we display on the axis
    private long tickIncrement = -1;
    /**
     * Pixel distance between ticks; -1 means not yet computed, and getTickSpacing also recomputes
     * when it is 0.
     */
    private int tickSpacing = -1;
    private int scale = -1;    // auto

    private String axisLabel;
    /**
     * labels and labelLens are parallel: labelLens holds the pixel width of each label in labels,
     * and maxLabelLen holds the widest.
     */
    private String[] labels;
    private int[] labelLens;
    private int maxLabelLen;

    /**
     * Built lazily by getDefaultValueLabel and dropped by resetLayout.
     */
    private DateFormat valueFormat;

    private Lexicon lex;

    /**
     * pLex may be null; every lexicon use checks for null and falls back to built-in English
     * patterns and text.
     */
    public TimeAxis(int axis, AxisInfo aInfo, Lexicon pLex)
    {
        super(axis, aInfo);

        this.lex = pLex;
    }

    public Dimension getPreferredSize()
    {
        int w = 0;
        int h = 0;

        checkFont();

        // A horizontal axis needs two text rows, one for tick labels and one for the title, plus
        // padding; a vertical axis needs the widest tick label plus the 4-pixel tick and an
        // 8-pixel gap. maxLabelLen is 0 until labels are built.
        if(isHorizontal())
        {
            w = 50;
            h = labelFm.getHeight() * 2 + 4 +
                    8;
        }
        else {
            w = maxLabelLen + 4 + 8;
            h = 50;
        }

        return new Dimension(w, h);
    }

    public void doLayout()
    {
        super.doLayout();

        checkFont();

        // Spacing is computed before buildLabels because the number of labels depends on it; the
        // title is taken last, after the display range is set.
        tickSpacing = getTickSpacing();

        if (getDrawTickLabels())
            buildLabels();

        axisLabel = getAxisTitle();
    }

    public String getAxisTitle()
    {
        String tmpLabel = null;
        AxisInfo info = getAxisInfo();

        if (info != null)
            tmpLabel = info.getTitle();

        // An explicit AxisInfo title takes precedence; otherwise the title is built from the
        // displayed range.
        if (tmpLabel != null)
            return tmpLabel;

        // build a date-range label from the displayed span
        StringBuffer sb = new StringBuffer();
        GregorianCalendar firstTime = new GregorianCalendar();
        Date firstDate = new Date(this.displayMin);
        firstTime.setTime(firstDate);

        Date lastDate = new Date(this.displayMax);
        GregorianCalendar lastTime = new GregorianCalendar();
        lastTime.setTime(lastDate);

        SimpleDateFormat t;
        // A lexicon date pattern that cannot be read or parsed falls back to "MMM d, yyyy" in the
        // lexicon's language.
        if(lex != null)
        {
            try
            {
                t = new SimpleDateFormat(
                        lex.getText("timeAxisDateFormat"),
                        new Locale(lex.language, ""));

            }
            catch(Exception e)
            {
                e.printStackTrace();
                t = new SimpleDateFormat("MMM d, yyyy",
                        new Locale(lex.language, ""));
            }
        }
        else t = new SimpleDateFormat("MMM d, yyyy");

        sb.append(t.format(firstDate));
        // Days are compared in the default time zone, so a range inside one calendar day shows one
        // date, and a range from Jan 1 to Jan 3 shows "Jan 1, 2024 to Jan 3, 2024".
        boolean sameDay = (firstTime.get(Calendar.YEAR) == lastTime.get(Calendar.YEAR) &&
                firstTime.get(Calendar.MONTH) == lastTime.get(Calendar.MONTH) &&
                firstTime.get(Calendar.DATE) == lastTime.get(Calendar.DATE));

        if(!sameDay)
        {
            if(lex != null)
                sb.append(" " + lex.getText("to") + " ");
            else sb.append(" to ");

            sb.append(t.format(lastDate));
        }

        return sb.toString();
    }

    /**
     * Clears every cached layout value so the next layout, paint or label call recomputes it;
     * scale also returns to auto, discarding any value from setScale.
     */
    protected void resetLayout()
    {
        tickIncrement = -1;
        tickSpacing = -1;
        scale = -1;
        axisLabel = null;
        labels = null;
        labelLens = null;
        maxLabelLen = 0;
        valueFormat = null;
    }

    public void paintAxis(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        boolean drawTicks = getDrawTicks();
        boolean drawLabels = getDrawTickLabels();
        int labelY = 0;

        checkFont();

        String[] labels = null;

        if (drawLabels)
            labels = getLabels();

        boolean drawLabel = false;
        int nextLabelY = 0;

        setFont(labelFont);

        if(!isHorizontal())
        {
            // Vertical ticks run from the bottom upward, with the first one a full tick spacing
            // above the bottom edge.
            int y = h - getFirstTickSpacing();
            labelY = labelFm.getAscent() / 2;

            g.setColor(Color.black);

            int i = 0;
            nextLabelY = h;

            while(y > 0 && tickSpacing > 0)
            {
                if(drawLabels)
                {
                    labelY = y + labelFm.getAscent()/2 - 1;
                    // A label is drawn only when it clears the previously drawn label below it by
                    // a few pixels and does not extend past the top edge, so crowded ticks go
                    // unlabelled.
                    drawLabel = (labelY + 2 < nextLabelY - 2);
                    drawLabel = drawLabel && ((y - labelFm.getAscent()/2) > 0);

                    if(i < labels.length && drawLabel)
                    {
                        g.drawString(labels[i],
                                w - 4 - 4 - labelLens[i], labelY);
                        nextLabelY = labelY + labelFm.getAscent();
                    }
                }

                if(drawTicks)
                {
                    // On the vertical axis a labelled tick is 4 pixels long and an unlabelled tick
                    // is 6 pixels long.
                    if(drawLabel)
                        g.drawLine(w - 4, y, w, y);
                    else g.drawLine(w - 4 - 2, y, w, y);
                }

                y -= tickSpacing;

                i++;
            }
        }
        else
        {
            int x = getFirstTickSpacing();
            labelY = 8 + labelFm.getAscent();
            int nextLabelX = 0;
            int labelW = maxLabelLen / 2;
            nextLabelX = 0;
            drawLabel = true;

            g.setColor(Color.black);

            int i = 0;

            while(x < w && tickSpacing > 0)
            {
                drawLabel = false;

                if(drawLabels)
                {
                    int labelX = x - labelLens[i] / 2;

                    // A horizontal label is drawn only when half the widest label width to its
                    // left clears the previous label's right edge and the label ends before the
                    // right edge. Unlabelled ticks are drawn 2 pixels long instead of 6.
                    drawLabel = ((x - labelW  - 2) > (nextLabelX + 2)) &&
                            ((labelX + labelLens[i]) < w);

                    if(drawLabel)
                    {
                        g.drawString(labels[i], labelX, labelY);

                        nextLabelX = x + labelW;
                    }
                }

                if(drawTicks && (x != 0))
                {
                    if(drawLabel)
                    {
                        g.drawLine(x, 0, x, 6);
                    }
                    else g.drawLine(x, 0, x, 2);
                }

                x += tickSpacing;


                i++;
            }
        }

        if(axisLabel != null)
        {
            // The title goes on the second text row below the tick labels and is centred across
            // the axis width.
            labelY = 8 + labelFm.getAscent() + labelFm.getHeight();
            g.drawString(axisLabel,
                    (w - labelFm.stringWidth(axisLabel)) / 2, labelY);
        }
    }

    private String[] getLabels()
    {
        if (labels == null)
            buildLabels();

        return labels;
    }

    private void buildLabels()
    {
        checkFont();

        // One label per tick that fits on the axis plus one spare; a spacing of 0 gives a single
        // label.
        int spacing = getTickSpacing();
        int df = (spacing > 0) ? getAxisLength() / spacing + 1 : 1;

        labels = new String[df];
        labelLens = new int[df];

	    long i = getFirstIncrement();

        long a = getTickIncrement();

        maxLabelLen = 0;

        for(int x = 0; x < labels.length; x++)
        {
            labels[x] = getTickLabel(new Date(i));
            labelLens[x] = labelFm.stringWidth(labels[x]);
            maxLabelLen = Math.max(labelLens[x], maxLabelLen);
            i += a;
        }
    }

    /**
     * Accepts either a Date or a millisecond Number and formats it with the pattern for the
     * current scale; any other type gives null. A new formatter is built on each call.
     */
    public String getDefaultTickLabel(Object obj)
    {
        if(obj instanceof Date)
        {
            SimpleDateFormat t = new SimpleDateFormat(getLabelTemplate());

            if(lex != null)
                t = new SimpleDateFormat(getLabelTemplate(),
                                         new Locale(lex.language, ""));

            return t.format((Date)obj);
        }

        if(obj instanceof Number)
        {
            SimpleDateFormat t = new SimpleDateFormat(getLabelTemplate());

            if(lex != null)
                t = new SimpleDateFormat(getLabelTemplate(),
                                         new Locale(lex.language, ""));

            long millis = ((Number)obj).longValue();

            return t.format(new Date(millis));

        }
        else return null;
    }

    public String getDefaultValueLabel(Object obj)
    {
        if(obj instanceof Number)
        {
            // Created once and reused until resetLayout; a lexicon pattern that fails falls back
            // to a fixed weekday, date and time pattern.
            if(valueFormat == null)
            {
	            if(lex != null)
	            {
		            try
		            {
			            valueFormat =
	                        new SimpleDateFormat(lex.getText("valueDateFormat"),
			                                     new Locale(lex.language, ""));
		            }
		            catch(Exception e)
		            {
		                e.printStackTrace();
		                valueFormat =
		                    new SimpleDateFormat("EEE d MMM yyyy, h:mm:ssa",
		                                         new Locale(lex.language, ""));
		            }
	            }
	            else
	                valueFormat = new SimpleDateFormat("EEE d MMM yyyy, h:mm:ssa");
            }

            return valueFormat.format(new Date(((Number)obj).longValue()));
        }

        return null;
    }

    /**
     * Converts a pixel back to a time and formats it through getValueLabel, for example for a
     * readout under the mouse.
     */
    public String pixelToLabel(int pixel)
    {
	long millis = pixelToValue(pixel);

        return getValueLabel(new Long(millis));
    }

    private String format(long millis)
    {
        return new Date(millis).toString();
    }

    /**
     * Widens the range to cover each new batch. If all the data is one instant, the span is forced
     * to one hour, so a single point at 5,000 gives a range from 5,000 to 3,605,000.
     */
    public void updateRange(long newMin, long newMax)
    {
        // if min is above max, the range hasn't been initialized
        // so use new value as absolute min and max
        if(min > max)
        {
            min = newMin;
            max = newMax;
        }
        else
        {
            min = Math.min(min, newMin);
            max = Math.max(max, newMax);
        }

        if(min >= max)  // catch zero span based on single data point
        {
            max = min + MILLIS_PER_HOUR;
        }

        // displayed range starts at minimum value
        displayMin = min;
        displayMax = max;

        // round range up/down to next "nice" times
        updateDisplayRange();
    }

    /**
     * For example, on a vertical axis with a 45,000 ms span the unit is 1,000 ms, so displayMin
     * 12,345 becomes 12,000 and displayMax 57,800 becomes 58,000.
     */
    private void updateDisplayRange()
    {
        // set minimal time increment based on span being viewed.
        // i.e. if span < 1000, min. unit is milli, if < 1 hr, min. unit is minute, etc.

        minIncrement = getMinIncrement(displayMin, displayMax);

        // now we want to round the min and max for even numbers of minIncrements

        long newMin = displayMin;

        // Only a vertical axis rounds its start down; a horizontal axis leaves a partial gap
        // before the first tick, which getFirstTickSpacing measures.
        if(!isHorizontal())  // horizontal axis keeps its exact start
        {
            if(displayMin%minIncrement == 0)
                newMin = displayMin;
            else
            {
                if(displayMin >= 0)
                    newMin = ((int)(displayMin / minIncrement)) * minIncrement;
                else
                    newMin = ((int)(displayMin / minIncrement * minIncrement)) - minIncrement;
            }
        }

        long newMax;

        if(displayMax%minIncrement == 0)
            newMax = displayMax;
        else
        {
            if(max >= 0)
                newMax = ((int)(displayMax / minIncrement)) * minIncrement + minIncrement;
            else
                newMax = ((int)(displayMax / minIncrement)) * minIncrement;
        }

        displayMin = newMin;
        displayMax = newMax;
    }

    /**
     * Picks the smallest unit shown from the span: under 1 second gives 1 ms, under 1 minute gives
     * seconds, under 1 hour gives minutes, and anything longer gives hours.
     */
    private long getMinIncrement(long min, long max)
    {
        long abtw = max - min;

    	if (abtw < MILLIS_PER_SECOND )
        	return MILLIS_PER_MILLI;      // millis

    	if ((abtw) < MILLIS_PER_MINUTE)
        	return MILLIS_PER_SECOND;    // seconds

    	if ((abtw) < 1 * MILLIS_PER_HOUR)
        	return 1 * MILLIS_PER_MINUTE;  // minutes

	    return 1 * MILLIS_PER_HOUR;    // hours
    }

    /**
     * Returns displayMin when it is already a multiple of minIncrement; otherwise, for
     * non-negative values, the next multiple above, so 12,345 with a 1,000 ms unit gives 13,000.
     */
    private long getFirstIncrement()
    {
    	if(displayMin%minIncrement == 0)
    		return displayMin;

        if(displayMin >= 0)
            return (displayMin / minIncrement) * minIncrement + minIncrement;
        else
            return (displayMin / minIncrement) * minIncrement;
    }

    /**
     * Display pixels per millisecond; all tick spacing and value conversions scale by this ratio.
     */
    public double getPixelsPerUnit()
    {
        return ((double)getAxisLength())
            /(displayMax - displayMin);
    }

    /**
     * Doubles the unit until no more than 30 ticks fit between the first tick and displayMax. For
     * example, a 59-minute span with 1-minute units gives 59 ticks, so the step becomes 2 minutes
     * and 29 ticks.
     */
    private long getTickIncrement()
    {
        // return previously calculated values
        if(tickIncrement != -1) return tickIncrement;

        long firstIncr = getFirstIncrement();
        long span = displayMax - firstIncr;

        long increment = minIncrement;
        int numTicks = (int)(span / increment);

        while(numTicks > 30)
        {
            increment *= 2;
            numTicks = (int)((displayMax - firstIncr) / increment);
        }

        return increment;
    }

    /**
     * Pixel offset of the first tick from the axis origin: a full tick spacing on a vertical axis,
     * and on a horizontal axis the scaled gap between displayMin and the first rounded time.
     */
    public int getFirstTickSpacing()
    {
        if(!isHorizontal())
            return getTickSpacing();
        else return (int)
            ((getFirstIncrement() - displayMin) * getPixelsPerUnit());
    }

    /**
     * For example, a 120,000 ms step at 600 pixels per 3,540,000 ms gives about 20.3, which
     * truncates to 20 pixels.
     */
    public int getTickSpacing()
    {
        if(tickSpacing != -1 && tickSpacing != 0)
            return tickSpacing;

        int rv = (int)(getTickIncrement() * getPixelsPerUnit());
        tickSpacing = rv;

        return rv;
    }

    public int valueToPixel(Object obj)
    {
        if(obj instanceof Number)
            return valueToPixel(((Number)(obj)).longValue());

        if(obj instanceof Date)
            return valueToPixel(((Date)(obj)).getTime());

        else return -1;
    }

    public int indexToPixel(Series series, int index)
    {
    	return valueToPixel(((TimeSeries)series).getTimestamp(index));
    }

    /**
     * Times before the first tick are interpolated across the first partial gap. Later times count
     * whole tick steps and then add the fraction of one step, so firstIncr plus 2.5 steps maps to
     * firstTickSpace + 2*space + space/2. A vertical axis is flipped so that later times sit
     * higher.
     */
    public int valueToPixel(long value)
    {
        int axisLength = getAxisLength();
        int pixel;
        long firstIncr = getFirstIncrement();
        int firstTickSpace = getFirstTickSpacing();
        int space;
        int w = 0;

        if(value < firstIncr)
        {
            pixel = (int)
                (firstTickSpace *
                        ((double)(value - displayMin) / (firstIncr - displayMin)));
        }
        else
        {
            long incr = getTickIncrement();

            space = getTickSpacing();

            int nTicks = (int)((value - firstIncr) / incr);

            pixel = firstTickSpace + nTicks * space;

            pixel += (int)(space * ((double)
                        (value - (firstIncr + nTicks * incr)) / incr));
        }

        if(!isHorizontal())
            pixel = getAxisLength() - pixel;

        return pixel;
    }

    public long pixelToValue(int pixel)
    {
        int axisLength = getAxisLength();
        int firstTickSpace = getFirstTickSpacing();
        long firstIncr = getFirstIncrement();

        // The inverse of valueToPixel: it flips a vertical pixel back, interpolates inside the
        // first gap, and otherwise counts whole tick spacings plus the remaining fraction.
        if(!isHorizontal())
            pixel = getHeight() - pixel;

        if(pixel < firstTickSpace)
        {
            return displayMin + (long)
                ((firstIncr - displayMin) * ((double)pixel/firstTickSpace));
        }

        int space = getTickSpacing();

        int nTicks = (pixel - firstTickSpace) / space;

        int sp = pixel - (firstTickSpace + nTicks * space);

        long millis = firstIncr + nTicks * getTickIncrement();
        millis += (long) (getTickIncrement() * ((double)sp / space));

        return millis;
    }

    /**
     * An explicit setScale value is returned as is. Auto mode uses span limits: up to 1 second
     * gives milliseconds, up to 3 minutes seconds, up to 12 hours minutes, up to 1 day hours, and
     * up to 3 years hour-by-day, so a 2-day span gets SCALE_HOUR_BY_DAY. SCALE_DAY and SCALE_MONTH
     * are only reached through setScale.
     */
    public int getScale()
    {
        if(scale != SCALE_AUTO)
            return scale;

        long span = displayMax - displayMin;

    	if (span <= getMillisInScale(SCALE_SECOND)
					)
    	{
    		return SCALE_MILLISECOND;
    	}

    	if (span <= getMillisInScale(SCALE_MINUTE) * 3
					)
    	{
    		return SCALE_SECOND;
    	}

    	if ((span) <= getMillisInScale(SCALE_HOUR) * 12)
    	{
    		return SCALE_MINUTE;
    	}

    	if ((span) <= getMillisInScale(SCALE_DAY))
    	{
    		return SCALE_HOUR;
    	}

	if ((span) <= getMillisInScale(SCALE_YEAR) * 3)
    	{
    		return SCALE_HOUR_BY_DAY;
    	}

	return SCALE_YEAR;
    }

    public void setScale(int scale)
    {
        this.scale = scale;
    }

    /**
     * Auto, milliseconds and any unlisted code, including SCALE_HOUR_BY_DAY, all map to 1 ms.
     */
    public long getMillisInScale(int scale)
    {
        switch(scale)
        {
            case SCALE_AUTO:
            case SCALE_MILLISECOND: return 1;
            case SCALE_SECOND: return MILLIS_PER_SECOND;
            case SCALE_MINUTE: return MILLIS_PER_MINUTE;
            case SCALE_HOUR: return MILLIS_PER_HOUR;
            case SCALE_DAY: return MILLIS_PER_DAY;
            case SCALE_MONTH: return MILLIS_PER_MONTH;
            case SCALE_YEAR: return MILLIS_PER_YEAR;
        }

        return 1;
    }

    /**
     * SimpleDateFormat pattern for tick labels at the current scale, taken from lexicon keys when
     * a lexicon exists and from built-in patterns otherwise.
     */
    public String getLabelTemplate()
    {
        int scale = getScale();

        if(lex != null)
        {
            if(scale == SCALE_YEAR) return lex.getText("yearScaleFormat");

            if(scale == SCALE_MONTH) return lex.getText("monthScaleFormat");

            if(scale == SCALE_DAY) return lex.getText("dayScaleFormat");

            if(scale == SCALE_HOUR) return lex.getText("hourScaleFormat");

            if(scale == SCALE_HOUR_BY_DAY) return lex.getText("hourByDayScaleFormat");

            if(scale == SCALE_MINUTE) return lex.getText("minuteScaleFormat");

            if(scale == SCALE_SECOND) return lex.getText("secondScaleFormat");

            if(scale == SCALE_MILLISECOND)
                return lex.getText("millisScaleFormat");

            return lex.getText("defaultScaleFormat");
        }
        else
        {
            if(scale == SCALE_YEAR) return "yyyy";

            if(scale == SCALE_MONTH) return "MMM yyyy";

            if(scale == SCALE_DAY) return "MMM d";

            if(scale == SCALE_HOUR) return "H:mm";

            if(scale == SCALE_HOUR_BY_DAY) return "MMM d, h:mma";


            if(scale == SCALE_MINUTE) return "h:mma";

            if(scale == SCALE_SECOND) return ":mm:ss";

            if(scale == SCALE_MILLISECOND) return ":mm:ss.SSS";

            return "d MMM yyyy, h:mma";
        }
    }

    protected ZoomRec doZoomIn(int pixelMin, int pixelMax)
    {
        long min, max;

        // A vertical axis has time increasing upward while pixels increase downward, so the top
        // pixel of the selection gives the later time.
        if(isHorizontal())
        {
            min = pixelToValue(pixelMin);
            max = pixelToValue(pixelMax);
        }
        else
        {
	    max = pixelToValue(pixelMin);
            min = pixelToValue(pixelMax);
        }

        // An empty or inverted selection leaves the view unchanged and returns null.
        if(min >= max)
            return null;

        // Saves the current displayed range before it is overwritten, so zoomOut can restore it.
        TimeZoomRec zoomRec = new TimeZoomRec(displayMin, displayMax);

        // set new display min/max values
        displayMin = min;
        displayMax = max;

        updateDisplayRange();

        return zoomRec;
    }

    /**
     * Restores a range saved by doZoomIn and rounds it again; zr must be a TimeZoomRec.
     */
    protected void zoomOut(ZoomRec zr)
    {
        TimeZoomRec zoomRec = (TimeZoomRec)zr;

        displayMin = zoomRec.min;
        displayMax = zoomRec.max;

        updateDisplayRange();
    }

    /**
     * Holds one displayed time range for the zoom history.
     */
    private class TimeZoomRec implements Axis.ZoomRec
    {
        public long min;
        public long max;

        public TimeZoomRec(long pMin, long pMax)
        {
            this.min = pMin;
            this.max = pMax;
        }
    }
}
