package com.tridium.util;

import java.util.Stack;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * Walks a component tree depth first: the root first, then each child component before its
 * siblings, descending until the depth limit or a leaf type is reached. Only component properties
 * are visited, so the typed getters always throw.
 */
public class ComponentTreeCursor
    implements SlotCursor
{
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  public final static int ALL = Integer.MAX_VALUE;

////////////////////////////////////////////////////////////////
// Public
////////////////////////////////////////////////////////////////

  /**
   * Get the Context in which this Cursor is to validate
   * access controls.
   */
  public Context getContext()
  {
    return context;
  }

  /**
   * Return the root component to start searching.
   */
  public BComponent root()
  {
    return root;
  }

  /**
   * Reset the cursor to before the first entry.
   */
  public void reset()
  {
    // Clears nodeStack as well, so the next call to next() starts the walk over from the root.
    init        = true;
    atRoot      = false;
    current     = null;
    currentDepth = 0;
    nodeStack   = null;
  }

  /**
   * Return the BObject we're cursoring over.
   */
  public BObject target()
  {
    // Delegates to the current level's cursor, so it must not be called before the first descent
    // below the root, while current is still null.
    return current.target();
  }

  /**
   * Return true if type should be treated as
   * leaf (not descend any deeper).
   */
  public boolean isLeafType(Type type)
  {
    // A null leafTypes means every component may be descended into.
    if (leafTypes == null) return false;
    for (int i=0; i<leafTypes.length; ++i)
      if (type.is(leafTypes[i]))
        return true;
    return false;
  }

  /**
   * Return true if object should be treated as
   * leaf (not descend any deeper).
   */
  public boolean isLeafType(BObject object)
  {
    if (leafTypes == null) return false;
    return isLeafType(object.getType());
  }

  /**
   * Move the cursor to the next entry.
   */
  public boolean next()
  {
    // A null root gives an empty walk.
    if (root == null) return false;
    
    // The first call yields the root itself; get() reports root while atRoot is set.
    if (init)
    {
      atRoot = true;
      init = false;
      return true;
    }

    // A depth of zero returns only the root and never lists its children.
    if (atRoot && depth == 0)
      return false;
    
    if (atRoot)
    {
      atRoot = false;
      // The root's children become level zero; currentDepth stays 0 for them.
      current = root.getProperties();
      return current.nextComponent();
    }

    ////////////////////////
    // logic of search 
    ///////////////////////

    // flag is set to push down the tree for another component
    boolean push = false;
    // Holds the child cursor that is already positioned on its first component, so a push can
    // return it directly.
    SlotCursor temp = null;
    
    // if we haven't reached the max depth or a leaf type
    if (currentDepth+1 < depth && !isLeafType(current.get()) ) 
    {
      // The cast holds because the child cursor is only ever advanced with nextComponent.
      temp = ((BComponent)current.get()).getProperties();
      if (temp.nextComponent()) 
      {
        // next component in sub tree, attempt to push down
        push = true;
      }
    }
    
    // Descending takes priority over siblings, which gives a pre-order walk.
    if (push)
    {
      currentDepth++;
      // The stack is created lazily and holds the parent level cursors, with the innermost on top.
      if (nodeStack == null) nodeStack = new Stack();
      nodeStack.push(current);
      current = temp;
      return true;
    }
   
    // try to get to next component
    while(!current.nextComponent()) 
    {
      // if stack is null or empty, we are done
      // since we can't go back up.
      if (nodeStack == null || nodeStack.empty()) 
        return false;
      
      // pop slot cursor off of stack
      current = (SlotCursor)nodeStack.pop();
      // Each pop returns to the parent level; that parent cursor is then advanced past the subtree
      // just finished.
      currentDepth--;
    }
    
    // The cursor on top of the stack, or the current level, is positioned on the next component.
    return true;
  }
 
  /**
   * Same as nextComponent, since only components are returned.
   */ 
  public boolean nextObject()
  {
    return nextComponent();
  }

  /**
   * Move the cursor to the next entry which is a subcomponent.
   */
  public boolean nextComponent()
  {
    return next(); // all we return are components
  }

  /**
   * Move to the next entry which is an instance of the specified class.
   */
  public boolean next(Class c)
  {
    // Filters next(); returns false once the tree is exhausted.
    while(true)
    {
      if (!next()) return false;
      if (c.isInstance(get())) return true;
    }
  }
  
  /**
   * Get the current slot.
   */
  public Slot slot()
  {
    return current.slot();
  }
  
  /**
   * Return property if current.
   */
  public Property property()
  {
    return current.property();
  }
  
  /**
   * Return current type and access rules access; or -1
   * if not a type or no access rules data is available.
   */
  public int getTypeAccess()
  {
    return current.getTypeAccess();
  }
  
  /**
   * Always throws CursorException, only properties are cursored.
   */
  public Action action()
  {
    throw new CursorException("not action");
  }
  
  /**
   * Always throws CursorException, only properties are cursored.
   */
  public Topic topic()
  {
    throw new CursorException("not topic");
  }
  
  /**
   * Get the current BObject.
   */
  public BObject get()
  {
    // While the root is the current entry, the slot accessors below still read current and fail,
    // because there is no slot for the root.
    if (atRoot) return root;
    return current.get();
  }

  /**
   * Get the current slot as a boolean or throw ClassCastException.
   */
  public boolean getBoolean()
  {
    throw new ClassCastException();
  }

  /**
   * Get the current slot as an int or throw ClassCastException.
   */
  public int getInt()
  {
    throw new ClassCastException();
  }

  /**
   * Get the current slot as a long or throw ClassCastException.
   */
  public long getLong()
  {
    throw new ClassCastException();
  }

  /**
   * Get the current slot as a float or throw ClassCastException.
   */
  public float getFloat()
  {
    throw new ClassCastException();
  }

  /**
   * Get the current slot as a double or throw ClassCastException.
   */
  public double getDouble()
  {
    throw new ClassCastException();
  }

  /**
   * Get the current slot as a string or throw ClassCastException.
   */
  public String getString()
  {
    throw new ClassCastException();
  }
 

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  private final void initState()
  {
    // nodeStack and current are left at their field defaults here; reset() clears them.
    init         = true;
    atRoot       = false;
    currentDepth = 0;
  } 
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct to cursor all components descending from root.
   * 
   * @param root  The root BComponent to start searching down.
   * @param context  Context for security validation.
   */
  public ComponentTreeCursor(BComponent root, Context context)
  {
    // ALL gives an unlimited depth.
    this(root, ALL, context);
  }
  
  /**
   * Construct to cursor n-levels of components descending from root.
   * 
   * @param root  The root BComponent to start searching down
   * @param depth The depth to search down from root
   * @param context  Context for security validation.
   */
  public ComponentTreeCursor(BComponent root, int depth, Context context)
  {
    initState();
    
    this.root = root;
    this.depth = depth;
    this.context = context;
  }
  
  /**
   * Construct to cursor all components descending from root,
   * without descending below components of the specified type.
   * 
   * @param root  The root BComponent to start searching down
   * @param leafType The type to drop out of.  No descendents of this
   *    component are recursed, however this component itself can be 
   *    returned.
   * @param context  Context for security validation.
   */
  public ComponentTreeCursor(BComponent root, Type leafType, Context context)
  {
    // Wraps the single type in an array; a null leafType leads to a NullPointerException from
    // isLeafType once descent begins.
    this(root,new Type[] {leafType}, context);
  }
  
  /**
   * Construct to cursor all components descending from root,
   * without descending below components of any of the specified types.
   * 
   * @param root  The root BComponent to start searching down
   * @param leafTypes The types to drop out of.  No descendents of these
   *    components are recursed, however the components themselves can be 
   *    returned.  Pass null to recurse the whole tree.
   * @param context  Context for security validation.
   */
  public ComponentTreeCursor(BComponent root, Type[] leafTypes, Context context)
  {
    initState();
    
    this.root       = root;
    // Leaf-type construction always walks to unlimited depth.
    this.depth      = ALL;
    this.leafTypes  = leafTypes;
    
    this.context = context;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private boolean init;   // initialized
  /**
   * True only while the root is the current entry.
   */
  private boolean atRoot;
  private BComponent root;
  private int depth;
  private Type[] leafTypes;
  private SlotCursor current;
  /**
   * Depth below the root of the level that current iterates; 0 means the root's direct children.
   */
  private int currentDepth;
  private Stack nodeStack;
  private Context context;


}
