package com.tridium.eas.api;

import com.tridium.eas.xml.XmlSupport;

/**
 * A list of partitions
 */
public class EasPartitionList
  implements XmlSupport
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Default constructor
   */
  public EasPartitionList() {};
  
  /**
   * Constructor with name
   */
  public EasPartitionList(String name)
  {
    setName(name);
  }

  /**
   * Constructor with name and partitions
   */
  public EasPartitionList(String name, EasPartition[] partitions)
  {
    setName(name);
    setPartitions(partitions);
  }
  
////////////////////////////////////////////////////////////////
// getName, setName
////////////////////////////////////////////////////////////////  
  
  /**
   * Get the name of the list
   */
  public String getName()
  {
    return name;
  }
  
  /**
   * Set the name of the list
   */
  public void setName(String name)
  {
    // A null name throws NullPointerException here; an empty name is stored as "-", the same value
    // a new list starts with.
    if (name.equals("")) 
      this.name = "-";
    else
      this.name = name;
  }
  
////////////////////////////////////////////////////////////////
// getPartitions, setPartitions, addPartition, removePartition
//////////////////////////////////////////////////////////////// 
  
  /**
   * Get the array of partitions that this list currently contains.
   */
  public EasPartition[] getPartitions()
  {
    return partitions;
  }
  
  /**
   * Set the partitions that this list contains.
   */
  public void setPartitions(EasPartition [] p)
  {
    // The array is kept as given, not copied, so later changes by the caller show through this
    // list.
    partitions = p;
  }
  
  /**
   * Add a partition to the list if it is not already a member.
   * If the partition is already a member, replaces the partition with
   * the new instance
   */
  public void addPartition(EasPartition p)
  {
    // Null partitions are ignored rather than stored.
    if (p == null)
      return;

    if (partitions == null) 
    {
      partitions = new EasPartition[1];
      partitions[0] = p;
      return;
    }
    
    // The new array is built while scanning for a duplicate, so a match returns early and leaves
    // the partition count unchanged.
    EasPartition[] newList = new EasPartition[partitions.length + 1];
    
    for (int i=0; i<partitions.length; i++)
    {
      // Equality is decided by EasPartition.equals; the matching slot is overwritten in place with
      // the new instance.
      if (p.equals(partitions[i]))
      {
        partitions[i] = p;
        return;
      }
      newList[i] = partitions[i];
    }
    newList[partitions.length] = p;      
    partitions = newList;
    return;
  }
  
  /**
   * Remove a partition from the list
   */
  public void removePartition(EasPartition p)
  {
    if ( partitions == null || partitions.length <= 0 )
      return;
    
    
    int index = -1;
    for (int i=0; i<partitions.length; i++)
    {
      // Only the first entry that equals p is removed; a null entry in the array throws
      // NullPointerException here.
      if ( partitions[i].equals(p) )
      {
        index = i;
        break;
      }
    }
    
    // If nothing matched, the array is left as it is.
    if (index >= 0) 
    {
      // The array shrinks by one, for example 3 entries become 2, with the order of the rest kept.
      EasPartition[] newList = new EasPartition[partitions.length - 1];
      int cnt = 0;
      for (int i=0; i<partitions.length; i++)
      {
        if (i != index)
        {
          newList[cnt] = partitions[i];
          cnt += 1;
        }
      }
      partitions = newList;
    }
    
    return;
  }


////////////////////////////////////////////////////////////////
// toString, toDebugString
//////////////////////////////////////////////////////////////// 

  public String toString() { return getName(); }
  
  public String toDebugString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("\nname: ").append(getName());
    return sb.toString();
  }


////////////////////////////////////////////////////////////////
// XmlSupport interface
////////////////////////////////////////////////////////////////  
  
  public static String TYPE = "EasPartitionList";
  
  public String getType() {
    return TYPE;
  }
  
  /**
   * Decoding from a string does nothing; the list is filled only through addChildObject.
   */
  public void decodeFromString(String encoded) { }
  
  /**
   * No string form is produced; the list's content is carried only by its child objects.
   */
  public String encodeToString() { return null; }
    
  public void addChildObject(XmlSupport object)
  {
    if ( null == object ) return;
    
    // Children of any other type are ignored.
    if ( object instanceof EasPartition )
      addPartition( (EasPartition) object );
  }
    
  public XmlSupport[] getChildObjects()
  {
    // Shadows the field and reads it through the getter.
    EasPartition[] partitions = getPartitions();
    
    XmlSupport[] list = null;
    int count = 0;

    if ( partitions != null) count += partitions.length;
    
    // Returns null, not an empty array, when there are no partitions.
    if (count > 0) 
    {
      list = new XmlSupport[count];
      int index = 0;
      if ( partitions != null) 
      {
        for(int i=0; i<partitions.length; i++) 
          list[index++] = partitions[i];
      }
    }
    
    return list;    
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  /**
   * Name of the list
   */
  private String name = "-";

  /**
   * Partitions which belong to this list
   */
  private EasPartition[] partitions = null;


}
