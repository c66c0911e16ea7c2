package com.tridium.platform.ui.util;

import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.BWbShell;

/**
 * BButtonPane lays buttons out in one row, each added widget in a column of its own: the
 * platform's views put their commands under their content with it.
 */
public class BButtonPane
  extends BGridPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BButtonPane.class);

  public BButtonPane()
  {
    // Starts with one column. added and removed then set it to the number of child widgets.
    super(1);
    setHalign(BHalign.center);
    // Uniform widths with fill alignment make every button as wide as the widest.
    setUniformColumnWidth(true);
    setColumnAlign(BHalign.fill);
  }

  /** A button for each command, with its label and icon. */
  public BButtonPane(Command[] commands)
  {
    this(commands, true, true);
  }

  public BButtonPane(Command[] commands, boolean useLabel, boolean useIcon)
  {
    this();
    for (int i=0; i<commands.length; ++i) add(commands[i], useLabel, useIcon);
  }

  /** Adds the widget in the next column. */
  public BWidget add(BWidget widget)
  {
    // Goes through added(), which widens the pane by one column.
    add(null, widget);
    return widget;
  }

  /** Adds a button for the command, with its label and icon. */
  public BButton add(Command command)
  {
    return add(command, true, true);
  }

  public BButton add(Command command, boolean useLabel, boolean useIcon)
  {
    return (BButton)add(new BButton(command, useLabel, useIcon));
  }

  /** Adds the save and refresh buttons of the shell of the editor. */
  public void addWorkbenchButtons(BWbEditor editor)
  {
    BWbShell shell = editor.getWbShell();
    // The save button comes before refresh, from left to right.
    add(shell.getSaveCommand());
    add(shell.getRefreshCommand());
  }

  public void added(Property p, Context cx)
  {
    super.added(p, cx);
    // Keeps a single row: one column per child, never fewer than 1, so an empty pane still has a
    // column.
    setColumnCount(Math.max(1, getChildWidgets().length));
  }

  public void removed(Property p, BValue old, Context cx)
  {
    super.removed(p, old, cx);
    // Recounted after removal, so the columns shrink with the children.
    setColumnCount(Math.max(1, getChildWidgets().length));
  }
}
