package com.tridium.eas.ui.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.baja.util.Lexicon;

/**
 * MultistateAxis is an axis with integer values representing discrete
 * states.  The range is always 1 to max, and the values are spaced
 * equally on the axis.
 *
 */
public class MultistateAxis extends FloatAxis
{
   /**
    * min is reset but never read by the shown code; only max drives label count and tick spacing.
    */
   private int min = 0;
   private int max = 1;

   /**
    * Create a multistate axis.
    *
    * @param position One of the <code>Axis.XXX</code> positions.
    * @param ai Configuration for this axis.
    * @param le Optional localized lexicon for text.
    */
   public MultistateAxis(int position, AxisInfo ai, Lexicon le)
   {
      super(position, ai, le);
   }

   /**
    * Ensure that this axis is configured to display at least
    * the number of states that the other series requires.
    */
   public void updateMax(int maxStates)
   {
      min  = 0;
      // Max only grows, so sharing the axis across series keeps room for the series with the most
      // states; a smaller maxStates leaves it unchanged.
      max  = Math.max(max, maxStates);
   }

   /**
    * Determine the physical size of the labels and
    * ticks, then perform layout.
    */
   public void doLayout()
   {
     super.doLayout();
     // Spacing must be recomputed after the superclass sets the axis length, since every pixel
     // conversion here divides or multiplies by it.
     tickSpacing = getTickSpacing();
   }

   /**
    * Get the pixel spacing between each tick mark.
    */
   public int getTickSpacing()
   {
      // Integer division drops the remainder, so a 100 pixel axis with 3 states gives 33 pixels
      // per state and leaves 1 pixel unused at the end.
      return getAxisLength() / max;
   }

   /**
    * Convert a value to pixels on this axis.
    * @param state the value to convert
    * @return the pixel value or -1 if
    * the value is not a Number.
    */
   public int valueToPixel(Object state)
   {
      if (state instanceof Number) 
         return valueToPixel(((Number)state).intValue());
      else
         return -1;
   }

   public int valueToPixel(int i)
   {
      // State i sits at i ticks from the origin, so state 0 lands on the origin and state max
      // lands at max times the spacing.
      int pixel = i * tickSpacing;      
      // Vertical axes grow upward, so the pixel is measured back from the far end of the full
      // length.
      if (!isHorizontal())
         pixel = getFullLength() - pixel;
      return pixel;
   }
   
   public int valueToPixel(double d)
   {
      // The double is truncated toward zero, so 2.9 maps to the pixel of state 2.
      return valueToPixel((int)d);
   }
   
   public double pixelToValue(int pixel)
   {
      int axisLength = getAxisLength();
      if (!isHorizontal())
         pixel = axisLength - pixel;

      // Integer division snaps the pixel down to a whole state; this throws ArithmeticException if
      // tickSpacing is still 0, as it is before layout.
      return pixel / tickSpacing;
   }

   // Label Building
   ////////////////////////////////////////////////////////////////
   
   /**
    * Build and save label strings.
    */
   /* Implementation note: MultistateAxes always have ticks at each 
    * integer position, one label per state.
    */
   protected void buildLabels()
   {
      checkFont();

      // Labels are indexed from 0 but name states 1 to max, so labels[0] belongs to state 1.
      labels    = new String[max];
      labelLens = new int[max];
      maxLabelLen = 0;
      for(int i=0; i<max; i++)
      {
         labels[i] = getTickLabel(new Integer(i+1));
         labelLens[i] = labelFm.stringWidth(labels[i]);
         // The widest label width is kept for the vertical preferred width and for horizontal
         // overlap checks.
         maxLabelLen = Math.max(labelLens[i], maxLabelLen);
      }
   }

   /**
    * Derive a label for a tick mark. Override this method to generate
    * a default label for a tick mark.
    * @param value The numeric value of the tick.
    * @return A default string for the tick mark, or null if none is available.
    */
   public String getDefaultTickLabel(Object value)
   {
      if (value instanceof Number) 
      {
         // The lexicon supplies the localized word for "state"; without one the English fallback
         // is used.
         if (lex != null)
            return new StringBuffer()
                  .append(lex.getText("state"))
                  .append(" ")
                  .append(((Number)value).intValue()).toString();
         else 
            return new StringBuffer()
                  .append("state ")
                  .append(((Number)value).intValue()).toString();
      }
      return null;
   }

   /**
    * Derive a label for a pixel mark. This axis has no pixel labels,
    * so this always returns null.
    * @param pixel The pixel value along the axis.
    * @return null
    */  
   public String pixelToLabel(int pixel)
   {
      return null;
   }

   /**
    * Get axis (cross) preferred size.
    */
   public Dimension getPreferredSize()
   {
      int pw = 0;
      int ph = 0;

      checkFont();

      if (isHorizontal())
      {
         pw = 50;
         
         // Track top of label area
         ph = labelFm.getHeight() + 4;  // +4 for ticks
         
         if (getAxisTitle() != null)
            ph += titleFm.getHeight();
         
         ph += 8; // +8 for padding
         
      }
      else
      {
         // Generate labels if needed to compute pw
         getLabels();
         // getLabels is called first so maxLabelLen is filled before it sets the width.
         pw = maxLabelLen + 4 + 8; // +4 for ticks, 8 for padding

         // If there's an axisTitle,
         // trackPos will be top of title
         if (getAxisTitle() != null)
            ph += titleFm.getHeight();

         // The height is overwritten with a fixed 50, so the title height added above has no
         // effect on the result.
         ph = 50;
      }
      
      return new Dimension(pw, ph);

   }

   protected void resetLayout()
   {
   }

   protected void paintAxis(Graphics g)
   {
      int width        = getWidth();
      int height       = getHeight();
      boolean drawTicks      = getDrawTicks();
      boolean drawTickLabels = getDrawTickLabels();
      boolean leftBottom     = isLeftBottom();

      checkFont();

      String[] ss = null;
      boolean show = false;
      int lastEdge = 0;
      
      if (drawTickLabels)
         ss = getLabels();

      setFont(labelFont);

      if (!isHorizontal())
      {
         // Vertical

         // Compute first label position
         int curY = height;
         // The first label sits one tick above the bottom edge, matching state 1 in valueToPixel.
         int y = height - tickSpacing;

         int halfFontH = labelFm.getAscent() / 2;
         g.setColor(Color.black);
         for(int i=0, j=0; j<max; j++, y-=tickSpacing, i++)
         {
            if (drawTickLabels && i < ss.length)
            {
               int labelPos = y + halfFontH - 1;
               // A label is shown only if it clears the previously drawn label by a few pixels and
               // its top stays inside the axis, so crowded states skip labels.
               show = ((labelPos+2) < (curY-2)) && ((y-halfFontH) > 0);
                  
               if (show)
               {
                  // Labels
                  int x;
                  if (leftBottom)
                     x = width-4-4-labelLens[i];
                  else
                     x = 8;
                  String s = ss[i];
                  curY = labelPos;
                  g.drawString(s, x, labelPos);
               }
            }
            if (drawTicks)
            {
               // show keeps the last label decision, so ticks without a label are drawn shorter.
               if (show)
               {                  
                  if (leftBottom)
                     g.drawLine(width-4, y, width, y);
                  else
                     g.drawLine(0, y, 6, y);

               }
               else
               {
                  if (leftBottom)
                     g.drawLine(width-4+2, y, width, y);
                  else
                     g.drawLine(0, y, 4, y);
               }
            }
         }

         String axisTitle = getAxisTitle();
         if (axisTitle != null)
         {
            // The title is placed to the left of the widest label, leaving room for ticks and
            // padding.
            int startY = width-maxLabelLen-2-4-8;
            int dim = titleFm.stringWidth(axisTitle);    
            int startX = (height-dim)/2 + dim;
            Graphics2D g2 = (Graphics2D) g;
            AffineTransform t = g2.getTransform();
            // Rotating a quarter turn counterclockwise around the draw point makes the title read
            // bottom to top; the saved transform is restored afterwards.
            g2.transform(
                  AffineTransform.getRotateInstance(-Math.PI / 2.0,
                        startY, startX));
            g.drawString(axisTitle, startY, startX);
            g2.setTransform(t);
         }
      }
      else
      {
         // Horizontal
         int nextOffset = 0;
         int x = tickSpacing;
         
         // Half width of MultistateAxis label
         int halfLabelSpace = maxLabelLen / 2;

         // Identify the lower left corner of the label
         // i.e. the starting corner position.
         int y;
         if (leftBottom)
            y = 8 + labelFm.getAscent();
         else
            y = height-4-4;

         g.setColor(Color.black);

         // Loop for each axis tick. Fancy logic is required to
         // prevent a label from being drawn on top of another.
         // Strings are drawn on-the-fly.
         for(int i=0, j=0; j<max; j++, x+=tickSpacing, i++)
         {
            
            // Get the width of the label
            if (drawTickLabels)
            {
               // Each label is centred on its tick.
               int labelStart = x - (labelLens[i] / 2);
               
               // Prevent a label from being on top of another, the axis edge.
               show = ((x-halfLabelSpace-2) > (nextOffset+2) && 
                          ((labelStart + labelLens[i]) < width));
            
               if (show)
               {
                  // Draw the label if the pixel offset does not position it on top of another
                  g.drawString(ss[i], labelStart, y);

                  // Advance the 'next offset' marker
                  nextOffset = x + halfLabelSpace;
               }
            }

            // Draw a tick
            if (drawTicks)
            {
               // Longer tick when a label was drawn
               if (show)
               {
                  if (leftBottom)
                     g.drawLine(x, 0, x, 4);
                  else
                     g.drawLine(x, height-4, x, height);
               }
               else
               {
                  if (leftBottom)
                     g.drawLine(x, 0, x, 2);
                  else
                     g.drawLine(x, height-4+2, x, height);
               }
            }
         }

         String axisTitle = getAxisTitle();
         if (axisTitle != null)
         {
            int yPos = y;
            if (leftBottom)
               yPos += labelFm.getHeight();
            else
               yPos -= labelFm.getHeight();

            // The title is centred across the whole axis width.
            int x2 = (getWidth() - labelFm.stringWidth(axisTitle))/2;
            g.drawString(axisTitle, x2, yPos);
         }
      }
   }

   /**
    * Zooming is disabled; returning null gives no zoom record.
    */
   protected ZoomRec doZoomIn(int start, int end)
   {
      // Do nothing by default.
      return null;
   }

   protected void zoomOut(ZoomRec rec)
   {
      // Do nothing
   }
}
