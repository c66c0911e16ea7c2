/*
 * Runs one external command on its own thread and copies the child process's stdout and stderr to
 * a shared PrintStream through two ProcessReader threads. run starts the process with the given
 * command array, environment and working directory, then waits for it to exit. It then sets done,
 * reports the exit code to the NShell through execDone and wakes any waitUntilDone caller. kill
 * logs the process name and interrupts this thread, which makes waitFor throw, so the inner catch
 * destroys the process and stops both readers.
 */
package com.tridium.nsh;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.baja.log.Log;

//
// Exec - implement thread that executes a process
//
public class Exec extends Thread
{
  public Exec(NShell nsh, String[] cmd, String[] envp, File dir, PrintStream out)
  {
    this.nsh  = nsh;
    this.cmd  = cmd;
    this.envp = envp;
    this.dir  = dir;
    this.out  = out;
  }

  public synchronized void waitUntilDone() throws InterruptedException
  {
    while (!done)
      wait();
  }

  /**
   * Synchronized together with waitUntilDone so that notify below holds the monitor; exitCode
   * stays -1 when the process cannot start or the wait is interrupted.
   */
  public synchronized void run()
  {
    // execute the command
    int exitCode = -1;
    try {
      proc = Runtime.getRuntime().exec(cmd, envp, dir);
      ProcessReader err = new ProcessReader(proc.getErrorStream(), out);
      ProcessReader in  = new ProcessReader(proc.getInputStream(), out);
      err.start();
      in.start();
      try {
        exitCode = proc.waitFor();
        err.kill();
        in.kill();
      }
      catch (Exception e) {
        if (proc != null) {
          proc.destroy();
          proc = null;
          err.kill9();
          in.kill9();
        }
      }
    }
    catch (Exception e) {
      out.println("Command failed: " + e);
    }

    // done is set before execDone and notify, so a waiter that wakes sees it true and the shell
    // has already dropped this thread.
    done = true;
    if (nsh != null) nsh.execDone(exitCode);
    notify();
  }

  /*
   * kill - kill the process
   */
  public void kill()
  {
    if (proc != null)
    {
      String prcName = null;
      String os = System.getProperty("os.name").toLowerCase();
      boolean isWin = os.startsWith("win");
      // On Windows NShell.exec builds cmd as {"cmd", "/c", quoted line}, so index 2 holds the
      // user's line; elsewhere index 0 is the program.
      if( isWin )
        prcName = cmd[2];
      else
        prcName = cmd[0];
      Log.getLog("console").warning("Killing Console Process: " + prcName);
      interrupt();
    }
  }

  /*
   * ProcessReader - reads stdout or stderr
   */
  static class ProcessReader extends Thread
  {
    InputStream in;
    PrintStream out;

    ProcessReader(InputStream in, PrintStream out)
    {
      this.in  = in;
      this.out = out;
    }

    public void run()
    {
      try
      {
        int ch;
        while ( (ch = in.read()) >= 0)
        {
          out.write((char)ch);
        }
      } catch (Exception e) {}
    }

    public void kill()
    {
      try
      {
        // Yields until nothing is buffered, giving run the chance to copy the remaining output
        // before the close ends its blocking read.
        while ( in.available() > 0 )
        {
          yield();

        }
      } catch ( Exception e ){e.printStackTrace();}
      finally
      {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }

    public void kill9()
    {
      try
      {
        in = null;
        this.interrupt();
      } catch (Exception e) {}
    }
  }


  NShell nsh;
  String[] cmd;   
  String[] envp; 
  File dir;
  PrintStream out;
  Process proc;
  boolean done;
  
}
