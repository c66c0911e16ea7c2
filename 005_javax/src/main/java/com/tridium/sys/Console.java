/*
 * Runs a thread that reads text commands and acts on the station and the VM. In each pass of run,
 * a prompt is printed once ready() has been called, then a line is read and split on whitespace,
 * and command dispatches on the lowercased first token. Unknown names print an error followed by
 * the help list, and any exception is logged so the loop keeps going. With the daemonspawn option,
 * readLine polls the reader every 200 ms instead of blocking.
 */
package com.tridium.sys;

import com.tridium.sys.registry.NRegistry;
import com.tridium.sys.station.Station;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.baja.log.Log;
import javax.baja.sys.Sys;

/**
 * Console executes interactive commands from the keyboard.
 *
 */
public class Console
  extends Thread
{
  ////////////////////////////////////////////////////////////////
  // Commands
  ////////////////////////////////////////////////////////////////

  /**
   * Usage.
   */
  public void usage()
  {
    out.println();
    out.println("Niagara Runtime Environment Console");
    out.println("  help      Display this list of commands");
    out.println("  version   Display version");
    out.println("  save      Save the station database");
    out.println("  quit      Quit with orderly shutdown");
    out.println("  kill      Exit VM without an orderly shutdown");
    out.println("  threads   Produce a VM thread dump");
    out.println("  gc        Force a garbage collection cycle");
    out.println("  heap      Display heap usage");
    out.println();
  }


  /**
   * Force Save Station's Database.
   */
  public void save()
  {
    // The save runs asynchronously, so this returns before the database is written, and errors
    // from starting the save are printed, not rethrown.
    try { Station.saveAsync(null); }
    catch(Exception e) { e.printStackTrace(); }
  }

  /**
   * Quit the running station with an orderly shutdown.
   */
  public void quit()
  {
    log.message("Quit");
    // Errors from the shutdown call are printed rather than thrown, so the console thread keeps
    // running.
    try { Station.shutdown(true); }
    catch(Exception e) { e.printStackTrace(); }
  }
  
  /**
   * Quit the VM out from underneath the runtime environment
   * with dirty shutDown.
   */
  public void kill()
  {
    log.message("Killed");
    // The flush is needed because System.exit does not flush this PrintWriter, and buffered output
    // would otherwise be lost.
    out.flush();
    System.exit(0);
  }

  /**
   * Dump the VM threads.
   */
  public void dumpThreads()
  {
    NreLib.dumpThreads();
  }

  /**
   * Dump the heap.
   */
  public void dumpHeap()
  {
    // Runtime reports bytes, and integer division gives whole kilobytes, so 3000 bytes shows as
    // 2kb. usedMemory is computed from these truncated values.
    long total    = Runtime.getRuntime().totalMemory() / 1024;
    long free     = Runtime.getRuntime().freeMemory() / 1024;
    out.println("totalMemory: " + total + "kb");
    out.println("freeMemory:  " + free + "kb");
    out.println("usedMemory:  " + (total-free) + "kb");
  }

  ////////////////////////////////////////////////////////////////
  // Parse
  ////////////////////////////////////////////////////////////////

  /**
   * Execute the specified command.
   */
  public void command(String[] cmd)
      throws Exception
  {
    // Only the first token is used and any extra tokens are ignored. A blank line reaches here as
    // an empty name and is skipped without output.
    String name = cmd[0].trim().toLowerCase();
    if (name.equals("")) return;
    else if (name.equals("version"))  { Nre.version(); return; }
    else if (name.equals("save"))     { save(); return; }
    else if (name.equals("quit"))     { quit(); return; }
    else if (name.equals("kill"))     { kill(); return; }
    else if (name.equals("threads"))  { dumpThreads(); return; }
    else if (name.equals("gc"))       { System.out.println("Running gc"); System.gc(); return; }
    else if (name.equals("heap"))     { dumpHeap(); return; }
    else if (name.equals("resetdaemon")) { Nre.getPlatform().resetLocalDaemonSession(); return; }
    else if (name.equals("syncmodules"))
      { 
         ((NRegistry)Sys.getRegistry()).syncModules();
         return;
      }

    // Any other name falls through to here, so "Foo" prints "Invalid command: foo" and then the
    // help list.
    out.print("Invalid command: ");
    out.print(name);
    out.println();
    usage();
  }

  /**
   * Read a command from the input stream.
   */
  String[] read()
  {
    String line = readLine();
    Vector tokens = new Vector();
    StringTokenizer tokenizer = new StringTokenizer(line);
    while(tokenizer.hasMoreTokens()) tokens.addElement(tokenizer.nextToken());
    // A blank line yields no tokens, so an empty string is added to keep cmd[0] valid for
    // command().
    if (tokens.size() == 0) tokens.addElement("");
    String[] cmd = new String[tokens.size()];
    tokens.copyInto(cmd);
    return cmd;
  }

  /**
   * Read a line of text from the 
   * command line.
   */
  public String readLine()
  {
    String line = null;
    try
    { 
      // In polling mode, ready() is checked every 200 ms, so the thread does not block inside
      // readLine while no input is waiting and it can notice isAlive.
      if (noBlock)
      {
        while(isAlive && !in.ready()) 
        { 
          try { Thread.sleep(200); } catch(Exception e) {} 
        }
      }
      if (isAlive) line = in.readLine(); 
    }
    catch(Exception e) {}
    
    // A null line means end of stream or a read error. The 200 ms sleep keeps run() from spinning
    // on closed input, and command() skips the empty string.
    if (line == null)
    {
      try { Thread.sleep(200); } catch(Exception e) {}
      return "";
    }
    else return line;
  }

  ////////////////////////////////////////////////////////////////
  // Loop
  ////////////////////////////////////////////////////////////////

  /**
   * Ready the console and prompt the user.
   */
  public void ready() 
  {
    // Until this flag is set, run() prints no prompt, so prompts appear only after something calls
    // ready().
    ready = true;
    prompt(); 
  }

  /**
   * Run thread.
   */
  public void run()
  {
    while(isAlive)
    {
      try
      {
        if (ready) prompt(); 
        command(read());
      }
      catch(Throwable ex)
      { 
        // Throwable is caught so that any failing command, errors included, is logged and the loop
        // moves on to the next line.
        log.error("Command failed", ex);
      }
    }
  }

  /**
   * Print the prompt.
   */
  private final void prompt()
  {
    out.print("niagara>");
    // A flush is needed because print does not end the line, so the prompt would otherwise stay in
    // the buffer.
    out.flush();
  }

  /**
   * Initialize.
   */
  private final void initialize()
  {
    this.log = Log.getLog("console"); 
    this.isAlive = true;
    this.ready = false;
  }

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  /**
   * Construct for System.in/System.out.
   */
  public Console()
  {
    this(new BufferedReader(new InputStreamReader(System.in)), 
      new PrintWriter(System.out));
  }

  /**
   * Constructor.
   */
  public Console(BufferedReader in, PrintWriter out)
  {
    super("Nre:Console");
    initialize();
    this.in = in;
    this.out = out;
    // The daemonspawn option switches readLine to polling mode.
    this.noBlock = Nre.args.hasOption("daemonspawn");
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private Log log;
  private PrintWriter out;
  private BufferedReader in;
  private boolean isAlive;
  private boolean noBlock;
  private boolean ready;

}
