/*
 * Shows bubble help text in one shared, undecorated window that the static open, update and close
 * methods drive. Both open and update move the window to the requested point, split the text into
 * lines no wider than the screen, size the window to fit, and shift it back onto the screen before
 * packing. open then shows the window, while update only repaints it. paint draws a one-pixel
 * border in the foreground colour with the text lines inside it.
 */
package com.tridium.ui.awt;

import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Shared popup window that shows bubble help text
 * at a given screen location.
 */
public class BubbleHelp
  extends Window
{

  private BubbleHelp(Frame owner)
  {
    super(owner);
    initText();
    setLayout(null);
    foreground = Color.black;
    background = Color.white;
    font = new Font(Theme.widget().getTextFont().getName(), 0, 11);

  }

  /**
   * Created once, when the class loads, with its own hidden Frame as owner, so every caller shares
   * this window and only one bubble can show at a time.
   */
  private static BubbleHelp window = new BubbleHelp(new Frame());

  public static void open(int x, int y, String help)
  {
    window.setLocation(x, y);
    window.setText(help);
    window.checkLocation();
    window.pack();
    window.setVisible(true);
  }

  public static void update(int x, int y, String help)
  {
    window.setLocation(x, y);
    window.setText(help);
    window.checkLocation();
    window.pack();
    window.repaint();
  }

  public static void close()
  {
    window.setVisible(false);
  }

  private final void setText(String help)
  {
    int width = Toolkit.getDefaultToolkit().getScreenSize().width;

    FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
    // The font's line height in pixels sets both the window height per line here and the spacing
    // between baselines in paint.
    delta = fm.getHeight();

    // break lines to screen width
    ArrayList list = new ArrayList();
    StringTokenizer  st = new StringTokenizer(help, "\n");
    while(st.hasMoreTokens())
    {
      String[] lines = wrap(fm, width, st.nextToken());
      for(int i = 0; i < lines.length; i++)
      {
        list.add(lines[i]);
      }
    }
    text = (String[])list.toArray(new String[list.size()]);

    int maxLen = 0;
    for (int i=0; i<text.length; ++i)
    {
      int len = fm.stringWidth(text[i]);
      if (len > maxLen) maxLen = len;
    }
    // Width pads the widest line by 8 pixels and height adds 4 to the lines; for example, three
    // lines with a 14-pixel font height give a height of 3*14+4 = 46.
    setSize(maxLen +8,  delta * text.length + 4);
  }

   /**
   * Breaks lines as necessary.
   */
  public static String[] wrap(FontMetrics fm, int width, String s)
  {
    // A line narrower than width minus 10 is returned whole. Otherwise each pass cuts off the
    // longest prefix whose width stays within width minus 20 and carries on with the rest.
    if (fm.stringWidth(s) < width - 10) return new String[]{s};

    ArrayList list = new ArrayList();
    while(fm.stringWidth(s) > width - 10)
    {
      char[] chars = s.toCharArray();
      StringBuffer newLine = new StringBuffer();
      for(int i = 0; i < s.length(); i++)
      {
        if(fm.charsWidth(chars, 0, i) > width - 20)
        {
          list.add(newLine.toString());
          s = s.substring(i);
          break;
        }
        newLine.append(chars[i]);
      }
    }
    list.add(s);
    return (String[])list.toArray(new String[list.size()]);
  }

//Check to see if bubble fits on screen
  public void checkLocation()
  {
    int bubbleX = getLocation().x;
    int bubbleY = getLocation().y;
    int bubbleWidth = getSize().width;
    int bubbleHeight = getSize().height;

    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] dev = ge.getScreenDevices();
    Rectangle rect = null;
    // If no screen contains the location, rect is left holding the bounds of the last device in
    // the array.
    for(int i = 0 ; i < dev.length ; i++)
    {
      rect = dev[i].getDefaultConfiguration().getBounds();
      if(rect.contains(getLocation())) break;
    }

    if(rect != null)
    {
     int offsetX = (getLocation().x + bubbleWidth + 5) - (rect.x + rect.width);
      if(offsetX > 0) bubbleX = bubbleX - offsetX;
      int offsetY = (getLocation().y + bubbleHeight + 5) - (rect.y + rect.height);
      // Overflow at the bottom moves the bubble above the point by the overflow plus twice its
      // height; on a screen ending at y 1080, a 100-pixel bubble at y 1000 overflows by
      // 1000+100+5-1080 = 25 and moves to 1000-25-200 = 775.
      if(offsetY > 0) bubbleY = bubbleY - offsetY - 2 * bubbleHeight;
    }

    setLocation(bubbleX, bubbleY);
  }

  public void paint(Graphics g)
  {
    int w = getWidth();
    int h = getHeight();

    g.setColor(foreground);
    g.fillRect(0, 0, w, h);

    g.setColor(background);
    g.fillRect(1, 1, w-2, h-2);

    g.setColor(foreground);
    g.setFont(font);

    for (int i=0; i<text.length; ++i)
    {
      // Baselines sit one line height apart, with the first one line height below the top and 4
      // pixels in from the left edge.
      g.drawString(text[i], 4, (i+1)*delta);
    }
  }

  private final void initText()
  {
    text = new String[]{};
  }

  private String[] text;
  private int delta;
  private Color foreground;
  private Color background;
  private Font font;

}
