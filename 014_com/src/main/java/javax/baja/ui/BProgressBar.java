package javax.baja.ui;

import com.tridium.ui.theme.Theme;

import java.text.DecimalFormat;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.event.BWidgetEvent;

/**
 * BProgressBar provides a progress bar.
 */
public class BProgressBar extends BWidget
{

  public BProgressBar() {}

  /**
   * Order matters only when the caller's max is at or below the default min of 0; min is set
   * first, and neither setter checks min against max, so an inverted range is stored as given.
   */
  public BProgressBar(double min, double max)
  {
    this();
    setMin(min);
    setMax(max);
  }

//////////////////////////////////////////////////////////////////////////
// Min
//////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>min</code> property.
   * The min value.
   * @see #getMin
   * @see #setMin
   */
  public static final Property min = newProperty(0, 0, null);

  /**
   * Get the <code>min</code> property.
   * The min value.
   * @see #min
   */
  public double getMin() { return getDouble(min); }

  /**
   * Set the <code>min</code> property.
   * The min value.
   * @see #min
   */
  public void setMin(double v) { setDouble(min, v, null); }

//////////////////////////////////////////////////////////////////////////
// Max
//////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>max</code> property.
   * The max value.
   * @see #getMax
   * @see #setMax
   */
  public static final Property max = newProperty(0, 100, null);

  /**
   * Get the <code>max</code> property.
   * The max value.
   * @see #max
   */
  public double getMax() { return getDouble(max); }

  /**
   * Set the <code>max</code> property.
   * The max value.
   * @see #max
   */
  public void setMax(double v) { setDouble(max, v, null); }

//////////////////////////////////////////////////////////////////////////
// TextPattern
//////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>textPattern</code> property.
   * Pattern for the text to draw on center of bar.
   * It is compatible with <code>java.text.DecimalFormat</code>.
   * To show a percentage use something like "#" or "#%".
   * Set to "" to display no text.
   * @see #getTextPattern
   * @see #setTextPattern
   */
  public static final Property textPattern = newProperty(0, "#%", null);

  /**
   * Get the <code>textPattern</code> property.
   * Pattern for the text to draw on center of bar.
   * It is compatible with <code>java.text.DecimalFormat</code>.
   * To show a percentage use something like "#" or "#%".
   * Set to "" to display no text.
   * @see #textPattern
   */
  public String getTextPattern() { return getString(textPattern); }

  /**
   * Set the <code>textPattern</code> property.
   * Pattern for the text to draw on center of bar.
   * It is compatible with <code>java.text.DecimalFormat</code>.
   * To show a percentage use something like "#" or "#%".
   * Set to "" to display no text.
   * @see #textPattern
   */
  public void setTextPattern(String v) { setString(textPattern, v, null); }

//////////////////////////////////////////////////////////////////////////
// TextFont
//////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>textFont</code> property.
   * Font used for drawing text
   * @see #getTextFont
   * @see #setTextFont
   */
  public static final Property textFont = newProperty(0, BFont.NULL, null);

  /**
   * Get the <code>textFont</code> property.
   * Font used for drawing text
   * @see #textFont
   */
  public BFont getTextFont() { return (BFont)get(textFont); }

  /**
   * Set the <code>textFont</code> property.
   * Font used for drawing text
   * @see #textFont
   */
  public void setTextFont(BFont v) { set(textFont, v, null); }

//////////////////////////////////////////////////////////////////////////
// Brushes
//////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>backgroundBrush</code> property.
   * The brush used to render the unfilled background
   * @see #getBackgroundBrush
   * @see #setBackgroundBrush
   */
  public static final Property backgroundBrush = newProperty(0, BColor.white.toBrush(), null);

  /**
   * Get the <code>backgroundBrush</code> property.
   * The brush used to render the unfilled background
   * @see #backgroundBrush
   */
  public BBrush getBackgroundBrush() { return (BBrush)get(backgroundBrush); }

  /**
   * Set the <code>backgroundBrush</code> property.
   * The brush used to render the unfilled background
   * @see #backgroundBrush
   */
  public void setBackgroundBrush(BBrush v) { set(backgroundBrush, v, null); }

  /**
   * Slot for the <code>barBrush</code> property.
   * The brush used to render the filled bar
   * @see #getBarBrush
   * @see #setBarBrush
   */
  public static final Property barBrush = newProperty(0, BColor.gray.toBrush(), null);

  /**
   * Get the <code>barBrush</code> property.
   * The brush used to render the filled bar
   * @see #barBrush
   */
  public BBrush getBarBrush() { return (BBrush)get(barBrush); }

  /**
   * Set the <code>barBrush</code> property.
   * The brush used to render the filled bar
   * @see #barBrush
   */
  public void setBarBrush(BBrush v) { set(barBrush, v, null); }

//////////////////////////////////////////////////////////////////////////
// Indeterminate
//////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>indeterminate</code> property.
   * If true, this progress bar is "indeterminate" in that a progress
   * value has not been specified.  At least one worker should call the
   * {@link #animate} method periodically to show that work is taking
   * place.
   * @see #getIndeterminate
   * @see #setIndeterminate
   */
  public static final Property indeterminate = newProperty(0, false, null);

  /**
   * Get the <code>indeterminate</code> property.
   * If true, this progress bar is "indeterminate" in that a progress
   * value has not been specified.  At least one worker should call the
   * {@link #animate} method periodically to show that work is taking
   * place.
   * @see #indeterminate
   */
  public boolean getIndeterminate() { return getBoolean(indeterminate); }

  /**
   * Set the <code>indeterminate</code> property.
   * If true, this progress bar is "indeterminate" in that a progress
   * value has not been specified.  At least one worker should call the
   * {@link #animate} method periodically to show that work is taking
   * place.
   * @see #indeterminate
   */
  public void setIndeterminate(boolean v) { setBoolean(indeterminate, v, null); }

//////////////////////////////////////////////////////////////////////////
// Topics
//////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>valueChanged</code> topic.
   * No event is attached to this topic fire.
   * @see #fireValueChanged
   */
  public static final Topic valueChanged = newTopic(0, null);

  /**
   * Fire an event for the <code>valueChanged</code> topic.
   * No event is attached.
   * @see #valueChanged
   * @see #fire
   */
  public void fireValueChanged(BWidgetEvent event) { fire(valueChanged, event, null); }

//////////////////////////////////////////////////////////////////////////
// Component
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

///////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    // Fixed preferred size of 200 by 20 pixels regardless of text, font or range; parents that
    // honour preferred size show the bar at exactly this size.
    setPreferredSize( 200, 20 );
  }

///////////////////////////////////////////////////////////////
// Animate
///////////////////////////////////////////////////////////////

  /**
   * If property indeterminate == true, then this method results in
   * the animation of the progress bar.
   */
  public void animate()
  {
    // Does nothing when the bar is determinate, so a worker may call this unconditionally on every
    // step.
    if (getIndeterminate())
    {
      // The stripe offset cycles 0, 4, 8, 12 and back to 0, matching the 16 pixel stripe period in
      // paint, so four calls move the pattern by one full period and the seam is invisible.
      inOff += 4;
      if (inOff >= 16) inOff = 0;
      repaint();
    }
  }

///////////////////////////////////////////////////////////////
// Paint
///////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    // Width and height are read once so the background, bar, border and text clip all use the same
    // bounds for this paint.
    double w = getWidth();
    double h = getHeight();

    //brushes
    BBrush backgroundBrush = getBackgroundBrush();
    BBrush barBrush = getBarBrush();

    //draw background
    g.setBrush(backgroundBrush);
    g.fillRect(0, 0, w, h);

    int filledW;
    // Indeterminate mode ignores the value entirely; filledW is forced to 0 so no determinate fill
    // is drawn.
    if (getIndeterminate())
    {
      //paint segments
      filledW = 0;
      g.setBrush(barBrush);
      // Starting at -(h+16) ensures diagonals that begin left of the widget still cover the left
      // edge once shifted by inOff (up to 12) and slanted by h pixels; e.g. h=20 starts at -36.
      for(int x=-(int)(h+16); x<w; x+=16)
      {
        int sx = x + inOff;
        // Nine adjacent one pixel diagonals form one stripe 9 pixels wide, leaving a 7 pixel gap
        // in each 16 pixel period.
        g.strokeLine(sx+0, h, sx+h+0, 0);
        g.strokeLine(sx+1, h, sx+h+1, 0);
        g.strokeLine(sx+2, h, sx+h+2, 0);
        g.strokeLine(sx+3, h, sx+h+3, 0);
        g.strokeLine(sx+4, h, sx+h+4, 0);
        g.strokeLine(sx+5, h, sx+h+5, 0);
        g.strokeLine(sx+6, h, sx+h+6, 0);
        g.strokeLine(sx+7, h, sx+h+7, 0);
        g.strokeLine(sx+8, h, sx+h+8, 0);
      }
    }
    else
    {
      //draw filled bar
      double pct = getPercentComplete();
      // Truncating to int drops fractions; with w=200 and pct=0.333 the bar is 66 pixels. A range
      // where max equals min gives a NaN or infinite pct here.
      filledW = (int)(pct*w);
      g.setBrush(barBrush);
      g.fillRect(0, 0, filledW, h);
    }

    //draw a border
    g.setBrush(BColor.black);
    // The border is stroked after the fill so the bar never covers it; width and height minus one
    // keep the right and bottom edges inside the widget.
    g.strokeRect(0, 0, w-1, h-1);
    // No text is drawn in indeterminate mode because there is no meaningful percentage to show.
    if (getIndeterminate()) return;

    //draw percentage text
    String pattern = getTextPattern();
    // An empty pattern is the documented way to hide the text, and skips building a DecimalFormat.
    if (!pattern.equals(""))
    {
      DecimalFormat f = new DecimalFormat(pattern);
      // The fraction, not the raw value, is formatted, so "#%" turns 0.42 into "42%" while "#"
      // would give "0".
      String s = f.format(getPercentComplete());

      BFont font = getTextFont();
      // A null font property falls back to the theme's label font, so text follows the theme
      // unless a font is set explicitly.
      if (font.isNull()) font = Theme.label().getTextFont();
      g.setFont(font);

      double textH = font.getHeight();
      double textDesc = font.getDescent();
      // The text is centered horizontally; the baseline is later placed at the top of the centered
      // text box plus height minus descent.
      double textX = (w-font.width(s))/2.0;
      double textY = (h-textH)/2.0;

      //paint text with background fill (where bar is filled)
      g.push();
      // The text is drawn twice with complementary clips so it always contrasts: in background
      // colour over the filled part, in bar colour over the empty part.
      try
      {
        // The clip edge must equal the same filledW used for the bar fill so the colour switch
        // lands exactly at the bar's end.
        g.clip(0, 0, filledW, h);
        g.setBrush(backgroundBrush);
        g.drawString(s, textX, textY+textH-textDesc);
      }
      finally { g.pop(); }

      //paint text with bar fill (where bar is empty)
      g.push();
      try
      {
        g.clip(filledW, 0, w-filledW, h);
        g.setBrush(barBrush);
        g.drawString(s, textX, textY+textH-textDesc);
      }
      finally { g.pop(); }
    }
  }

///////////////////////////////////////////////////////////////
// Value
///////////////////////////////////////////////////////////////

  public double getValue() { return range; }

  public void setValue(double v)
  {
    // Values outside the range are clamped to min or max, so percentage stays within 0 to 1 as
    // long as min is below max.
    if (v < getMin())      v = getMin();
    else if (v > getMax()) v = getMax();
    range = v;
    // Fires on every call, even when the clamped value is unchanged.
    fireValueChanged(null);
    repaint();
  }

  public double getPercentComplete()
  {
    // Worked example: min 0, max 200, value 50 gives 0.25. Changing min or max later does not
    // re-clamp the stored value.
    return (getValue()-getMin())/(getMax()-getMin());
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  private double range;

  /**
   * Current stripe offset for indeterminate animation; always one of 0, 4, 8 or 12.
   */
  private int inOff = 0;

/////////////////////////////////////////////////////////////////
// Class
/////////////////////////////////////////////////////////////////

  /**
   * The Type is resolved once at class initialisation.
   */
  public static final Type TYPE = Sys.loadType(BProgressBar.class);
}
