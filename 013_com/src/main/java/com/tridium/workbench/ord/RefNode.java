/*
 * Wraps one slot, or one complex object, as a tree node with name, display text, icon and leaf
 * flag, for browsing references. getChildren expands a complex value into child nodes, and the
 * given RefFilter decides which slots appear.
 */
package com.tridium.workbench.ord;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.virtual.BVirtualGateway;

/**
 * RefNode is a simple data object used to encapulate meta data relating to
 * ords.  
 */
public class RefNode
{
  /**
   * Property nodes fall back to propertyIcon; action and topic nodes always use these two.
   */
  public static final BImage propertyIcon = BImage.make("module://icons/x16/object.png");
  public static final BImage actionIcon = BImage.make("module://icons/x16/shapes/circleGreen.png");
  public static final BImage topicIcon = BImage.make("module://icons/x16/shapes/circleGold.png");

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  public BObject parent = null;
  public Slot slot = null;
  public BObject object;
  public String name = "";
  public String text = "?";
  public BImage icon = propertyIcon;
  public boolean isLeaf = false;
 
///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  public RefNode(BComplex object)
  {
    // Describes a complex by itself, taking parent and slot from the property that holds it.
    this.parent = object.getParent();
    this.slot = object.getPropertyInParent();
    this.object = object;
    name = object.getName();
    text = object.getDisplayName(null);
    icon = BImage.make(object.getIcon());
    isLeaf = object.isSimple();
    if (icon == null) icon = propertyIcon;
  }

  
  public RefNode(BComplex parent, Slot slot) 
  {  
  	name = slot.getName();
  	text = parent.getDisplayName(slot, null);
		this.parent = parent;
		this.slot = slot;
		
		if (slot.isProperty())
		{
      // Property nodes hold the slot's current value and are leaves when it is simple; action and
      // topic nodes have a null object and are always leaves.
      object = parent.get(slot.asProperty());
			icon = BImage.make(object.getIcon());
      if (icon == null) icon = propertyIcon;
      isLeaf = object.isSimple();
		}
		else if (slot.isAction()) { object = null; icon = actionIcon; isLeaf = true; }
		else { object = null; icon = topicIcon; isLeaf = true; }
	}

///////////////////////////////////////////////////////////////
// Accessor 
///////////////////////////////////////////////////////////////  

  public RefNode[] getChildren(RefFilter filter)
  {
    ArrayList<RefNode> list = new ArrayList<>();
  	// Only complex values expand; simple or null objects give an empty array.
  	if (object instanceof BComplex)
  	{
    	BComplex complex = (BComplex)object;
    	
    	// Slots are loaded first so lazily loaded children are listed.
    	complex.loadSlots();

    	SlotCursor<Slot> c = complex.getSlots();
    	while (c.next())
    	{
    		Slot child = c.slot();
    		// Hidden slots are dropped before the filter sees them.
    		if (Flags.isHidden(complex, child)) continue;
    		if (!filter.accept(object, child)) continue;
    		list.add(new RefNode(complex, child));
    	}
  	}

    // A virtual gateway also lists the root slots of its virtual space after its own, with that
    // root as each node's parent.
    if (object instanceof BVirtualGateway)
    {
      BVirtualGateway virtualGateway = (BVirtualGateway)object;
      BComponentSpace space = virtualGateway.getVirtualSpace();
      if (space != null)
      {
        BComponent root = space.getRootComponent();
        if (root != null)
        {
          root.loadSlots();
          
          SlotCursor<Slot> c = root.getSlots();
          while (c.next())
          {
            Slot child = c.slot();
            if (Flags.isHidden(root, child)) continue;
            // The filter is passed the root that owns the slot.
            if (!filter.accept(root, child)) continue;
            list.add(new RefNode(root, child));
          }
        }
      }     
    }

    return list.toArray(new RefNode[list.size()]);
  }
}
