package javax.baja.util;

import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIComparable;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;

/**
 * BTypeSpec encodes a type specification of the form "moduleName:typeName".
 *
 */
public final class BTypeSpec
  extends BSimple
  implements BIComparable
{ 

//////////////////////////////////////////////////////////////
// Factories
//////////////////////////////////////////////////////////////
  
  /**
   * Make an initially null type spec.
   * The returned typeSpec has an isNull condition of true
   * and a spec String of "null".
   */
  public static final BTypeSpec NULL = new BTypeSpec();
  static { NULL.spec = "null"; }

  /**
   * The default type spec is NULL.
   */
  public static final BTypeSpec DEFAULT = NULL;

  /**
   * Class Type for BTypeSpec.
   */
  public static final Type TYPE = Sys.loadType(BTypeSpec.class);

  /**
   * Construct a BTypeSpec with specified moduleName and typeName.
   */
  public static final BTypeSpec make(String moduleName, String typeName)
  {
    if (moduleName == null || typeName == null)
      throw new NullPointerException();
    BTypeSpec t = new BTypeSpec();
    t.moduleName = moduleName;
    t.typeName   = typeName;
    t.spec       = moduleName + ':' + typeName;
    // Interning means equal specs can share one instance; equality is still decided by the spec
    // string.
    return (BTypeSpec)t.intern();
  }

  /**
   * Construct a BTypeSpec from a string representation
   * which must be "moduleName:typeName".
   */
  public static final BTypeSpec make(String s)
  {
    // "null" yields the null type spec
    if( s.equals("null") )
    {
       // "null" maps to the shared NULL constant, whose module and type names stay null.
       return NULL;
    }       
    
    try
    {
      BTypeSpec t = new BTypeSpec();
      // With no ':' present indexOf gives -1 and substring throws, which is rethrown as
      // IllegalArgumentException. Only the first ':' splits, so "a:b:c" yields module "a" and type
      // "b:c".
      int c = s.indexOf(':');
      t.moduleName = s.substring(0, c);
      t.typeName   = s.substring(c+1);
      t.spec       = s;
      return (BTypeSpec)t.intern();
    }
    catch(Exception e)
    {
      // A null s fails earlier on s.equals and escapes as NullPointerException, not this
      // exception.
      throw new IllegalArgumentException(s);
    }
  }

  /**
   * Construct a BTypeSpec from an already resolved Type.
   * Calling getInstance/getResolvedType will then use this
   * Type.
   */
  public static final BTypeSpec make(Type type)
  {    
    BTypeSpec spec = new BTypeSpec();
    spec.moduleName = type.getModule().getModuleName();
    spec.typeName   = type.getTypeName();
    spec.spec       = spec.moduleName + ':' + spec.typeName;
    // The resolved Type is set on the interned instance, so other holders of an equal interned
    // spec may also see it.
    BTypeSpec temp = (BTypeSpec)spec.intern();
    temp.type = type;
    return temp;
  }

//////////////////////////////////////////////////////////////
// BIComparable
//////////////////////////////////////////////////////////////
  
  /**
   * BTypeSpecs are compared by their spec strings.
   */
  public final int compareTo(Object o)
  {
    // Throws ClassCastException when o is not a BTypeSpec.
    return spec.compareTo(((BTypeSpec)o).spec);
  }
  
//////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////
  
  /**
   * Returns true if this BTypeSpec has not been set,
   * i.e. the spec string is equal to "null".
   * If true this object is equivalent to BTypeSpec.NULL.
   */
  public final boolean isNull()
  {
    return spec.equals("null");
  }
  
  /**
   * Get the module name.
   */
  public final String getModuleName() { return moduleName; }  
    
  /**
   * Get the type name which is the name of the 
   * BType within the module.
   */
  public final String getTypeName() { return typeName; }  
  
  /**
   * Get the TypeInfo for this spec from the registry.
   */
  public final TypeInfo getTypeInfo()
  {
    // The lookup key is the whole spec string, so NULL looks up "null".
    return Sys.getRegistry().getType(spec);
  }  
 
  /**
   * Get the Type represented by this TypeSpec.
   * If the Type isn't installed, or isn't resolved
   * properly the TypeException is thrown.
   */
  public final Type getResolvedType() throws ModuleException, TypeException
  {    
    if (type == null)
    {
      // Without a preset Type the module is loaded by name on every call; the result is not cached
      // in type.
      NModule module = Nre.moduleManager.loadModule(moduleName);
      if (module == null) throw new ModuleException("Should never happen");
      return module.getType(typeName);
    }
    else return type;
  }
  
  /**
   * Make a BObject of the Type referenced by this BTypeSpec.
   * 
   * @throws TypeException
   *   Unable to ResolveType.
   */
  public final BObject getInstance() throws ModuleException, TypeException
  {
    return getResolvedType().getInstance();
  }
  
//////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////

  public final int hashCode()
  {
    return spec.hashCode();
  }
  
  public final boolean equals(Object o)
  {
    if (o instanceof BTypeSpec)
      return spec.equals(((BTypeSpec)o).spec);
    else
      return false;
  }

//////////////////////////////////////////////////////////////
// BValue
//////////////////////////////////////////////////////////////
  
  public final String toString(Context cx) { return spec; }
  
  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(spec);
  }

  public final BObject decode(DataInput in)
    throws IOException
  {    
    String s = in.readUTF();
    return make(s);
  }

  public final String encodeToString()
    throws IOException
  {
    return(spec); 
  }


  /**
   * Any runtime failure from make is reported as IOException carrying the bad text.
   */
  public final BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      return make(s);
    }
    catch(RuntimeException err)
    {
      throw new IOException("Invalid type spec: " + s);
    }
  }

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////

  /**
   * Get the runtime
   * Type for BTypeSpec.
   */
  public final Type getType() { return TYPE; }

//////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////

  private BTypeSpec()
  {
  }
  
//////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////
  
  /** The full spec string ("moduleName:typeName" or "null") */
  private String spec;  

  /** The module part (the part left of the ':') */
  private String moduleName;
  
  /** The type part (the part right of the ':') */
  private String typeName;

  /** The resolved type (which could be null) */
  private Type type;
}
