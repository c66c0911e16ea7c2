package javax.baja.nav;

import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.Array;
import javax.baja.security.BIProtected;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * Baja implementation of a Container NavNode. This may contain any derived object
 * of BINavNode as a child.
 *
 */
public abstract class 
  BNavContainer
  extends BObject
  implements BINavNode
{
  public BNavContainer(String name)
  {    
    initFields();
    this.name = name;
  }
  
  /**
   * Construct with name and lexicon text for display name.
   */   
  public BNavContainer(String name, LexiconText lexText)
  {    
    initFields();
    this.name = name;
    this.lexText = lexText;
  }    

////////////////////////////////////////////////////////////////
// BINavNode
////////////////////////////////////////////////////////////////

  /**
   * The BNavContainer TYPE.
   */   
  public static final Type TYPE = Sys.loadType(BNavContainer.class);;

  public Type getType()
  {
    return TYPE;
  }

  /**
   * If this nav node has a lexicon reference, then this method
   * will return it, otherwise null is returned.
   */     
  public LexiconText getLexiconText()
  {
    return this.lexText;
  }
  
  /**
   * Set a lexicon reference for display name.
   */     
  public void setLexiconText(LexiconText v)
  {
    lexText = v;
  }

  /**
   * Get the name of this node.
   */   
  public String getNavName() { return name; }

  /**
   * Get the display name for this nav node.  If the node
   * doesn't have lexicon text, then this just delegates 
   * to getNavName.
   */   
  public String getNavDisplayName(Context cx)
  {
    if (lexText != null) return lexText.getText(cx);
    return getNavName();
  }

  /**
   * Get the description for this nav node.  If the node
   * doesn't have lexicon text, then this just returns null.
   */   
  public String getNavDescription(Context cx)
  {
    if (lexText != null)
    {
      // The description lives in the same lexicon module as the display name, under the key with
      // ".description" appended, e.g. "nav.root" becomes "nav.root.description"; null comes back
      // when that key is absent.
      Lexicon lexicon = Lexicon.make(lexText.module, cx);
      return lexicon.get(lexText.key + ".description", null);
    }
    return null;
  }

  /**
   * Get the parent node.
   */   
  public BINavNode getNavParent() { return parent; }

  /**
   * Return true if this navigation node has children.
   */   
  public boolean hasNavChildren() 
  { 
    boolean result = false;
    if (byName.size() > 0)
      result = true;
    return result;
  }

  /**
   * Lookup a child by name.  If no such child
   * exists, then return null.
   */   
  public BINavNode getNavChild(String name) { return (BINavNode)byName.get(name); }

  /**
   * Lookup a child by name.  If no such child
   * exists, then throw UnresolvedException.
   */   
  public BINavNode resolveNavChild(String name) 
  {
    BINavNode child = getNavChild(name);
    if (child == null)
      throw new UnresolvedException(name);
    return child; 
  }

  /**
   * Return the children of this node.
   */   
  public BINavNode[] getNavChildren() 
  { 
    // Returns a fresh array each call; callers may keep or alter it without touching byOrder.
    return (BINavNode[])byOrder.toArray(new BINavNode[byOrder.size()]);
  }

  public BIcon getNavIcon()
  {
    return getIcon();
  }
  
////////////////////////////////////////////////////////////////
// Mutators
////////////////////////////////////////////////////////////////

  /**
   * Add a child node.
   */   
  public void addNavChild(BINavNode child)
  {
    String name = child.getNavName();

    // check for dups
    if (byName.get(name) != null)
      throw new IllegalArgumentException("duplicate name " + name);

    // add child
    byName.put(name, child);
    // Only BNavContainer children get their parent set; other BINavNode implementations keep
    // whatever parent they report themselves.
    byOrder.add(child);
    if (child instanceof BNavContainer)
      ((BNavContainer)child).parent = this;
      
    // fire nav event
    fireNavEvent(NavEvent.makeAdded(this, name, null));
  }

  /**
   * Remove a child node.
   */   
  public void removeNavChild(BINavNode child)
  {
    String name = child.getNavName();
    
    // if child isn't really a child
    if (byName.get(name) != child)
      throw new IllegalArgumentException("not child " + name);
    
    // remove child
    byName.remove(name);
    // Removal from byOrder uses equals on the child; byName is keyed by the name taken before
    // removal.
    byOrder.remove(child);
    if (child instanceof BNavContainer)
      ((BNavContainer)child).parent = null;
    
    // fire nav event
    fireNavEvent(NavEvent.makeRemoved(this, name, null));
  }
  
  /**
   * Reorder children to match the specified children array.
   */   
  public void reorderNavChildren(BINavNode[] children)
  {
    // sanity check
    if (children.length != byOrder.size())
      throw new IllegalArgumentException("children.length != getNavChildren().length");

    // make new byOrder      
    ArrayList list = new ArrayList(children.length);
    // Event names are collected in the new order, one per child, and sent once after byOrder is
    // replaced.
    String[] events = new String[children.length];
    for (int i=0; i<children.length; i++)
    {
      BINavNode child = children[i];
      String name = child.getNavName();
      // Each entry must be the very object stored under its name. The length check above together
      // with this check does not reject a child listed twice in place of another. If a later entry
      // fails, byOrder is left unchanged because it is only replaced after the loop.
      if (byName.get(name) != child)
        throw new IllegalStateException("children at " + i + " not in getNavChildren()");
      list.add(child);
      events[i] = name;
    }
    // Replaced as a whole rather than edited in place, so the array built by an earlier
    // getNavChildren call is unaffected.
    byOrder = list;

    // fire nav event
    fireNavEvent(NavEvent.makeReordered(this, events, null));
  }

////////////////////////////////////////////////////////////////
// NavEvent
////////////////////////////////////////////////////////////////

  protected void fireNavEvent(NavEvent event)
  {
    // Every container reports to the single BNavRoot, so listeners see events from the whole tree,
    // not just from this node.
    BNavRoot.INSTANCE.fireNavEvent(event);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString(Context cx) { return name; }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  /**
   * Spy out this container.
   */
  public void spy(SpyWriter out) throws Exception
  {
    super.spy(out);

    // props
    out.startProps();
    out.trTitle("NavContainer", 2);
    out.prop("navName",        getNavName());
    out.prop("navDisplayName", getNavDisplayName(null));
    out.prop("navOrd",         getNavOrd());
    out.endProps();

    // children
    BINavNode[] c = getNavChildren();
    if (c != null && c.length > 0)
    {   
      out.startTable(false);
      out.trTitle("Children", 1);
      for (int i=0; i<c.length; i++)
      {
        BObject o = (BObject)c[i];
        if (o == null)
          out.tr("ERROR NULL");
        else 
        {
          String name  = c[i].getNavName();
          // The href uses the slot-path escaped name, while the link text shows the raw name.
          String href  = SlotPath.escape(name);
          out.tr("<a href='" + href + "'>" + name + "</a> [" + 
            o.getType() + "] " + o.toString());
        }
      }
      out.endTable();
    }
  }

////////////////////////////////////////////////////////////////
// Static Utils
////////////////////////////////////////////////////////////////
  
  /**
   * Filter the specified nodes using the specified context.
   * Any node which implements BIProtected and whose permissions
   * in the context don't have bit 1 is excluded.
   */
  public static BINavNode[] filter(BINavNode[] nodes, Context cx)
  {                                                                
    try
    {
      // With no context or no user, nothing is filtered and the same array is returned.
      if (cx == null || cx.getUser() == null)
        return nodes;

      Array array = new Array(BINavNode.class, nodes.length); 
      for (int i=0; i<nodes.length; i++)
      {
        BINavNode node = nodes[i];                
        if (node instanceof BIProtected)                                        
        {
          // Nodes that are not BIProtected always pass; protected nodes pass only when permission
          // bit 1 is set.
          if (!((BIProtected)node).getPermissions(cx).has(1)) continue;
        }                                                     
        array.add(node);
      }
      return (BINavNode[])array.trim();
    }
    catch(Exception e)
    { 
      // Any failure while checking permissions falls back to the unfiltered input rather than to a
      // partial result.
      e.printStackTrace();
      return nodes;
    } 
  }
    
////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////
                             
  private final void initFields()                     
  {
    // Called from both constructors before any field is set, so the child collections exist before
    // any child can be added.
    byName = new HashMap();
    byOrder = new ArrayList();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BINavNode parent;        // parent
  String    name;          // name
  LexiconText lexText;     // lexicon text for display name (may be null)
  ArrayList byOrder;       // children in order
  HashMap   byName;        // children by name

}
