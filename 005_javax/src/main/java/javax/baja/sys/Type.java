package javax.baja.sys;

import javax.baja.registry.TypeInfo;
import javax.baja.util.BTypeSpec;

/**
 * Type models a <code>BObject</code> type.
 */
public interface Type
{

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  /**
   * @return the parent type
   */
  public Type getSuperType();

  /**
   * Get the interfaces of this type.
   */
  public Type[] getInterfaces();

  
  /**
   * Return the unique type identifier
   */
  public int getId();

  /**
   * Return the module of which this type is part
   */
  public BModule getModule();

  /**
   * Get the class of this type.
   */
  public Class getTypeClass();

  /**
   * Get the name of this type.
   */
  public String getTypeName();
  
  /**
   * Get the display name of this type.
   */
  public String getDisplayName(Context cx);

  /**
   * Return if this type is abstract.
   */
  public boolean isAbstract();

  /**
   * Return true if this type instance represents an interface.
   */
  public boolean isInterface();

  /**
   * Return if this is a data type.
   */
  public boolean isDataType();

  /**
   * Return if this is a transient data type
   */
  public boolean isTransient();  
  
  /**
   * Get character used in string encoding of data types.
   */
  public char getDataTypeSymbol();

  /**
   * @return the singleton instance for this type
   */
  public BObject getInstance();

////////////////////////////////////////////////////////////////
// Conversions
////////////////////////////////////////////////////////////////

  /**
   * Return TypeInfo for this type.
   */
  public TypeInfo getTypeInfo();

  /**
   * Return if this type is a subtype of the type described
   * by the given TypeInfo.
   */
  public boolean is(TypeInfo info);

  /**
   * Return if this type is a subtype of the given type.
   */
  public boolean is(Type type);




////////////////////////////////////////////////////////////////
// Print
////////////////////////////////////////////////////////////////

  /**
   * Get the BTypeSpec of this type.
   */
  public BTypeSpec getTypeSpec();
  
  /**
   * Return TypeSpec.
   */
  public String toString();  

}
