/*
 * Command shell: exec parses a line with Expr.parse and dispatches it to a built-in (cd, debug,
 * help, print, reset, set, which), runs a .nsh script line by line, or otherwise starts the line
 * as an external process in an Exec thread. All commands share the output stream, the current
 * directory cd, the environment map keyed by upper-case names, the debug flag and the running
 * Exec. The constructor calls reset, which builds the environment from a few system variables and
 * puts the bin directory under the Baja home on PATH. External processes receive the map as
 * name=value strings and cd as their working directory.
 */
package com.tridium.nsh;

import com.tridium.sys.NreLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;

/**
 * Simple command shell with built-in commands and process execution.
 */
public class NShell
{
  /**
   * BModule where the NShell class is defined
   */
  static final BModule module = Sys.getModuleForClass(NShell.class);

  public PrintStream out()                 { return out; }

  /**
   * Get the value of the specified environment variable.
   */
  public String getenv(String name)        { return (String)env.get(TextUtil.toUpperCase(name)); }

  /**
   * Set the value of the specified environment variable.
   * Set a null value to remove a variable from the environment.
   */
  public void setenv(String name, String val)
  {
    // Names are upper-cased on both set and get, so they are case-insensitive: after
    // setenv("path", x), getenv("Path") returns x.
    if (val == null) env.remove(TextUtil.toUpperCase(name));
    else             env.put(TextUtil.toUpperCase(name), val);
  }

  /**
   * Get an array of strings in the format '<name>=<value>' that
   * represents the environment table for an Exec.
   */
   public String[] envp()
   {
     // Entries come in the map's iteration order, not sorted; setdump sorts its own copy.
     String[] a = new String[env.size()];
     int i=0;
     for (Iterator it = env.keySet().iterator(); it.hasNext();)
     {
       String k = (String)it.next();
       String v = (String)env.get(k);
       a[i] = k + '=' + v;
       ++i;
     }
     return a;
   }

  /**
   * Is debug trace turned on.
   */
  public boolean isDebug() { return debug; }

  /**
   * Set if debug trace turned on.
   */
  public void setDebug(boolean f) { this.debug = f; }

  /**
   * Print debug trace entry.
   */
  public void debug(String msg)
  {
    // Always prints; callers check debug themselves.
    out.println("-- " + msg);
  }

//////////////////////////////////////////////////////////////////////////
// Built-in Commands
//////////////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////
  // Debug
  ////////////////////////////////////////////////////////////////

  public void debug(Expr e)
  {
    if (e.help())
    {
      out.println();
      out.println(" debug [on | off]");
      out.println("   Turn debug on and off");
      out.println();
      return;
    }

    // Words other than on/true/off/false leave the flag unchanged, and the state is printed either
    // way, so "debug" alone reports it.
    if (e.args.length > 0)
    {
      String s = TextUtil.toUpperCase(e.args[0]);
      if (s.equals("ON") || s.equals("TRUE")) debug = true;
      if (s.equals("OFF") || s.equals("FALSE")) debug = false;
    }

    out.println("debug = " + (debug ? "on" : "off"));
  }


  ////////////////////////////////////////////////////////////////
  // Cd
  ////////////////////////////////////////////////////////////////

  /**
   * Return the current working directory for the shell.
   */
  public File cd()
  {
    return cd;
  }

  /**
   * Implement the 'cd' built-in command.
   */
  public void cd(Expr e)
  {
    if (e.help())
    {
      out.println();
      out.println(" cd");
      out.println("   Dump current working directory");
      out.println(" cd <dir>");
      out.println("   Change to the specified directory");
      out.println();
      return;
    }

    if (e.args.length > 0)
    {
      // change directory
      File old = this.cd;
      String filename = e.args[0];

      // debugging
      if (debug) debug("filename: " + filename);
      if (debug) debug("old: " + old);

      try
      {
        // resolve filename
        boolean isFileNameAbsolute = isAbsoluteName(filename);

        // debugging
        boolean abs = isFileNameAbsolute;
        if (debug) debug("abs: " + abs);

        // do it
        if (isFileNameAbsolute)
          this.cd = new File(filename);
        else
          this.cd = new File(old, filename);
        if (debug) debug("new: " + this.cd);

        // Canonicalizing collapses "." and ".." segments, e.g. cd /opt/x with "cd .." becomes
        // /opt.
        cd = new File(cd.getCanonicalPath());

        // debugging
        if (debug) debug("canonical: " + this.cd);

        // validate
        if (!cd.exists())
          throw new IOException();
      }
      catch (IOException err)
      {
        // revert to old directory
        out.println("Cannot find path specified");
        // Prints the failed candidate, because cd is only restored on the next line.
        if (debug) debug("fallback:  " + cd);
        this.cd = old;
      }
    }
    else
    {
      // dump current directory
      out.println(cd.toString());
    }
  }

  ////////////////////////////////////////////////////////////////
  // Set
  ////////////////////////////////////////////////////////////////

  /**
   * Implement the 'set' built-in command.
   */
  public void set(Expr e)
  {
    if (e.help())
    {
      out.println();
      out.println(" set");
      out.println("   Dumps all the environment variables");
      out.println(" set <prefix>");
      out.println("   Dumps all the environment variables starting with prefix");
      out.println(" set <name>=");
      out.println("   Removes the specified environment variable");
      out.println(" set <name>=<value>");
      out.println("   Sets the specified environment variable");
      out.println();
      return;
    }

    // dump all environment variables
    if (e.args.length == 0)
    {
      setdump("");
      return;
    }

    // Only the first argument is used; Expr splits on spaces, so "set A=b c" stores just "b".
    String s = e.args[0];
    // The first '=' splits the pair, so "set A=x=y" gives name A and value "x=y".
    int equal = s.indexOf('=');

    // dump single
    if (equal < 0)
    {
      setdump(s);
      return;
    }

    String name = s.substring(0, equal);
    String val  = s.substring(equal+1);
    if (val.length() == 0)
    {
      if (debug) debug("set remove " + name);
      setenv(name, null);
    }
    else
    {
      if (debug) debug("set " + name + '=' + val);
      setenv(name, val);
    }
  }


  /**
   * Dump environment variables starting with the specified prefix.
   */
  private final void setdump(String prefix)
  {
    // Each "NAME=value" entry is compared upper-cased, so prefix "pa" lists PATH and an empty
    // prefix lists every entry.
    prefix = TextUtil.toUpperCase(prefix);
    String[] a = envp();
    SortUtil.sort(a);
    for (int i=0; i<a.length; ++i)
    {
      String s = a[i];
      if (TextUtil.toUpperCase(s).startsWith(prefix)) out.println("  " + a[i]);
    }
  }


  ////////////////////////////////////////////////////////////////
  // Reset
  ////////////////////////////////////////////////////////////////

  /**
   * Implement the 'reset' built-in command.
   */
  public void reset(Expr e)
  {
    // e is null when the constructor calls this, which skips the help check.
    if (e != null && e.help())
    {
      out.println();
      out.println(" reset");
      out.println("   Reset the environment to its default state");
      out.println();
      return;
    }

    // reset environment
    env = new HashMap();
    env.put("BAJAHOME", Sys.getBajaHome().toString());
    // mapenv goes through setenv, so a null value from NreLib.getenv leaves that name out of the
    // map.
    mapenv("PATH");
    String os = System.getProperty("os.name").toLowerCase();
    if (os.startsWith("win"))
    {
      mapenv("USERDNSDOMAIN");
      mapenv("USERDOMAIN");
      mapenv("USERNAME");
      mapenv("SYSTEMROOT");
    }
    else
    {
      mapenv("LD_LIBRARY_PATH");
      env.put("NIAGARA_HOME", Sys.getBajaHome().toString());
    }

    // add $bajaHome/bin to path
    String path = getenv("PATH");
    String binPath = new StringBuffer().append(Sys.getBajaHome().toString()).append(File.separator).append("bin").toString();
    boolean path_contains_bin = true;
    if ( path == null ) path_contains_bin = false;
    else if ( path.indexOf(binPath) == -1) path_contains_bin = false;
    if (!path_contains_bin)
    {
      setenv("PATH", binPath + File.pathSeparator + getenv("PATH"));
    }

    // The working directory also returns to the Baja home.
    cd = Sys.getBajaHome();
  }

  private final void mapenv(String name)
  {
    setenv(name, NreLib.getenv(name));
  }

  ////////////////////////////////////////////////////////////////
  // Which and Path
  ////////////////////////////////////////////////////////////////

  /**
   * Return the PATH environment variable as a list of directories.
   */
  public File[] path()
  {
    // if path not set, then return empty array
    String sypath = getenv("PATH");
    // With no PATH, which checks only the name itself.
    if (sypath == null) return new File[0];

    // split path
    String[] strs = TextUtil.split(sypath, File.pathSeparatorChar);

    // convert to files
    File[] array = new File[strs.length];
    for (int i=0; i<strs.length; ++i)
      array[i] = new File(strs[i]);
    return array;
  }

  private static boolean isAbsoluteName(String fn)
  {
    // Absolute means a leading slash or backslash, or a drive form where the second char is ':',
    // e.g. "C:\tmp".
    return fn.startsWith("/") || fn.startsWith("\\") ||
      ((fn.length() >= 2) && (fn.charAt(1) == ':'));
  }

  /**
   * Resolve the filename 'fn' for the current path.  First check
   * the specified path, if not found then walk the PATH looking
   * for a match.  Return null if not found.
   */
  public File which(String fn)
  {
    // if already exactly matches then use it; a relative name is resolved against the shell's cd
    File f = new File(fn);
    if (!isAbsoluteName(fn))
      f = new File(cd, fn);
    if (f.exists()) return f;

    // otherwise walk paths
    File[] path = path();
    File v;
    // PATH entries are tried in order and the first existing file wins, so a prepended bin
    // directory is searched first.
    for (int i=0; i<path.length; ++i)
    {
      v = new File(path[i], fn);
      if (v.exists()) return v;
    }

    // not found
    return null;
  }

  /**
   * Implement the 'which' built-in command.
   */
  public void which(Expr e)
  {
    // With no argument the usage is shown instead.
    if (e.help() || e.args.length == 0)
    {
      out.println();
      out.println(" which <filename>");
      out.println("   Find the first occurance of filename in path list");
      out.println();
      return;
    }

    // resolve filename
    File resolvedName = which(e.args[0]);

    // output result and exit
    if (resolvedName == null)
      out.println("Not found");
    else
      out.println(resolvedName);
  }

  ////////////////////////////////////////////////////////////////
  // Run
  ////////////////////////////////////////////////////////////////

  public void run(Expr e) throws Exception
  {
    // resolve filename
    File file = which(e.cmd);
    if (file == null)
    {
      out.print("Not Found: " + e.cmd);
      return;
    }

    String line;
    // The script is read line by line.
    BufferedReader in = new BufferedReader(new FileReader(file));

    try
    {
      while ((line = in.readLine()) != null)
      {
        line = line.trim();
        // Blank and '#' lines are skipped; every other line goes through exec, so a script can run
        // another .nsh or start processes, and it does not wait for those processes.
        if (line.length() == 0 || line.startsWith("#")) continue;
        exec(line);
      }
    }
    finally
    {
      in.close();
    }
  }

  ////////////////////////////////////////////////////////////////
  // Print
  ////////////////////////////////////////////////////////////////

  public void print(Expr e)
  {
    if (e.help())
    {
      out.println();
      out.println(" print <message>");
      out.println("   Echo message to output stream");
      out.println();
      return;
    }

    // Uses the resolved input after the first space, so spacing and "-" words survive: "print a
    // -b" prints "a  -b".
    String x = e.string;
    int i = x.indexOf(' ');
    String msg = "";
    if (i > 0) msg = x.substring(i+1);
    out.println(msg);
  }

  ////////////////////////////////////////////////////////////////
  // Help
  ////////////////////////////////////////////////////////////////

  public void help(Expr e)
  {
    if (e.help())
    {
      out.println();
      out.println(" help");
      out.println("   Display help summary");
      out.println();
      return;
    }

    out.println();
    out.println("Niagara Shell Help (Version " + module.getVendorVersion() + ")");
    out.println("  cd     View and change current directory");
    out.println("  debug  Turn debug tracing on and off");
    out.println("  print  Print to the output stream");
    out.println("  reset  Reset the environment to its default state");
    out.println("  set    View and modify environment variables");
    out.println("  which  Resolve a filename in path");
    out.println();
    out.println("Additional help available via <cmd> -?");
    out.println();
  }



////////////////////////////////////////////////////////////////
// Exec
////////////////////////////////////////////////////////////////
  public void exec(String cmd) throws Exception
  {
    if (cmd.equals("")) return;
    Expr e = Expr.parse(this, cmd);
    String name = e.cmd;
    // Expr lower-cases the first word, so "CD" or "Set" also reach the built-ins.
    if (name.equals("?"))         { help(e); return; }
    if (name.equals("cd"))        { cd(e); return; }
    if (name.equals("debug"))     { debug(e); return; }
    if (name.equals("help"))      { help(e); return; }
    if (name.equals("print"))     { print(e); return; }
    if (name.equals("reset"))     { reset(e); return; }
    if (name.equals("set"))       { set(e); return; }
    if (name.equals("which"))     { which(e); return; }
    if (name.endsWith(".nsh"))    { run(e); return; }

    String[] cmds;

    // Both branches pass the original line, not e.string, so this shell does not substitute %name%
    // references for external commands.
    String os = System.getProperty("os.name").toLowerCase();
    boolean isWin = os.startsWith("win");
    if ( isWin )
    {
      cmds = new String[3];
      cmds[0] = "cmd";
      cmds[1] = "/c";
      cmds[2] = "\"" + cmd + "\"";
    }
    else
    {
      cmds = splitIgnoreSpacesInQuotes( cmd );
    }

    // exec always holds the latest started process; envp() is a snapshot taken at start, and the
    // current cd is its working directory.
    exec = new Exec(this, cmds, envp(), cd, out);
    // Returns without waiting; callers use inExec and execWaitUntilDone to follow the process.
    exec.start();
  }

  /**
   * Splits on spaces outside double quotes and drops the quotes: echo "a b" c gives ["echo", "a
   * b", "c"].
   */
  static String[] splitIgnoreSpacesInQuotes(String in)
  {
    char[] cs = in.toCharArray();

    boolean str = false;
    Array a = new Array(String.class);
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<cs.length; ++i)
    {
      if (cs[i]=='"')
      {
        // An empty quoted pair "" outside a string adds a literal "" token, e.g. x "" y gives
        // ["x", "\"\"", "y"].
        if ( !str && (cs[i+1] == '"') )
        {
          a.add("\"\"");
        }
        str = !str;
      }
      else if (!str && cs[i] == ' ')
      {
        if (buf.length() > 0){a.add(buf.toString());buf.setLength(0);}
      }
      else
      {
        buf.append(cs[i]);
      }
    }
    if (buf.length() > 0){a.add(buf.toString());}

    return (String[])a.trim();
  }

  public boolean inExec()
  {
    boolean x = false;
    // True from exec until execDone runs on the Exec thread.
    if (exec != null) x = true;
    return x;
  }

  public void execWaitUntilDone() throws Exception
  {
    exec.waitUntilDone();
  }

  public void execDone(int exitCode)
  {
    // Called from the Exec thread when the process ends, so inExec turns false only after the
    // process is done; a later exec that replaced this one stays tracked.
    if (exec == Thread.currentThread()) exec = null;
  }

  public void execKill()
  {
    out.println("***Kill***");
    // The kill interrupts the Exec thread, which destroys the process and reports exit code -1
    // through execDone.
    if (exec != null)
      exec.kill();
  }

////////////////////////////////////////////////////////////////
// Reflection Support
////////////////////////////////////////////////////////////////

  static Class class_(String name, boolean isArray)
  {
    try
    {
      Class c = Class.forName(name);
      // With isArray false the element type is returned, e.g. "[Ljava.lang.String;" gives
      // String.class; a non-array name then yields null.
      if (!isArray) c = c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      // The checked exception becomes an Error, so callers need no throws clause.
      throw new NoClassDefFoundError(msg);
    }
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public NShell(PrintStream out)
  {
    this.out   = out;
    // reset must run here to create env and cd before any command is used.
    reset(null);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  PrintStream out;
  /**
   * Working directory used by cd, which, and as the directory of started processes.
   */
  File cd;
  /**
   * Keys are always upper-case names; values are never null, since setenv removes on null.
   */
  HashMap env;
  boolean debug;
  /**
   * The last started Exec, cleared by execDone only when it is still the current one.
   */
  Exec exec;

}
