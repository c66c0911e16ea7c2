package javax.baja.nav;

import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

/**
 * NavFileDecoder reads a nav file into a BNavFileSpace.  A nav
 * file is XML:
 * <pre>
 *   &lt;nav&gt;
 *     &lt;node name="home" ord="station:|slot:/" icon="module://icons/x16/home.png"&gt;
 *       &lt;node name="drivers" display="Drivers" ord="station:|slot:/Drivers"/&gt;
 *     &lt;/node&gt;
 *   &lt;/nav&gt;
 * </pre>
 * The root node is the &lt;nav&gt; element, which may carry
 * the same attributes as a node; without an ord of its own it
 * points at the ord of its first node.  Each node needs a
 * name, unique among its siblings, and an ord.
 */
public class NavFileDecoder
{
  /**
   * Resolve the ord to a file and decode it.
   */
  public static BNavFileSpace load(BOrd ord)
    throws Exception
  {
    // Anything that does not resolve to a file is rejected before a stream is opened.
    BObject obj = ord.get();
    if (!(obj instanceof BIFile)) throw new XException("Not a nav file: " + ord);
    InputStream in = ((BIFile)obj).getInputStream();
    try
    {
      return decode(XParser.make(in).parse());
    }
    finally
    {
      // The stream is closed even when parsing or decoding throws.
      in.close();
    }
  }

  /**
   * Decode a parsed nav file.
   */
  public static BNavFileSpace decode(XElem root)
    throws Exception
  {
    if (!root.name().equals("nav"))
      throw new XException("Expected <nav> root element, not <" + root.name() + ">");
    XElem[] kids = root.elems("node");
    // Without its own ord the root takes the ord of its first node.
    String ord = root.get("ord", null);
    if (ord == null && kids.length > 0) ord = kids[0].get("ord", null);
    // The root name defaults to "nav" when the element has no name attribute.
    BNavFileNode node = new BNavFileNode(root.get("name", "nav"), root.get("display", null),
      root.get("description", null), BOrd.make(ord), icon(root));
    addChildren(node, kids);
    return new BNavFileSpace(node);
  }

  private static BNavFileNode decodeNode(XElem x)
    throws Exception
  {
    String name = x.get("name", null);
    // Only a missing ord attribute is rejected; an empty ord value passes this check.
    if (name == null || name.length() == 0) throw new XException("Node without name");
    String ord = x.get("ord", null);
    if (ord == null) throw new XException("Node without ord: " + name);
    BNavFileNode node = new BNavFileNode(name, x.get("display", null),
      x.get("description", null), BOrd.make(ord), icon(x));
    addChildren(node, x.elems("node"));
    return node;
  }

  private static void addChildren(BNavFileNode parent, XElem[] kids)
    throws Exception
  {
    for (int i=0; i<kids.length; ++i)
    {
      BNavFileNode child = decodeNode(kids[i]);
      // Names need only be unique among siblings. Each child is fully decoded first, so errors
      // deeper in the tree are reported before a duplicate name.
      if (parent.getNavChild(child.getNavName()) != null)
        throw new XException("Duplicate node name: " + child.getNavName());
      parent.addNavChild(child);
    }
  }

  private static BIcon icon(XElem x)
  {
    String icon = x.get("icon", null);
    // No icon attribute gives null, which BNavFileNode turns into BIcon.NULL.
    return icon == null ? null : BIcon.make(icon);
  }
}
