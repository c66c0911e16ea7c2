/*
 * Leaf navigation node for one type of a module, created by the module's types container from a
 * type spec. Its name and display name are the spec's type name, and its ord is the container's
 * ord plus "/" and that name. It reports no children. getSlots resolves the spec on demand and
 * exposes frozen slots only for complex types.
 */
package com.tridium.sys.module;

import com.tridium.sys.schema.ComplexType;
import com.tridium.sys.schema.NSlot;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * The synthetic node of type
 */
public class BTypeNavNode
  extends BObject
  implements BINavNode
{
 
  public Type getType() { return TYPE; }
  
  public BTypeNavNode(BModuleTypesContainer typesNode, BTypeSpec type)
  {
  	clearSlots();
    this.typesNode = typesNode;
    this.type = type;
  }

  
  public String getNavDescription(Context cx)
  {
    return type.toString();
  }

  
  public String getNavDisplayName(Context cx)
  {
    return type.getTypeName();
  }

  
  public BIcon getNavIcon()
  {
    // Interfaces are tested before abstract types, so an abstract interface still gets the
    // rectangle icon.
    if (type.getTypeInfo().isInterface()) return BIcon.std("shapes/rectGray.png");
    if (type.getTypeInfo().isAbstract()) return BIcon.std("shapes/diamondGray.png");
    return BIcon.std("shapes/squareGray.png");
  }

  
  public String getNavName()
  {
    return type.getTypeName();
  }

  public BOrd getNavOrd()
  {
    return BOrd.make( new StringBuffer()
                    .append( typesNode.getNavOrd().toString() )
                    .append( '/' )
                    .append( type.getTypeName() )
                    .toString() );
  }

  
  public BINavNode getNavParent()
  {
    return typesNode;
  }

  
  public boolean hasNavChildren()
  {
    return false;
  }

  
  public BINavNode resolveNavChild(String name)
  {
   // Always fails because the node has no children; getNavChild answers the same case with null
   // instead.
   throw new UnresolvedException();
  }

  
  public BINavNode getNavChild(String name)
  {
  	return null;
  }

  
  public BINavNode[] getNavChildren()
  {
    return new BINavNode[0];
  }
  
  public Slot[] getSlots()
  {
  	// Any resolved type that is not a ComplexType yields an empty slot array rather than null.
  	if(type.getResolvedType() instanceof ComplexType)
  		return ((ComplexType)type.getResolvedType()).getFrozenSlots();
  	else
  		return new NSlot[0];
  }
  
  BModuleTypesContainer typesNode;  
  BTypeSpec type;  
  NSlot[] slots;
  
  
  private final void clearSlots()
  {
  	slots = null;
  }

  public static final Type TYPE = Sys.loadType( BTypeNavNode.class );
  

}
