package com.tridium.workbench.console;

import com.tridium.nsh.NShell;

import java.io.PrintStream;
import java.util.ArrayList;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BScrollBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BEdgePane;

/**
 * BConsole is the workbench's command console: a prompt where the
 * user types nsh commands, and a buffer of the last lines they
 * printed, with a scroll bar.  Built-in nsh commands run at once;
 * other commands run as processes whose output streams into the
 * buffer until they end (escape kills them).
 */
public class BConsole
  extends BEdgePane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConsole.class);

  /**
   * Told when a command run through exec(String, ExecCallback) is done.
   */
  public static interface ExecCallback
  {
    public void consoleExecDone(BConsole console, int id);
  }

  public BConsole()
  {
    buffer = new BConsoleBuffer(this);
    entry = new BConsoleEntry(this);
    scrollBar = new BScrollBar();
    scrollBar.setMin(0);
    // The bar runs from 0 to 500 and starts at its end.
    scrollBar.setMax(500);
    scrollBar.setPosition(500);
    // Auto-flush, so each println reaches the buffer at once.
    out = new PrintStream(new ConsoleWriter(this), true);
    nsh = new NShell(out);
    setCenter(new BConsolePane(buffer, new BLabel(">"), entry));
    setRight(scrollBar);
  }

////////////////////////////////////////////////////////////////
// Exec
////////////////////////////////////////////////////////////////

  public int exec(String cmd) { return exec(cmd, null); }

  /**
   * Echo the command into the buffer and run it; the callback (if
   * any) is told when it is done.  Returns the command's id.
   */
  public int exec(final String cmd, final ExecCallback callback)
  {
    // Ids start at 1, and every call takes one, even for a blank command.
    final int id = ++lastId;
    if (cmd.trim().length() > 0)
    {
      // A repeated command moves to the end rather than being kept twice; blank commands are not
      // kept.
      commands.remove(cmd);
      commands.add(cmd);
    }
    // The history position goes past the newest command, so the first prevCommand gives the
    // newest.
    commandIndex = commands.size();
    // The command is echoed after the current directory before it runs.
    buffer.append(nsh.cd() + "> " + cmd, true);
    entry.setText("");
    try
    {
      nsh.exec(cmd.trim());
    }
    catch(Throwable e)
    {
      // A failing command prints its message instead of throwing, and the callback is still told.
      out.println("ERROR: " + e.getMessage());
    }
    out.flush();
    scrollToEnd();
    // A built-in command is done by now, and the callback is told on this thread. A process is
    // waited for on a thread of its own.
    if (!nsh.inExec())
    {
      if (callback != null) callback.consoleExecDone(this, id);
    }
    else
    {
      Thread t = new Thread("ConsoleExec:" + id)
      {
        public void run()
        {
          try { nsh.execWaitUntilDone(); } catch(Throwable e) { }
          // Polls every 20 ms until the command ends; an interrupt ends the thread without telling
          // the callback.
          while(nsh.inExec())
            try { Thread.sleep(20); } catch(InterruptedException e) { return; }
          out.flush();
          scrollToEnd();
          repaint();
          if (callback != null) callback.consoleExecDone(BConsole.this, id);
        }
      };
      // A daemon thread, so a command still running does not keep the JVM alive.
      t.setDaemon(true);
      t.start();
    }
    return id;
  }

  /** Kill the running command, if any. */
  public void kill()
  {
    nsh.execKill();
  }

  /** Append a line of output. */
  public void appendLine(String line)
  {
    buffer.append(line, false);
    scrollToEnd();
  }

////////////////////////////////////////////////////////////////
// Command history
////////////////////////////////////////////////////////////////

  /** Put the previous typed command into the prompt. */
  public void prevCommand()
  {
    if (commands.isEmpty()) return;
    // Stays on the oldest command once it is reached.
    if (commandIndex > 0) commandIndex--;
    entry.setCommand((String)commands.get(commandIndex));
  }

  /** Put the next typed command into the prompt (or clear it at the end). */
  public void nextCommand()
  {
    // The position goes no further than one past the newest command, where the prompt is cleared.
    if (commandIndex < commands.size()) commandIndex++;
    if (commandIndex >= commands.size()) entry.setCommand("");
    else entry.setCommand((String)commands.get(commandIndex));
  }

  /** The typed commands, oldest first. */
  public String[] getCommands()
  {
    return (String[])commands.toArray(new String[commands.size()]);
  }

////////////////////////////////////////////////////////////////
// Scrolling
////////////////////////////////////////////////////////////////

  public void scrollToEnd()
  {
    // Max less the extent puts the last page of lines in view.
    scrollBar.setPosition(scrollBar.getMax() - scrollBar.getExtent());
    buffer.repaint();
  }

  /** Scroll so that the buffer line shows. */
  public void show(int line)
  {
    int pos = scrollBar.getPosition();
    int ext = scrollBar.getExtent();
    if (line < pos) scrollBar.setPosition(line);
    else if (line >= pos + ext) scrollBar.setPosition(line - ext + 1);
    buffer.repaint();
  }

  public void doLayout(BWidget[] kids)
  {
    super.doLayout(kids);
  }

  BConsoleBuffer buffer;
  BConsoleEntry entry;
  BScrollBar scrollBar;
  NShell nsh;
  PrintStream out;
  ArrayList commands = new ArrayList();
  int commandIndex;
  int lastId;
}
