/*
 * Turns a list of text runs into one HTML canvas. Each run's mask and ord decide which tags wrap
 * it, and all runs are joined inside a single preformatted block. That block uses the font named
 * by the help lexicon key bajadoc.font. Links in the result are handled by an HtmlController that
 * resolves them against baseOrd.
 */
package com.tridium.help.bajadoc.ui;

import com.tridium.html.canvas.BHtmlCanvas;
import com.tridium.html.canvas.HtmlController;

import java.util.ArrayList;

import javax.baja.gx.BFont;
import javax.baja.naming.BOrd;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * A Segment is a run of text, optionally bold, large or
 * linked to an ord. A list of Segments is rendered as
 * preformatted HTML into a BHtmlCanvas.
 */
class Segment
{
  /**
   * Mask bits combine: a mask of 3 (BOLD|LARGE) gives bold large text, and 0 gives plain text.
   */
  static final int BOLD = 1;
  static final int LARGE = 2;

  ////////////////////////////////////////////////////////
// Construction
  ////////////////////////////////////////////////////////

  Segment(String text, int mask, BOrd ord)
  {
    this.text = text;
    this.mask = mask;
    this.ord  = ord;
  }

  Segment(String text, int mask)
  {
    this(text, mask, null);
  }

  ////////////////////////////////////////////////////////
// Canvas
  ////////////////////////////////////////////////////////

  static BHtmlCanvas makeCanvas(ArrayList segments, BWbShell shell, BOrd baseOrd)
  {
    return makeCanvas((Segment[])segments.toArray(new Segment[segments.size()]), shell, baseOrd);
  }

  static BHtmlCanvas makeCanvas(Segment[] segments, BWbShell shell, BOrd baseOrd)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("<PRE>");
    buf.append("<FONT NAME=\"").append(font.getName()).append("\">");
    for(int i=0; i<segments.length; ++i)
    {
      Segment s = segments[i];

      // Tags open as link, size, bold and close in reverse order, so the nesting stays well
      // formed; a linked bold run becomes <A HREF=...><B>text</B></A>.
      if (s.ord != null)
        buf.append("<A HREF=\"").append(s.ord).append("\">");

      if (s.isLarge())
        buf.append("<FONT SIZE=5>");

      if (s.isBold())
        buf.append("<B>");

      buf.append(s.text);

      if (s.isBold())
        buf.append("</B>");

      if (s.isLarge())
        buf.append("</FONT>");

      if (s.ord != null)
        buf.append("</A>");
    }
    buf.append("</FONT>");
    buf.append("</PRE>");
    BHtmlCanvas canvas = new BHtmlCanvas(buf.toString(), new HtmlController(shell, baseOrd));
    canvas.useInsets(false);
    return canvas;
  }

  ////////////////////////////////////////////////////////
// Mask
  ////////////////////////////////////////////////////////

  private boolean isBold()  { return (mask & BOLD) != 0; }
  private boolean isLarge() { return (mask & LARGE) != 0; }

  ////////////////////////////////////////////////////////
// Attributes
  ////////////////////////////////////////////////////////

  private final String text;
  private final int mask;
  private final BOrd ord;

  /**
   * Loaded once for the class, so the font applies to every canvas made afterwards.
   */
  private static Lexicon lex = Lexicon.make("help");
  private static BFont font = BFont.make(lex.getText("bajadoc.font"));
}
