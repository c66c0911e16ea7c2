/*
 * Stacks a list of BAxis widgets along one edge of a chart and paints them. The dimension property
 * decides the stacking. For x, the axes are stacked top to bottom, each spanning the range from
 * setRange horizontally. For y, they sit side by side, each spanning that range vertically.
 * addAxis pushes the container's dimension and location onto each axis. The axes are held only in
 * a private list and are not added as child slots; paint draws each one through its renderer, with
 * a separator line between neighbours.
 */
package com.tridium.chart;

import java.util.ArrayList;

import javax.baja.chart.BAxis;
import javax.baja.chart.BAxisDimension;
import javax.baja.chart.BAxisLocation;
import javax.baja.chart.BChartPane;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.sys.BComplex;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BAxisContainer extends BWidget
{
  /*- BAxisContainer properties -*/
   /**
    * Slot for the <code>dimension</code> property.
    * @see #getDimension
    * @see #setDimension
    */
   public static final Property dimension = newProperty(0, BAxisDimension.x, null);

   /**
    * Get the <code>dimension</code> property.
    * @see #dimension
    */
   public BAxisDimension getDimension() { return (BAxisDimension)get(dimension); }

   /**
    * Set the <code>dimension</code> property.
    * @see #dimension
    */
   public void setDimension(BAxisDimension v) { set(dimension, v, null); }
   
   /**
    * Slot for the <code>location</code> property.
    * @see #getLocation
    * @see #setLocation
    */
   public static final Property location = newProperty(0, BAxisLocation.bottom, null);

   /**
    * Get the <code>location</code> property.
    * @see #location
    */
   public BAxisLocation getLocation() { return (BAxisLocation)get(location); }

   /**
    * Set the <code>location</code> property.
    * @see #location
    */
   public void setLocation(BAxisLocation v) { set(location, v, null); }

   /*- Implementation -*/
   
   public void reset()
   {
      // reset is passed on to each held axis in list order.
      int len = axes.size();
      for(int i=0; i<len; i++)
         ((BAxis)axes.get(i)).reset();
   }
   
   public void addAxis(BAxis in)
   {
      // A duplicate is not added twice, but the dimension and location are still applied to it
      // again.
      if (!axes.contains(in))
      {
         axes.add(in);
      }
      
      // These values are copied onto the axis only at add time. An axis taken from another
      // container picks up this container's settings.
      in.setDimension(getDimension());
      in.setLocation(getLocation());
      
   }
   
   public void removeAxis(BAxis in)
   {
      // Only the first matching entry is removed. An axis that is not in the list is ignored.
      axes.remove(in);
   }
   
   public void removeAllAxes()
   {
      axes.clear();
   }

   public boolean contains(BAxis in)
   {
      return axes.contains(in);
   }
   
   public int getAxisCount()
   {
      return axes.size();
   }
   
   public BAxis getAxis(int i)
   {
      return (BAxis)axes.get(i);
   }
   
   /**
    * The caller's array needs room for getAxisCount() entries from offset onward, or an
    * ArrayIndexOutOfBoundsException is thrown. Entries are copied in list order.
    */
   public void copyInto(BAxis[] axes, int offset)
   {
      int len = this.axes.size(); 
      for(int i=0; i<len; i++)
         axes[offset++] = (BAxis)this.axes.get(i);
   }
   
   public BChartPane getChart()
   {
      // Returns null when the container's parent is not a BChartPane, including when it has no
      // parent.
      BComplex c = getParent();
      if (c instanceof BChartPane)
         return (BChartPane)c;
      else
         return null;
   }
   
   /**
    * min and size are the start and length along the axis direction used by doLayout. Both stay 0
    * until set, which lays each axis out with zero length.
    */
   public void setRange(double min, double size)
   {
      this.min = min;
      this.size = size;
   }

   //   Widget overrides
   
   public void computePreferredSize()
   {
      double w = 0;
      double h = 0;
      
      int len = axes.size();
      
      BAxisDimension dimension = getDimension();
      
      // For x, the width is the widest axis and the height is the sum of all axis heights. For
      // example, axes of 300×20 and 250×15 give 300×35. A dimension that is neither x nor y gives
      // 0×0.
      if (dimension == BAxisDimension.x)
      {
         for(int i=0; i<len; i++)
         {
            BAxis pex = (BAxis)axes.get(i);
            pex.computePreferredSize();
            
            w = Math.max(w, pex.getPreferredWidth());
            h += pex.getPreferredHeight();
         }
      }
      else if (dimension == BAxisDimension.y)
      {
         for(int i=0; i<len; i++)
         {
            BAxis pex = (BAxis)axes.get(i);
            pex.computePreferredSize();
            
            w += pex.getPreferredWidth();
            h = Math.max(h, pex.getPreferredHeight());
         }
      }
      
      this.setPreferredSize(w, h);
   }
   
   public void doLayout(BWidget[] kids)
   {
      double w = getWidth();
      double h = getHeight();
      
      // position each axis
      BAxisDimension dimension = getDimension();
      
      if (dimension == BAxisDimension.x)
      {
         // offset is an int, so each compound addition truncates. For example, 0 += 20.6 leaves
         // 20.
         int offset = 0;
         
         int len = axes.size();
         
         for(int i=0; i<len; i++)
         {
            BAxis pex = (BAxis)axes.get(i);
            pex.computePreferredSize();
            // Each x axis starts at min, runs size across, and sits below the axes before it.
            pex.setBounds(min, offset, size, pex.getPreferredHeight());

            offset += pex.getPreferredHeight();
         }
      }
      else if (dimension == BAxisDimension.y)
      {
         int offset = 0;
         
         int len = axes.size();

         for(int i=0; i<len; i++)
         {
            BAxis pex = (BAxis)axes.get(i);
            pex.computePreferredSize();
            // Each y axis starts at min, runs size down, and sits to the right of the axes before
            // it.
            pex.setBounds(offset, min, pex.getPreferredWidth(), size);

            offset += pex.getPreferredWidth();
         }
      }
      
      // layout each axis
      int len = axes.size();
      // Each axis is laid out only after its bounds are set, so it works with its final size.
      for(int i=0; i<len; i++)
         ((BAxis)axes.get(i)).doLayout();
   }
   
   public void paint(Graphics g)
   {
      int len = axes.size();
   
      for(int i=0; i<len; i++)
      {
         BAxis axis = (BAxis)axes.get(i);
   
         // separator line between axes
         if (i != 0)
         {
            // A separator is drawn at the leading edge of every axis except the first, which puts
            // one line between each pair of neighbours.
            g.setBrush(BColor.black);
            
            if (getDimension() == BAxisDimension.x)
               g.strokeLine(axis.getX(), axis.getY(), 
                  axis.getX() + axis.getWidth(), axis.getY());
            else
               g.strokeLine(axis.getX(), axis.getY(), 
                  axis.getX(), axis.getY() + axis.getHeight());
         }
         
         // call draw
         g.push();
         
         // Translating lets the renderer paint in the axis's own coordinates. The pop in finally
         // restores the graphics state even if the renderer throws.
         g.translate(axis.getX(), axis.getY());
         try
         {
            axis.getRenderer().paint(g, axis);
         }
         finally
         {
            g.pop();
         }
      }
   }
   
   /**
    * The container takes no input events.
    */
   public boolean receiveInputEvents() { return false; }

   //   Type
   
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BAxisContainer.class);
   
   //   Constructor
   
   private final void init()
   {
      // Both constructors call init, so the axes list always exists before any other method runs.
      axes = new ArrayList();
   }
   
   public BAxisContainer()
   {
      init();
   }

   public BAxisContainer(BAxisDimension dim, BAxisLocation loc)
   {
      init();
      
      // The properties are set before any axis is added, so addAxis copies these values.
      setDimension(dim);
      setLocation(loc);
   }

   //   Attributes
   
   private ArrayList axes;
   
   /**
    * These fields are set only by setRange.
    */
   private double min;
   private double size;
}
