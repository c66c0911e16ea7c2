package javax.baja.ui;

import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;

/**
 * The BDropDown class is a special widget that provides a popup
 * drop-down window that can be used for any purpose.
 *
 * It shows a display widget and, when the drop-down is enabled,
 * a button at its right which opens the drop-down widget in a popup.
 */
public class BDropDown extends BWidget
{
/*-
  properties
  {
    displayWidget : Widget
    {
      m|public|
    }

    dropDownWidget : Widget
    {
      m|public|
    }

    dropDownEnabled : boolean [true]
    {
      s|public|
    }

    openDropDown : BAction
    {
      m|public|
    }

    closeDropDown : BAction
    {
      m|public|
    }

    valueModified : BWidgetEvent
    {
      f|public|
    }

    actionPerformed : BWidgetEvent
    {
      f|public|
    }
  }
-*/

////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////
  
  //region Property accessors
  /**
    Get the value of the displayWidget property.
    @see #displayWidget
  */
  public BWidget getDisplayWidget() { return (BWidget)get(displayWidget); }
  
  /**
    Set the value of the displayWidget property.
    @see #displayWidget
  */
  public void setDisplayWidget(BWidget v) { set(displayWidget, v, null); }
  
  /**
    Get the value of the dropDownWidget property.
    @see #dropDownWidget
  */
  public BWidget getDropDownWidget() { return (BWidget)get(dropDownWidget); }
  
  /**
    Set the value of the dropDownWidget property.
    @see #dropDownWidget
  */
  public void setDropDownWidget(BWidget v) { set(dropDownWidget, v, null); }
  
  /**
    Get the value of the dropDownEnabled property.
    @see #dropDownEnabled
  */
  public boolean getDropDownEnabled() { return getBoolean(dropDownEnabled); }
  
  /**
    Set the value of the dropDownEnabled property.
    @see #dropDownEnabled
  */
  public void setDropDownEnabled(boolean v) { setBoolean(dropDownEnabled, v, null); }
  
  /**
    Invoke the openDropDown action.
    @see #openDropDown
  */
  public void openDropDown() { invoke(openDropDown, null, null); }
  
  /**
    Invoke the closeDropDown action.
    @see #closeDropDown
  */
  public void closeDropDown() { invoke(closeDropDown, null, null); }
  
  /**
    Fire an event for the {@link #valueModified} topic.
    @see #valueModified
  */
  public void fireValueModified(BWidgetEvent event) { fire(valueModified, event, null); }
  
  /**
    Fire an event for the {@link #actionPerformed} topic.
    @see #actionPerformed
  */
  public void fireActionPerformed(BWidgetEvent event) { fire(actionPerformed, event, null); }
  //endregion Property accessors

  /**
    the widget displaying the value.
  */
  public static final Property displayWidget = newProperty(0, new BNullWidget(), null);

  /**
    the widget shown in the drop-down popup.
  */
  public static final Property dropDownWidget = newProperty(0, new BNullWidget(), null);

  /**
    if true, the drop-down button is shown and the popup can be opened.
  */
  public static final Property dropDownEnabled = newProperty(0, true, null);

  /**
    Open the drop-down popup.
  */
  public static final Action openDropDown = newAction(0, null);

  /**
    Close the drop-down popup.
  */
  public static final Action closeDropDown = newAction(0, null);

  /**
    Fired when the value of the drop-down has been modified.
  */
  public static final Topic valueModified = newTopic(0, null);

  /**
    Fired when an action has been performed on the drop-down.
  */
  public static final Topic actionPerformed = newTopic(0, null);

  //region Automatically generated code
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BDropDown.class);
  //endregion Automatically generated code

  /**
    Constructor with display and drop-down widgets.
  */
  public BDropDown(BWidget displayWidget, BWidget dropDownWidget)
  {
    // store the settings
    setDisplayWidget(displayWidget);
    setDropDownWidget(dropDownWidget);
  }
/**
    Constructor.
  */
  public BDropDown() {}

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////
  @Override
  public void changed(Property property, Context cx)
  {
    // Both child widgets mirror the drop-down state with a readonly style class; null placeholders
    // are skipped.
    if ((property == dropDownEnabled))
    {
      BWidget temp = getDropDownWidget();
      if (temp != null && !temp.isNull())
      {
        StyleUtils.toggleStyleClass(temp, "readonly", !getBoolean(dropDownEnabled));
      }
      temp = getDisplayWidget();
      if (temp != null && !temp.isNull())
      {
        StyleUtils.toggleStyleClass(temp, "readonly", !getBoolean(dropDownEnabled));
      }
    }
    // Every property change relayouts, since enabling the drop-down adds or removes the button
    // width.
    relayout();
  }

  @Override
  public void computePreferredSize()
  {
    // display widget plus border, plus a button as wide
    // as the height when the drop-down is enabled
    BWidget disp = getDisplayWidget();
    disp.computePreferredSize();
    double pw = disp.getPreferredWidth();
    double ph = disp.getPreferredHeight();
    BInsets insets = getBorderInsets();
    pw += insets.left + insets.right;
    ph += insets.top + insets.bottom;

    // The button is square, as wide as the full height; for example a 60 by 20 display with 2
    // pixel insets gives 64 plus 24, a width of 88.
    if (getDropDownEnabled()) pw += ph;
    setPreferredSize(pw, ph);
  }

  // bounds of the drop-down button
  private RectGeom buttonBounds = new RectGeom();

  @Override
  public void doLayout(BWidget[] kids)
  {
    double pw = getWidth();
    double ph = getHeight();
    BInsets insets = getBorderInsets();

    BWidget fld = getDisplayWidget();
    fld.computePreferredSize();
    if (getDropDownEnabled())
    {
      // button width is limited by the display widget's height and 16 pixels
      double bw = Math.min(ph - insets.top - insets.bottom, fld.getPreferredHeight());
      // The button is at most 16 pixels wide even when the widget is taller, so layout may be
      // narrower than the preferred size reserved.
      bw = Math.min(bw, 16);
      buttonBounds.width = bw;
      buttonBounds.height = ph - insets.top - insets.bottom;
      buttonBounds.x = pw - insets.right - buttonBounds.width;
      buttonBounds.y = insets.top;
    }
    else
    {
      // A zeroed button rectangle lets the display widget take the full inner width below.
      buttonBounds.x = buttonBounds.y = 0;
      buttonBounds.width = buttonBounds.height = 0;
    }

    // size the value field
    double pw2 = pw - insets.left - insets.right  - buttonBounds.width;
    double ph2 = ph - insets.top - insets.bottom;
    fld.setBounds(insets.left, insets.top, pw2, ph2);

    // when the popup is closed, give the drop-down widget zero size
    if (!isDropDownOpen())
    {
      BWidget disp = getDropDownWidget();
      disp.setBounds(0, ph, 0, 0);
    }
  }

////////////////////////////////////////////////////////////////
// Style
////////////////////////////////////////////////////////////////
  @Override
  public BInsets getBorderInsets() { return Theme.dropDown().getBorderInsets(); }

  @Override
  public void setEnabled(boolean enabled)
  {
    // Disabling also disables the display widget and the drop-down, so the popup cannot be opened.
    super.setEnabled(enabled);
    getDisplayWidget().setEnabled(enabled);
    setDropDownEnabled(enabled);
  }

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  /**
   * Overridden to paint the display widget and border, and then the drop
   * down button if it is enabled.
   *
   * @param g - the Graphics object
   */
  public void paint(Graphics g)
  {
    // The display widget is painted first so the border and button are drawn on top of it.
    paintChild(g, getDisplayWidget());
    paintBorder(g);
    if (getDropDownEnabled()) paintButton(g);
  }

  void paintBorder(Graphics g)
  {
    Theme.dropDown().paintBorder(g, this);
  }

  void paintButton(Graphics g)
  {
    Theme.dropDown().paintButton(g, this, buttonBounds, isDropDownOpen());
  }

  /**
   * Style selector for this Widget.
   */
  public String getStyleSelector()
  {
    return "drop-down";
  }


////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  /**
  * Is Dropdown Open
  */
  public boolean isDropDownOpen()
  {
    return UiEnv.get().isPopupOpen(getDropDownWidget());
  }

  /**
  * Do Close Drop Down
  */
  public void doCloseDropDown()
  {
    // Null closes whatever popup is open, not only this drop-down's.
    UiEnv.get().closePopup(null);
    repaint();
  }

  /**
  * Do Open Drop Down
  */
  public void doOpenDropDown()
  {
    // quick escape if I can't open the thing
    if (!getDropDownEnabled()) return;
    // Opening while already open is ignored, so repeated presses never stack popups.
    if (isDropDownOpen()) return;

    BWidget dp = getDropDownWidget();
    dp.computePreferredSize();

    // the popup is at least as wide as this widget
    double wd = Math.max(getWidth(), dp.getPreferredWidth());

    // limit the popup height when the drop-down widget is taller than 300
    int ht = -1;
    // Taller content is clipped to 300 plus 8, that is 308 pixels; -1 lets the popup use the
    // preferred height.
    if (dp.getPreferredHeight() > 300) ht = 300 + (2*4);

    // open the popup below this widget
    UiEnv.get().openPopup(dp, this, 0, getHeight(), wd, ht);
    repaint();
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  /**
   * Do a Mouse Pressed Event
   * @param e - BMouseEvent
   */
  public void mousePressed(BMouseEvent e)
  {
    // Every press goes through the openDropDown action, which does nothing when the drop-down is
    // disabled or already open.
    openDropDown();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final static BIcon icon = BIcon.std("widgets/comboBox.png"); 
  @Override
  public BIcon getIcon() { return icon; }
}
