/*
 * Label whose image shows the serial shell jumper position. On start it needs a workbench shell,
 * finds the hardware scan service relative to the shell's active ord, and asks the base board
 * whether the serial shell jumper is present. If it is, the label shows the serialShellImage ord;
 * if not, it shows the normalImage ord. Any exception while looking this up leaves the label's
 * current image as it was. Both image ords are properties, so they can be set per instance.
 */
package com.tridium.platHwScan.ui;

import com.tridium.platHwScan.BBaseBoard;
import com.tridium.platHwScan.BHardwareScanService;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.workbench.BWbShell;

/**
 *  BSerialShellJumperWidget is a specialized BLabel that
 *  uses the BHardwareScanService to lookup the serial shell jumper position
 *  and sets its image appropriately
 */
public class BSerialShellJumperWidget
  extends BLabel
{
/////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  public static final Property normalImage = newProperty(0, BOrd.make("module://platHwScan/images/SerialShellJumperBottom_16x16.png"), null);


  /**
   * Image used when the base board reports the jumper present; normalImage is used otherwise.
   */
  public static final Property serialShellImage = newProperty(0, BOrd.make("module://platHwScan/images/SerialShellJumperLeft_16x16.png"), null);


  public static final Type TYPE = Sys.loadType(BSerialShellJumperWidget.class);

  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  public BOrd getNormalImage() { return (BOrd)get(normalImage); }

  public void setNormalImage(BOrd v) { set(normalImage, v, null); }


  public BOrd getSerialShellImage() { return (BOrd)get(serialShellImage); }

  public void setSerialShellImage(BOrd v) { set(serialShellImage, v, null); }

  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  // BWidget
  ////////////////////////////////////////////////////////////////

  public void started()
  {
    BWbShell shell = BWbShell.getWbShell(this);
    if (shell == null) return;

    try
    {
      // obtain base board type
      BHardwareScanService svc = (BHardwareScanService)BOrd.make(shell.getActiveOrd(), "service:platHwScan:HardwareScanService").get();
      svc.lease();

      // lookup serial shell jumper position
      BBaseBoard base = svc.getBaseBoardType();
      // The choice rests only on this flag from the base board type the service returns.
      if (base.isSerialShellJumperPresent())
      {
        this.setImage(BImage.make(getSerialShellImage()));
      }
      else
      {
        this.setImage(BImage.make(getNormalImage()));
      }
    }
    catch(Exception e) {}
  }

  /////////////////////////////////////////////////////////////////
  // Attribute Accessors
  ////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return ICON; }
  /**
   * The icon uses the same file as the default normalImage.
   */
  private static final BIcon ICON = BIcon.make("module://platHwScan/images/SerialShellJumperBottom_16x16.png");
}
