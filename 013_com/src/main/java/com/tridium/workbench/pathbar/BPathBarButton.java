/*
 * Draws one path bar entry as an icon and a label, and can act as a split button: a click on the
 * main area invokes the command, while a click on the right strip opens the menu supplied by a
 * MenuController. Mouse events set the over and down flags, and paint uses them to draw a raised
 * or sunken border that appears only while hovered. computePreferredSize and doLayout size the
 * content and center it, with room reserved for the drop-down arrow. The text given at
 * construction is kept separately: reset() restores it, and it is the text shown as hover help.
 * When the menu closes, the pressed and hover state is cleared.
 */
package com.tridium.workbench.pathbar;

import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.shell.BNiagaraWbShell;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.Insets;
import javax.baja.gx.Point;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.event.BMouseEvent;

/**
 * The PathBarButton is the base class for buttons in the path bar.
 * It paints an icon and text that can be decorated with an optional
 * pin arrow.  It provides clients with a command as well as a menu.
 *
 */
public class BPathBarButton
  extends BWidget
  implements BMenu.MenuCloseListener
{
//////////////////////////////////////////////////////////////////////////
// BValue
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BPathBarButton() {}

  /**
   * reset holds the constructor text so that reset() and the bubble help still use it after
   * setText changes the visible label.
   */
  public BPathBarButton(BNiagaraWbShell shell, BImage icon, String text) {
    this.shell = shell;
    this.icon = icon;
    this.text = text;
    this.reset = text;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public void setIcon(BImage icon) { this.icon = icon; }

  public void setText(String text) { this.text = text; }

  public void setCommand(Command command) { this.command = command; }

  public void setPinArrow(boolean on) { this.pinArrow = on; }

  public void setMenuController(MenuController menu) { this.menu = menu; }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  public void reset() { text = reset; }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    // Example with left and right insets of 4 each, a 16 px icon and 40 px text: 8 + 16 + 40 + 13
    // (pad + arrow) + 3 (pad between icon and text) = 80. Arrow room is added whenever there is
    // text, even if no menu is set.
    double width  = insets.left + insets.right;
    double height = 0.0;
    if (icon!=null)
    {
      width  += icon.getWidth();
      height += icon.getHeight();
    }
    if (text!=null)
    {
      BFont f = Theme.pathBar().getTextFont(this);
      width  += f.width(text)+(pad+arrow);
      height  = Math.max(height, f.getHeight());
    }
    if (icon!=null && text!=null)
      width += pad;
    height += (insets.top+insets.bottom);
    setPreferredSize(width, height);
  }

  public void doLayout(BWidget[] kids)
  {
    // x starts as the free content width and has each content size subtracted, so x/2 is the left
    // margin that centers the content.
    double width  = getWidth()  - (insets.left + insets.right);
    double height = getHeight() - (insets.top  + insets.bottom);

    BFont f = Theme.widget().getTextFont(this);

    double x         = width;
    if (icon!=null) x -= icon.getWidth();
    if (text!=null) x -= f.width(text);
    // Arrow room is subtracted only when a menu exists. Example: width 100, icon 16, text 40, with
    // menu: x = 100-16-40-13-3 = 28, so the icon is at 14 and the text at 14+16+3 = 33.
    if (menu!=null) x -= (pad+arrow);
    if (icon!=null && text!=null) x -= pad;

    if (icon!=null)
    {
      iconPt.x = x/2;
      iconPt.y = (height-icon.getHeight())/2;
    }
    if (text!=null)
    {
      textPt.x = (icon==null) ? x/2 : iconPt.x+icon.getWidth()+pad;
      textPt.y = (height-f.getHeight())/2;
      // Adds the ascent so textPt.y is the baseline of vertically centered text, as drawString
      // expects.
      textPt.y += f.getAscent();
    }
  }

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    BBrush background   = Theme.pathBar().getControlBackground(this);
    BBrush foreground   = Theme.pathBar().getControlForeground(this);
    BBrush highlight    = Theme.pathBar().getControlHighlight(this);
    BBrush shadow       = Theme.pathBar().getControlShadow(this);
    // One is subtracted so that strokes along the right and bottom edges fall inside the widget's
    // bounds.
    double width        = getWidth()  - 1;
    double height       = getHeight() - 1;
    double paintOffsetX = insets.left;
    double paintOffsetY = insets.top;

    // paint Background
    if (over)
    {
      // Background, split line and border are drawn only while the pointer is over the button;
      // otherwise only the content is painted.
      g.setBrush(background);
      g.fillRect(0, 0, width, height);

// paint arrow split
      if (command!=null && menu!=null)
      {
        // The split sits sw px from the right edge: 3 + 10 + 4 - 3 = 14, or 15 when pressed so it
        // moves with the shifted content; the background-colored line beside it is drawn only when
        // not pressed.
        double sw = pad + arrow + insets.right - 3.0;
        if (down) sw -= 1.0;
        g.setBrush(shadow);
        g.strokeLine(width-sw, 0, width-sw, height);
        if (!down)
        {
          g.setBrush(background);
          g.strokeLine(width-sw+1, 0, width-sw+1, height);
        }
      }

      // paint Border
      g.setBrush(down ? shadow : highlight);
      g.strokeLine(0,0,width,0);      // top
      g.strokeLine(0,0,0,height);     // left
      g.setBrush(shadow);
      g.strokeLine(0,height,width,height); // bottom
      g.strokeLine(width,0,width,height);  // right

      // A pressed button shifts its content down and right by one pixel so it looks sunken.
      if (down)
      {
        paintOffsetX += 1;
        paintOffsetY += 1;
      }
    }

    // paint Content
    g.translate(paintOffsetX,paintOffsetY);
    // The icon and text points come from doLayout and are relative to the insets, so the content
    // is drawn after the translate; the translate is undone at the end so later painting is not
    // shifted.
    if (icon!=null)
      g.drawImage(icon, iconPt.x, iconPt.y);
    if (text!=null)
    {
      g.setBrush(Theme.pathBar().getTextBrush(this));
      g.setFont(Theme.pathBar().getTextFont(this));
      g.drawString(text, textPt.x, textPt.y);
      // The drop-down arrow shows while hovered, or at all times when pinned.
      if (menu!=null && (over || pinArrow)) // paint arrow
      {
        // size is arrow-7 = 3, so the loop draws three rows that widen upward from a single point
        // at y, forming a downward-pointing triangle.
        int size = arrow-7;
        int x = (int)width - (int)insets.right - size - 4;
        int y = size+(int)(height-insets.bottom-size)/2-1;
        for (int i=0; i<size; i++)
          g.strokeLine(x-i, y-i, x+i, y-i);
      }
    }
    g.translate(-paintOffsetX,-paintOffsetY);
  }

  public String getStyleSelector() { return "path-bar"; }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent event)
  {
    // The press opens the menu instead of arming the command when there is no command, or when x
    // lies within getWidth() - (3+10+4-2) = getWidth() - 15, the right strip.
    doCommand = true;
    down = true;
    repaint();
    if (menu!=null && (command==null || event.getX() > getWidth()-(pad+arrow+insets.right-2.0)))
    {
      doCommand = false;
      // The menu is kept in last so that release and exit events are ignored while it stays open.
      last = menu.getMenu();
      if (last!=null)
        last.open(this, 0f, getHeight() + 1.0);
    }
  }

  public void mouseReleased(BMouseEvent event)
  {
    // While the menu is open the release is ignored and the pressed look remains until menuClosed
    // clears it.
    if (last!=null && last.isOpen()) return;
    down = false;
    repaint();
    // The command fires only if the pointer is still over the button and the press did not open
    // the menu.
    if (over && command!=null && doCommand)
    {
      // Ctrl-click opens the target in a new tab; a plain click replaces the current view.
      if (command instanceof PathBarHyperlinkCommand)
      {
        BHyperlinkMode mode = event.isControlDown() ? BHyperlinkMode.newTab : BHyperlinkMode.replace;
        ((PathBarHyperlinkCommand) command).setMode(mode);
      }
      command.invoke();
    }

  }

  public void mouseEntered(BMouseEvent event)
  {
    over = true;
    repaint();
  }

  public void mouseExited(BMouseEvent event)
  {
    // Bubble help is always closed, but hover stays set while the menu is open so the button keeps
    // its raised look.
    UiEnv.get().closeBubbleHelp();
    if (last!=null && last.isOpen()) return;
    over = false;
    repaint();
  }

  public void mouseHover(BMouseEvent event)
  {
    Point pt = new Point(event.getX(), event.getY());
    // Help is placed 16 px below the pointer, and never higher than one pixel below the button.
    pt.y = Math.max(getHeight() + 1.0, pt.y + 16);
    UiEnv.get().openBubbleHelp(this, pt.x, pt.y, reset);
  }

  /**
   * Clears both flags, whatever the pointer position, so the button returns to its flat look once
   * its menu closes.
   */
  public void menuClosed(BMenu menu)
  {
    down = false;
    over = false;
    repaint();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPathBarButton.class);

  private static final BBrush shadow = BColor.make(0x333333).toBrush();
  /**
   * These insets are shared by sizing, layout, painting and the menu hit test in mousePressed.
   */
  private static final Insets insets = new Insets(3, 4, 3, 4);
  private static final int pad = 3;
  /**
   * Width reserved for the drop-down arrow; the painted triangle is arrow-7 pixels tall.
   */
  private static final int arrow = 10;

  private BNiagaraWbShell shell;  // shell
  private BImage icon;            // icon
  private String text;            // text
  private String reset;

  private Command command;        // command
  private MenuController menu;    // menu
  private BMenu last;             // last menu
  private boolean pinArrow = false;
  /**
   * Cleared by a press that opens the menu, so the following release does not also invoke the
   * command.
   */
  private boolean doCommand = true;

  private Point iconPt = new Point();
  private Point textPt = new Point();

  private boolean over = false;
  private boolean down = false;

////////////////////////////////////////////////////////////////
// MenuController
////////////////////////////////////////////////////////////////

  public interface MenuController
  {
    /**
     * Called on every press that falls in the menu area; a null return means no menu opens.
     */
    public BMenu getMenu();
  }

}
