package javax.baja.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.Graphics;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BOrientation;

/**
 * BSeparator is a horizontal or verical line drawn between
 * child widgets.
 */
public class BSeparator extends BWidget
{

/*-
class BSeparator
{
properties
  orientation: BOrientation default {horizontal}
    Must be horizontal or vertical.
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "orientation"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>orientation</code> property.
   * Must be horizontal or vertical.
   * @see javax.baja.ui.BSeparator#getOrientation
   * @see javax.baja.ui.BSeparator#setOrientation
   */
  public static final Property orientation = newProperty(0, BOrientation.horizontal, null);
  
  /**
   * Get the <code>orientation</code> property.
   * Must be horizontal or vertical.
   * @see javax.baja.ui.BSeparator#orientation
   */
  public BOrientation getOrientation() { return (BOrientation)get(orientation); }

  /**
   * Set the <code>orientation</code> property.
   * Must be horizontal or vertical.
   * @see javax.baja.ui.BSeparator#orientation
   */
  public void setOrientation(BOrientation v) { set(orientation, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSeparator.class);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

  public BSeparator(BOrientation orientation)
  {
    // Only horizontal or vertical is meant to be passed here.
    setOrientation(orientation);
  }
  
  /**
   * Leaves orientation at its default, horizontal.
   */
  public BSeparator()
  {
  }

  /**
   * Returning false keeps the separator from taking input events.
   */
  public boolean receiveInputEvents()
  {
    return false;
  }
  
  public void computePreferredSize()
  {
    // The theme's fixed width serves as both dimensions, so the preferred size is square whatever
    // the orientation.
    double b = Theme.separator().getFixedWidth(this);                 
    setPreferredSize(b,b);
  }
  
  public void paint(Graphics g) 
  {
    // Drawing is left to the theme, which reads this widget's orientation.
    Theme.separator().paintSeparator(g,this);
  }
  
  public String getStyleSelector() { return "separator"; }
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("widgets/separator.png");  

}
