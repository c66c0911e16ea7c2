package com.tridium.eas.ui.widgets;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Base popup that routes every added item's action to itself; subclasses act on the command code
 * and argument carried by EasPopupMenuItem.
 */
public abstract class EasPopupMenu
  extends JPopupMenu
  implements ActionListener
{
  public JMenuItem add(JMenuItem item)
  {
    // Registering here is what lets actionPerformed see the item; items added by other means do
    // not reach processCommand.
    item.addActionListener(this);
    return super.add(item);
  }

  public void remove(Component component)
  {
    super.remove(component);
    // Only a JMenuItem carries the listener registered by add; other components need nothing more.
    if (component instanceof JMenuItem)
    {
      JMenuItem item = (JMenuItem)component;
      item.removeActionListener(this);
    }
  }

  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();
    if (source instanceof EasPopupMenuItem)
    {
      EasPopupMenuItem item = (EasPopupMenuItem)source;
      processCommand(item.getCommandCode(), item.getArgument());
    }
    // Runs for every source, after processCommand when there is one; a source that is not a
    // JMenuItem throws here.
    itemSelected((JMenuItem)source);
  }

  /**
   * Notify extension classes that a UI event occured on
   * the menu.
   * 
   * @param cmdCode Integer command code. 
   * @param arg Arbitrary object passes from the EasPopupMenuItem 
   *            to the event listner.
   */
  protected abstract void processCommand(int cmdCode, Object arg);

  /**
   * Notify extension clsses that any menu item was
   * selected.  This does nto pass any command code
   * but allows additional processing to occur prior
   * to the menu closing.
   */
  protected void itemSelected(JMenuItem source)
  {
  }
  // -------------------------------------------------------------------------
  // EasPopupMenuItem
  // -------------------------------------------------------------------------


  /**
   * EasPopupMenuItem extends a JMenuItem to simplify handling of menu selections
   * by providing a clean way to encapsulate all information necessary to handle
   * the selection.  This is accomplished by making all distinguishable paramters
   * of the item (icon, text, command, return value, etc) passed into the constructor.
   */
  public static class EasPopupMenuItem extends JMenuItem
  {
    /**
     * Fixed at construction and read back unchanged by processCommand.
     */
    private int cmdCode;
    private Object arg;

    public EasPopupMenuItem(Icon icon, int cmdCode, Object arg)
    {
      super(icon);
      this.cmdCode = cmdCode;
      this.arg = arg;
    }
    public EasPopupMenuItem(String text, int cmdCode, Object arg)
    {
      super(text);
      this.cmdCode = cmdCode;
      this.arg = arg;
    }
    public EasPopupMenuItem(String text, Icon icon, int cmdCode, Object arg)
    {
      super(text, icon);
      this.cmdCode = cmdCode;
      this.arg = arg;
    }
    public EasPopupMenuItem(String text, int mnemonic, int cmdCode, Object arg)
    {
      super(text, mnemonic);
      this.cmdCode = cmdCode;
      this.arg = arg;
    }
    public int getCommandCode()
    {
      return cmdCode;
    }
    public Object getArgument()
    {
      return arg;
    }
  }
}
