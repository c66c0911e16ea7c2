package com.tridium.platform.ui.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.Command;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;

/**
 * BCommandBoundTable is a table whose commands (CommandBindings) follow its selection: each is
 * enabled as its policy says for the rows selected, and one may answer a double click.
 */
public class BCommandBoundTable
  extends BTable
{
  /**
   * The selection is built on the controller's bindings so that the enabled states and the
   * double-click command come from one CommandBindings; the table keeps the same instance.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCommandBoundTable.class);

  public BCommandBoundTable()
  {
    this(new javax.baja.ui.table.DefaultTableModel());
  }

  public BCommandBoundTable(TableModel model)
  {
    this(model, new CommandBindings.TableController(new CommandBindings()));
  }

  public BCommandBoundTable(TableModel model, CommandBindings.TableController controller)
  {
    super(model, controller, new CommandBindings.TableSelection(controller.bindings),
          new javax.baja.ui.table.TableHeaderRenderer(), new javax.baja.ui.table.TableCellRenderer());
    this.bindings = controller.bindings;
  }

  public CommandBindings getCommandBindings() { return bindings; }

  public Command[] getCommands() { return bindings.getCommands(); }

  public void addCommand(Command command, BCommandEnablePolicy policy) { bindings.addCommand(command, policy); }

  public void setDoubleClickCommand(Command command) { bindings.setDoubleClickCommand(command); }

  /** Enables the commands as their policies say for the rows selected now. */
  public void setCommandEnabledStates()
  {
    // With no selection the count is 0, so only commands with the ALWAYS policy are enabled.
    bindings.setEnabledStates(getSelection() == null ? 0 : getSelection().getRows().length);
  }

  private final CommandBindings bindings;
}
