package com.tridium.bacnetOws.migrate;

import java.io.File;
import java.util.LinkedList;

import javax.baja.file.FileUtil;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;

/**
 * Migrate a station using ws modules and components to ows.
 */
public class MigrateWsToOws
{
  /**
   * The stub pass must run first because migrateBog reads the stub file that stubBog writes.
   */
  public final void convert()
    throws Exception
  {
    log("\nMigrating " + input.getAbsolutePath() + " ...");
    stubBog();
    migrateBog();
  }

  protected void log(String msg)
  {
    System.out.println(msg);
  }

//////////////////////////////////////////////////////////////////////////
// Stub Migration
//////////////////////////////////////////////////////////////////////////

  /**
   * Stub all elements of the bog and save the result to the stub file.
   */
  private final void stubBog()
    throws Exception
  {
    // parse the bog as xml and stub every element
    ValueDocDecoder bogReader = new ValueDocDecoder(input);
    // Only the raw XML tree is read here, so types from the ws modules need not be loadable.
    ValueDocDecoder.BogElement root = (ValueDocDecoder.BogElement)bogReader.parse();
    XElem rootElem = root.getXmlElement();
    LinkedList list = new LinkedList();
    list.add(rootElem);
    // This is a breadth-first walk: each element is stubbed before its children are queued, so
    // every element in the tree is visited once.
    while(!list.isEmpty())
    {
      XElem elem = (XElem)list.removeFirst();
      stub(elem);
      XElem[] kids = elem.elems();
      for (int i=0; i<kids.length; ++i)
        list.add(kids[i]);
    }

    // save the stub
    rootElem.write(stubbed);
  }

  /**
   * Stub one element.  Known ws types are mapped to the new
   * module and type name; other types go to doStub().
   */
  private final void stub(XElem elem)
    throws Exception
  {
    // Elements with no "t" attribute carry no type and are left untouched.
    String t = (String)elem.get("t", null);
    if (t == null) return;
    
    // This assumes "t" has the form "module:type"; a value without ':' leaves no toks[1], and the
    // index lookups below will fail.
    String[] toks = TextUtil.split(t, ':');

    // An unmatched bacws type keeps its original module and type.
    if("bacws".equals(toks[0]))
    {
      if ("BacnetWsNetwork".equals(toks[1]))
        stub(elem, MODULE_OWS, "bacOws:BacnetOwsNetwork");
      else if ("BacnetWsDeviceFolder".equals(toks[1]))
        stub(elem, MODULE_OWS, "bacOws:BacnetOwsDeviceFolder");
      else if ("LocalBacnetWsDevice".equals(toks[1]))
        stub(elem, MODULE_OWS, "bacOws:LocalBacnetOwsDevice");
      else if ("BacnetWsDevice".equals(toks[1]))
        stub(elem, MODULE_BAC, "bac:BacnetDevice");
      else if ("BacnetWsStack".equals(toks[1]))
        stub(elem, MODULE_BAC, "bac:BacnetStack");
      else if ("BacnetWsClientLayer".equals(toks[1]))
        stub(elem, MODULE_BAC, "bac:BacnetClientLayer");
    }
    else
    {
      doStub(elem, toks[0], toks[1]);
    }
  }

  /**
   * Stub one element.
   */
  protected void stub(XElem elem, String module, String type)
  {
    // The "m" attribute names the module as "prefix=moduleName", matching the prefix now used in
    // "t".
    elem.setAttr("m", module);
    elem.setAttr("t", type);
  }

  /**
   * Override if needed to do non-ws component stubs.
   */
  protected void doStub(XElem elem, String module, String type)
  {
  }

//////////////////////////////////////////////////////////////////////////
// VM Migration
//////////////////////////////////////////////////////////////////////////

  /**
   * Perform the migration.
   */
  private final void migrateBog()
    throws Exception
  {
    // load the stubbed bog in the VM so we can migrate the resources
    ValueDocDecoder bogReader = new ValueDocDecoder(stubbed);
    // Decoding needs every "m"/"t" pair in the stub to resolve to an installed type, so this
    // depends on the stub pass.
    BComponent station = bogReader.decodeDocument().asComponent();

    // scan the stubbed bog for types needing migration
    scanStubbedStation(station);

    // do the migration, subclasses override as necessary
    doMigration();

    // back up the original bog
    File bak1 = new File(input.getParentFile(), "preMigrate_"+input.getName());
    // The original bog is moved aside before the encoder opens the same path, so input can be
    // rewritten in place.
    FileUtil.move(input, bak1);
    log("Backed up original bog as: " + bak1.getAbsolutePath());

    // write out the migrated station zipped
    ValueDocEncoder out = new ValueDocEncoder(input);
    // The migrated station is written zipped whatever the format of the original input was.
    out.setZipped(true);
    try
    {
      out.encodeDocument(station);

      // success
      log("Success! Migrated bog: " + input.getAbsolutePath());
    }
    finally { out.close(); }
  }

  /**
   * Scan the stubbed bog for components needing migration.
   */
  private final void scanStubbedStation(BComponent root)
  {
    LinkedList list = new LinkedList();
    list.add(root);
    while(!list.isEmpty())
    {
      BComponent comp = (BComponent)list.removeFirst();
      // The walk stops completely as soon as scanned() returns true, so with the default the root
      // is the only component visited.
      if (scanned(comp)) break;
      BComponent[] kids = comp.getChildComponents();
      for (int i=0; i<kids.length; ++i)
        list.add(kids[i]);
    }
    // The list is cleared here even on an early stop, so the queued components are not kept.
    list.clear();
  }

  /**
   * Override to scan for non-ws module installed components.
   */
  protected boolean scanned(BComponent comp)
  {
    // Returning false keeps the breadth-first scan going into the children.
    return true; // return true to finish scanning
  }

  /**
   * Override to perform the migration.
   */
  protected void doMigration()
    throws Exception
  {
  }

//////////////////////////////////////////////////////////////////////////
// Main
//////////////////////////////////////////////////////////////////////////

  /**
   * Command line entry point which migrates the bog file.
   */
  public static void main(String[] args)
    throws Exception
  {
    // Any exception ends the process with status 2; a missing argument exits with status 1 through
    // usage().
    try
    {
      // get args
      if (args.length == 0) usage("Missing bog file argument");
      File bog = new File(args[0]);

      // perform migration of the bog file
      migrate(bog);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      System.exit(2);
    }
    System.exit(0);
  }

  public static void usage(String msg)
  {
    if (msg != null) System.err.println("ERROR: " + msg);
    System.out.println("  MigrateWsToOws <bog>\n");
    System.exit(1);
  }

  /**
   * This pass only parses the bog and walks its elements, so a malformed file fails before
   * anything is moved or written.
   */
  private static final void migrate(File bog)
    throws Exception
  {
    // parse the bog as xml and walk its elements
    ValueDocDecoder bogReader = new ValueDocDecoder(bog);
    ValueDocDecoder.BogElement root = (ValueDocDecoder.BogElement)bogReader.parse();

    LinkedList list = new LinkedList();
    list.add(root.getXmlElement());
    while(!list.isEmpty())
    {
      XElem rootElem = (XElem)list.removeFirst();
      XElem[] kids = rootElem.elems();
      for (int i=0; i<kids.length; ++i)
        list.add(kids[i]);
    }

    // do it
    new MigrateWsToOws(bog).convert();
  }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public MigrateWsToOws(File input)
  {
    this.input = input;
    // The stub file sits beside the input as "stub_<name>" and is deleted when the JVM exits.
    this.stubbed = new File(input.getParentFile(), "stub_" + input.getName());
    stubbed.deleteOnExit();
    // raise the severity of the sys.xml log
    Log.getLog("sys.xml").setSeverity(3);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  protected static final String MODULE_OWS = "bacOws=bacnetOws";
  protected static final String MODULE_BAC = "bac=bacnet";

  protected final File input;
  protected final File stubbed;
}
