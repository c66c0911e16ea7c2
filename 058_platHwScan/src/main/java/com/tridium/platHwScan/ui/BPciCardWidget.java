/*
 * Shows the card in the base board's PCI slot. On start it needs a workbench shell, finds the
 * hardware scan service from the shell's active ord, and loads the slot card's top or side image
 * into the inherited image field. Any exception during lookup hides the widget, while an empty
 * slot returns with visibility unchanged.
 */
package com.tridium.platHwScan.ui;

import com.tridium.platHwScan.BBaseBoard;
import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.pciCards.BPciCard;
import com.tridium.platHwScan.pciCards.BPciSlot;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbShell;

public class BPciCardWidget
  extends BCardWidget
{
////////////////////////////////////////////////////////////////
//Static
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPciCardWidget.class);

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
      svc.lease(4);
      BBaseBoard base = svc.getBaseBoardType();

      // lookup card in the pci slot
      BPciSlot pciSlot = (BPciSlot)base.get("pciSlot");
      if (pciSlot.isEmpty()) return;
      BPciCard pciCard = (BPciCard)pciSlot.getContents();

      // lookup image
      setVisible(true);
      if (getTopView()) image = makeImage(pciCard.getTopViewImage(), base);
      else image = makeImage(pciCard.getSideViewImage(), base);
    }
    catch(Exception e) { this.setVisible(false); }
  }

}
