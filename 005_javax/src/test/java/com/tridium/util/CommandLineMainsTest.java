package com.tridium.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line mains of the core's utilities, run as a person runs them.
 */
public class CommandLineMainsTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs a main and returns what it printed. */
  public static String run(Runnable main)
  {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Auto-flush makes each println reach the buffer before it is read.
    System.setOut(new PrintStream(buf, true));
    try { main.run(); }
    finally { System.setOut(old); }
    // CRLF becomes LF so the expected strings hold on every platform.
    return buf.toString().replace("\r\n", "\n");
  }

  @Test public void commandLineArgumentsSplitsParametersAndOptions()
  {
    String out = run(() -> CommandLineArguments.main(new String[] { "a", "-v", "-mode:fast", "-", "b" }));
    // Parameters print first with their index, including the lone "-", then the options in order.
    assertEquals("a [0]\n- [1]\nb [2]\n-v\n-mode:fast\n", out);

    // "-bad:x" is an option that is never read; "-n:12" parses as the int 12.
    CommandLineArguments args = new CommandLineArguments(new String[] { "-n:12", "-bad:x", "-help" });
    assertEquals(12, args.getIntOption("n", 0));
    assertTrue(args.hasHelpOption());
    assertEquals("dflt", args.getOption("missing", "dflt"));
  }

  @Test public void escUtilEscapesSlotAndOrdNames()
  {
    String out = run(() -> EscUtil.main(new String[] { "a b/c" }));
    // A space (0x20) becomes $20 and '/' (0x2f) becomes $2f.
    assertTrue(out, out.contains("slot: a$20b$2fc [false]"));
    assertEquals("a b/c", EscUtil.slot.unescape(EscUtil.slot.escape("a b/c")));
    assertTrue(EscUtil.slot.isValid("abc_1"));
    // A name may not start with a digit.
    assertFalse(EscUtil.slot.isValid("1abc"));
  }

  @Test public void stringTableIteratesBothWays()
  {
    String out = run(() -> StringTable.main(new String[0]));
    assertTrue(out, out.startsWith("Size --> 2\n"));
    // The dashed line splits the forward iteration from the backward one.
    int forward = out.indexOf("---------");
    assertTrue(out.substring(0, forward).contains("value"));
    assertTrue(out.substring(0, forward).contains("hee"));
    assertTrue(out.substring(forward).contains("value"));
  }

  /** Runs the Manifest main on a manifest file of the text and returns what it printed. */
  private String manifestMain(String text) throws Exception
  {
    File f = tmp.newFile("MANIFEST.MF");
    try (FileOutputStream out = new FileOutputStream(f))
    {
      out.write(text.getBytes("UTF-8"));
    }
    // Manifest.main throws checked exceptions, which a Runnable cannot, so they are wrapped.
    return run(() -> { try { com.tridium.util.jar.Manifest.main(new String[] { f.getPath() }); } catch (Exception e) { throw new RuntimeException(e); } });
  }

  @Test public void manifestMainReadsAndWritesAFile() throws Exception
  {
    // CRLF line ends and a blank line between the main section and the entry section.
    String out = manifestMain("Manifest-Version: 1.0\r\nCreated-By: test\r\n\r\nName: a/B.class\r\nDigest: xyz\r\n\r\n");
    assertTrue(out, out.contains("Created-By: test"));
    assertTrue(out, out.contains("Name: a/B.class"));
    assertTrue(out, out.contains("Digest: xyz"));
    assertEquals("usage: Manifest <filename>\n", run(() -> { try { com.tridium.util.jar.Manifest.main(new String[0]); } catch (Exception e) { throw new RuntimeException(e); } }));
  }

  @Test public void manifestMainReadsAFileWhoseLastLineHasNoNewline() throws Exception
  {
    // Without a trailing newline, the last header must still be read.
    String out = manifestMain("Manifest-Version: 1.0\r\nCreated-By: test");
    assertTrue(out, out.contains("Created-By: test\n"));
  }
}
