package com.tridium.sys.module;

import java.util.Comparator;
import java.util.HashMap;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BIcon;
import javax.baja.sys.BModule;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * The types container of a module
 */

public class BModuleTypesContainer
  extends BNavContainer
{
  public Type getType() { return TYPE; }

  public static BModuleTypesContainer get(BModule module)
  {
    // Containers are cached per module name for the life of the process, so a second module object
    // with the same name gets the first one's container.
    if (moduleTypeNodes.containsKey(module.getModuleName()))
      return (BModuleTypesContainer) moduleTypeNodes.get(module.getModuleName());
    else
    {
      BModuleTypesContainer mRoot = new BModuleTypesContainer( module );
      moduleTypeNodes.put(module.getModuleName(), mRoot);
      return mRoot;
    }
  }

  private final void load()
  {
  	// Types are built once; clearTypes in the constructor leaves them null until first navigation.
  	if(types != null)
  		return;
    types = new HashMap();
    // framework call 405 yields the module's NModule
    Object object = module.fw(405);
    // The cast relies on fw(405) returning an NModule.
    NModule mod = (NModule)object;
    String[] typeList = mod.getTypeList();


    for (int i = 0; i < typeList.length; i++)
    {
      BTypeNavNode typ = new BTypeNavNode( this, BTypeSpec.make(mod.getModuleName(), typeList[i] ) );

      // Keyed by bare type name, so a repeated name in the list keeps only the last node.
      types.put(typeList[i], typ);
    }
  }

  /**
   * This is the description.
   */
  public String getNavDescription(Context cx)
  {
    return "types";
  }

  /**
   * This is the display name.
   */
  public String getNavDisplayName(Context cx)
  {
    return "types";
  }

  /**
   * Get the icon of this node.
   */
  @Override
  public BIcon getNavIcon()
  {
    return BIcon.std( "folder.png" );
  }

  /**
   * Get the name of this node.
   */
  public String getNavName()
  {
    return "types";
  }

  /**
   * Get the absolute ORD of this node.
   */
  public BOrd getNavOrd()
  {
    return BOrd.make( module.getNavOrd().toString() + "/types" );
  }

  /**
   * Get the parent node, which is the module.
   */
  public BINavNode getNavParent()
  {
    return module;
  }

  /**
   * Check if node has navigation children.
   */
  public boolean hasNavChildren()
  {
    load();
    // A module with an empty type list reports no children.
    return (types.size() != 0);
  }

  /**
   * Resolve a child navigation node by its name.
   */
  public BINavNode resolveNavChild(String name)
  {
    load();
    BTypeNavNode nav = (BTypeNavNode) types.get(name);
    if(nav == null) 
    	throw new UnresolvedException();
    return nav;
  }

  /**
   * Get a navigation child of this node by its name.
   */
  public BINavNode getNavChild(String name)
  {
  	load();
    // Returns null for an unknown name.
    return (BTypeNavNode) types.get(name);
  }

  /**
   * Get the navigation children of this node.
   */
  public BINavNode[] getNavChildren()
  {
    load();  	
    BINavNode[] temp = (BINavNode[]) types.values().toArray(new BINavNode[types.size()]);

    // sort
    SortUtil.sort(temp, temp, new Comparator()
    {
    	// Null entries compare equal to anything, so they stay where the sort leaves them.
    	public final int compare(Object a, Object b)
    	{
    		if (a != null && b != null)
    		{
      		String sA = ((BINavNode) a).getNavName();
    			String sB = ((BINavNode) b).getNavName();
    			return sA.compareTo(sB);
    		}
    		return 0;
    	}
    });

    return temp;
  }

  private final void clearTypes() { types = null; }
  
  //private constructor
  private BModuleTypesContainer( BModule mod )
  {
    super( "types" ); 
    clearTypes();
    this.module = mod;
  }
  
/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  /** The type instance */
  public static final Type TYPE = Sys.loadType( BModuleTypesContainer.class );
  
  static HashMap moduleTypeNodes = new HashMap();

  BModule module;
  HashMap types;  
}
