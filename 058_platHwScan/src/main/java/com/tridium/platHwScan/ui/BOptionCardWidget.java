/*
 * Shows the option card fitted in one numbered option slot of the base board. When started inside
 * a workbench shell with a slot above zero, it asks the hardware scan service, found relative to
 * the shell's active ord, for the base board, reads the card in that slot and loads the card's top
 * or side image into the inherited image field. In side view it also builds one styled callout
 * label for each port that has a connector. Paint draws the inherited content first, then lays
 * these labels out centred along the bottom edge, each with a line running up to the card image.
 */
package com.tridium.platHwScan.ui;

import com.tridium.platHwScan.BBaseBoard;
import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.optionCards.BOptionCard;
import com.tridium.platHwScan.optionCards.BOptionSlot;
import com.tridium.platHwScan.ports.BPort;

import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.workbench.BWbShell;

///////////////////////////////////////////////////////////////////////////////
// The BOptionCardWidget class is a specialized BCardWidget that uses
// BHardwareScanService to look up the option card in a particular option
// slot of the base board, then loads its image. In side view it also builds
// reference tags for the ports on the option card that have connectors.
///////////////////////////////////////////////////////////////////////////////

public class BOptionCardWidget
  extends BCardWidget
{


  /**
   * Slot number appended to "optionSlot" to find the board slot; the default of 0 makes started do
   * nothing until a positive number is set.
   */
  public final static Property slot = newProperty(0, 0, null);
  public final static Property formatPalette = newProperty(0, new BHardwareScanFormatPalette(), null);
  public final static Type TYPE = Sys.loadType(BOptionCardWidget.class);

  /**
   * Callout labels built in started and laid out in paintRefTags; an empty list means nothing
   * extra is painted.
   */
  protected Array refTags;

  public int getSlot() { return getInt(slot); }
  public void setSlot(int v) { setInt(slot, v, null); }

  public BHardwareScanFormatPalette getFormatPalette() { return (BHardwareScanFormatPalette)get(formatPalette); }
  public void setFormatPalette(BHardwareScanFormatPalette v) { set(formatPalette, v, null); }

  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  // BWidget
  ////////////////////////////////////////////////////////////////

  public void started()
  {
    BWbShell shell = BWbShell.getWbShell(this);
    if (shell == null) return;

    int slot = getSlot();
    if (slot <= 0) return;

    // obtain base board type
    BHardwareScanService svc = (BHardwareScanService)BOrd.make(shell.getActiveOrd(), "service:platHwScan:HardwareScanService").get();
    svc.lease(3);
    BHardwareScanFormatPalette fmt = getFormatPalette();
    BBaseBoard base = svc.getBaseBoardType();

    // lookup card in the board slot
    BOptionSlot optionSlot = (BOptionSlot)base.get("optionSlot" + slot);
    if (optionSlot == null || optionSlot.isEmpty()) return;
    BOptionCard optionCard = (BOptionCard)optionSlot.getContents();

    // lookup image
    String img = optionCard.getTopViewImage();
    // The top view image is kept unless side view is chosen; only side view builds reference tags.
    if (!getTopView())
    {
      img = optionCard.getSideViewImage();

      // build references for ports
      BPort[] ports = (BPort[])optionCard.getChildren(BPort.class);
      for (int i=0; i<ports.length; ++i)
      {
        BPort port = ports[i];
        if (!port.getHasConnector()) continue;
        // The tag number is the port's position among all ports, not among tagged ones. For
        // example, in slot 2 with ports [connector, none, connector] the tags are "2-1" and "2-3".
        BCalloutLabel r = new BCalloutLabel(slot+"-"+(i+1));
        r.setFont(fmt.getBoldFont());
        r.setForeground(fmt.getReferenceColor());
        r.setBorder(BBorder.make(fmt.getBorderWidth(), 1, fmt.getBorderColor()));
        r.setPadding(fmt.getCalloutPadding());
        // The preferred size is computed here because paintRefTags and paintTag lay tags out only
        // from preferred width and height.
        r.computePreferredSize();
        refTags.add(r);
      }
    }

    // set image
    img = TextUtil.replace(img, "{0}", TextUtil.toFriendly(getPinsPosition().getTag()));
    image = makeImage(img, base);
  }

  public void paint(Graphics g)
  {
    super.paint(g);
    paintRefTags(g);
  }

  protected void paintRefTags(Graphics g)
  {
    double w = getWidth();
    double h = getHeight();

    if (refTags.isEmpty()) return;

    BHardwareScanFormatPalette fmt = getFormatPalette();

    // compute start x
    int n = refTags.size();
    // x starts as the free width left after gaps and tag widths; it is halved below to centre the
    // row. For example, w=200, three tags 40 wide and gap 10 give 200-20-120 = 60, so the first
    // tag starts at 30.
    double x = w - (n-1)*fmt.getCalloutGap();
    for (int i=0; i<n; ++i)
    {
      BCalloutLabel r = (BCalloutLabel)refTags.get(i);
      x -= r.getPreferredWidth();
    }
    // The cast truncates before the integer halving, so 61.5 becomes 61/2 = 30; a row wider than
    // the widget is clamped to start at 0.
    x = (int)x / 2;
    if (x < 0) x = 0;

    // paint ref tags
    for (int i=0; i<n; ++i)
    {
      BCalloutLabel r = (BCalloutLabel)refTags.get(i);
      // Each tag sits one pixel above the bottom edge, at its own preferred height.
      paintTag(g, r, x, h-(int)r.getPreferredHeight() - 1);
      x += r.getPreferredWidth() + fmt.getCalloutGap();
    }
  }

  protected void paintTag(Graphics g, BCalloutLabel r, double x, double y)
  {
    double w = r.getPreferredWidth();
    double h = r.getPreferredHeight();
    BHardwareScanFormatPalette fmt = getFormatPalette();

    g.setFont(r.getFont());
    g.setBrush(r.getForeground());
    g.setPen(BPen.make(10.0));
    r.getBorder().paint(g, x, y, w, h);
    // The text starts inside the left padding, and its baseline is lifted above the bottom padding
    // and the bottom border width.
    g.drawString(r.getText(), x+r.getPadding().left, y+h-r.getPadding().bottom-r.getBorder().bottomWidth);

    g.setPen(BPen.make(r.getBorder().topWidth));
    x += w/2;
    // A vertical line runs from the tag's top edge at its horizontal centre to the image height
    // plus the callout proximity, joining the tag to the card picture. It uses the border's top
    // width as pen width.
    g.strokeLine(x, y, x, image.getHeight() + fmt.getCalloutProximity());
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private void initFields()
  {
    // The list is created at construction so paint can run before started, returning early while
    // it is empty.
    refTags = new Array();
  }

  public BOptionCardWidget()
  {
    initFields();
  }


}
