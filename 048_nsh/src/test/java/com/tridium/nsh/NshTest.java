package com.tridium.nsh;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.baja.sys.Sys;

import org.junit.BeforeClass;
import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The shell's main as a person runs it: a script file, the usage option and an unknown command.
 */
public class NshTest
{
  static Method main;

  @BeforeClass public static void boot() throws Exception
  {
    main = ModuleTestHome.cls("nsh", "com.tridium.nsh.Main").getMethod("main", String[].class);
  }

  /** Runs the main with the input given and returns what it printed within the wait. */
  static String nsh(String input, String waitFor, String... args) throws Exception
  {
    PrintStream oldOut = System.out;
    InputStream oldIn = System.in;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
    try
    {
      main.invoke(null, (Object)args);
      for (int i=0; i<600 && waitFor != null && !buf.toString().contains(waitFor); ++i) Thread.sleep(50);
    }
    finally
    {
      System.setOut(oldOut);
      System.setIn(oldIn);
    }
    return buf.toString().replace("\r\n", "\n");
  }

  @Test public void runsAScriptFileOfTwoCommands() throws Exception
  {
    // the shell takes the script name as a command, which it matches in lower case
    File dir = Files.createTempDirectory("nsh").toFile();
    File script = new File(dir, "two.nsh");
    try (FileWriter w = new FileWriter(script))
    {
      w.write("# greet, then show the home\nprint Hello  from a script\n\nset BAJAHOME\n");
    }
    String out = nsh("", null, script.getPath().toLowerCase());
    assertTrue(out, out.endsWith("\nHello  from a script\n  BAJAHOME=" + Sys.getBajaHome() + "\n") ||
                    out.equals("Hello  from a script\n  BAJAHOME=" + Sys.getBajaHome() + "\n"));
  }

  @Test public void cdThenRunsAScriptByItsRelativeName() throws Exception
  {
    File dir = Files.createTempDirectory("nsh").toFile();
    try (FileWriter w = new FileWriter(new File(dir, "hi.nsh")))
    {
      w.write("print Hi from the cd\n");
    }
    String out = nsh("cd " + dir.getPath() + "\nwhich hi.nsh\nhi.nsh\nquit\n", "Hi from the cd");
    assertTrue(out, out.contains(new File(dir.getCanonicalFile(), "hi.nsh") + "\n"));
    assertTrue(out, out.contains("Hi from the cd\n"));
  }

  @Test public void helpOptionPrintsUsage() throws Exception
  {
    String out = nsh("", null, "/help");
    assertTrue(out, out.startsWith("usage: nsh [file] [options]\n"));
    assertTrue(out, out.contains("  /debug  Turn on debug tracing\n"));
    assertEquals(out, nsh("", null, "/?"));
  }

  @Test public void unknownCommandIsAnsweredAsFailed() throws Exception
  {
    String out = nsh("nosuchcmd -x\nquit\n", "Command failed");
    assertTrue(out, out.startsWith("nsh|" + Sys.getBajaHome() + ">"));
    assertTrue(out, out.contains("Command failed: java.io.IOException: Cannot run program \"nosuchcmd\""));
  }

  @Test public void aSecondCommandStaysTrackedWhenTheFirstEnds() throws Exception
  {
    Class nshell = ModuleTestHome.cls("nsh", "com.tridium.nsh.NShell");
    Object shell = nshell.getConstructor(PrintStream.class).newInstance(new PrintStream(new ByteArrayOutputStream()));
    Method exec = nshell.getMethod("exec", String.class), inExec = nshell.getMethod("inExec");
    exec.invoke(shell, "sleep 0.2");
    exec.invoke(shell, "sleep 10");
    try
    {
      // the first command ends while the second runs: the second is still the one tracked
      for (int i=0; i<20; ++i, Thread.sleep(100)) assertEquals("after " + i * 100 + " ms", Boolean.TRUE, inExec.invoke(shell));
    }
    finally
    {
      nshell.getMethod("execKill").invoke(shell);
    }
    // the killed command's thread drops it once its process has ended
    for (int i=0; i<300 && Boolean.TRUE.equals(inExec.invoke(shell)); ++i) Thread.sleep(100);
    assertEquals(Boolean.FALSE, inExec.invoke(shell));
  }
}
