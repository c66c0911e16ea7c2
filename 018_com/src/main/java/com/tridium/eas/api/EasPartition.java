package com.tridium.eas.api;

import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

/**
 * The representation of a Partition object in the EAS data model in memory.  It has a
 * name and a unique ID.
 *
 */
public class EasPartition
implements XmlSupport
{
  public EasPartition() {}

  public EasPartition(String name, int id)
  {
    setName(name);
    setId(id);
  }
  public String getName() { return name; }
  /**
   * An empty name is stored as "-"; a null name throws.
   */
  public void setName(String name) { 
     if(name.equals("")){
        this.name = "-";
     }else{
        this.name = name; 
     }
        
  }
  public int getId() { return id; }
  public void setId(int id) { this.id = id; }
  public String toString() { return getName(); }
  public String toDebugString()
  {
    StringBuffer b = new StringBuffer();
    
    b.append("\npartition name: " + getName());
    b.append("\n  id: " + getId());
     
    return  b.toString();
  }
  /**
   * Partitions are equal when their ids match, regardless of name; hashCode is overridden to
   * agree.
   */
  public boolean equals(Object o)
  {
    if(o instanceof EasPartition)
    {
      return ((EasPartition)o).getId()==getId();
    }else
    {
      return false;
    }
  }

  public int hashCode()
  {
    return getId();
  }
     
  
  public String getType() { return TYPE; }
  /**
   * Only an "id" child is read; a non-numeric value throws NumberFormatException.
   */
  public void addChildObject(XmlSupport o)
  {
    if(o==null) return;
    if(o instanceof XmlSimple)
    {
      String tagName = ((XmlSimple)o).getName();    
      String value = ((XmlSimple)o).getValue(); 
      if(tagName.equals("id"))
        setId(Integer.parseInt(value));
    }
  }
  /**
   * Only the id is encoded; the name is not included.
   */
  public XmlSupport[] getChildObjects()
  {
    XmlSupport[] obs = new XmlSupport[1];
    obs[0] = new XmlSimple("id",String.valueOf(getId())); 
    return obs;
  }
  public String encodeToString() { return null; }
  public void decodeFromString(String s){}
  
  private String name = "-";
  private int id = -1;
  public static String TYPE = "EasPartition";
}
