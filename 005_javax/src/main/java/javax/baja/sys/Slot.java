package javax.baja.sys;

/**
 * Slot models a <code>BObject</code> slot.  Slots
 * are either a <code>Property</code>, a <code>Topic</code>,
 * or an <code>Action</code>.  Slots are identified by their
 * name, a <code>java.lang.String</code>.
 *
 */
public interface Slot
{

////////////////////////////////////////////////////////////////
//  Accessors
////////////////////////////////////////////////////////////////  

  /**
   * @return the Type in which this slot is declared.
   */
  public Type getDeclaringType();

////////////////////////////////////////////////////////////////
//  Identity
////////////////////////////////////////////////////////////////  
  
  /**
   * Get the name of this slot.
   */
  public String getName();
  
  /**
   * Get the default display name for this slot.
   */
  public String getDefaultDisplayName(Context cx);

////////////////////////////////////////////////////////////////
//  Flags
////////////////////////////////////////////////////////////////  

  /**
   * Return if the frozen flag is set for this slot.
   */
  public boolean isFrozen();
  
  /**
   * Return if the dynamic flag is set for this slot.
   */
  public boolean isDynamic(); 

  /**
   * Return if this slot is a <code>Property</code>.
   */
  public boolean isProperty();

  /**
   * Return if this slot is an <code>Action</code>.
   */
  public boolean isAction();

  /**
   * Return if this slot is a <code>Topic</code>.
   */
  public boolean isTopic();   
  
////////////////////////////////////////////////////////////////
//  Casting
////////////////////////////////////////////////////////////////

  /**
   * Cast this slot to a property.
   */
  public Property asProperty();  
  
  /**
   * Cast this slot to a action.
   */
  public Action asAction();  
  
  /**
   * Cast this slot to a topic .
   */
  public Topic asTopic();  
  
////////////////////////////////////////////////////////////////
//  Facets
////////////////////////////////////////////////////////////////

  /**
   * Get the facets associated with this slot.
   */
  public BFacets getFacets();  
  
////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////// 

  /**
   * Slot equality comparison.
   */
  public boolean equals(Object that);  
  
////////////////////////////////////////////////////////////////
// Defaults
//////////////////////////////////////////////////////////////// 
  
  /**
   * Get the default flags for this slot.
   */
  public int getDefaultFlags();
  
  /**
   * Type codes skip the value 1, so they cannot be used as dense array indexes without allowing
   * for that gap.
   */
  public static final int BOOLEAN_TYPE  = 0;
  public static final int INT_TYPE      = 2;
  public static final int LONG_TYPE     = 3;
  public static final int FLOAT_TYPE    = 4;
  public static final int DOUBLE_TYPE   = 5;
  public static final int STRING_TYPE   = 6;
  /**
   * These codes are plain ints; any switch over them must match these exact values.
   */
  public static final int BOBJECT_TYPE  = 7;

}
