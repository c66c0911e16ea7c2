/*
 * Previews a text file as its first lines drawn in gray from the top, with the name, size and
 * last-modified value centered in the bottom three lines. doPrepare, run on the base class's
 * preparer thread, reads as many lines as fit and positions the labels, and doPaint draws both
 * from the stored fields.
 */
package com.tridium.ui.file;

import com.tridium.ui.theme.Theme;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BWidget;

public class TextPreviewRenderer
  extends PreviewRenderer
{

////////////////////////////////////////////////////////////////
// doPaint
////////////////////////////////////////////////////////////////

  public void doPaint(Graphics g)
  {
    g.setBrush(BColor.black);

    g.setFont(Theme.widget().getBoldText());
    g.drawString(name, nameLoc.x, nameLoc.y);

    g.setFont(Theme.widget().getTextFont());
    g.drawString(size, sizeLoc.x, sizeLoc.y);
    g.drawString(time, timeLoc.x, timeLoc.y);

    g.setBrush(BColor.gray);
    double x = textBounds.x;
    double y = textBounds.y;
    for(int i = 0; i < text.length; i++)
    {
      if(text[i] != null)
        g.drawString(text[i], x, y);
      // y advances even for null entries, so lines past the end of a short file leave blank space.
      y += lineHeight;
    }
  }

////////////////////////////////////////////////////////////////
// prepare
////////////////////////////////////////////////////////////////

  public void doPrepare(double imageWidth, double imageHeight)
    throws Exception
  {
    BufferedReader reader = null;
    try
    {
      long fileSize = file.getSize();
      // Sizes under 1024 are shown in bytes and larger ones in whole kilobytes by integer
      // division.
      if(fileSize < 1024)
        size = String.valueOf(fileSize) + " bytes";
      else
        size = String.valueOf(fileSize / 1024) + " KB";
      name = file.getNavDisplayName(null);
      time = String.valueOf(file.getLastModified());

      BFont text = Theme.widget().getTextFont();
      BFont bold = Theme.widget().getBoldText();

      lineHeight = text.getHeight();
      double ascent = text.getAscent();
      double descent = text.getDescent();
      double nameWidth = bold.width(name);
      double sizeWidth = text.width(size);
      double timeWidth = text.width(time);

      // The reader is closed in the finally block even when reading or layout throws.
      reader = new BufferedReader(new InputStreamReader(file.getInputStream()));
      // The line count fills the height left after three label lines, truncated; a height of 100
      // with a line height of 12 gives (100 - 36) / 12 = 5.33, so 5 lines.
      int lines = (int)((imageHeight - (lineHeight * 3)) / lineHeight);
      this.text = new String[lines];
      for(int i = 0; i < lines; i++)
      {
        // Entries read past the end of the file hold null, and doPaint skips them.
        this.text[i] = reader.readLine();
      }

      // The first baseline sits at the ascent, so the top line starts at the top edge.
      textBounds.set(0, ascent, imageWidth, lines * lineHeight);

      // Labels are placed from the bottom up: the time's baseline sits descent plus one above the
      // bottom edge, the size one line above it, and the name two lines above it.
      nameLoc.set((imageWidth - nameWidth) / 2,
                  imageHeight - (lineHeight * 2) - descent - 1);

      sizeLoc.set((imageWidth - sizeWidth) / 2,
                  imageHeight - (lineHeight) - descent - 1);

      timeLoc.set((imageWidth - timeWidth) / 2,
                  imageHeight - descent - 1);
    }
    finally
    {
      if(reader != null) reader.close();
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  String[] text;
  RectGeom textBounds;
  double lineHeight;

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
    textBounds = new RectGeom();
    nameLoc = new Point();
    sizeLoc = new Point();
    timeLoc = new Point();
    name = "";
    size = "";
    time = "";
  }

  /**
   * The text array is left null here because doPrepare allocates it, and doPaint runs only after
   * doPrepare succeeds.
   */
  public TextPreviewRenderer(BWidget parent) { super(parent); initFields(); }

}
