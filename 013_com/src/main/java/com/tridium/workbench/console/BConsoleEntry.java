/*
 * Command input field of the console, driven by whether the console's shell is executing. While
 * idle, each key first scrolls the history to the end; Enter passes the text to console.exec, the
 * up and down arrows step through command history, and other keys get normal text-field handling.
 * While a command runs, the field paints a red notice instead of its text and only Escape is
 * handled, calling console.kill.
 */
package com.tridium.workbench.console;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.text.Position;

/**
 * This class is used to wrap the text field used to get
 * input from the user.
 */
public class BConsoleEntry
  extends BTextField
{
  public static final Type TYPE = Sys.loadType(BConsoleEntry.class);
  public Type getType() { return TYPE; }

  public BConsoleEntry()
  {
    throw new IllegalStateException();
  }

  public BConsoleEntry(BConsole console)
  {
    this.console = console;
  }

  public void setCommand(String command)
  {
    setText(command);
    // Puts the caret after the last character of the recalled command.
    moveCaretPosition(new Position(0, command.length()));
  }


  public BInsets getInsets() { return insets; }
  BInsets insets = BInsets.make(3, 3, 3, 3);


  protected void paintBorder(Graphics g) {}

  public void paint(Graphics g)
  {
    // Normal text-field painting is used only while no command is executing.
    if (!console.nsh.inExec())
    {
      super.paint(g);
      return;
    }

    // erase background
    g.setBrush(Theme.textEditor().getWindowBackground(this));
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setBrush(BColor.red);
    g.setFont(Theme.textEditor().getFont());
    g.drawString("Running command...", 3, 14);
  }

  public String getStyleSelector() { return "console"; }

  public void keyPressed(BKeyEvent e)
  {
    if (console.nsh.inExec())
    {
      // escape
      if (e.getKeyCode() == 27) console.kill();
      return;
    }

    // Any key typed while idle brings the newest output into view first.
    console.scrollToEnd();
    // enter
    if (e.getKeyCode() == 10) console.exec(getText());
    // up arrow
    else if (e.getKeyCode() == 38)
    {
      // The arrow event is consumed and not passed to super, so the field's own caret movement
      // doesn't run.
      e.consume();
      console.prevCommand();
    }
    // down arrow
    else if (e.getKeyCode() == 40)
    {
      e.consume();
      console.nextCommand();
    }
    else super.keyPressed(e);
  }

  BConsole console;
}
