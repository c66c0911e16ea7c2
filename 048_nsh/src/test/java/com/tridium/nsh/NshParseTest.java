package com.tridium.nsh;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * How the shell splits a command line: command, arguments and options, variables and quotes.
 */
public class NshParseTest
{
  static Object shell;
  static Method parse, split;

  @BeforeClass public static void boot() throws Exception
  {
    // The shell's classes come from the nsh module as the test home loads it, so they are used by
    // reflection.
    Class nshell = ModuleTestHome.cls("nsh", "com.tridium.nsh.NShell");
    Class expr = ModuleTestHome.cls("nsh", "com.tridium.nsh.Expr");
    shell = nshell.getConstructor(PrintStream.class).newInstance(new PrintStream(new ByteArrayOutputStream()));
    // Dir is found as %DIR% and as %dir%, so variable lookup ignores case.
    nshell.getMethod("setenv", String.class, String.class).invoke(shell, "Dir", "/opt/x");
    parse = expr.getMethod("parse", nshell, String.class);
    // The quote-aware splitter is private.
    split = nshell.getDeclaredMethod("splitIgnoreSpacesInQuotes", String.class);
    split.setAccessible(true);
  }

  static Object parse(String line) throws Exception { return parse.invoke(null, shell, line); }

  static Object field(Object o, String name) throws Exception { return o.getClass().getField(name).get(o); }

  @Test public void wordsSplitIntoCommandArgumentsAndOptions() throws Exception
  {
    // The command is lower-cased, a lone "-" is an argument, and "-?" sets help.
    Object e = parse("CD -? a - -long b");
    assertEquals("cd", field(e, "cmd"));
    assertArrayEquals(new String[] { "a", "-", "b" }, (String[])field(e, "args"));
    assertArrayEquals(new String[] { "?", "long" }, (String[])field(e, "options"));
    assertEquals(Boolean.TRUE, e.getClass().getMethod("help").invoke(e));
    assertEquals(Boolean.TRUE, e.getClass().getMethod("has", String.class).invoke(e, "long"));
  }

  @Test public void variablesAreSubstitutedBeforeSplitting() throws Exception
  {
    // %% becomes a single %. Substitution happens before the line is split into args.
    assertEquals("print /opt/x/bin 100%", field(parse("print %DIR%/bin 100%%"), "string"));
    assertArrayEquals(new String[] { "/opt/x/bin", "100%" }, (String[])field(parse("print %dir%/bin 100%%"), "args"));
    // two escaped percents with text between them stay literal
    assertEquals("print 5% or 10%", field(parse("print 5%% or 10%%"), "string"));
    // an unknown variable and an unclosed one are left as written
    assertEquals("print %NOPE% %open", field(parse("print %NOPE% %open"), "string"));
  }

  @Test public void externalCommandsKeepQuotedSpaces() throws Exception
  {
    assertArrayEquals(new String[] { "ls", "a b", "c" }, (String[])split.invoke(null, "ls  \"a b\" c"));
    // An empty quoted pair stays a token, quotes included.
    assertArrayEquals(new String[] { "echo", "\"\"", "x" }, (String[])split.invoke(null, "echo \"\" x"));
  }
}
