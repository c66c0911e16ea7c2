package com.tridium.eas.ui.chart;

import com.tridium.eas.ui.EasUiUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * FloatAxis is a Chart Component that maps numeric values against the
 * bounds of a Chart such that each data point has a corresponding
 * position on the axis.  The FloatAxis takes care of scaling, labeling,
 * and displaying values it represents.
 *
 */
public class FloatAxis extends Axis
{

    /////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////

    public FloatAxis( int kind, AxisInfo info, Lexicon lex )
    {
        super( kind, info );
        this.lex = lex;
    }

    public BUnit getUnit() { return units; }

    /**
     * Set the units of the Axis.
     * @param units the units of the axis.
     */
    public void setUnits( BUnit units ) { this.units = units; }

    /**
     * FloatAxis is taking on a new floatSeries.  The axis's range may
     * change.
     */
    public void updateRange( double min, double max )
    {
        //  Update our smallest and largest values
        //  If they were previously unknown, now they are known
        if( this.min>this.max )
        {
            // Before the first update, min is greater than max, which marks the range as unknown;
            // the first series sets it outright.
            this.min = min;
            this.max = max;
        }
        else
        {
            this.min = Math.min(this.min, min);
            this.max = Math.max(this.max, max);
        }

        //  Still there may be only one value point
        //  We need some range to draw axis
        if( this.min==this.max )
        {
            // A single-valued range is widened by 5 each way, so one value 20 gives the range 15
            // to 25.
            this.min -= 5;
            this.max += 5;
        }
        else if( this.min>this.max )
        {
            this.max = this.min+10;
        }

        //  Calculate range just outside our min and max values
        displayMin = this.min;
        displayMax = this.max;

        //  Clear the calculated values
        tickIncrement = -1.0;
        // Forces the increment to be recomputed from the raw range before it is used for rounding.
        double incr = getTickIncrement();

        //  Calculate a nice looking range based on the our current min, max, and increment(s)
        double nMin;
        // Only vertical axes round the minimum down to a tick; horizontal axes start at the data
        // minimum.
        if( !isHorizontal() )
        {
            // Casting to int truncates toward zero, so negatives need one more step down, e.g. min
            // -23, incr 10 gives -20 - 10 = -30.
            if( this.min%incr==0.0 )
                nMin = this.min;
            else if( this.min>=0 )
                nMin = ((int)(this.min/incr))*incr;
            else
                nMin = ((int)(this.min/incr))*incr-incr;
        }
        else
            nMin = this.min;

        double nMax;
        // The maximum is rounded up to a whole tick, e.g. 87 with incr 10 gives 90; -23 truncates
        // to -20, which is already upward.
        if( this.max%incr==0.0 )
            nMax = this.max;
        else if( this.max>=0 )
            nMax = incr*((int)(this.max/incr))+incr;
        else
            nMax = incr*((int)(this.max/incr));

        //  Set the min and max values for the axis
        displayMin = nMin;
        displayMax = nMax;

        //  Sanity check
        if( displayMin==displayMax )
            displayMax = displayMin + 1.0;
    }

    /**
     * Get the distance between the first tick and all following ticks.
     * This distance can then be applied as a displacement from the min
     * and max of the axis so labels appear inside our axis' range.
     */
    private double getTickIncrement()
    {
        // The value -1.0 marks the increment as not yet computed; doubling in getTickSpacing
        // changes the cached value.
        if( tickIncrement!=-1.0 )
            return tickIncrement;
        else
            return (tickIncrement = Math.max(Math.pow(10,Math.round(Math.log(displayMax-displayMin)*LOG10E)-1),Double.MIN_VALUE));
    }

    /**
     * Get the value of the first tick.
     */
    private double getFirstIncrement()
    {
        double incr = getTickIncrement();
        double firstIncr;
        // When the minimum sits on a tick, the first labeled tick is the next one up, not
        // displayMin itself.
        if( displayMin%incr==0.0 ) firstIncr = displayMin+incr;
        else if( displayMin>=0.0 ) firstIncr = incr*((int)(displayMin/incr))+incr;
        else firstIncr = incr*((int)(displayMin/incr));
        return firstIncr;
    }

    private double getPixelsPerUnit()
    {
        // Never zero, so later divisions by it stay finite even when the range is huge.
        return Math.max( Double.MIN_VALUE, (getAxisLength())/(displayMax-displayMin) );
    }

    /**
     * Get the number of pixels between ticks.
     */
    public int getTickSpacing()
    {
        // The cached value -1 means it is not yet computed. The loop doubles the increment until
        // ticks are at least 10 pixels apart. This changes tickIncrement, so the labels and
        // formats must follow it.
        if( tickSpacing!=-1 ) return tickSpacing;
        while( true )
        {
            tickSpacing = (int)(getTickIncrement()*getPixelsPerUnit());
            if( tickSpacing<10 )
                tickIncrement*=2;
            else
                break;
        }
        return tickSpacing;
    }

    public int getFirstTickSpacing()
    {
        // Pixel offset from the axis start to the first tick.
        int spacing = (int)((getFirstIncrement()-displayMin)*getPixelsPerUnit());
        return spacing;
    }

    public int valueToPixel( Object value )
    {
        if( value instanceof Number )
        {
            double dVal = ((Number) value).doubleValue();
            // Values that are not Numbers map to -1, which is off the axis.
            return valueToPixel( dVal );
        }
        else return -1;
    }

    public int indexToPixel( Series series, int valuePoint )
    {
        FloatSeries fs = (FloatSeries)series;
        double dVal = fs.getDouble( valuePoint );
        return valueToPixel( dVal );
    }

    public int valueToPixel( double value )
    {
        int firstLength = getFirstTickSpacing();
        double firstIncr = getFirstIncrement();
        int pixel;

        //  If the value lies before the first tick value...
        if( value < firstIncr )
        {
            // Before the first tick, the value is scaled into the partial first segment.
            pixel = (int)(firstLength * ((value-displayMin) / (firstIncr-displayMin)));
        }
        else
        {
            int tickSpacing = getTickSpacing();
            double incr = getTickIncrement();

            //  Find the position of the first value after
            //  the last incremental value is found.
            int incrAfter = (int)((value-firstIncr)/incr);

            //  Add the distance before the first increment
            //  with the position in pixels of the incremental
            //  value found.
            pixel = firstLength + incrAfter*tickSpacing +
                (int)(tickSpacing * ((value-(firstIncr+incrAfter*incr))/incr));
        }

        //  If the axis orientation is not horizontal, reflect
        //  the pixel across vertically.
        if( !isHorizontal() )
            pixel = getFullLength() - pixel;

        return pixel;
    }

    /**
     * Return the representative value at the specified pixel.
     * @param pixel the pixel to convert.
     */
    public double pixelToValue( int pixel )
    {
        // The call's result is not used here.
        getFullLength();

        //  If the axis orientation is not horizontal, reflect
        //  the pixel across vertically.
        if( !isHorizontal() )
            pixel = getHeight() - pixel;

        int firstLength = getFirstTickSpacing();

        //  The pixel lies before the first increment
        if( pixel<firstLength )
        {
            double pixelRange = getFirstIncrement() - displayMin;
            return displayMin + pixelRange*((double)pixel/(double)firstLength);
        }
        else
        {
            int tickSpacing = getTickSpacing();
            // Integer division picks the tick interval; the remainder is scaled back to a fraction
            // of tickIncrement.
            int incrAfter = (pixel-firstLength)/tickSpacing;

            //  Add the distance before the first increment
            //  with the position in pixels of the incremental
            //  value found.
            double value = getFirstIncrement() + (incrAfter*getTickIncrement()) +
                (getTickIncrement()*(((double) (pixel-(firstLength+
                 (incrAfter*tickSpacing)))/tickSpacing)));

            return value;
        }
    }

    /**
     * Get the axis's labels that will be or have been drawn.
     */
    public String[] getLabels()
    {
        if( labels==null )
            buildLabels();
        return labels;
    }

    /**
     * Build the labels that will be drawn on the chart.
     */
    protected void buildLabels()
    {
        checkFont();

        int length = getFullLength();
        int tickSpacing = getTickSpacing();

        // One label per tick that fits along the length, plus the tick at offset zero.
        int numTicks = length/tickSpacing+1;
        labels = new String[numTicks];
        labelLens = new int[numTicks];

        double firstIncr = getFirstIncrement();
        int i;
        double value = firstIncr;

        maxLabelLen = 0;
        for( i=0; i<numTicks; i++ )
        {
            // Labels start at the first tick and step by the increment, which getTickSpacing above
            // may already have doubled.
            labels[i] = getTickLabel( new Double( value ) );
            labelLens[i] = labelFm.stringWidth( labels[i] );
            maxLabelLen = Math.max( labelLens[i], maxLabelLen );
            value += getTickIncrement();
        }
    }

    /**
     * Return the default number format used to
     * format the number ticks.
     */
    public DecimalFormat getDefaultTickFormat()
    {
        if( defTickFormat==null )
        {
            double incrValue = getTickIncrement();
            // Ranges below one use five decimal places; otherwise the value is formatted as an
            // integer.
            if( incrValue<1.0 )
            {
                defTickFormat = new DecimalFormat("#.00000");
            }
            else
                defTickFormat = new DecimalFormat("########");

            return defTickFormat;
        }
        else
            return defTickFormat;
    }

    /**
     * Set the default number format used to format the number ticks.
     * @param format the format to use for displaying ticks.
     */
    public void setDefaultTickFormat( DecimalFormat format )
    {
        defTickFormat = format;
    }

    /**
     * Return the default tick label based on the value.
     * @param value the values whose label is returned.
     */
    public String getDefaultTickLabel( Object value )
    {
        if( value instanceof Number )
        {
            DecimalFormat fmt = getDefaultTickFormat();
            return fmt.format( ((Number)value).doubleValue() );
        }
        else
            return null;
    }

    /**
     * Return the default value label based on the value.
     * @param value to return the label of.
     */
    public String getDefaultValueLabel( Object value )
    {
        if( value instanceof Number )
        {
            DecimalFormat fmt = getDefaultValueFormat();
            return fmt.format( ((Number)value).doubleValue() );
        }
        else
            return null;
    }

    /**
     * Return the default number format used to
     * format the values.
     */
    public DecimalFormat getDefaultValueFormat()
    {
        if( defValueFormat==null )
        {
            double incr = getTickIncrement();
            // Value labels get two decimal places at the larger scales, unlike the integer tick
            // labels.
            if( incr<1.0 )
                defValueFormat = new DecimalFormat("#.00000");
            else
                defValueFormat = new DecimalFormat("#.00");

            return defValueFormat;
        }
        else
            return defValueFormat;
    }

    /**
     * Set the default number format used to format the values.
     * @param format the format to use for displaying values.
     */
    public void setDefaultValueFormat( DecimalFormat format )
    {
        defValueFormat = format;
    }


    public String pixelToLabel( int pixel )
    {
        double value = pixelToValue( pixel );
        return getValueLabel( new Double(value) );
    }

    /**
     * Return the size of the receiver if it were to be layed out
     * at its current font for its current orientation.
     */
    public Dimension getPreferredSize()
    {
        int width = 0;
        int height = 0;

        checkFont();

        if( isHorizontal() )
        {
            width = 50;
            // Tick length (4) plus a gap (8) plus one line of label text.
            height = 4+8+labelFm.getHeight();

            if( getAxisTitle()!=null )
                height += titleFm.getHeight();
        }
        else
        {
            height = 50;
            String maxLabel = getTickLabel( new Double(displayMax) );
            String minLabel = getTickLabel( new Double(displayMin) );

            // The width fits the wider of the end labels. With a lexicon, the unit's full string
            // is measured instead of its symbol.
            width = Math.max( labelFm.stringWidth(maxLabel),labelFm.stringWidth(minLabel) )+4+8;
            if( getAxisTitle()!=null )
                width += titleFm.getHeight();

            if( units!=null )
            {
                if( lex!=null )
                    width = Math.max( width, labelFm.stringWidth(units.toString())+4+4 );
                else
                    width = Math.max( width, labelFm.stringWidth(units.getSymbol())+4+4 );
            }
        }

        return new Dimension( width, height );
    }

    /**
     * Layout all the elements in the panel.
     */
    public void doLayout()
    {
        //  Make sure size is big enough
        //  For layout for superclass
        if( getWidth()<5 || getHeight()<5 ) return;

        //  Layout the component
        super.doLayout();

        checkFont();

        //  If you didn't set either min or max...
        if( displayMin>=displayMax )
        {
            displayMin = 0.0f;
            displayMax = 100.0f;
        }

        tickSpacing = getTickSpacing();
        // The unit named "null" counts as having no unit, so no label is drawn for it.
        drawUnitLabel = units!=null && !units.equals(BUnit.getUnit("null"));

        if( getDrawTickLabels() )
            buildLabels();
    }

    /**
     * Reset size dependent fields.
     */
    protected void resetLayout()
    {
        // Clears every cached value that depends on the size; the -1 sentinels make the getters
        // recompute.
        tickIncrement = -1.0;
        tickSpacing = -1;
        defTickFormat = null;
        defValueFormat = null;
        labels = null;
        labelLens = null;
        maxLabelLen = 0;
    }

    protected void paintAxis( Graphics g )
    {
        int width = getWidth();
        int height = getHeight();
        boolean drawTicks = getDrawTicks();
        boolean drawLabels = getDrawTickLabels();
        boolean leftOrBottom = isLeftBottom();
        checkFont();

        String labels[] = null;
        boolean didDrawLabel = false;

        if( drawLabels )
            labels = getLabels();

        int i = 0;

        setFont( labelFont );

        if( !isHorizontal() )
        {
            int min = height;
            // Ticks run upward from the bottom, and size is the tick's y position.
            int size = height - getFirstTickSpacing();
            int labelHalfAscent = labelFm.getAscent()/2;

            g.setColor( Color.black );

            //  If the size of the axis is big enough
            //  Draw the ticks and the labels
            while( size>0 )
            {
                if( drawLabels )
                {
                    if( i<labels.length )
                    {
                        int labelLine = size + labelHalfAscent - 1;
                        // A label is drawn only if it clears the previous label (min) and the top
                        // edge. With a unit label, it must also stay below the unit text at the
                        // top.
                        didDrawLabel = labelLine + 2 < min - 2 && size - labelHalfAscent > 0;
                        didDrawLabel = didDrawLabel && (!drawUnitLabel || labelLine - labelFm.getAscent() > labelFm.getHeight());
                        if( didDrawLabel )
                        {
                            int startPoint = 0;
                            if( leftOrBottom )
                                startPoint = width-4-4 - labelLens[i];
                            else
                                startPoint = 8;

                            String label = labels[i];
                            g.drawString( label, startPoint, labelLine );
                            min = labelLine;
                        }
                    }
                }

                if( drawTicks )
                {
                    if( didDrawLabel )
                    {
                        if( leftOrBottom )
                            g.drawLine( width - 4, size, width, size );
                        else
                            g.drawLine( 0, size, 4+2, size );
                    }
                    else
                    {
                        // Ticks without a label are drawn 2 pixels shorter.
                        if( leftOrBottom )
                            g.drawLine( width - 4 + 2, size, width, size );
                        else
                            g.drawLine( 0, size, 4, size );
                    }
                }

                size -= tickSpacing;
                i++;
            }

            boolean drawLabelAboveTitle = false;
            String newTitle = null;

            if( drawUnitLabel )
            {
                g.setColor( Color.black );
                String sym = units.getSymbol();
                if( lex!=null ) sym = units.toString();

                //  Draw the units label above the axis title.
                if( getAxisTitle()!=null && labelFm.stringWidth( sym )<maxLabelLen )
                {
                    if( leftOrBottom )
                        g.drawString( sym, titleFm.getHeight()+2, labelFm.getHeight() );
                    else
                        g.drawString( sym, width-labelFm.stringWidth( sym )-titleFm.getHeight()-2, labelFm.getHeight() );
                    //  Truncate the title to fit inside axis length
                    newTitle = EasUiUtil.trimToWidth( getAxisTitle(), titleFm, height, 0 );
                }
                else
                {
                    //  Draw the units label then the axis title
                    if( leftOrBottom )
                        g.drawString( sym, 2, labelFm.getHeight() );
                    else
                        g.drawString( sym, width-labelFm.stringWidth( sym )-2, labelFm.getHeight() );

                    newTitle = EasUiUtil.trimToWidth( getAxisTitle(), titleFm, height-labelFm.getHeight(), 0 );
                    drawLabelAboveTitle = true;
                }

            }
            else
            {
                //  Truncate the title to fit inside the axis length
                newTitle = EasUiUtil.trimToWidth( getAxisTitle(), titleFm, height, 0 );
            }


            if( newTitle!=null )
            {
                int startPoint = width-maxLabelLen-2-4-8;
                int stringWidth = titleFm.stringWidth( newTitle );
                int center;

                if( drawLabelAboveTitle )
                    center = (height-stringWidth-labelFm.getHeight())/2+stringWidth+labelFm.getHeight();
                else
                    center = (height-stringWidth)/2+stringWidth;

                //  Rotate the axis label
                Graphics2D g2 = (Graphics2D)g;
                AffineTransform orig = g2.getTransform();
                // Rotates about the text origin so the title reads from bottom to top.
                AffineTransform rotate = AffineTransform.getRotateInstance(-Math.PI/2,startPoint,center);
                g2.transform( rotate );
                g2.drawString( newTitle, startPoint, center );
                //  Reset the graphics context
                g2.setTransform( orig );
            }
        }
        else
        {
            int lastValue = 0;
            int labelHalfWidth = maxLabelLen/2;
            int firstTickSpacing = getFirstTickSpacing();
            int labelBaseline;

            if( leftOrBottom )
                labelBaseline = 4 + 4 + labelFm.getAscent();
            else
                labelBaseline = height - 4 - 4;

            g.setColor( Color.black );

            int unitLabelWidth = 0;
            if( units!=null ) unitLabelWidth = labelFm.stringWidth( units.getSymbol() );
            // With a lexicon, the unit's full string replaces the symbol width, matching what is
            // drawn.
            if( lex!=null ) unitLabelWidth = units==null?0:labelFm.stringWidth( units.toString() );

            //  Draw the ticks and the labels
            while( firstTickSpacing<width )
            {
                if( drawLabels )
                {
                    int labelLeft = firstTickSpacing - labelLens[i]/2;
                    // Skips labels that would overlap the previous label, run past the right edge,
                    // or cover the unit label.
                    didDrawLabel = firstTickSpacing-labelHalfWidth-2 > lastValue+2 &&
                                               labelLeft+labelLens[i] < width;
                    didDrawLabel = didDrawLabel && (!drawUnitLabel || labelLeft+labelLens[i] < width-unitLabelWidth-2);

                    if( didDrawLabel )
                    {
                        g.drawString( labels[i], labelLeft, labelBaseline );
                        // Records the right edge of the label just drawn for the next overlap
                        // check.
                        lastValue = firstTickSpacing + labelHalfWidth;
                    }
                }

                if( drawTicks )
                {
                    if( didDrawLabel )
                    {
                        if( leftOrBottom )
                            g.drawLine( firstTickSpacing, 0, firstTickSpacing, 4 );
                        else
                            g.drawLine( firstTickSpacing, height-4, firstTickSpacing, height );
                    }
                    else
                    {
                        if( leftOrBottom )
                            g.drawLine( firstTickSpacing, 0, firstTickSpacing, 2 );
                        else
                            g.drawLine( firstTickSpacing, height-4+2, firstTickSpacing, height );
                    }
                }

                firstTickSpacing += tickSpacing;
                i++;
            }

            if( drawUnitLabel )
            {
                g.setColor( Color.black );

                String label = units.getSymbol();
                if( lex!=null ) label = units.toString();

                g.drawString( label, width-labelFm.stringWidth( label )-2, labelBaseline );
            }

            String title = getAxisTitle();
            if( title!=null )
            {
                title = EasUiUtil.trimToWidth( title, titleFm, width, 0 );
                int titleBaseline = labelBaseline + titleFm.getHeight();
                g.setFont( titleFont );
                g.drawString( title, (width-titleFm.stringWidth(title))/2, titleBaseline );
            }
        }
    }

    /////////////////////////////////////////////////////////////////
    //  Zoom Support
    /////////////////////////////////////////////////////////////////

    private class FloatZoomRec implements ZoomRec
    {
        public double min;
        public double max;

        public FloatZoomRec( double min, double max )
        {
            this.min = min;
            this.max = max;
        }
    }


    protected ZoomRec doZoomIn( int p1, int p2 )
    {
        double newMin, newMax;
        if( isHorizontal() )
        {
            newMin = pixelToValue( p1 );
            newMax = pixelToValue( p2 );
        }
        else
        {
            // Vertical pixels increase downward, so p2 gives the lower value.
            newMin = pixelToValue( p2 );
            newMax = pixelToValue( p1 );
        }

        // A zoom to an empty or inverted range is refused and returns null. The old range is saved
        // for zoomOut.
        if( newMin<newMax )
        {
            FloatZoomRec rec = new FloatZoomRec( displayMin, displayMax );
            displayMin = newMin;
            displayMax = newMax;
            return rec;
        }
        else
            return null;
    }

    protected void zoomOut( ZoomRec rec )
    {
        FloatZoomRec field = (FloatZoomRec)rec;
        displayMin = field.min;
        displayMax = field.max;
        // The cached ticks and labels depend on the range, so they are cleared before the layout
        // runs again.
        resetLayout();
        revalidate();
        repaint ();
    }

    /////////////////////////////////////////////////////////////////
    //  Instance Fields
    /////////////////////////////////////////////////////////////////

    private double displayMin;
    private double displayMax;
    /**
     * Starting with min above max marks the range as unknown for updateRange.
     */
    private double min = 1.0;                 //  Minimum data value (min > max means unknown)
    private double max = 0.0;                 //  Maximum data value
    private BUnit units;
    private boolean drawUnitLabel;

    protected double tickIncrement = -1.0;
    protected int tickSpacing = -1;
    protected String labels[];
    protected int labelLens[];
    protected int maxLabelLen;
    private DecimalFormat defTickFormat;
    private DecimalFormat defValueFormat;

    protected Lexicon lex;

    /////////////////////////////////////////////////////////////////
    //  Class Fields
    /////////////////////////////////////////////////////////////////

    private static final double LOG10E = 0.4342944819018;
}
