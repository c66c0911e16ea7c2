package javax.baja.naming;

import static org.junit.Assert.*;

import javax.baja.file.BIFile;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.util.BFolder;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tridium.sys.TestHome;

/**
 * Ords: parsing into scheme queries, normalizing, relativizing and resolving; slot names and
 * their '$' escapes.
 */
public class OrdTest
{
  @BeforeClass public static void boot() throws Exception { TestHome.boot(); }

  /**
   * Parses, normalizes and prints an ord.
   */
  static String norm(String ord) { return BOrd.make(ord).normalize().toString(); }

  @Test public void slotNamesEscapeWhatIsNotAllowed()
  {
    // A space (0x20) becomes $20. A leading '1' (0x31) becomes $31 because a name may not start
    // with a digit.
    assertEquals("a$20b", SlotPath.escape("a b"));
    assertEquals("$31abc", SlotPath.escape("1abc"));
    // é (U+00E9) becomes $e9, and € (U+20AC) takes the four-digit form $u20ac.
    assertEquals("x$e9$u20ac", SlotPath.escape("x\u00e9\u20ac"));
    assertEquals("a_b9", SlotPath.escape("a_b9"));
    // '$' itself must be escaped, or unescape would misread it.
    for (String s : new String[] { "a b", "1abc", "x/y|z$", "\u20ac" })
    {
      assertTrue(s, SlotPath.isValidName(SlotPath.escape(s)));
      assertEquals(s, SlotPath.unescape(SlotPath.escape(s)));
    }
    assertTrue(SlotPath.isValidName("a$2f"));
    // An escape needs two hex digits.
    assertFalse(SlotPath.isValidName("a$2"));
    assertFalse(SlotPath.isValidName("9a"));
    assertFalse(SlotPath.isValidName(""));
    assertFalse(SlotPath.isValidName("a.b"));
  }

  @Test public void slotPathsAreAbsoluteOrBackUpAndMerge()
  {
    SlotPath abs = new SlotPath("/a/b$20c");
    assertTrue(abs.isAbsolute());
    // depth counts the names: a and b$20c.
    assertEquals(2, abs.depth());
    assertEquals("b$20c", abs.getName());
    assertEquals("slot:/a", abs.getParent().toString());

    SlotPath rel = new SlotPath("../../x");
    assertTrue(rel.isRelative());
    // Two ".." give a backup depth of 2; merged onto /a/b/c, they drop c and b, giving /a/x.
    assertEquals(2, rel.getBackupDepth());
    assertEquals("slot:/a/x", new SlotPath("/a/b/c").merge(rel).toString());
    // An unescaped space is a syntax error.
    try { new SlotPath("/a b"); fail(); } catch (SyntaxException e) {}
  }

  @Test public void parseSplitsQueriesAndRejectsBadSyntax()
  {
    // Surrounding blanks are trimmed.
    OrdQuery[] q = BOrd.make(" local:|station:|slot:/a/b ").parse();
    assertEquals(3, q.length);
    assertEquals("local", q[0].getScheme());
    assertTrue(q[0].isHost());
    assertTrue(q[2] instanceof SlotPath);
    assertEquals("/a/b", q[2].getBody());

    assertSame(BOrd.NULL, BOrd.make((String)null));
    assertSame(BOrd.NULL, BOrd.make("  "));
    // An unknown scheme still parses; only resolving it fails.
    assertEquals("zz:anything", BOrd.make("zz:anything").parse()[0].toString());
    // An empty query, no colon, a trailing '|', an empty scheme and an unescaped space.
    for (String bad : new String[] { "a:||b:", "nocolon", "slot:/a|", ":x", "slot:/a b" })
    {
      try { BOrd.make(bad).parse(); fail(bad); } catch (SyntaxException e) {}
    }
    assertEquals(BOrd.make("local:|slot:/a"), BOrd.make(BOrd.make("local:"), "slot:/a"));
    assertSame(BOrd.NULL, BOrd.make(BOrd.NULL, BOrd.NULL));
  }

  @Test public void normalizeMergesAndDropsQueries()
  {
    // Relative slot queries merge onto the one before: /a, then b, then ../c gives /a/c.
    assertEquals("slot:/a/c", norm("slot:/a|slot:b|slot:../c"));
    assertEquals("slot:/b", norm("slot:/a|slot:/b"));
    // Without an absolute base, backups that cannot be undone stay: a, then ../../b gives ../b.
    assertEquals("slot:../b", norm("slot:a|slot:../../b"));
    // A later station: drops the slot path before it. A later local: drops everything before it.
    assertEquals("local:|station:", norm("local:|station:|slot:/a|station:"));
    assertEquals("local:|station:", norm("slot:/x|local:|station:"));
    assertEquals("local:|file:^a/b.txt", norm("local:|file:^a|file:b.txt"));
    assertEquals("local:|station:|slot:/a|view:y", norm("local:|station:|slot:/a|view:x|view:y"));
    // root: drops every query before it.
    assertEquals("root:", norm("slot:/a|root:"));
    assertEquals("module://baja/x/y.txt", norm("module://baja/x|module:y.txt"));
    // Backing up above the root of an absolute path is an error.
    try { norm("slot:/a|slot:../../b"); fail(); } catch (SyntaxException e) {}
    BOrd done = BOrd.make("local:|station:|slot:/a");
    // An ord that is already normal comes back as the same instance.
    assertSame(done, done.normalize());

    assertEquals("station:|slot:/a", BOrd.make("local:|station:|slot:/a").relativizeToHost().toString());
    assertEquals("slot:/a", BOrd.make("slot:/a").relativizeToHost().toString());
  }

  @Test public void resolveWalksTheQueriesFromTheLocalHost() throws Exception
  {
    try { BOrd.NULL.resolve(); fail(); } catch (NullOrdException e) {}
    try { BOrd.make("zz:x").resolve(); fail(); } catch (UnknownSchemeException e) {}
    assertSame(BLocalHost.INSTANCE, BOrd.make("local:").get());

    BObject xml = BOrd.make("module://baja/META-INF/module.xml").get();
    assertTrue(xml instanceof BIFile);
    assertTrue(new String(((BIFile)xml).read(), "UTF-8").contains("<module"));
    // !modules is the modules folder of the home that TestHome lays out.
    assertTrue(BOrd.make("local:|file:!modules").get() instanceof BIFile);
    // A missing file is an UnresolvedException, not null.
    try { BOrd.make("local:|file:!nosuch.txt").resolve(); fail(); } catch (UnresolvedException e) {}
  }

  @Test public void slotAndHandleOrdsResolveInAComponentSpace()
  {
    BStation root = new BStation();
    BFolder a = new BFolder();
    BComponent b = new BComponent();
    root.add("a", a);
    a.add("b", b);
    b.add("n", BInteger.make(7));
    BComponentSpace space = new BComponentSpace("test", null, BOrd.make("local:|test:"));
    space.setRootComponent(root);

    assertSame(b, BOrd.make("slot:/a/b").get(root));
    assertSame(b, BOrd.make("slot:b").get(a));
    assertSame(a, BOrd.make("slot:..").get(b));
    assertEquals(BInteger.make(7), BOrd.make("slot:/a/b/n").get(root));
    try { BOrd.make("slot:/a/nope").get(root); fail(); } catch (UnresolvedException e) {}

    assertEquals("slot:/a/b", b.getSlotPathOrd().toString());
    // Handle ords use the h: scheme and resolve back to the same component.
    assertTrue(b.getHandleOrd().toString().startsWith("h:"));
    assertSame(b, b.getHandleOrd().get(root));
    assertEquals(BOrd.make(BOrd.make("local:|test:"), b.getHandleOrd()), b.getOrdInSession());
    assertNull(b.getNavOrd()); // the space is not mounted under a host
    OrdTarget t = BOrd.make("slot:/a/b").resolve(root);
    assertSame(b, t.getComponent());
  }
}
