/*
 * Fixed-size square tile in a BPictureGrid that draws one file's thumbnail above its name. The
 * thumbnail loads lazily: paint keeps calling dibs until it is loaded, and animate keeps
 * repainting until one paint has happened after loading. refresh unloads the thumbnail and
 * restarts that cycle. Mouse events go to the owning grid, while the selection flag and the file's
 * pending-move state decide colours and whether a disabled image is drawn.
 */
package com.tridium.raster.viewer;

import com.tridium.ui.theme.Theme;

import javax.baja.file.BIFile;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;

/**
 * BPicture is a picture in a BPictureGrid widget
 *
 */
public class BPicture
  extends BWidget
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BPicture(BPictureGrid grid, BIFile file)
  {
    this.grid = grid;
    this.file  = file;
    this.name    = file.getFileName();
    // Only the thumbnail handle is created here; loading is requested from paint.
    this.thumb   = Thumb.make(file);
  }

////////////////////////////////////////////////////////////////
// BWidget
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    setPreferredSize(size, size);
  }

  public void animate()
  {
    // Repaints while the thumbnail is still loading, and once more until a paint has drawn the
    // loaded image. After that, animate stops repainting.
    if (!this.thumb.isLoaded())
      this.repaint();
    else if (!this.paintSinceLoaded)
      this.repaint();
  }

  void refresh()
  {
    // Clearing paintSinceLoaded makes animate repaint again until the reloaded thumbnail has been
    // drawn.
    this.thumb.unload();
    this.paintSinceLoaded = false;
  }

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    // A file pending a move is drawn with grey text and a disabled image.
    boolean cut = this.file.isPendingMove();

    // select brushes
    BBrush fg, bg, border;
    if (selected)
    {
      fg     = selectFg;
      bg     = selectBg;
      border = selectBg;
    }
    else
    {
      fg     = cut ? cutFg : normalFg;
      bg     = null;
      border = Theme.widget().getControlAuxiliary();
    }

    // request the thumbnail until it is loaded
    if (!this.thumb.isLoaded())
    {
      // dibs is called on every paint until the thumbnail reports that it is loaded; no image is
      // drawn in the meantime.
      this.thumb.dibs();
    }
    else
    {
      this.paintSinceLoaded = true;

      // paint thumb
      BImage img = this.thumb.getImage();
      // The thumbnail is centred in the image area, offset by 2. With a font height of 14, imageh
      // is 80 and imagew is 96, so a 60x40 thumbnail is drawn at x = 2 + 18 = 20 and y = 2 + 20 =
      // 22.
      double x = 2 + (imagew - img.getWidth()) / 2;
      double y = 2 + (imageh - img.getHeight()) / 2;
      if (cut)
        g.drawImage(img.getDisabledImage(), x, y);
      else
        g.drawImage(img, x, y);
    }

    // selection glow
    if (selected)
    {
      g.setBrush(selAlpha);
      // The selection glow covers the whole image area on top of the thumbnail.
      g.fillRect(2, 2, imagew, imageh+1);
    }

    // border
    g.setBrush(border);
    g.strokeRect(1, 1, size-3, imageh+2);

    if (selected)
    {
      g.setBrush(selectBg);
      // A selected tile gets a second, outer rectangle in the selection colour around the inner
      // border.
      g.strokeRect(0, 0, size-1, imageh+4);
    }

    // name label
    double linex = size;
    // The name is centred across the tile width. A name wider than the tile starts at 0 and runs
    // past the right edge.
    double namex = (linex - font.width(name)) / 2;
    if (namex < 0)
      namex = 0;

    // The name gets a background only when the tile is selected, because bg is null otherwise.
    if (bg != null)
    {
      g.setBrush(bg);
      g.fillRect(namex-2, imageh+4, font.width(name)+4, linex-imageh-3);
    }

    g.setBrush(fg);
    g.setFont(font);
    g.drawString(name, namex, namey);
  }

////////////////////////////////////////////////////////////////
// Mouse
////////////////////////////////////////////////////////////////

  public void mouseEntered(BMouseEvent event)
  {
    // Events are forwarded to the grid together with this tile and ignored when the tile has no
    // grid.
    if (this.grid != null) this.grid.mouseEntered(this, event);
  }

  public void mouseExited(BMouseEvent event)
  {
    if (this.grid != null) this.grid.mouseExited(this, event);
  }

  public void mousePressed(BMouseEvent event)
  {
    if (this.grid != null) this.grid.mousePressed(this, event);
  }

  public void mouseReleased(BMouseEvent event)
  {
    if (this.grid != null) this.grid.mouseReleased(this, event);
  }

////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

  public String toStatusString()
  {
    String s = this.name;
    if (this.thumb.isLoaded())
    {
      // Once loaded, the status shows the image's original size rather than the thumbnail's size.
      s += " [" + (int)this.thumb.getOrigWidth() + "," + (int)this.thumb.getOrigHeight() + "]";
    }
    return s;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BPictureGrid grid;
  int index;
  BIFile file;
  String name;
  Thumb thumb;
  boolean paintSinceLoaded;
  boolean selected;

  /**
   * Tiles are square with this side length, and the image and name areas are derived from it.
   */
  static final int size = 100;
  static final BFont font = Theme.widget().getTextFont();
  static final BBrush normalFg = BColor.black.toBrush();
  static final BBrush cutFg    = BColor.make(100, 100, 100).toBrush();
  static final BBrush selectFg = Theme.widget().getSelectionForeground();
  static final BBrush selectBg = Theme.widget().getSelectionBackground();
  static final BBrush selAlpha = BColor.make("#33666699").toBrush();
  /**
   * The name's baseline sits the font descent above the tile's bottom edge.
   */
  static final double namey = size - font.getDescent();
  static final double imagew = size - 4;
  /**
   * The image area leaves room for one line of text plus 6 pixels of spacing.
   */
  static final double imageh = size - font.getHeight() - 6;

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPicture.class);

}
