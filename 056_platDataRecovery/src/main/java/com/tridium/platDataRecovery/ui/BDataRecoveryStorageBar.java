/*
 * Draws a horizontal storage bar whose used and overhead segments are sized from their share of
 * the storageSize property, over a background in the free brush. Each value setter clamps its
 * input into 0..storageSize while holding a private monitor, fires valueChanged with a null event,
 * then repaints. paint converts the values to fractions of the storage size and then to pixel
 * widths. While flushing is true, paint draws moving diagonal stripes instead, and each animate
 * call shifts them by four pixels.
 */
package com.tridium.platDataRecovery.ui;

import javax.baja.data.BIDataValue;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.units.BUnit;

/**
 * Bar widget showing the used, overhead and free parts of a storage area.
 * While flushing it shows an animated striped pattern instead.
 */
public class BDataRecoveryStorageBar
  extends BWidget
{
  
  public double getStorageSize() { return getDouble(storageSize); }
  public void setStorageSize(double v) { setDouble(storageSize,v,null); }
  /**
   * Defaults to 1024 with byte units and is the divisor for every fraction below, so changing it
   * rescales the bar without touching the stored values.
   */
  public static final Property storageSize = newProperty(0,1024,BFacets.make(new String[]{"units"},new BIDataValue[]{BUnit.getUnit("byte")}));
  
  public BFont getTextFont() {return (BFont)get(textFont);}
  public void setTextFont(BFont v) {set(textFont,v,null);}
  public static final Property textFont = newProperty(0,BFont.NULL,null);
  
  public BBrush getUsedBarBrush() {return (BBrush)get(usedBarBrush);}
  public void setUsedBarBrush(BBrush v) {set(usedBarBrush,v,null);}
  public static final Property usedBarBrush = newProperty(0,BColor.cadetBlue.toBrush(),null);
  
  public BBrush getOverheadBarBrush() {return (BBrush)get(overheadBarBrush);}
  public void setOverheadBarBrush(BBrush v) {set(overheadBarBrush,v,null);}
  public static final Property overheadBarBrush = newProperty(0,BColor.gray.toBrush(),null);
  
  public BBrush getFreeBarBrush() {return (BBrush)get(freeBarBrush);}
  public void setFreeBarBrush(BBrush v) {set(freeBarBrush,v,null);}
  public static final Property freeBarBrush = newProperty(0,BColor.white.toBrush(),null);
  
  public boolean getFlushing() {return getBoolean(flushing);}
  public void setFlushing(boolean v) {setBoolean(flushing,v,null);}
  /**
   * Selects the striped drawing in paint and is the only condition under which animate moves the
   * stripes and repaints.
   */
  public static final Property flushing = newProperty(0,BBoolean.FALSE,null);
  
  public static final Topic valueChanged = newTopic(0,null);
  /**
   * Each value setter calls this with a null event after storing its clamped value.
   */
  public void fireValueChanged(BWidgetEvent event) {fire(valueChanged,event,null);}

  public Type getType() {return TYPE;}
  public static final Type TYPE = Sys.loadType(BDataRecoveryStorageBar.class);


////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    // Only the three value setters lock on this monitor; the getters and paint read the fields
    // without it.
    valuesMonitor = new Object();
    usedValue     = 0.0;
    freeValue     = 0.0;
    overheadValue = 0.0;
    inOff         = 0;
  }

  public BDataRecoveryStorageBar() {
    initFields();
  }

  public BDataRecoveryStorageBar(int storageSize) {
    // Runs initFields through the no-argument constructor before the size is applied.
    this();
    setStorageSize(storageSize);
  }

///////////////////////////////////////////////////////////////
// Implementation begins here...
///////////////////////////////////////////////////////////////
  
  public void computePreferredSize()
  {
    setPreferredSize(375, 30);
  }

  public void animate()
  {
    // Shift the stripe pattern while flushing
    if (getFlushing())
    {
      inOff += 4;
      // The offset cycles 0, 4, 8, 12 and then back to 0, one full 16-pixel stripe period, so the
      // wrap is invisible.
      if (inOff >=16)
      {
        inOff = 0;
      }
      repaint();
    }
  }
  
  public void paint(Graphics g)
  {
    double w = getWidth();        // widget's width
    double h = getHeight();       // widget's height
    BBrush   usedBrush = getUsedBarBrush();
    BBrush   freeBrush = getFreeBarBrush();
    BBrush   overheadBrush = getOverheadBarBrush();


    if (getFlushing() == false)
    {
      // Paint the bar.
    
      int barLeftX  = 0;
      int barTopY   = 0;
      double barRightX = w;
      double barMaxSize = barRightX - barLeftX;
      double barBottomY = h - barTopY;
      
      // Example: width 375, size 1024, used 512 gives 0.5 × 375 = 187 px; overhead 102 gives 37 px
      // after truncation, so the overhead segment spans 187 to 224.
      int barUsedMaxSize = (int) (getPercentUsed() * barMaxSize);
      int barEndX = (barLeftX + barUsedMaxSize);
      int barOHMaxSize = (int) (getPercentOverhead() * barMaxSize);
      int barOHEndX = (barEndX + barOHMaxSize);
      
      // Clear the bar of any previous graphic
      g.setBrush(freeBrush);
      // The free brush fills the whole bar first, so free space is whatever the used and overhead
      // segments do not cover.
      g.fillRect(barLeftX, barTopY, barRightX, barBottomY);

      // Paint the new bar
      g.setBrush(usedBrush);
      g.fillRect(barLeftX, barTopY, barUsedMaxSize, barBottomY);
      
      g.setBrush(overheadBrush);
      g.fillRect(barEndX, barTopY, barOHMaxSize, barBottomY);
      
      g.setBrush(BColor.black);
      // One pixel is subtracted so the right and bottom edges of the outline stay inside the
      // widget.
      g.strokeRect(barLeftX, barTopY, barRightX - 1, barBottomY - 1);
      g.strokeLine(barEndX, barTopY, barEndX, barBottomY);
      g.strokeLine(barOHEndX, barTopY, barOHEndX, barBottomY);
    }
    else
    {
      g.setBrush(overheadBrush);
      g.fillRect(0, 0, w, h);
      
      // Diagonal stripes, 9 pixels wide every 16 pixels, offset by inOff
      g.setBrush(usedBrush);
      // Stripes start at -(h + 16), for example -46 when h is 30, so slanted stripes still cover
      // the left edge at every offset.
      int max = (int) (0 - (h + 8 + 8));
      for (int x = max; x < w; x += 16)
      {
        // Each stripe is nine adjacent one-pixel lines running from the bottom at x to the top at
        // x + h.
        g.strokeLine(x + inOff, h, x + h + inOff, 0);
        g.strokeLine(x + inOff + 1, h, x + h + inOff + 1, 0);
        g.strokeLine(x + inOff + 2, h, x + h + inOff + 2, 0);
        g.strokeLine(x + inOff + 3, h, x + h + inOff + 3, 0);
        g.strokeLine(x + inOff + 4, h, x + h + inOff + 4, 0);
        g.strokeLine(x + inOff + 5, h, x + h + inOff + 5, 0);
        g.strokeLine(x + inOff + 6, h, x + h + inOff + 6, 0);
        g.strokeLine(x + inOff + 7, h, x + h + inOff + 7, 0);
        g.strokeLine(x + inOff + 8, h, x + h + inOff + 8, 0);
      }
      
      g.setBrush(BColor.black);
      g.strokeRect(0, 0, w - 1, h - 1);
    }  
  }

  public int getFreeValue()
  {
    // The stored values come from int setters, so this cast loses nothing.
    return (int) freeValue;
  }

  public int getUsedValue()
  {
    return (int) usedValue;
  }

  public int getOverheadValue()
  {
    return (int) overheadValue;
  }

  public void setUsedValue( int value )
  {
    synchronized (valuesMonitor)
    {
      // Each value is clamped on its own: with size 1024, 2000 becomes 1024 and -5 becomes 0.
      // Nothing requires the three values to add up to the size.
      if (value < 0)
      {
        value = 0;
      }
      else if (value > getStorageSize())
      {
        // The cast truncates a fractional storage size.
        value = (int) getStorageSize();
      }
      usedValue = value;
      fireValueChanged(null);
      repaint();
    }
  }

  public void setFreeValue(int value )
  {
    synchronized (valuesMonitor)
    {
      if (value < 0)
      {
        value = 0;
      }
      else if (value > getStorageSize())
      {
        value = (int) getStorageSize();
      }
      freeValue = value;
      fireValueChanged(null);
      repaint();
    }
  }

  public void setOverheadValue(int value )
  {
    synchronized (valuesMonitor)
    {
      if (value < 0)
      {
        value = 0;
      }
      else if (value > getStorageSize())
      {
        value = (int) getStorageSize();
      }
      overheadValue = value;
      fireValueChanged(null);
      repaint();
    }
  }

  public double getPercentFree()
  {
    // Returns a fraction, not a percent: 256 free of 1024 gives 0.25.
    return(freeValue / getStorageSize());
  }

  public double getPercentUsed()
  {
    return(usedValue / getStorageSize());
  }

  public double getPercentOverhead()
  {
    return(overheadValue / getStorageSize());
  }
  
  public double getPercentFull()
  {
    // Counts overhead as occupied space: (102 + 512) / 1024 gives about 0.6.
    return((overheadValue + usedValue) / getStorageSize());
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Object valuesMonitor;
  /**
   * These are doubles so that the fraction getters divide in floating point; integer division
   * would give 0 for any value below the size.
   */
  private double usedValue;
  private double freeValue;
  private double overheadValue;
  /**
   * Pixel offset of the stripe pattern, always 0, 4, 8 or 12.
   */
  private int inOff;
}
