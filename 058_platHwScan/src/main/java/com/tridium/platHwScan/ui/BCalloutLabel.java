package com.tridium.platHwScan.ui;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;

/**
 *  BCalloutLabel is a BLabel that contains a border.
 */
public class BCalloutLabel
  extends BLabel
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platHwScan.ui.BCalloutLabel(2204321553)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "border"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the border property.
   * @see com.tridium.platHwScan.ui.BCalloutLabel#getBorder
   * @see com.tridium.platHwScan.ui.BCalloutLabel#setBorder
   */
  public static final Property border = newProperty(0,BBorder.none,null);
  
  /**
   * Get the border property.
   * @see com.tridium.platHwScan.ui.BCalloutLabel#border
   */
  public BBorder getBorder() { return (BBorder)get(border); }

  /**
   * Set the border property.
   * @see com.tridium.platHwScan.ui.BCalloutLabel#border
   */
  public void setBorder(BBorder v) { set(border,v,null); }

////////////////////////////////////////////////////////////////
// Property "padding"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the padding property.
   * @see com.tridium.platHwScan.ui.BCalloutLabel#getPadding
   * @see com.tridium.platHwScan.ui.BCalloutLabel#setPadding
   */
  public static final Property padding = newProperty(0,BInsets.DEFAULT,null);
  
  /**
   * Get the padding property.
   * @see com.tridium.platHwScan.ui.BCalloutLabel#padding
   */
  public BInsets getPadding() { return (BInsets)get(padding); }

  /**
   * Set the padding property.
   * @see com.tridium.platHwScan.ui.BCalloutLabel#padding
   */
  public void setPadding(BInsets v) { set(padding,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }

  /**
   * The instance of Type for this class.
   */
  public static final Type TYPE = Sys.loadType(com.tridium.platHwScan.ui.BCalloutLabel.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BCalloutLabel()
  {
  }

  /**
   * Builds a label that shows the given text, with the border and padding left at their defaults
   * until set.
   */
  public BCalloutLabel( String text )
  {
    setText(text);
  }


  /**
   * Paints the label first, then the border over it.
   */
  public void paint( Graphics g )
  {
    super.paint(g);
    // The border is drawn after the label content so it sits on top, inset one pixel on each side
    // so its edges stay inside the widget bounds; a widget narrower or shorter than 2 pixels gives
    // a negative size.
    getBorder().paint( g, 1, 1, getWidth()-2, getHeight()-2);
  }

}
