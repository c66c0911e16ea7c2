/*
 * Command-line entry point: main builds an NShell on System.out, treats /?, /help and /debug as
 * switches and any other argument as a script to run. Without such an argument it enters the
 * interactive prompt loop. runFile joins all arguments with spaces and passes them through
 * Expr.parse to NShell.run, so the first word is the script located by which. runConsole reads
 * lines until end of input, quit or exit, and hands each to NShell.exec.
 */
package com.tridium.nsh;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class Main
{
  public static void usage(PrintWriter out)
  {
    out.println("usage: nsh [file] [options]" );
    out.println("  Execute the specified nsh file; if no file" );
    out.println("  specified then enter interactive console." );
    out.println("options:" );
    out.println("  /?      Display this usage" );
    out.println("  /debug  Turn on debug tracing" );
    out.flush();
  }

  public static void main(String[] args) throws Exception
  {
    // create shell
    NShell shell = new NShell(System.out);

    // parse command line options
    String cmd = null;
    for (int i=0; i<args.length; ++i)
    {
      // intern lets the == comparisons against the string literals below match.
      String arg = args[i].intern();
      if (arg == "/?" || arg == "/help")    { usage(new PrintWriter(System.out)); return; }
      if (arg == "/debug")    { shell.setDebug(true); continue; }
      cmd = arg;
    }

    // run interactive console or run file
    if (cmd == null)
      runConsole(shell, System.in);
    else
      runFile(shell, args);
  }

  public static void runFile(NShell shell, String[] args) throws Exception
  {
    String s = "";
    for (int i=0; i<args.length; ++i)
    {
      if (i > 0) s += ' ';
      // Switches are joined too; Expr.parse keeps "/debug" as a plain argument because it does not
      // start with '-'.
      s += args[i];
    }
    Expr e = Expr.parse(shell, s);
    shell.run(e);
  }

  public static void runConsole(NShell shell, InputStream in)
  {
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    String line = null;
    while (true)
    {
      try
      {
        shell.out.print("nsh|" + shell.cd + '>');
        shell.out.flush();
        line = br.readLine();
        if (line == null) break;   // end of input
        line = line.trim();
        if (line.length() == 0) continue;
        if (line.equals("quit")) break;
        if (line.equals("exit")) break;
        // For an external command exec returns once the Exec thread starts, so the next prompt can
        // print before that command's output.
        shell.exec(line);
      }
      catch (Throwable e)
      {
        // Any Throwable is printed and the loop continues, so one bad line does not end the
        // session.
        e.printStackTrace(shell.out);
      }
    }
  }

}
