/*
 * Base for file previews that lay out in the background: prepare starts a thread that calls
 * doPrepare with the area size, and paint shows a centered loading message until that thread
 * succeeds, then hands over to doPaint. Subclasses override doPrepare and doPaint and read the
 * file given to setFile. The parent widget is asked to repaint once preparation finishes.
 */
package com.tridium.ui.file;

import com.tridium.ui.theme.Theme;

import javax.baja.file.BIFile;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.util.UiLexicon;

public class PreviewRenderer
{

  public BIFile getFile() { return file; }

  public void setFile(BIFile file)
  {
    this.file = file;
  }

////////////////////////////////////////////////////////////////
// paint
////////////////////////////////////////////////////////////////

  public final void paint(Graphics g)
  {
    // prepare must have been called before paint, because the preparer field starts out null.
    if(preparer.prepared)
    {
      doPaint(g);
    }
    else
    {
      String loadingText = UiLexicon.bajaui().getText("fileChooser.loading");
      BFont text = Theme.widget().getTextFont();
      // The loading message is centered in the most recently requested area; y is the top of the
      // line, and adding the ascent gives the baseline.
      double x = (preparer.w - text.width(loadingText)) / 2;
      double y = (preparer.h - text.getHeight()) / 2;

      g.setFont(text);
      g.setBrush(BColor.black);
      g.drawString(loadingText, x, y + text.getAscent());
    }
  }

  public void doPaint(Graphics g) {}

////////////////////////////////////////////////////////////////
// prepare
////////////////////////////////////////////////////////////////

  public final void prepare(double w, double h)
  {
    // The new preparer is assigned before it starts, so it finds itself current when it checks;
    // paint switches back to the loading text at once because the new flag starts false.
    preparer = new Preparer(w, h);
    preparer.start();
  }

  public void doPrepare(double w, double h)
    throws Exception
  {
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  volatile Preparer preparer;
  BWidget parent;
  BIFile file;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public PreviewRenderer(BWidget parent) { this.parent = parent; }

////////////////////////////////////////////////////////////////
// preparer
////////////////////////////////////////////////////////////////

  class Preparer
    extends Thread
  {

    public void run()
    {
      try
      {
        // prepared is set only when doPrepare succeeds. After a failure the stack trace is printed
        // and the loading text stays up.
        // Preparers run one at a time, and one that has been replaced skips its work.
        synchronized (renderer)
        {
          if (renderer.preparer != this) return;
          renderer.doPrepare(w, h);
        }
        // The flag is set after the lock is released, and the repaint request makes the next paint
        // use doPaint.
        prepared = true;
        renderer.parent.repaint();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    /**
     * The outer renderer serves as the lock shared by all preparers of one renderer.
     */
    final PreviewRenderer renderer = PreviewRenderer.this;

    public Preparer(double w, double h)
    {
      this.w = w;
      this.h = h;
      prepared = false;
    }

    /**
     * Volatile so the painting thread sees the update made on this thread.
     */
    volatile boolean prepared;
    double w;
    double h;

  }

}
