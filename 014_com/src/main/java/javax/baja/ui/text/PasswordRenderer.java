/*
 * Paints password text as a row of equal-width bullets instead of glyphs, and picks the foreground
 * brush from the editor's enabled state.
 */
package javax.baja.ui.text;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;

/**
 * PasswordRenderer paints each character of the text as a bullet.
 *
 */
public class PasswordRenderer extends TextRenderer
{

  @Override
  public BBrush getForeground(Segment seg)
  {
     // Text counts as enabled only when both the editor and its parent widget are enabled.
     boolean enabled =
        getEditor().isEnabled() && getEditor().getParentWidget().isEnabled();
     return enabled ? getOptions().getColorCoding().getForeground().toBrush() :
                      Theme.textEditor().getDisabledTextBrush();
  }

////////////////////////////////////////////////////////////////
// Render Segment
////////////////////////////////////////////////////////////////

  @Override
  double paintSegment(Graphics g, double x, char[] buf, int start, int end, int si, int length)
  {
    // bullets use the average character width of the buffer
    double w = 0;
    // The width is averaged over the whole buffer, not just this segment, so every bullet has the
    // same width wherever it falls.
    for (int i=0; i<buf.length; ++i)
      w += font.width(buf[i]);
    w /= buf.length;

    for (int i=0; i<length; ++i)
      drawBullet(g, x + (i*w));
    // Returns the total advance so the caller can place what follows.
    return w*length;
  }

  void drawBullet(Graphics g, double x)
  {
    x += 1;
    double y = (cellHeight-5)/2d;
    // A 3x5 and a 5x3 rectangle overlap into a 5x5 bullet with cut corners, centered vertically in
    // the cell.
    g.fillRect(x+1, y,   3,5);
    g.fillRect(x,   y+1, 5,3);
  }

}
