package com.tridium.sys.schema;

import com.tridium.sys.engine.SlotKnobs;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/*
 *  NSlot is the abstract base class for NAction, NProperty
 *
 */
public abstract class NSlot
  implements Slot
{

///////////////////////////////////////////////////////////////
// Identity
///////////////////////////////////////////////////////////////

  /**
   *  Return the Type which this Slot is declared in.
   */
  public final Type getDeclaringType()
  { return declaringType; }

  /**
   *  Return the name of the Slot.
   */
  public final String getName()
  { return name; }

  public final String getDefaultDisplayName(Context cx)
  {
    try
    { 
      // The lexicon entry keyed by slot name takes priority; errors are printed and the unescaped
      // name is used instead.
      String s = Lexicon.make(declaringType.getModule().getModuleName(), cx).get(name);
      if (s != null) return s;
    }
    catch(Throwable t) { t.printStackTrace(); }       
    
    // The fallback is cached; the lexicon is looked up again on every call.
    if (displayName == null)
      displayName = SlotPath.unescape(name);
    return displayName;    
  }


  /**
   *  Is this slot a frozen declaration of its parent type.
   */
  public final boolean isFrozen()
  {
    return isFrozen;
  }

  /**
   *  Is this slot a dynamic declaration of its parent type.
   */
  public final boolean isDynamic()
  { return !isFrozen; }

  /**
   *  Return the static property flags for the slot.
   *
   *  @see com.tridium.sys.schema.NProperty.TYPE_FINAL
   *  @see javax.baja.sys.Flags
   */
  public final int getDefaultFlags()
  { return this.flags; }
  
  public BFacets getFacets()
  { return facets; }

///////////////////////////////////////////////////////////////
// Object
///////////////////////////////////////////////////////////////

  /**
   *  Two slot instances are equal if they are the same instance
   *  or have the same index.
   */
  public final boolean equals(Object otherSlot)
  { 
    // Any non-NSlot throws ClassCastException. Slots with the same index compare equal even across
    // declaring types, and hashCode is not overridden to match.
    NSlot that = (NSlot)otherSlot;
    return (this == that || this.index == that.index);
  }

///////////////////////////////////////////////////////////////
// Utilities
///////////////////////////////////////////////////////////////

  /**
   * Check if this is equivalent to that NSlot.  This method
   * is used to determine binary compatibility with a superclass.
   */
  boolean equivalent(NSlot that)
  {
    // Facets must be non-null or this throws.
    return this.name.equals(that.name) &&
           this.flags == that.flags &&
           this.isFrozen == that.isFrozen &&
           this.facets.equals(that.facets);
  }

  /**
   *  Reinitalize this NSlot by copying fields from its source.
   */
  void copyFrom(NSlot that)
  {
    // flags and facets are not copied here; they stay as given to the constructor.
    this.index            = that.index;
    this.declaringType    = that.declaringType;
    this.name             = that.name;
    this.displayName      = that.displayName;
    this.isFrozen         = that.isFrozen;
  }

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  NSlot(String name, int flags, BFacets facets, boolean isFrozen)
  { 
    this.name = name;
    this.flags = flags;
    this.facets = facets;
    this.isFrozen = isFrozen;        
  }
  
///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  /** Index for the property. */
  public int index;

  /** Type this slot is declared in. */
  Type declaringType;

  /** Name of the slot. */
  String name;

  /** Display name */
  String displayName;  // default

  /** Slot flags */
  int flags;

  /** Are we frozen or dynamic? */
  boolean isFrozen;

  /** knobs for the property */
  SlotKnobs knobs;

  /** facets on the property (should not be empty) */
  BFacets facets;

}
