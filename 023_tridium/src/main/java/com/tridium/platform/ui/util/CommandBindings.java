package com.tridium.platform.ui.util;

import java.util.ArrayList;

import javax.baja.ui.Command;
import javax.baja.ui.event.BMouseEvent;

/**
 * CommandBindings ties commands to the selection of a table: each command is enabled as its
 * BCommandEnablePolicy says for the number of rows selected (through a Support, where one is
 * set, which may decide otherwise), and one command may be the table's double-click command.
 */
public class CommandBindings
{
  /** Sets the enabled state that the bindings worked out for a command. */
  public interface Support
  {
    public void setBoundCommandEnabled(Command command, boolean enable);
  }

  public void addCommand(Command command, BCommandEnablePolicy policy)
  {
    // commands and policies are parallel lists: the policy at index i is that of the command at
    // index i.
    commands.add(command);
    policies.add(policy);
  }

  /**
   * A new array each call; changing it does not change the bindings.
   */
  public Command[] getCommands() { return (Command[])commands.toArray(new Command[commands.size()]); }

  public void setDoubleClickCommand(Command command) { doubleClick = command; }
  public Command getDoubleClickCommand() { return doubleClick; }

  public void setSupport(Support support) { this.support = support; }

  /** Enables each command as its policy says for the number of rows selected. */
  public void setEnabledStates(int selected)
  {
    for (int i=0; i<commands.size(); ++i)
    {
      int p = ((BCommandEnablePolicy)policies.get(i)).getOrdinal();
      // ALWAYS is always on, ANY_SELECTION needs at least one row, any other policy exactly one.
      // E.g. 3 rows: ANY_SELECTION on, SINGLE_SELECTION off.
      boolean on = p == BCommandEnablePolicy.ALWAYS || (p == BCommandEnablePolicy.ANY_SELECTION ? selected > 0 : selected == 1);
      Command c = (Command)commands.get(i);
      // With a Support set, it gets the state to apply and the command is not touched here.
      if (support != null) support.setBoundCommandEnabled(c, on);
      else c.setEnabled(on);
    }
  }

  /** A table selection that sets the enabled states of the bindings' commands as it changes. */
  public static class TableSelection
    extends javax.baja.ui.table.TableSelection
  {
    public TableSelection(CommandBindings bindings) { this.bindings = bindings; }

    public void updateTable()
    {
      // The table is updated first, so getRows() gives the rows after the change.
      super.updateTable();
      bindings.setEnabledStates(getRows().length);
    }

    protected final CommandBindings bindings;
  }

  /** A table controller whose double click invokes the bindings' double-click command. */
  public static class TableController
    extends javax.baja.ui.table.TableController
  {
    public TableController(CommandBindings bindings) { this.bindings = bindings; }

    protected void cellDoubleClicked(BMouseEvent event, int row, int column)
    {
      Command c = bindings.getDoubleClickCommand();
      // Without a double-click command, or with one disabled, the double click gets the table's
      // usual handling.
      if (c != null && c.isEnabled()) c.invoke();
      else super.cellDoubleClicked(event, row, column);
    }

    protected final CommandBindings bindings;
  }

  /** A list selection that sets the enabled states of the bindings' commands as it changes. */
  public static class ListSelection
    extends javax.baja.ui.list.ListSelection
  {
    public ListSelection(CommandBindings bindings) { this.bindings = bindings; }

    public void updateList()
    {
      super.updateList();
      bindings.setEnabledStates(getItems().length);
    }

    protected final CommandBindings bindings;
  }

  /** A list controller whose double click invokes the bindings' double-click command. */
  public static class ListController
    extends javax.baja.ui.list.ListController
  {
    public ListController(CommandBindings bindings) { this.bindings = bindings; }

    public void mouseReleased(BMouseEvent event)
    {
      Command c = bindings.getDoubleClickCommand();
      // Only a release with a click count of 2 over an item invokes the command; any other
      // release, such as one below the last item, is handled as usual.
      if (event.getClickCount() == 2 && c != null && c.isEnabled() && getList().indexAt(event.getY()) >= 0) c.invoke();
      else super.mouseReleased(event);
    }

    protected final CommandBindings bindings;
  }

  private final ArrayList commands = new ArrayList();
  private final ArrayList policies = new ArrayList();
  private Command doubleClick;
  private Support support;
}
