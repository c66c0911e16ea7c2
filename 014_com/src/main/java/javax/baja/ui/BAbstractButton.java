package javax.baja.ui;

import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.AbstractButtonTheme;
import com.tridium.ui.theme.LabelTheme;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.IInsets;
import javax.baja.gx.IPoint;
import javax.baja.gx.Point;
import javax.baja.sys.Action;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;

/**
 * The BAbstractButton class is the base for labels which
 * use the pushbutton visual and may be bound to a command
 * and an optional menu.
 */
public abstract class BAbstractButton
  extends BLabel
  implements BMenu.MenuCloseListener
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * True if the component should receive keyboard focus when tabbing to it.
   */
  public static final Property focusTraversable = newProperty(0, true, null);

  /**
   * Button style of the button.
   */
  public static final Property buttonStyle = newProperty(0, BButtonStyle.normal, null);

  /**
   * Return the focus traversable property.
   * @see #focusTraversable
   */
  public boolean getFocusTraversable() { return getBoolean(focusTraversable); }

  /**
   * Set the focus traversable property.
   * @see #focusTraversable
   */
  public void setFocusTraversable(boolean v) { setBoolean(focusTraversable, v, null); }

  /**
   * Return the button style property.
   * @see #buttonStyle
   */
  public BButtonStyle getButtonStyle() { return (BButtonStyle)get(buttonStyle); }

  /**
   * Set the button style property.
   * @see #buttonStyle
   */
  public void setButtonStyle(BButtonStyle v) { set(buttonStyle, v, null); }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /**
   * Invoke the actionPerformed method.
   */
  public static final Action invokeAction = newAction(0, null);

  /**
   * Invoke the invokeAction action.
   * @see #invokeAction
   */
  public void invokeAction() { invoke(invokeAction, null, null); }

////////////////////////////////////////////////////////////////
// Topics
////////////////////////////////////////////////////////////////

  /**
   * Fired when button is clicked.
   */
  public static final Topic actionPerformed = newTopic(0, null);

  /**
   * Fire an event for the actionPerformed topic.
   * @see #actionPerformed
   */
  public void fireActionPerformed(BWidgetEvent event) { fire(actionPerformed, event, null); }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Factory method to create the correct button instance for the command.
   */
  public static BAbstractButton make(Command command, boolean useLabel, boolean useIcon)
  {
    // A ToggleCommand gets a toggle button and any other command gets a plain button. The caller
    // does not need to know the subtype.
    if (command instanceof ToggleCommand)
      return new BToggleButton((ToggleCommand)command, useLabel, useIcon);
    else
      return new BButton(command, useLabel, useIcon);
  }

  /**
   * Factory method to create the correct button instance for the command.
   */
  public static BAbstractButton make(Command command)
  {
    return make(command, true, true);
  }

////////////////////////////////////////////////////////////////
// Mouse State
////////////////////////////////////////////////////////////////

  /**
   * Return true if the mouse is over the widget.
   */
  public boolean isMouseOver() { return mouseOver; }

  /**
   * Return true if the mouse is pressed on this widget.
   */
  public boolean isPressed() { return pressed; }

  /**
   * Return true if the menu part was pressed and the menu has not been closed yet.
   */
  public boolean isMenuPressed() { return menuPressed; }

////////////////////////////////////////////////////////////////
// Theme
////////////////////////////////////////////////////////////////

  LabelTheme theme() { return buttonTheme(); }

  /**
   * Subclasses supply the theme, which decides label offset, menu width, padding and background
   * painting.
   */
  abstract AbstractButtonTheme buttonTheme();

  /**
   * Return the label's offset from the labels preferred position.
   */
  public IPoint getLabelOffset()
  {
    // Hyperlink style has no pushbutton visual, so the label is not shifted and no menu area is
    // reserved.
    if (getButtonStyle() == BButtonStyle.hyperlink)
      return new Point(0, 0);

    return buttonTheme().getLabelOffset(this);
  }

  /**
   * Return the width of the menu.
   */
  public double getMenuWidth()
  {
    if (getButtonStyle() == BButtonStyle.hyperlink)
      return 0;

    return buttonTheme().getMenuWidth();
  }

  private boolean mouseOver;
  private boolean pressed = false;
  private boolean menuPressed = false;

////////////////////////////////////////////////////////////////
// Menu
////////////////////////////////////////////////////////////////

  /**
   * Get the menu controller.
   */
  public MenuController getMenuController() { return menuController; }

  /**
   * Set the menu controller.
   */
  public void setMenuController(MenuController c)
  {
    // A controller adds or removes the menu area, which changes the preferred size, so layout is
    // redone.
    this.menuController = c;
    relayout();
  }

  /**
   * Supplies the drop-down menu for a button. The button reserves the menu area only while a
   * controller is set.
   */
  public static interface MenuController
  {
    /**
     * Get the menu to open.  Return null if a menu should not be opened.
     */
    public BMenu getMenu(BAbstractButton owner);

    /**
     * Return if the menu is distinct from then the command and
     * should be clicked on independently.
     */
    public boolean isMenuDistinct();
  }

  MenuController menuController;

  /**
   * Open the menu as determined by the menu controller.
   */
  public void openMenu()
  {
    if (menuController != null)
    {
      BMenu menu = menuController.getMenu(this);
      if (menu != null)
        openMenu(menu);
    }
  }

  /**
   * Open the menu just below this button.
   */
  public void openMenu(BMenu menu)
  {
    // The menu opens at the button's left edge, just below its bottom edge (y = height).
    menu.open(this, 0, getHeight());
  }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  /**
   * Return the command for this button or null if no command.
   */
  public Command getCommand()
  {
    return command;
  }

  /**
   * Set the command, optionally using the default label and/or icon.
   */
  public void setCommand(Command command, boolean useLabel, boolean useIcon)
  {
    // The button detaches from the previous command before anything else. A null argument stops
    // right after that, leaving text and image unchanged.
    if (this.command != null)
      this.command.unregister(this);

    if (command == null) return;

    if (useLabel && command.getLabel() != null)
      setText(command.getLabel());

    if (useIcon && command.getIcon() != null)
      setImage(command.getIcon());

    // A key base sets the style id, with dots turned into dashes (for example "a.b" becomes
    // "a-b"). The theme icon for that id then replaces any icon set just above.
    if (command.getKeyBase() != null)
    {
      setStyleId(command.getKeyBase().replace('.', '-'));
      setImage(Theme.button().getIcon(this));
    }

    this.command = command;
    command.register(this);
  }

  Command command;

////////////////////////////////////////////////////////////////
// Menu/Action Processing
////////////////////////////////////////////////////////////////

  public void menuClosed(BMenu menu)
  {
    // Called when the menu opened from mousePressed closes. Clearing the flag lets later clicks
    // invoke the action again.
    menuPressed = false;
    repaint();
  }

  public final void doInvokeAction()
  {
    doInvokeAction(null);
  }

  /**
   * This is called whenever the button is triggered.
   */
  public void doInvokeAction(CommandEvent event)
  {
    // Subclasses may override this to add behavior before or after the event is fired.
    fireActionPerformed(new BWidgetEvent(2, this));
    repaint();
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  /**
   * Compute preferred size.
   */
  public void computePreferredSize()
  {
    // The menu width is added on top of the label's size. For example, a label 60 wide with a
    // 12-wide menu area gives 72.
    super.computePreferredSize();
    double prefW = getPreferredWidth();
    double prefH = getPreferredHeight();
    if (menuController != null) prefW += getMenuWidth();
    setPreferredSize(prefW, prefH);
  }

  /**
   * Compute layout.
   */
  public void doLayout(BWidget[] kids)
  {
    // The label is aligned in the width left over after the menu area and the horizontal padding
    // are taken out. The offsets are then shifted by the left and top insets.
    forceLayout = false;
    double w = getWidth(), h = getHeight();
    if (menuController != null) w -= getMenuWidth();
    IInsets insets = getPadding();
    w -= insets.left() + insets.right();
    h -= insets.top() + insets.bottom();
    // Clearing the lines makes computeBounds measure the text again for the current size.
    layout.lines = null;
    layout.computeBounds();
    layout.computeAlignment(w, h);
    layout.xo += insets.left();
    layout.yo += insets.top();
  }

////////////////////////////////////////////////////////////////
// GUI
////////////////////////////////////////////////////////////////

  /**
   * Return the insets to use around the label.
   */
  public BInsets getPadding()
  {
    // A null padding means the default. Hyperlinks use the plain label padding, and every other
    // style uses the theme padding.
    if (padding.isNull())
    {
      if (getButtonStyle() == BButtonStyle.hyperlink)
         return super.getPadding();
      return BInsets.make(buttonTheme().getPadding(this));
    }

    return padding;
  }

  /**
   * Paint the button background.
   */
  public void paintBackground(Graphics g)
  {
    // The none and hyperlink styles paint no button background.
    if (getButtonStyle() != BButtonStyle.none && getButtonStyle() != BButtonStyle.hyperlink)
      buttonTheme().paintBackground(g, this);
  }

  /**
   * Invoked when a property changes.  Updates the style classes
   * when the button style changes.
   */
  public void changed(Property property, Context context)
  {
    // Each style keeps at most one of the "toolbar" and "hyperlink" style classes. Every other
    // style clears both.
    if (property == buttonStyle)
    {
      if (get(property) == BButtonStyle.toolBar)
      {
        StyleUtils.addStyleClass(this, "toolbar");
        StyleUtils.removeStyleClass(this, "hyperlink");
      }
      else if (get(property) == BButtonStyle.hyperlink)
      {
        StyleUtils.addStyleClass(this, "hyperlink");
        StyleUtils.removeStyleClass(this, "toolbar");
      }
      else
      {
        StyleUtils.removeStyleClass(this, "toolbar");
        StyleUtils.removeStyleClass(this, "hyperlink");
      }
    }

    super.changed(property, context);
  }

  /**
   * Paint the button.
   */
  public void paint(Graphics g)
  {
    // The background is painted before the translate, so the label offset moves only the label and
    // not the button face.
    paintBackground(g);
    IPoint off = getLabelOffset();
    g.translate(off.x(), off.y());
    super.paint(g);
  }

  public String getStyleSelector()
  {
    if (getButtonStyle() == BButtonStyle.hyperlink)
      return "label";
    return "button";
  }

  public boolean isFocusTraversable() { return getFocusTraversable(); }

  public boolean receiveInputEvents() { return true; }

  /**
   * Process key pressed events.
   */
  public void keyPressed(BKeyEvent event)
  {
    switch (event.getKeyCode())
    {
      // Space triggers the action, and the event is consumed so the key goes no further.
      case 32: // space
      {
        event.consume();
        doInvokeAction(new CommandEvent(event));
        break;
      }
    }
  }

  /**
   * Call openMenu on mouse pressed.
   */
  public void mousePressed(BMouseEvent event)
  {
    // With a distinct menu, only presses in the rightmost menu-width strip open the menu. For
    // example, width 80 and menu width 12 means x > 68. Without a distinct menu, any press opens
    // it.
    if ((menuController != null) &&
        ((!menuController.isMenuDistinct()) || (event.getX() > getWidth() - getMenuWidth())))
    {
      menuPressed = true;
      repaint();
      openMenu();
    }
    else
    {
      pressed = true;
      StyleUtils.addStyleClass(this, "pressed");
      repaint();
    }
  }

  /**
   * On mouse released, check mouse over then invoke action.
   */
  public void mouseReleased(BMouseEvent event)
  {
    // The action fires only if the pointer is still over the button on release and the press did
    // not open the menu. Dragging off the button cancels the click.
    if (mouseOver && !menuPressed)
      doInvokeAction(new CommandEvent(event));
    pressed = false;
    StyleUtils.removeStyleClass(this, "pressed");
    repaint();
  }

  /**
   * Set the mouse over flag.
   */
  public void mouseEntered(BMouseEvent event)
  {
    BWidgetShell shell = getShell();
    String toolTip = getToolTip();
    if (shell != null && toolTip != null)
      shell.showStatus(toolTip);
    // Only hyperlink-style buttons switch to the hand cursor. mouseExited restores the normal
    // cursor under the same condition.
    if (shell != null && getButtonStyle() == BButtonStyle.hyperlink)
      setMouseCursor(MouseCursor.hand);

    mouseOver = true;
    StyleUtils.addStyleClass(this, "hover");
    repaint();
  }

  /**
   * Clear the mouse over flag.
   */
  public void mouseExited(BMouseEvent event)
  {
    // Closes any bubble help opened by mouseHover and clears the status text set on enter.
    UiEnv.get().closeBubbleHelp();
    BWidgetShell shell = getShell();
    if (shell != null) shell.showStatus(null);
    if (shell != null && getButtonStyle() == BButtonStyle.hyperlink)
      setMouseCursor(MouseCursor.normal);

    mouseOver = false;
    StyleUtils.removeStyleClass(this, "hover");
    repaint();
  }

  /**
   * Simple tool tip support for toolbar buttons via popup help.
   */
  public void mouseHover(BMouseEvent event)
  {
    // Bubble help appears only for toolbar-style buttons that have a command with a non-empty
    // label.
    if (getButtonStyle() == BButtonStyle.toolBar && command != null)
    {
      String label = command.getLabel();
      if (label != null && label.length() > 0)
      {
        double x = event.getX();
        // The help is placed below both the button and the pointer. For example, height 20 and
        // pointer y 10 give max(21, 26) = 26.
        double yBelow = Math.max(getHeight()+1, event.getY()+16); // below the button and the pointer
        UiEnv.get().openBubbleHelp(this, x, yBelow, label);
      }
    }
  }

  /**
   * Get the tool tip for this button.
   */
  private String getToolTip()
  {
    // Order of preference: "label: description", then label, then description, then the button
    // text, then null.
    if (command != null)
    {
      String label = command.getLabel();
      String desc = command.getDescription();
      if (label != null && label.length() > 0)
      {
        // A trailing ellipsis is dropped, so "Open..." becomes "Open" and "Open.." also becomes
        // "Open".
        if (label.endsWith("...")) label = label.substring(0, label.length() - 3);
        if (label.endsWith("..")) label = label.substring(0, label.length() - 2);
        if (desc != null && desc.length() > 0)
          return label + ": " + desc;
        else
          return label;
      }
      else if (desc != null && desc.length() > 0)
      {
        return desc;
      }
    }
    String text = getText();
    if (text != null && text.length() > 0) return text;

    return null;
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  public String getDebugString()
  {
    StringBuffer s = new StringBuffer();
    s.append('"').append(getText()).append("\"; ");
    return s.toString();
  }

  public static final Type TYPE = Sys.loadType(BAbstractButton.class);
}
