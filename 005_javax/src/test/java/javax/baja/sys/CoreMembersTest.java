package javax.baja.sys;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.zip.BZipFileDirectory;
import javax.baja.file.zip.BZipFileEntry;
import javax.baja.file.zip.BZipSpace;
import javax.baja.io.BogDecoder;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.util.BCompositeAction;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.xml.XElem;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tridium.sys.TestHome;

import auto.TwiceAction;

/**
 * Core members the shell and other parts call: BDate's text and binary forms, a composite
 * action handing its argument on through its link, XElem.removeContent by index, the zip
 * space's file and directory stores, BStatus's text form, the bog decoder skipping a value it
 * cannot set, an enum range's options taking part in its equality, a decoded name map leaving
 * the text of the equal interned map alone.
 */
public class CoreMembersTest
{
  @BeforeClass public static void boot() throws Exception { TestHome.boot(); }

  @Test public void aDateHasItsTextAndBinaryFormsAndNoDayPastTheMonth() throws IOException
  {
    BDate d = BDate.make(2024, BMonth.february, 29);
    assertEquals("2024-02-29", d.encodeToString());
    assertEquals(d, BDate.DEFAULT.decodeFromString("2024-02-29"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    d.encode(new DataOutputStream(bytes));
    assertEquals(d, BDate.DEFAULT.decode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
    try { BDate.make(2023, BMonth.february, 29); fail(); } catch (IllegalArgumentException e) {}
    try { BDate.DEFAULT.decodeFromString("2023-02-29"); fail(); } catch (IOException e) {}
  }

  @Test public void aCompositeActionTakesTheLinkedActionsParameterAndHandsItsArgumentOn()
  {
    BComponent root = new BComponent(), box = new BComponent(), child = new BComponent();
    final int[] runs = { 0 };
    TwiceAction action = new TwiceAction(() -> runs[0]++);
    Action twice = child.add("twice", action).asAction();
    box.add("child", child);
    Action go = box.add("go", new BCompositeAction()).asAction();
    root.add("box", box);
    BComponentSpace space = new BComponentSpace("test", null, BOrd.make("local:|test:"));
    space.setRootComponent(root);
    root.start();
    assertNull(go.getParameterType());

    child.add("lnk", child.makeLink(box, go, twice, null));
    assertEquals(BInteger.TYPE, go.getParameterType());
    assertEquals(BInteger.make(21), go.getParameterDefault());
    box.invoke(go, BInteger.make(5));
    assertEquals(1, runs[0]);
    assertEquals(BInteger.make(5), action.last);
  }

  @Test public void removingContentByIndexUnparentsIt()
  {
    XElem a = new XElem("a"), b = new XElem("b"), c = new XElem("c");
    a.addContent(b).addContent(c);
    assertSame(a, a.removeContent(0));
    assertEquals(1, a.contentSize());
    assertSame(c, a.elem(0));
    assertNull(b.parent());
  }

  @Test public void theZipSpaceFindsEntriesAndDirectoriesThroughTheirStores() throws Exception
  {
    File f = File.createTempFile("core", ".zip");
    f.deleteOnExit();
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f)))
    {
      z.putNextEntry(new ZipEntry("dir/a.txt"));
      z.write("hello".getBytes("UTF-8"));
      z.closeEntry();
    }
    try (ZipFile zip = new ZipFile(f))
    {
      BZipSpace space = new BZipSpace(BOrd.make("local:|file:/core.zip|zip:"), zip);
      BIFile[] top = space.listFiles();
      assertEquals(1, top.length);
      assertTrue(top[0] instanceof BDirectory);
      assertTrue(top[0].getStore() instanceof BZipFileDirectory);
      BIFile a = space.findFile(new FilePath("zip", "/dir/a.txt"));
      BZipFileEntry store = (BZipFileEntry)a.getStore();
      assertEquals("dir/a.txt", store.getZipEntry().getName());
      assertEquals(5, store.getSize());
      assertEquals("hello", new String(a.read(), "UTF-8"));
      assertTrue(store.isReadonly());
      assertNull(space.findFile(new FilePath("zip", "/dir/b.txt")));
    }
  }

  @Test public void aStatusDecodesFromItsTags() throws IOException
  {
    assertEquals(BStatus.fault, BStatus.DEFAULT.decodeFromString("fault"));
    BStatus s = (BStatus)BStatus.DEFAULT.decodeFromString("down,stale");
    assertEquals(BStatus.DOWN | BStatus.STALE, s.getBits());
    assertEquals("down,stale", s.encodeToString());
  }

  @Test public void decodingANameMapEqualToAnInternedOneLeavesItsTextAlone() throws IOException
  {
    java.util.HashMap m = new java.util.HashMap();
    m.put("decodeOld", BFormat.make("temp%"));
    m.put("decodeNew", BFormat.make("Temp:C"));
    BNameMap made = BNameMap.make(m);
    String text = made.encodeToString();
    // the same pairs in the other order, amid spaces
    assertSame(made, BNameMap.DEFAULT.decodeFromString(" {decodeNew=Temp:C;decodeOld=temp%;} "));
    assertEquals(text, made.encodeToString());
  }

  @Test public void aBogValueThatCannotBeSetIsSkippedAndItsSiblingsStay() throws Exception
  {
    BComponent c = (BComponent)BogDecoder.unmarshal("<p m=\"b=baja\" t=\"b:Component\">"
      + "<p n=\"lnk\" t=\"b:Link\"><p n=\"sourceOrd\" t=\"b:Integer\" v=\"5\"/>"
      + "<p n=\"sourceSlotName\" v=\"out\"/></p><p n=\"y\" t=\"b:String\" v=\"hi\"/></p>");
    assertEquals("out", ((BLink)c.get("lnk")).getSourceSlotName());
    assertEquals("hi", c.get("y").toString());
  }

  @Test public void anEnumRangeWithOtherOptionsDiffersAndReplacesTheOldRange()
  {
    String[] tags = { "off", "on" };
    BEnumRange plain = BEnumRange.make(tags);
    BEnumRange lex = BEnumRange.make(null, new int[] { 0, 1 }, tags, 2, BFacets.make("lexicon", "demo"));
    assertNotEquals(plain, lex);
    BComponent c = new BComponent();
    c.add("range", plain);
    c.set("range", lex);
    assertEquals("demo", ((BEnumRange)c.get("range")).getOptions().gets("lexicon", null));
  }
}
