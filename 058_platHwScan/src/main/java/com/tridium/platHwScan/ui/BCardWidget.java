package com.tridium.platHwScan.ui;

import com.tridium.platHwScan.BBaseBoard;
import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.enums.BLeftRightBottomTopEnum;

import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * Base for widgets that show a card or board image centered along the top edge; subclasses load
 * the image with makeImage and store it in image.
 */
public abstract class BCardWidget
  extends BWidget
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platHwScan.ui.BCardWidget(2979906276)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "topView"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the topView property.
   * @see com.tridium.platHwScan.ui.BCardWidget#getTopView
   * @see com.tridium.platHwScan.ui.BCardWidget#setTopView
   */
  public static final Property topView = newProperty(0,true,null);
  
  /**
   * Get the topView property.
   * @see com.tridium.platHwScan.ui.BCardWidget#topView
   */
  public boolean getTopView() { return getBoolean(topView); }

  /**
   * Set the topView property.
   * @see com.tridium.platHwScan.ui.BCardWidget#topView
   */
  public void setTopView(boolean v) { setBoolean(topView,v,null); }

////////////////////////////////////////////////////////////////
// Property "pinsPosition"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the pinsPosition property.
   * @see com.tridium.platHwScan.ui.BCardWidget#getPinsPosition
   * @see com.tridium.platHwScan.ui.BCardWidget#setPinsPosition
   */
  public static final Property pinsPosition = newProperty(0,BLeftRightBottomTopEnum.bottom,null);
  
  /**
   * Get the pinsPosition property.
   * @see com.tridium.platHwScan.ui.BCardWidget#pinsPosition
   */
  public BLeftRightBottomTopEnum getPinsPosition() { return (BLeftRightBottomTopEnum)get(pinsPosition); }

  /**
   * Set the pinsPosition property.
   * @see com.tridium.platHwScan.ui.BCardWidget#pinsPosition
   */
  public void setPinsPosition(BLeftRightBottomTopEnum v) { set(pinsPosition,v,null); }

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
  public static final Type TYPE = Sys.loadType(com.tridium.platHwScan.ui.BCardWidget.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BCardWidget()
  {
    // Starts with BImage.NULL so painting before any image is loaded draws nothing instead of
    // failing on a null field.
    init();
  }

  public void paint( Graphics g )
  {
    super.paint(g);
    // The image is painted after the widget's own painting, so it sits above anything super.paint
    // draws.
    paintImage(g);
  }

  /**
   * Tries up to three locations for the image and returns the first that resolves: the name as
   * given, then under the base board's images directory, then under the HardwareScanService
   * module's images folder.
   */
  protected BImage makeImage( String imageFile, BBaseBoard board )
  {
    int count = 0;
    String ordFile = imageFile;
    while ( count < 3 )
    {
      // On the first pass ordFile is the raw imageFile, so a full ord resolves directly.
      BOrd imageOrd = BOrd.make(ordFile);
      try
      {
        // This will throw an exception if the image is not found
        imageOrd.resolve();
        // Reached only after resolve succeeded, so the image is known to exist at this ord.
        return BImage.make(imageOrd);
      }
      catch(Exception e)
      {
        // Any exception from resolve or make moves on to the next location; on the third failure
        // count is 2, ordFile is not changed and the loop ends.
        if ( count == 0 )
        {
          // First, look in the images directory of the base board.
          ordFile = board.getImagesDirectory() + imageFile;
        }
        else
        if ( count == 1 )
        {
          // Second, look in the images directory of the HardwareScanService module.
          ordFile = "module://" +
            BHardwareScanService.TYPE.getModule().getModuleName() +
            "/images/" + imageFile;
        }
        // Caps the attempts at three, so the loop always ends even when every location fails.
        count++;
      }
    }

    // No location resolved; BImage.NULL keeps paintImage from drawing anything.
    return BImage.NULL;
  }

  protected void paintImage( Graphics g )
  {
    // Nothing is drawn while no image was found or loaded.
    if ( image.isNull() )
      return;

    // Centers the image horizontally, for example a 200 wide widget with a 120 wide image gives x
    // = 40.
    int x = (int)(getWidth() - image.getWidth()) / 2;

    // When the image is wider than the widget it is pinned to the left edge rather than given a
    // negative x, so its right side is cut off instead of both sides.
    if ( x < 0 )
      x = 0;

    // The image is always drawn at the top edge; there is no vertical centering.
    g.drawImage(image, x, 0.0 );
  }

 ////////////////////////////////////////////////////////////////
 // Attributes
 ////////////////////////////////////////////////////////////////

  private void init()
  {
    // An image is never null, so callers test isNull rather than comparing to null.
    image = BImage.NULL;
  }

  protected BImage image;

}
