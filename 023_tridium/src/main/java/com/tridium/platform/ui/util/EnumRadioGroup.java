package com.tridium.platform.ui.util;

import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;

/**
 * <code>EnumRadioGroup</code> provides a common interface for
 * creating/managing sets of BRadioButtons based on an BEnum.
 *
 */
@SuppressWarnings("unchecked")
public class EnumRadioGroup
  extends ToggleCommandGroup
{
  
  /**
   * Constructor.  Note! A set a button will be created for each enumeration
   *   defined for the enum being passed in.
   * @param widget the widget
   * @param target the enum Value to Get Enum Range from 
   * @param cx the context 
   */
  public EnumRadioGroup(BWidget widget, BEnum target, Context cx)
  {
    // The range is taken from the target itself, so the target is always among the buttons and
    // setValue can find it.
    this(widget, target.getRange(), cx);
    setValue(target);
  }

  /**
   * Constructor.  Note! A set a button will be created for each enumeration
   *   defined for the enum range being passed in.
   * @param widget the widget
   * @param range the range
   * @param cx the context
   */
  public EnumRadioGroup(BWidget widget, BEnumRange range, Context cx)
  {
    // One button per ordinal, in the order the range reports them; an empty range yields a group
    // with no buttons.
    int[] ordinals = range.getOrdinals();
    int len = ordinals.length;
    String labels[] = new String[len];
    BEnum[] values = new BEnum[len];

    for( int i=0; i<len; i++ )
    {
      values[i] = range.get(ordinals[i]);
      // Labels come from each value's display tag in the given context, so they follow the
      // caller's locale.
      labels[i] = values[i].getDisplayTag(cx);
    }
    
    init(widget, labels, values);
  }

  /**
   * Constructor.
   * @param widget the widget
   * @param labels the labels
   * @param values the values
   * @param selected the selected Value
   */
  public EnumRadioGroup(BWidget widget, String[] labels, BEnum[] values,
                 BEnum selected)
  {
    // A selected value not among the values matches no button and leaves nothing selected.
    this(widget, labels, values);
    setValue(selected);
  }

    public EnumRadioGroup(BWidget widget, BEnum[] enums, BEnum selected,
                          Context cx)
  {
    this(widget, enums, cx);
    setValue(selected);
  }

  public EnumRadioGroup(BWidget widget, BEnum[] enums, Context cx)
  {
    String[] labels = new String[enums.length];
    for (int i = 0; i < enums.length; i++)
    {
      labels[i] = enums[i].getDisplayTag(cx);
    }
    init(widget, labels, enums);
  }

  public EnumRadioGroup(BWidget widget, String[] labels, BEnum[] values)
  {
    init(widget, labels, values);
  }

  /**
   * labels and values must be parallel: labels needs at least values.length entries or indexing
   * fails.
   */
  private void init(BWidget widget, String[] labels, BEnum[] values)
  {
    buttons = new BRadioButton[values.length];

    for( int i=0; i<values.length; i++ )
    {
      EnumCommand command = new EnumCommand(widget, labels[i], values[i]);
      // Each button is built on its command, and the command is added to this group, so selecting
      // one clears the others and calls selected().
      buttons[i] = new BRadioButton(command, true, false);
      add(command);
    }
  }

  /**
   * Link button click action to target slot.
   * @param target the target Component 
   * @param action Action to fire
   */
  public void linkAction(BComponent target, Slot action)
  {
    // Every button is linked, so a click on any of them fires the same action on the target.
    for( int i=0; i<buttons.length; i++ )
    {
      target.linkTo(null, buttons[i], BRadioButton.actionPerformed, action);
    }
  }

  /**
   * Holds the last value passed through selected(), which may be null until a selection event has
   * occurred.
   */
  public BEnum getValue() { return enumValue; }
  
  /**
   * Selecting the button is what drives selected() and the listeners; a value with no button is
   * ignored silently.
   */
  public void setValue(BEnum enumValue)
  {
    BRadioButton button = (BRadioButton)getWidget(enumValue);
    if (button != null)
    {
      button.setSelected(true);
    }
  }

  public BWidget[] getWidgets() { return buttons; }

  public BWidget getWidget(BEnum enumValue)
  {
    for (int i = 0; i < buttons.length; i++)
    {
      // Matches with equals() on the stored enum value; the first match wins if values repeat.
      if (((EnumCommand)buttons[i].getCommand()).getEnumValue().equals(enumValue))
        return buttons[i];
    }
    return null;
  }

  public void setEnabled(BEnum enumValue, boolean b)
  {
    BRadioButton button = (BRadioButton)getWidget(enumValue);
    if (button != null)
    {
      button.setEnabled(b);
    }
  }

  public boolean isEnabled(BEnum enumValue)
  {
    BRadioButton button = (BRadioButton)getWidget(enumValue);
    if (button == null)
    {
      // A value with no button reports disabled rather than failing.
      return false;
    }
    return button.isEnabled();
    
  }

  /// todo use slot subscriptions and rework this
  public void addListener(EnumRadioGroupListener l)
  {
    listeners.add(l);
  }

  /// todo use slot subscriptions and rework this
  public void removeListener(EnumRadioGroupListener l)
  {
    listeners.remove(l);
  }

  /**
   * @exclude
   */
  protected void selected(ToggleCommand command)
  {
    // The stored value is updated before listeners run, so getValue() inside a listener returns
    // the new value.
    enumValue = ((EnumCommand)command).getEnumValue();
    for (int i = 0; i < listeners.size(); i++)
    {
      ((EnumRadioGroupListener)listeners.get(i)).enumSelected(enumValue);
    }
  }

  ///////////////////////////////////////////////////////////
  // EnumCommand
  ///////////////////////////////////////////////////////////

  private static class EnumCommand
    extends ToggleCommand
  {
    
    /**
     * Constructor.
     * @param owner owner of this menu
     * @param lbl label for this command
     * @param value Value for the command
     */
    public EnumCommand(BWidget owner, String lbl, BEnum value)
    {
      super(owner, lbl);
      this.enumValue = value;
    }
    
    /**
     * Get the enum value for this Command
     * @return the enum value for this Command
     */
    public BEnum getEnumValue() { return enumValue; }

    ///////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////  
    private BEnum enumValue;

  }

  ///////////////////////////////////////////////////////////
  // EnumRadioGroupListener
  ///////////////////////////////////////////////////////////  
  public interface EnumRadioGroupListener
  {
    /**
     * Enum Selected
     * @param enumValue the enum value, BEnum
     */
    void enumSelected(BEnum enumValue);
  }

  ///////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////  

  private BEnum enumValue;
  private BRadioButton[] buttons;
  private Array listeners = new Array(EnumRadioGroupListener.class);
}
