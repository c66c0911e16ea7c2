package com.tridium.util;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BISpaceNode;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;

/**
 * ObjectUtil provides a general set of static utilities which
 * are too minor for their own utility class.  Functions
 * currently include BObject related utilities.
 */
public class ObjectUtil
{

  /**
   * Function used to abstract container which may
   * be used to check name uniqueness.  Used by
   * generateUniqueName().
   */
  public interface NameContainer
  {
    /**
     * Return true if name is in container.
     */
    public boolean contains(String name);
  }

  /**
   * Accept a candidate object name and increment the
   * name of any conflicts until the name is unique.
   */
  public static String generateUniqueName(String name, NameContainer container)
  {
    // Return the name as is if it is unique
    if (!container.contains(name)) return name;

    // Locate first of possible terminating integer
    int first = -1;
    // Walks backward over trailing digits only, so "first" ends as the index of the leftmost digit
    // in the trailing run, or stays -1 when the name does not end in a digit.
    for (int i=name.length()-1; i >= 0 && Character.isDigit(name.charAt(i)); --i)
    {
      first = i;
    }
    // With no trailing digits the base is the whole name and counting starts at 1, so a taken
    // "Foo" yields "Foo1", then "Foo2".
    String base = name;    // name without trailing digits
    int num = 1;     // numeric portion

    // Append what would have been a 1 to the existing
    // number, or prepend it if there are no trailing digits
    if (first > 0)
    {
      base = name.substring(0,first);
      // Integer.parseInt throws NumberFormatException when the trailing run overflows an int, for
      // example a name ending in ten nines.
      num  = Integer.parseInt(name.substring(first))+1;
      // This loop insures that 00001 becomes 00002
      for (int j = first; j < name.length()-1; j++)
      {
        // Keeps the leading zeros of the number in the base so "Point007" becomes "Point008". The
        // last digit is never copied, so "Point0" becomes "Point1", not "Point01".
        if (name.charAt(j) != '0') break;
        base = base + "0";
      }
    }
    else if (first == 0)
    {
      base = "";
      // The whole name is digits here, so the base is empty and "0042" becomes "0043".
      num = Integer.parseInt(name)+1;
      // This loop insures that 00001 becomes 00002
      for (int j = first; j < name.length()-1; j++)
      {
        if (name.charAt(j) != '0') break;
        base = base + "0";
      }
    }

    // Start looping through names until we find one that isn't in the container
    for (int i = num; true; i++)
    {
      // Bounds the search at just over 100000 candidates so a container that reports every name as
      // taken fails instead of looping forever.
      if (i - num > 100000) throw new IllegalStateException("NameContainer not functioning");
      String new_name = base + i;
      if (!container.contains(new_name)) return new_name;
    }
  }

  /**
   * Accept a candidate object name and increment the
   * name of any conflicts until the name is unique.
   */
  public static String generateUniqueSlotName(String name, NameContainer container)
  {
    // Return the name as is if it is unique
    if (!container.contains(name)) return name;

    // Trailing digits are found on the unescaped form, so escape sequences in the slot name are
    // not taken for a number.
    name = SlotPath.unescape(name);
    // Locate first of possible terminating integer
    int first = -1;
    for (int i=name.length()-1; i >= 0 && Character.isDigit(name.charAt(i)); --i)
    {
      first = i;
    }
    String base = name;    // name without trailing digits
    int num = 1;     // numeric portion

    // Append what would have been a 1 to the existing
    // number, or prepend it if there are no trailing digits
    if (first > 0)
    {
      base = name.substring(0,first);
      num  = Integer.parseInt(name.substring(first))+1;
      // This loop insures that 00001 becomes 00002
      for (int j = first; j < name.length()-1; j++)
      {
        if (name.charAt(j) != '0') break;
        base = base + "0";
      }
    }
    else if (first == 0)
    {
      base = "";
      num = Integer.parseInt(name)+1;
      // This loop insures that 00001 becomes 00002
      for (int j = first; j < name.length()-1; j++)
      {
        if (name.charAt(j) != '0') break;
        base = base + "0";
      }
    }

    // Start looping through names until we find one that isn't in the container
    for (int i = num; true; i++)
    {
      if (i - num > 100000) throw new IllegalStateException("NameContainer not functioning");
      // Each candidate is escaped again before the check, so the container is always queried with
      // slot-escaped names, the same form it got for the first check.
      String new_name = SlotPath.escape(base + i);
      if (!container.contains(new_name)) return new_name;
    }
  }

  /**
   * Strip any numeric digits from the end of the name.
   */
  public static String stripDigitsFromEnd(String name)
  {
    boolean found = false;
    int i;
    // Strips both digits and '$' characters. An empty name throws StringIndexOutOfBoundsException
    // on the first charAt.
    for (i=name.length()-1; Character.isDigit(name.charAt(i)) || name.charAt(i) == '$'; i--)
    {
      found = true;
      // A name made only of digits and '$' comes back unchanged, not as an empty string.
      if (i == 0) return name;
    }
    if (!found) return name;
    return name.substring(0, i+1);
  }


//////////////////////////////////////////////////////////////////////////////////////
// Help
//////////////////////////////////////////////////////////////////////////////////////

  /**
   * Return an Ord which resolves to an object's bajadoc file.
   */
  public static BOrd getReferenceHelpOrd(BObject obj)
  {
    // start building up an ord such as:
    //   "local:|module://workbench/doc/javax/baja/workbench/BWorkbenchImages.bajadoc"
    String cls = obj.getClass().getName();
    // A class in the default package has no dot, so lastIndexOf gives -1 and substring(0,-1)
    // throws.
    int dot = cls.lastIndexOf('.');
    String pkg = cls.substring(0,dot).replace('.','/');
    String name = cls.substring(dot+1);
    StringBuffer buf = new StringBuffer();
    // The module comes from the Baja type, while the path comes from the Java class name. For
    // example "javax.baja.workbench.BWorkbenchImages" gives
    // "javax/baja/workbench/BWorkbenchImages.bajadoc".
    buf.append("local:|module://").append(obj.getType().getModule().getModuleName()).append("/doc/").
        append(pkg).append('/').append(name).append(".bajadoc");
    return BOrd.make(buf.toString());
  }

  /**
   * Return an Ord which resolves to an object's guide help html file.
   */
  public static BOrd getGuideHelpOrd(TypeInfo ti)
  {
    String modName = ti.getModuleName();
    String guideBase = ti.getLexicon(null).get("help.guide.base");
    StringBuffer buf = new StringBuffer();
    // The "help.guide.base" lexicon key chooses the base. If it is missing or empty the module doc
    // folder is used, if it begins with "module:" it gets the "local:|" prefix, and any other
    // value is used as given.
    if (guideBase == null || guideBase.length() == 0)
    {
      // if no resource base, then base is "module://<module name>/doc/"
      buf.append("local:|module://").append(modName).append("/doc/");
    }
    else if (guideBase.startsWith("module:"))
    {
      // absolute module resource
      buf.append("local:|").append(guideBase);
    }
    else
    {
      // absolute resource
      buf.append(guideBase);
    }

    // append "/" if needed
    if (buf.charAt(buf.length()-1) != '/') buf.append('/');

    // append file OrdQuery "<module>-<type>.html"
    buf.append(modName).append('-').append(ti.getTypeName()).append(".html");

    return BOrd.make(buf.toString());
  }

  /**
   * Return an Ord which resolves to an object's guide help html file.
   */
  public static BOrd getGuideHelpOrd(BObject obj)
  {
    return getGuideHelpOrd(obj.getType().getTypeInfo());
  }

//////////////////////////////////////////////////////////////////////////////////////
// Workbench
//////////////////////////////////////////////////////////////////////////////////////

  /**
   * Create a spy ord for the object relative to the nav root of
   * the spy tree.  Return null if not possible.
   */
  public static BOrd toSpyRelative(BObject object)
  {
    if (object instanceof BINavNode)
    {
      String path = toNavPath((BINavNode)object, BNavRoot.INSTANCE);
      if (path != null) return BOrd.make(new StringBuffer("spy:/nav").append(path).toString());
    }
    return null;
  }

  /**
   * Create a local spy ord for the object relative to the nav root
   * of the spy tree.  Return null if not possible.
   */
  public static BOrd toSpyLocal(BObject object)
  {
    if (object instanceof BINavNode)
    {
      String path = toNavPath((BINavNode)object, BNavRoot.INSTANCE);
      if (path != null) return BOrd.make(new StringBuffer("local:|spy:/nav").append(path).toString());
    }
    return null;
  }

  /**
   * Create a spy ord for a remote object relative to its session.  Return null
   * if not possible.
   */
  public static BOrd toSpyRemote(BObject object)
  {
    if (object instanceof BISpaceNode)
    {
      BISpaceNode space = (BISpaceNode)object;
      BISession session = space.getSession();
      if (session != null)
      {
        String path = toNavPath(space, session);
        if (path != null)
          return BOrd.make(new StringBuffer().append(session.getNavOrd()).append("|spy:/nav/localhost").append(path).toString());
      }
    }
    return null;
  }

  /**
   * Get a navigation path to the specified node within the specified
   * container.
   */
  static String toNavPath(BINavNode node, Object container)
  {
    ArrayList path = new ArrayList();
    TypeInfo fileType = Sys.getRegistry().getType("file:BogFile");
    // A lookup for a type that is not in the registry may throw, which would make every spy ord
    // call fail.
    TypeInfo vcsType = Sys.getRegistry().getType("baja:VirtualComponentSpace");
    TypeInfo foxSpaceType = Sys.getRegistry().getType("fox:FoxVirtualSpace");
    while(true)
    {
      if (node == null || node == container) break;

      BINavNode parent = node.getNavParent();
      if (node instanceof BComponentSpace ||                               // skip space nodes
          node.getType().is(fileType) ||                                   // skip file views
          (parent != null &&
           (parent.getType().is(vcsType) ||                                // don't show virtual VCS children
           parent.getType().is(foxSpaceType))))
      {
        node = node.getNavParent();
        continue;
      }

      // add to path stack
      String navName = node.getNavName();
      // One unnamed node makes the whole path unusable, so null is returned instead of a path with
      // a gap.
      if (navName == null) return null;
      path.add(navName);
      node = parent;
    }

    // pop stack to create string
    StringBuffer buf = new StringBuffer();
    for(int i=path.size()-1; i>=0; --i)
    {
      String navName = (String)path.get(i);
      buf.append('/').append(SlotPath.escape(navName));
    }
    return buf.toString();
  }

  /**
   * Debug utility which dumps the properties of a
   * complex to standard out.
   */
  public static void dump(BComplex c)
  {
    PrintWriter p = new PrintWriter(System.out);
    dump(p, c);
    p.flush();
  }

  /**
   * Debug utility which dumps the properties of a
   * complex to a character stream.
   */
  public static void dump(PrintWriter out, BComplex c)
  {
    dump(null, out, c, false);
  }

  /**
   * Debug utility which dumps the components of a
   * complex to standard out.
   */
  public static void dumpComponents(BComplex c)
  {
    PrintWriter p = new PrintWriter(System.out);
    dumpComponents(p, c);
    p.flush();
  }

  /**
   * Debug utility which dumps the components of a
   * complex to a character stream.
   */
  public static void dumpComponents(PrintWriter out, BComplex c)
  {
    dump(null, out, c, true);
  }

  /**
   * Private dump workhorse.
   */
  private static final void dump(String indent, PrintWriter out, BComplex c, boolean compsOnly)
  {
    if (indent == null) indent = "";
    out.print(indent);
    out.print(c.getName());
    out.print(new StringBuffer(" [").append(c.getType()).append("] ").toString());
    if (c.isComponent()) out.print(new StringBuffer(" h=").append(c.asComponent().getHandle()).toString());
    out.println();
    // Each nested level is indented by two more spaces.
    indent = new StringBuffer().append(indent).append("  ").toString();
    
    SlotCursor c2 = c.getProperties();
    while(c2.next())
    {
      BObject prop = c2.get();
      // In components-only mode, plain properties and non-component structs are skipped along with
      // their subtrees, even if those subtrees hold components.
      if (compsOnly && !(prop instanceof BComponent)) continue;
      if (prop instanceof BComplex)
      {
        dump(indent, out, (BComplex)prop, compsOnly);
        continue;
      }
      out.print(indent);
      out.print(c2.property().getName());
      out.print(": ");
      out.println(c2.get());
    }
  }
  
}
