/*
 * Describes one Java type reference for the bajadoc help tree: a primitive, a class in a module,
 * or an array of either. The constructor derives every display and lookup string up front. ord and
 * bajadocOrd turn the module, package and simple name into a module file path. Equality, hashing
 * and ordering all rest on the typespec string built from the module and qualified name.
 */
package com.tridium.help.bajadoc;

import java.util.HashMap;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;

/**
  * JavaType models a Java type which is either a Java primitive,
  * ClassDoc, or Java array of either.
  */
public class JavaType
  implements Comparable
{

  public JavaType(String module, String qualifiedName, int dimension)
  {
    // The module is joined with ':' even when it is null, so a null module gives a typespec
    // starting with "null:".
    this.typespec = module + ":" + qualifiedName;
    this.module = module;
    this.qualifiedName = qualifiedName;
    // Nested class names keep their outer class, joined with '.', so a '$' part such as
    // "Outer$Inner" displays as "Outer.Inner".
    this.name = TextUtil.getClassName(qualifiedName).replace('$', '.');
    this.packageName = TextUtil.getPackageName(qualifiedName);
    // Only the key matters here, since every entry in primitives maps to a non-null value.
    this.primitive = primitives.get(qualifiedName) != null;
    this.dimension = dimension;
    this.dimensionString = "";
    // Builds one "[]" per dimension, so a dimension of 2 gives "[][]" and 0 gives an empty string.
    for(int i=0; i<dimension; ++i) this.dimensionString += "[]";
    this.displayName = this.name + this.dimensionString;
  }

  public JavaType(ClassDoc cls)
  {
    this(cls.module(), cls.qualifiedName(), 0);
  }

  /**
   * Leaves every field unset, so packageName is null and isResolved reports false until a subclass
   * fills the fields.
   */
  protected JavaType()
  {
  }

  public String module()          { return this.module; }
  public String name()            { return this.name; }
  public String qualifiedName()   { return this.qualifiedName; }
  public String packageName()     { return this.packageName; }
  public boolean isPrimitive()    { return this.primitive; }
  public int dimension()          { return this.dimension; }
  public String dimensionString() { return this.dimensionString; }
  public String displayName()     { return this.displayName; }

  public boolean isResolved()
  {
    // A type counts as resolved once a package name is set.
    return packageName != null;
  }

  /**
    * Return the corresponding ord within bajadoc.
    */
  public String ord(String suffix)
  {
    if (!isResolved()) return null;
    StringBuffer s = new StringBuffer("local:|module://");
    s.append(module==null ? "docJdk" : module);
    s.append("/doc/");
    s.append(packageName.replace('.', '/'));
    s.append('/').append(name).append('.').append(suffix);
    return s.toString();
  }

  /**
    * Return the corresponding bajadoc ord within bajadoc.
    */
  public BOrd bajadocOrd()
  {
    if (primitive) return null;
    // The ord is built once, on the first call, and cached. Primitives skip this and return null.
    if (bajadocOrd == null) bajadocOrd = BOrd.make(ord("bajadoc"));
    return bajadocOrd;
  }

  public int compareTo(Object obj)
  {
    JavaType that = (JavaType)obj;
    // Sorts by simple name first; the typespec breaks ties between types that share a name.
    int cmp = name.compareTo(that.name);
    return (cmp != 0) ? cmp : typespec.compareTo(that.typespec);
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof JavaType)) return false;
    JavaType that = (JavaType)obj;
    // The dimension does not take part in equality, only the module and qualified name.
    return this.typespec.equals(that.typespec);
  }

  public int hashCode() { return typespec.hashCode(); }

  public String toString()
  {
    StringBuffer s = new StringBuffer();
    if (module != null) s.append(module).append(':');
    s.append(qualifiedName);
    for(int i=0; i<dimension; ++i) s.append("[]");
    return s.toString();
  }

  protected String typespec;
  protected String module;
  protected String qualifiedName;
  protected String name;
  protected String displayName;
  protected String packageName;
  protected int dimension;
  protected String dimensionString;
  protected boolean primitive;
  protected BOrd bajadocOrd;

  static HashMap primitives = new HashMap();
  static
  {
    primitives.put("boolean", primitives);
    primitives.put("byte", primitives);
    primitives.put("char", primitives);
    primitives.put("float", primitives);
    primitives.put("double", primitives);
    primitives.put("int", primitives);
    primitives.put("long", primitives);
    primitives.put("short", primitives);
    primitives.put("void", primitives);
  }

  public static final JavaType[] NONE = new JavaType[0];

}
