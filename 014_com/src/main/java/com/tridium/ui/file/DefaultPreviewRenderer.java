/*
 * Draws a centered three-line summary of a file: its display name in bold, then its size and
 * last-modified value in the plain text font. doPrepare runs on the base class's preparer thread,
 * builds the strings and works out each line's baseline point for the given area, and doPaint
 * later draws them at those points.
 */
package com.tridium.ui.file;

import com.tridium.ui.theme.Theme;

import javax.baja.file.BIDirectory;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.ui.BWidget;

public class DefaultPreviewRenderer
  extends PreviewRenderer
{

////////////////////////////////////////////////////////////////
// doPaint
////////////////////////////////////////////////////////////////

  public void doPaint(Graphics g)
  {
    // A directory draws nothing, so its preview area stays blank once preparation completes.
    if(file.isDirectory()) return;

    g.setBrush(BColor.black);

    g.setFont(Theme.widget().getBoldText());
    g.drawString(name, nameLoc.x, nameLoc.y);

    g.setFont(Theme.widget().getTextFont());
    g.drawString(size, sizeLoc.x, sizeLoc.y);
    g.drawString(time, timeLoc.x, timeLoc.y);
  }

////////////////////////////////////////////////////////////////
// prepare
////////////////////////////////////////////////////////////////

  public void doPrepare(double w, double h)
  {
    if(file instanceof BIDirectory) return;

    name = file.getNavDisplayName(null);
    time = String.valueOf(file.getLastModified());

    long fileSize = file.getSize();
    // Sizes under 1024 are shown in bytes and larger ones in whole kilobytes by integer division,
    // so 1536 bytes shows as "1 KB".
    if(fileSize < 1024)
      size = String.valueOf(fileSize) + " bytes";
    else
      size = String.valueOf(fileSize / 1024) + " KB";

    BFont text = Theme.widget().getTextFont();
    BFont bold = Theme.widget().getBoldText();

    double ascent = text.getAscent();
    double height = text.getHeight();
    double nameWidth = bold.width(name);
    double sizeWidth = text.width(size);
    double timeWidth = text.width(time);

    // The three lines form a block three font heights tall, centered vertically; with h = 100 and
    // height = 12 the top gap is 32, and each baseline adds the ascent to its line's top.
    double topHeight = (h - (height * 3)) / 2;

    // Each line is centered on its own measured width, and the name is measured in bold because
    // doPaint draws it bold.
    nameLoc.set((w - nameWidth) / 2,
                topHeight + ascent);

    sizeLoc.set((w - sizeWidth) / 2,
                topHeight + height + ascent);

    timeLoc.set((w - timeWidth) / 2,
                topHeight + (height * 2) + ascent);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  Point nameLoc;
  Point sizeLoc;
  Point timeLoc;
  String name;
  String size;
  String time;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    nameLoc = new Point();
    sizeLoc = new Point();
    timeLoc = new Point();
    name = "";
    size = "";
    time = "";
  }

  /**
   * The fields are filled after the base constructor returns, and doPrepare writes into these
   * points with set, so they must already exist.
   */
  public DefaultPreviewRenderer(BWidget parent) { super(parent); initFields(); }

}
