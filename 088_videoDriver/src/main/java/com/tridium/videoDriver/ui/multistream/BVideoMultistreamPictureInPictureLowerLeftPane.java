package com.tridium.videoDriver.ui.multistream;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * Contains two player widgets, using a small one in the bottom left corner
 */
public class BVideoMultistreamPictureInPictureLowerLeftPane
  extends BPane
{

////////////////////////////////////////////////////////////////
// Property "bigOne"
////////////////////////////////////////////////////////////////
    
public static final Property bigOne = newProperty(0, new BNullWidget(), null);
    
  /** 
   * Get the {@code bigOne} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPictureInPictureLowerLeftPane#bigOne
   */
  public BWidget getBigOne() { return (BWidget)get(bigOne); }
    
  /** 
   * Set the {@code bigOne} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPictureInPictureLowerLeftPane#bigOne
   */
  public void setBigOne(BWidget v) { set(bigOne, v, null); }

////////////////////////////////////////////////////////////////
// Property "littleOne"
////////////////////////////////////////////////////////////////
    
public static final Property littleOne = newProperty(0, new BNullWidget(), null);
    
  /** 
   * Get the {@code littleOne} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPictureInPictureLowerLeftPane#littleOne
   */
  public BWidget getLittleOne() { return (BWidget)get(littleOne); }
    
  /** 
   * Set the {@code littleOne} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPictureInPictureLowerLeftPane#littleOne
   */
  public void setLittleOne(BWidget v) { set(littleOne, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoMultistreamPictureInPictureLowerLeftPane.class);

/////////////////////////
// methods
///////////////////////// 

@Override
public void doLayout(BWidget[] cache)
{
  // calling super
  super.doLayout(cache);
  
  // Both children are placed in absolute terms; the small one is drawn over the large one.
  double width = getWidth();
  double height = getHeight();

  // laying out bigOne
  getBigOne().setBounds(0, 0, width, height);

  // laying out littleOne
  getLittleOne().setBounds(width*0.05, height*0.7, width*0.25, height*0.25);

} // doLayout

} // end class
