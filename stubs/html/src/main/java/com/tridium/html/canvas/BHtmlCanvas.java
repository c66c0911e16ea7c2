// Stands in for a part this project does not ship: the HTML canvas of the module "html".
package com.tridium.html.canvas;

import java.util.ArrayList;
import java.util.Map;

import com.tridium.html.util.HtmlTokenizer;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.TransferEnvelope;

/**
 * BHtmlCanvas draws HTML as plain lines of text, not as a browser
 * would: a line ends at br, p, tr, hr, li, dt, dd and the end of a
 * list; table cells are set apart by spaces; b and font size are
 * honoured; pre keeps the text's own line breaks and spaces, elsewhere
 * spaces collapse. Links are drawn underlined, and a press on one
 * hands its href to the controller.  Copy takes the text.
 */
public class BHtmlCanvas
  extends BTransferWidget
{
  public BHtmlCanvas()
  {
    this("", null);
  }

  public BHtmlCanvas(String html, HtmlController controller)
  {
    this.controller = controller;
    setCopyEnabled(true);
    new Parser().parse(html);
  }

  /** Pad the text by a margin (the default) or not. */
  public void useInsets(boolean useInsets)
  {
    inset = useInsets ? 4 : 0;
    relayout();
  }

  public void selectAll()
  {
    selected = true;
    repaint();
  }

  /** The text drawn, a line each. */
  public String getText()
  {
    StringBuffer s = new StringBuffer();
    for (int i=0; i<lines.size(); ++i)
    {
      if (i > 0) s.append('\n');
      ArrayList line = (ArrayList)lines.get(i);
      for (int j=0; j<line.size(); ++j) s.append(((Run)line.get(j)).text);
    }
    return s.toString();
  }

  public TransferEnvelope getTransferData() { return TransferEnvelope.make(getText()); }

  public boolean isFocusTraversable() { return true; }

////////////////////////////////////////////////////////////////
// Layout and paint
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    double w = 0, h = 0;
    for (int i=0; i<lines.size(); ++i)
    {
      ArrayList line = (ArrayList)lines.get(i);
      double lw = 0, lh = font(null).getHeight();
      for (int j=0; j<line.size(); ++j)
      {
        Run r = (Run)line.get(j);
        lw += font(r).width(r.text);
        lh = Math.max(lh, font(r).getHeight());
      }
      w = Math.max(w, lw);
      h += lh;
    }
    setPreferredSize(w + 2*inset, h + 2*inset);
  }

  public void paint(Graphics g)
  {
    if (selected)
    {
      g.setBrush(Theme.widget().getSelectionBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    double y = inset;
    for (int i=0; i<lines.size(); ++i)
    {
      ArrayList line = (ArrayList)lines.get(i);
      double ascent = font(null).getAscent(), lh = font(null).getHeight();
      for (int j=0; j<line.size(); ++j)
      {
        Run r = (Run)line.get(j);
        ascent = Math.max(ascent, font(r).getAscent());
        lh = Math.max(lh, font(r).getHeight());
      }
      double x = inset;
      for (int j=0; j<line.size(); ++j)
      {
        Run r = (Run)line.get(j);
        BFont f = font(r);
        double w = f.width(r.text);
        g.setFont(f);
        g.setBrush(r.href != null ? link : Theme.widget().getTextBrush());
        g.drawString(r.text, x, y + ascent);
        if (r.href != null) g.strokeLine(x, y + ascent + 1, x + w, y + ascent + 1);
        r.x = x; r.y = y; r.w = w; r.h = lh;
        x += w;
      }
      y += lh;
    }
  }

  private BFont font(Run r)
  {
    BFont base = Theme.widget().getTextFont();
    if (r == null || (!r.bold && r.size <= 3)) return base;
    double size = r.size > 3 ? base.getSize() + 3 * (r.size - 3) : base.getSize();
    return BFont.make(base.getName(), size, r.bold ? BFont.BOLD : 0);
  }

  public void mousePressed(BMouseEvent e)
  {
    requestFocus();
    selected = false;
    repaint();
    for (int i=0; i<lines.size(); ++i)
    {
      ArrayList line = (ArrayList)lines.get(i);
      for (int j=0; j<line.size(); ++j)
      {
        Run r = (Run)line.get(j);
        if (r.href != null && controller != null && e.getX() >= r.x && e.getX() < r.x + r.w
            && e.getY() >= r.y && e.getY() < r.y + r.h)
        {
          controller.hyperlink(r.href);
          return;
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// Parse
////////////////////////////////////////////////////////////////

  /**
   * Parser turns the tags and text into lines of runs.
   */
  class Parser
    extends HtmlTokenizer
  {
    public void handleStartTag(int line, String tag, Map attrs)
    {
      if (tag.equals("B") || tag.equals("STRONG")) bold++;
      else if (tag.equals("A")) href = (String)attrs.get("HREF");
      else if (tag.equals("PRE")) pre++;
      else if (tag.equals("FONT"))
      {
        sizes.add(Integer.valueOf(size));
        String s = (String)attrs.get("SIZE");
        if (s != null) try { size = Integer.parseInt(s.trim()); } catch (NumberFormatException e) {}
      }
      else if (tag.equals("TD") || tag.equals("TH")) text("  ");
      else if (BREAKS.indexOf("," + tag + ",") >= 0) newLine();
    }

    public void handleEndTag(int line, String tag)
    {
      if ((tag.equals("B") || tag.equals("STRONG")) && bold > 0) bold--;
      else if (tag.equals("A")) href = null;
      else if (tag.equals("PRE") && pre > 0) pre--;
      else if (tag.equals("FONT") && !sizes.isEmpty()) size = ((Integer)sizes.remove(sizes.size()-1)).intValue();
      else if (tag.equals("P") || tag.equals("TR") || tag.equals("DL") || tag.equals("UL") || tag.equals("TABLE")) newLine();
    }

    public void handleText(String text)
    {
      text = replaceLiterals(text);
      if (pre > 0)
      {
        String[] parts = text.split("\n", -1);
        for (int i=0; i<parts.length; ++i)
        {
          if (i > 0) newLine();
          text(parts[i].replace('\t', ' '));
        }
      }
      else
      {
        text = text.replaceAll("\\s+", " ");
        if (current().isEmpty() && text.startsWith(" ")) text = text.substring(1);
        text(text);
      }
    }

    public void handleComment(String comment) {}

    void text(String s)
    {
      if (s.length() == 0) return;
      Run r = new Run();
      r.text = s;
      r.bold = bold > 0;
      r.size = size;
      r.href = href;
      current().add(r);
    }

    void newLine()
    {
      if (!current().isEmpty() || pre > 0) lines.add(new ArrayList());
    }

    ArrayList current() { return (ArrayList)lines.get(lines.size()-1); }

    int bold, pre, size = 3;
    String href;
    ArrayList sizes = new ArrayList();
  }

  static class Run
  {
    String text;
    boolean bold;
    int size;
    String href;
    double x, y, w, h;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHtmlCanvas.class);

  static final String BREAKS = ",BR,P,TR,HR,LI,DT,DD,";
  static final BBrush link = BColor.make(0x0000cc).toBrush();

  private final HtmlController controller;
  private final ArrayList lines = new ArrayList();
  { lines.add(new ArrayList()); }
  private double inset = 4;
  private boolean selected;
}
