/*
 * Wraps one BNavFileNode tree as a space and indexes every node in it by its nav ord, so that
 * lookup can map an ord back to a node. Navigation calls on the space are forwarded to the root
 * node. Browsing the space therefore shows the root's children directly, and the root's display
 * name, icon and ord stand in for the space's own. The index is built once, in the constructor, so
 * nodes added to the tree later are only found if buildMap runs again.
 */
package javax.baja.nav;

import java.util.HashMap;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.ViewQuery;
import javax.baja.space.BSpace;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BNavFileSpace is a space which exposes a tree of BNavFileNodes
 * through the Nav API.
 */
public class BNavFileSpace
  extends BSpace
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  /**
   * Construct a new BNavFileSpace.
   */ 
  public BNavFileSpace(BNavFileNode root)
  {
    super("navfile", null);
    // The map has no field initializer, so it must be created here before buildMap fills it.
    initFields();
    this.root = root;
    addNavChild(root);
    // Done after addNavChild, because the walk only reads the tree and needs the map to exist.
    buildMap(root);
  }

  /**
   * Recursively build map.
   */ 
  void buildMap(BINavNode node)
  {
    map.put(node.getNavOrd(), node);
    // Recursion is depth first; if two nodes report the same ord, the one visited later replaces
    // the earlier one in the map.
    BINavNode[] child = node.getNavChildren();
    for (int i=0; i<child.length; ++i) 
      buildMap(child[i]);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
    
  /**
   * Get the NavFileNode for the root of this tree.
   */ 
  public BNavFileNode getRootNode() { return root; }
  
////////////////////////////////////////////////////////////////
// Lookup
////////////////////////////////////////////////////////////////
  
  public BNavFileNode lookup(BOrd ord)
  {
    // map lookup
    BNavFileNode n = (BNavFileNode)map.get(ord);
    if (n != null) return n;
    
    // might be view ord so try enclosing ord
    OrdQuery[] ordq = ord.parse();
    // A trailing view query only picks a view of a node. For example, an ord of three queries
    // ending in a view query is retried using its first two queries.
    if (ordq.length > 0 && ordq[ordq.length-1] instanceof ViewQuery)
    {
      BOrd enclosing = BOrd.make(ordq, 0, ordq.length-1);
      n = (BNavFileNode)map.get(enclosing);
      if (n != null) return n;
    }
    
    // This is reached when neither the exact ord nor its enclosing ord is in the map, including
    // ords that never had a view query.
    return null;  // not found
  }
  
////////////////////////////////////////////////////////////////
// BINavContainer overrides
////////////////////////////////////////////////////////////////
  
  /**
   * Override to return a dummy ord.
   */
  public BOrd getOrdInSession() { return BOrd.make("dummy:"); }

  public String getNavDisplayName(Context cx)
  {
    // The inherited behavior is used only when the space was built with a null root.
    if (root == null) return super.getNavDisplayName(cx);
    return root.getNavDisplayName(cx);
  }

  public String getNavDescription(Context cx)
  {
    Lexicon lex = Lexicon.make("baja", cx);
    // The description always comes from the baja lexicon, never from the root node.
    return lex.getText("nav.navFileSpace.description"); 
  }

  public boolean hasNavChildren()
  {
    boolean result = false;
    // Returns true whenever a root is set, without asking the root whether it has any children.
    if (root != null) result = true;
    return result;
  }

  public BINavNode getNavChild(String name)
  {
    if (root == null) return null;
    // The root itself is not a child here; names are looked up one level below it.
    return root.getNavChild(name); 
  }

  public BINavNode[] getNavChildren()
  {
    if (root == null) return new BINavNode[0];
    return root.getNavChildren();
  }
  
  public BIcon getNavIcon()
  {
    if (root == null) return getIcon();
    return root.getNavIcon();
  }

  public BOrd getNavOrd()
  {
    if (root == null) return super.getNavOrd();
    return root.getNavOrd();
  }
  
////////////////////////////////////////////////////////////////
// BObject overrides
////////////////////////////////////////////////////////////////

  /**
   * The BNavFileSpace TYPE.
   */   
  public static final Type TYPE = Sys.loadType(BNavFileSpace.class);;

  public Type getType()
  {
    return TYPE;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private final void initFields()                     
  {
    map = new HashMap();
  }
  
  BNavFileNode root;  // root node
  HashMap map;        // maps ords to nodes
}
