/*
 * Holds one discovered oBIX object as component properties: name, href, value, read/write mode,
 * contract string, facets, and a kids component. Each slot in kids is either a nested result or an
 * href string. getChildren turns kids into an array of results, fetching string entries through
 * the discovery job, and caches that array for later calls.
 */
package com.tridium.obix.driver.point;

import javax.baja.driver.point.BReadWriteMode;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BObixPointDiscoveryResult
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////  
  
  public BObixPointDiscoveryResult()                          { clearChildren(); }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////  

  public String getObixName()                        { return getString(obixName); } 
  public void setObixName(String v)                 { setString(obixName, v, null); }

  public String getHref()                        { return getString(href); } 
  public void setHref(String v)                 { setString(href, v, null); }   
    
  public BValue getValue()                               { return get(value); } 
  public void setValue(BValue v)                         { set(value, v, null); } 
  
  public BReadWriteMode getMode()                       { return (BReadWriteMode)get(mode); } 
  public void setMode(BReadWriteMode v)                 { set(mode, v, null); }
  
  public String getIs()                        { return getString(is); }
  public void setIs(String v)                 { setString(is, v, null); }  
  
  public BFacets getFacets()                { return (BFacets)get(facets); }
  public void setFacets(BFacets v)       { set(facets, v, null); }   

  public BComponent getKids()                { return (BComponent)get(kids);  }
  public void setKids(BComponent v)       { set(kids, v, null); } 
  
  /**
   * Name, href and is default to empty strings, mode defaults to readWrite, and kids starts as an
   * empty component.
   */
  public static final Property obixName = newProperty(0, "", null);
  public static final Property href = newProperty(0, "", null);                   // href
  public static final Property value = newProperty(0, BString.DEFAULT, null);
  public static final Property mode = newProperty(0, BReadWriteMode.readWrite, null);
  public static final Property is = newProperty(0, "", null);                         // is
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public static final Property kids = newProperty(0, new BComponent(), null);
  public static final Type TYPE = Sys.loadType(BObixPointDiscoveryResult.class);

  /**
   * The array is built once and returned from the cache afterwards. Kids added later, and the job
   * passed in later calls, are not used.
   */
  public BObixPointDiscoveryResult[] getChildren(BObixPointDiscoveryJob job)
  {
    if (children != null) return children;
      
    // The local children shadows the field: it is the kids component, while this.children is the
    // array being built.
    BComponent children = getKids(); int slots = children.getSlotCount();
    this.children = new BObixPointDiscoveryResult[slots];
    SlotCursor i = children.getProperties();
    for(int j = 0; j < slots; ++j)
    {
      i.next(); 
      // String slots are fetched through the job; a failed fetch returns null, and that entry
      // is dropped below.
      if (i.get() instanceof BString)
        this.children[j] = job.fetch((BString)i.get());
      else
        this.children[j] = (BObixPointDiscoveryResult)i.get();
      // A result with an empty oBIX name takes the name of its kids slot.
      if (this.children[j] != null && this.children[j].getObixName().equals(""))
        this.children[j].setObixName(i.slot().getName());
    }
    // Non-null entries are shifted to the front in order and the array is trimmed. With three
    // slots and a null middle entry, n ends at 2 and the array keeps the first and third results.
    int n = 0;
    for (int j = 0; j < slots; ++j) if (this.children[j] != null) this.children[n++] = this.children[j];
    if (n < slots) this.children = java.util.Arrays.copyOf(this.children, n);
    return this.children;
  }
  
   /**
    * Only the constructor resets it, so a cached array lasts for the object's life.
    */
   private BObixPointDiscoveryResult[] children;
   private final void clearChildren() { children = null; }
}
