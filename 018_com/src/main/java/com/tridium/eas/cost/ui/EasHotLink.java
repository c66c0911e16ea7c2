/*
 * Draws one line of text, cut to displayLength characters and centered, and opens it as a mailto
 * or http link through the applet when pressed. paintComponent records where the text was drawn in
 * textBounds, and the mouse handlers test against that rectangle, so the link reacts only over the
 * painted text and only after a first paint. Hovering over the text switches to the active color
 * and a hand cursor; moving off it or leaving the component restores the inactive color and the
 * default cursor.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.ui.BEasApplet;
import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.UIManager;

/*
 * This class represents a hotlink to a web host or an email address
 */
public class EasHotLink extends JComponent implements MouseListener, MouseMotionListener {
  private String      text;
  private BEasApplet applet;
  private boolean     emailText;
  /**
   * Tracks whether the hover look is applied, so setActive can skip repeated updates.
   */
  private boolean     isActive = false;
  private Color       activeColor;  
  private Color       inactiveColor; 
  /**
   * The most characters shown and measured; longer text is cut off at this length.
   */
  private int         displayLength;
  /**
   * Time in milliseconds of the last left press inside the text; it is reset to 0 after a right
   * press or a double click, so the next press starts fresh.
   */
  private long        lastClick = 0L;
  /**
   * Rewritten on every paint and empty until the first one.
   */
  private Rectangle   textBounds = new Rectangle(0, 0, 0, 0);
  /**
   * Cached metrics; setFont clears them so they are measured again for the new font.
   */
  private FontMetrics fm;
       
  /**
   * With null colors, hovering calls setForeground(null), which in Swing makes the component use
   * its parent's foreground.
   */
  public EasHotLink(String _text, BEasApplet _applet, boolean _emailText, int _displayLength) {
    this(_text, _applet, _emailText, _displayLength, null, null);
  }

  public EasHotLink(String _text, BEasApplet _applet, boolean _emailText, int _displayLength, Color _color) {
    this(_text, _applet, _emailText, _displayLength, _color, _color);
  } 

  public EasHotLink(String _text, BEasApplet _applet, boolean _emailText, int _displayLength, Color _activeColor, Color _inactiveColor) {
    super();
    text = _text;
    applet = _applet;
    emailText = _emailText;
    displayLength = _displayLength;
    activeColor = _activeColor;
    inactiveColor = _inactiveColor;
    if (_inactiveColor != null) setForeground(_inactiveColor);
 
    addMouseListener(this);
    addMouseMotionListener(this);

    // use the theme's text font with the label font's style and size
    Font f = UIManager.getFont("Label.font");
    setFont(new Font(Theme.widget().getTextFont().getName(), f.getStyle(), f.getSize()));
  }

  public Dimension getPreferredSize() {
    if (fm == null)
      fm = Toolkit.getDefaultToolkit().getFontMetrics(getFont());      
    String str = text;
    if (text.length() > displayLength) str = text.substring(0, displayLength);
    int w = fm.stringWidth(str);
    int h = fm.getHeight();
    int spaceW = fm.stringWidth(" ");
    return new Dimension(w + 2 * spaceW, h + fm.getLeading());
  }  
  
  public void setFont(Font f) {
    fm = null;
    super.setFont(f);
  }
  
  public String getText() {
    return text;
  }

  public void setText(String _text) {
    text = _text;
    repaint();
  }

  public void setActiveColor(Color color) {
    activeColor = color;
    repaint();
  }

  public void setInactiveColor(Color color) {
    inactiveColor = color;
    repaint();
  }
  
  /**
   * Centers the cut text in the current size and saves its box; inText reads this box, so mouse
   * handling follows the position of the last paint.
   */
  public void paintComponent(Graphics g) {
    Dimension d = getSize();
    if (fm == null)
      fm = g.getFontMetrics(g.getFont());
    String str = text;
    if (text.length() > displayLength) str = text.substring(0, displayLength);
    int w = fm.stringWidth(str);
    int x = (d.width - w)/2;
    int y = (d.height - fm.getHeight())/2 + fm.getAscent();
    g.drawString(str, x, y);
    textBounds.x = x;
    textBounds.y = y - fm.getAscent();
    textBounds.width = w;
    textBounds.height = fm.getHeight();
  }

  /**
   * The strict comparisons leave points on the box's edges outside the text.
   */
  private boolean inText(int x, int y) {
    return (x > textBounds.x && x < textBounds.x + textBounds.width && y > textBounds.y && y < textBounds.y + textBounds.height);
  }

  private void setActive(boolean b) {
    if (b == isActive) return;
    isActive = b;
    if (isActive) {
      setForeground(activeColor);
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
    else {
      setForeground(inactiveColor);
      setCursor(Cursor.getDefaultCursor());
    }
    repaint();
  }

  protected void leftPressed(MouseEvent evt) {
    String str = getText();
    if (emailText) {
      try {
        applet.showDocument(new URL("mailto:" + str), "_blank");
      }
      catch (MalformedURLException e) {
        System.out.println("Bad email address: " + str);
        e.printStackTrace();
      }
    }
    else {
      try {
        applet.showDocument(new URL("http", str, ""), "_blank");
      }
      catch (MalformedURLException e) {
        System.out.println("Bad URL: " + str);
        e.printStackTrace();
      }
    }
  }
  
  protected void leftReleased(MouseEvent evt) {
  }

  /**
   * Right presses and double clicks both reuse leftPressed.
   */
  protected void rightPressed(MouseEvent evt) {
    leftPressed(evt);
  }

  protected void rightReleased(MouseEvent evt) {
  }
  
  protected void doubleClick(MouseEvent evt) {
    leftPressed(evt);
  }
  
  /**
   * For example, left presses at 1000 ms and 1200 ms are 200 ms apart, under 250, so the second
   * press goes to doubleClick and lastClick resets to 0; the first press had already opened the
   * link, so each press inside the text opens it once either way.
   */
  public void mousePressed(MouseEvent evt) {
    if (inText(evt.getX(), evt.getY())) {
      if ((evt.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
        lastClick = 0L;
        rightPressed(evt);
        return;
      }

      long currClick = System.currentTimeMillis();
      if (currClick - lastClick < 250) {
        lastClick = 0L;
        doubleClick(evt);
        return;
      }
      lastClick = currClick;

      leftPressed(evt);
    }
  }

  /**
   * Releases are dispatched wherever the pointer is, to the empty protected hooks, which
   * subclasses can override.
   */
  public void mouseReleased(MouseEvent evt) {
    if ((evt.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
      rightReleased(evt);
    else
      leftReleased(evt);
  }
  
  public void mouseMoved(MouseEvent evt) {
    if (inText(evt.getX(), evt.getY()))
      setActive(true);
    else
      setActive(false);
  }

  /**
   * Required by the listener interfaces; it has nothing to do.
   */
  public void mouseEntered(MouseEvent evt) {
  }

  /**
   * Clears the hover look here, because mouseMoved stops firing once the pointer leaves the
   * component.
   */
  public void mouseExited(MouseEvent evt) {
    setActive(false);
  }

  public void mouseClicked(MouseEvent evt) {
  }

  public void mouseDragged(MouseEvent evt) {
  }
}
