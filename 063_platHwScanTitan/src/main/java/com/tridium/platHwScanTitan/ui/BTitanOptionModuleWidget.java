/*
 * Draws the option card held in one board slot, with callout tags for its ports and a tag for the
 * slot itself. started binds the widget to the hardware scan service under the active workbench
 * ord. doLayout resets the shared refTags and image, resolves the service, board and slot, builds
 * one label for each port that has a connector and loads the side-view image. paintRefTags then
 * draws the first two labels above and below the centre, plus a central tag whose number matches
 * the board's slot reference numbering.
 */
package com.tridium.platHwScanTitan.ui;

import com.tridium.platHwScan.BBaseBoard;
import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.optionCards.BOptionCard;
import com.tridium.platHwScan.optionCards.BOptionSlot;
import com.tridium.platHwScan.ports.BPort;
import com.tridium.platHwScan.ui.BCalloutLabel;
import com.tridium.platHwScan.ui.BHardwareScanFormatPalette;
import com.tridium.platHwScan.ui.BOptionCardWidget;

import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BBorder;
import javax.baja.ui.BValueBinding;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbShell;

/**
 * The widget for option module graphical representation  
 * 
 */
public class BTitanOptionModuleWidget extends BOptionCardWidget
{                                                           
  /////////////////////////////////////////////////////////////////
  // Type
  /////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTitanOptionModuleWidget.class);

  ////////////////////////////////////////////////////////////////
  // Open pxView event handlers
  ////////////////////////////////////////////////////////////////

  /**
   * Establish widget binding
   */
  public void started()
  {
    
    // Without a workbench shell no binding is added.
    BWbShell shell = BWbShell.getWbShell(this);
    if (shell == null) return;

    BBinding binding = new BValueBinding();
    // Resolves the service relative to the shell's active ord, not to an absolute path.
    binding.setOrd(BOrd.make(shell.getActiveOrd(), "service:platHwScan:HardwareScanService"));  
    add(null, binding);
  }

  /**
   * Build the reference tags and side view image for the selected slot.
   */
  public void doLayout(BWidget[] children)
  {                                                     
     // Reset first so that every early return leaves no stale tags or image from an earlier
     // layout.
     refTags = new Array();
     image = BImage.NULL;
     
     BWbShell wbShell = BWbShell.getWbShell(this);
     if (wbShell == null) return;
     
     int slotNumber = getSlot();
     // A slot number of zero or less means no slot is selected.
     if ( slotNumber<=0 )  {
       return;
     }
     
     // get the hw scan service
     BOrd so = BOrd.make(wbShell.getActiveOrd(), "service:platHwScan:HardwareScanService");
     BHardwareScanService service = (BHardwareScanService) so.get();
     // Leases the service three levels deep before the board and slot are read from it.
     service.lease(3);

     BHardwareScanFormatPalette lastPalette = getFormatPalette();
    
     BBaseBoard board = service.getBaseBoardType();
     BOptionSlot slot = (BOptionSlot)board.get("optionSlot"+slotNumber);
     if (slot == null || slot.isEmpty())  {
       return;
     }

     BOptionCard card = (BOptionCard)slot.getContents(); 
     String selectedImage = card.getSideViewImage();
     BPort [] ports = (BPort []) card.getChildren(BPort.class);
     for ( int i=0; i<ports.length; i++ )  {
       // Ports without connectors get no label, so a label's position in refTags can differ from
       // its port index.
       if ( !ports[i].getHasConnector() ) {
         continue;
       }

       // Tag text is the slot's reference number, then the port index plus one; the third port in
       // slot 2 reads "9-3".
       BCalloutLabel label = new BCalloutLabel( (7+slotNumber) + "-" + (i+1));  
       label.setFont(lastPalette.getBoldFont());
       label.setForeground(lastPalette.getReferenceColor());
       label.setBorder(BBorder.make(lastPalette.getBorderWidth(), 1, lastPalette.getBorderColor()));
       label.setPadding(lastPalette.getCalloutPadding());
       label.computePreferredSize();

       refTags.add(label);
     }      
       
     // this is where we implement the image position
     BImage tmpImage = makeImage(TextUtil.replace(selectedImage, "{0}", TextUtil.toFriendly( getPinsPosition().getTag())), board);
     image = tmpImage;
     
  }

  protected void paintRefTags(Graphics g) 
  {
    double w1 = getWidth();
    double h1 = getHeight();
   
    // An empty tag list returns before the main slot tag is drawn as well.
    if (refTags.isEmpty()) return;

    int refSize = refTags.size();
    // Only the first two labels are drawn: the first at the top with y = 1, the second 2 pixels
    // above the bottom edge.
    if (refSize >= 1)
    {
      double x = w1 / 2 - ( ( BCalloutLabel) refTags.get(0)).getPreferredWidth() / 2 - 10.0;
      paintTag(g, ( BCalloutLabel) refTags.get(0), x, 1);
    }
    if (refSize >= 2)
    {
      BCalloutLabel label = ( BCalloutLabel) refTags.get(1);
      double y = (h1 - (int) label.getPreferredHeight() - 2);
      double x = w1 / 2 - ( ( BCalloutLabel) refTags.get(0)).getPreferredWidth() / 2 - 10.0;
      paintTag(g, label, x, y);
    }
    paintMainTag(g, w1, h1);
  }                                       
  
  protected void paintTag( Graphics g, BCalloutLabel label, double x, double y )
  {
    double w = label.getPreferredWidth();
    double h = label.getPreferredHeight();
    g.setFont(label.getFont());
    g.setBrush(label.getForeground());
    g.setPen(BPen.make(10.0D));
    BBorder border = label.getBorder();
    border.paint(g, x, y, w, h);
    g.drawString(label.getText(), x + label.getPadding().left, y + h - label.getPadding().bottom - border.bottomWidth);
    g.setPen(BPen.make(border.topWidth));
    x += w / 2D;
    // A y of exactly 1 marks the top tag, which paintRefTags passes in; its 25-pixel leader runs
    // down from the bottom edge, the others run up from the top edge.
    if (y == 1.0D) {
      g.strokeLine(x, y + h, x, (y + h) + 25D);
    } else {
      g.strokeLine(x, y, x, y - 25D);
    }
  }
  
  private final void paintMainTag(Graphics g, double w, double h)
  {
    BHardwareScanFormatPalette lastPalette = getFormatPalette();
    int slot = getSlot();
    // Addition runs before string concatenation, so slot 3 shows "10", matching reference numbers
    // 8 to 11 in the board.
    BCalloutLabel label = new BCalloutLabel(7+slot + "");  
    label.setFont(lastPalette.getBoldFont());
    label.setForeground(lastPalette.getReferenceColor());
    label.setBorder(BBorder.make(lastPalette.getBorderWidth(), 1, lastPalette.getBorderColor()));
    label.setPadding(lastPalette.getCalloutPadding());
    label.computePreferredSize();
    g.setFont(label.getFont());
    g.setBrush(label.getForeground());
    g.setPen(BPen.make(10.0D));
    double lw = label.getPreferredWidth();
    double lh = label.getPreferredHeight();
    // Centres the label in the widget from its preferred size.
    double lx = w / 2D - lw / 2D;
    double ly = h / 2D - lh / 2D;

    BBorder border = label.getBorder();
    border.paint(g, lx, ly, lw, lh);
    g.drawString(label.getText(), lx + label.getPadding().left, ly + lh - label.getPadding().bottom - border.bottomWidth);
  }
  
}
