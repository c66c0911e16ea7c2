/*
 * Node of an OID tree stored as a first-child/next-sibling linked list, each node holding its own
 * index component and its depth. addChild links nodes and sets their level. getChild and
 * getNextChild search a node's children, and getOidEntries collects the OidEntry nodes found by
 * walking the tree.
 */
package com.tridium.snmp.mib;

import javax.baja.nre.util.Array;

public class OidElement implements MibConst
{
  OidElement parent = null;
  OidElement child = null;
  OidElement next = null;
  
  long index = 0;  
  int level = 0;
  int entryType = 0;
  
  OidElement(long index)
  {
    this.index = index;
  }
  
  OidElement getChild(long index)
  {
    OidElement entry = child;
    while(entry != null)
    {
      if (entry.index == index)
        return entry;
      entry = entry.next;
    }    
    return null;
  }
  
  /**
   * Returns the first child in list order whose index is greater than the given one. This is the
   * next higher child only if children were added in ascending index order, because addChild
   * appends without sorting.
   */
  OidElement getNextChild(long index)
  {
    OidElement entry = child;
    while(entry != null)
    {
      if (entry.index > index)
        return entry;
      entry = entry.next;
    }    
    return null;
  }
  
  void addChild(OidElement child)
  {
    child.parent = this;
    child.level = level+1;
    if (this.child == null)
    {
      this.child = child;
      return;
    }
    
    OidElement nextChild = this.child;
    while(nextChild.next != null)
      nextChild = nextChild.next;
    
    nextChild.next = child;
  }

  public String toString()
  {
    return "index = "+index+"  level = "+level+ 
        " type = "+typeToString();
  }

  static Class oidEntryClass;

  /**
   * The element class is loaded once and cached so the trimmed array is an OidEntry[]. The walk
   * starts at this node and follows next links, so it also covers this node's later siblings and
   * their subtrees.
   */
  public OidEntry[] getOidEntries()
  {
    Array a = new Array(
        oidEntryClass != null ? oidEntryClass : (oidEntryClass = loadClass("com.tridium.snmp.mib.OidEntry")));
    getOidEntries(this, a);
    return (OidEntry[]) a.trim();
  }
  
  void getOidEntries(OidElement oidElement, Array a)
  {
    if (oidElement == null)
      return;
  
    while(oidElement != null)
    {
      if (oidElement.isOidEntry())
        a.add(oidElement);
      getOidEntries(oidElement.child, a);
      oidElement = oidElement.next;              
    }
  }
  
  
  public boolean isOidEntry()     {return false;}
  
  String typeToString()
  {
    switch(entryType) {
      case 1:             return "ROOT";
      case 3:             return "SIMPLE";
      case 4:             return "TABLE";
      default:            return "unknown";
    }
  }

  static Class loadClass(String name)
  {
    try 
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) 
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }  
}
