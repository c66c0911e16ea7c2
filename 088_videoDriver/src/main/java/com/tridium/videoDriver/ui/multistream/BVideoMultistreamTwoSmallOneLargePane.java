package com.tridium.videoDriver.ui.multistream;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * Contains two player widgets in the top third, and one below them. The
 * two small frames on the top each receive half the width of the
 * component, and the larger one takes the rest at the bottom
 */
public class BVideoMultistreamTwoSmallOneLargePane
  extends BPane
{

////////////////////////////////////////////////////////////////
// Property "topLeft"
////////////////////////////////////////////////////////////////
    
public static final Property topLeft = newProperty(0, new BNullWidget(), null);
    
  /** 
   * Get the {@code topLeft} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamTwoSmallOneLargePane#topLeft
   */
  public BWidget getTopLeft() { return (BWidget)get(topLeft); }
    
  /** 
   * Set the {@code topLeft} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamTwoSmallOneLargePane#topLeft
   */
  public void setTopLeft(BWidget v) { set(topLeft, v, null); }

////////////////////////////////////////////////////////////////
// Property "topRight"
////////////////////////////////////////////////////////////////
    
public static final Property topRight = newProperty(0, new BNullWidget(), null);
    
  /** 
   * Get the {@code topRight} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamTwoSmallOneLargePane#topRight
   */
  public BWidget getTopRight() { return (BWidget)get(topRight); }
    
  /** 
   * Set the {@code topRight} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamTwoSmallOneLargePane#topRight
   */
  public void setTopRight(BWidget v) { set(topRight, v, null); }

////////////////////////////////////////////////////////////////
// Property "bigOne"
////////////////////////////////////////////////////////////////
    
public static final Property bigOne = newProperty(0, new BNullWidget(), null);
    
  /** 
   * Get the {@code bigOne} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamTwoSmallOneLargePane#bigOne
   */
  public BWidget getBigOne() { return (BWidget)get(bigOne); }
    
  /** 
   * Set the {@code bigOne} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamTwoSmallOneLargePane#bigOne
   */
  public void setBigOne(BWidget v) { set(bigOne, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoMultistreamTwoSmallOneLargePane.class);

/////////////////////////
// methods
///////////////////////// 

@Override
public void doLayout(BWidget[] cache)
{
  // calling super
  super.doLayout(cache);
  
  double width = getWidth();
  double height = getHeight();

  // laying out topLeft
  getTopLeft().setBounds(0, 0, width/2, height/3);

  // laying out topRight
  getTopRight().setBounds(width/2, 0, width/2, height/3);

  // laying out bigOne
  getBigOne().setBounds(0, height/3, width, height-height/3);

} // doLayout

} // end class
