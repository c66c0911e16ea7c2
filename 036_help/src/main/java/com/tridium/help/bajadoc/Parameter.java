/*
 * Describes one named, typed parameter of a method, constructor or function, along with its
 * description text inherited from Description.
 */
package com.tridium.help.bajadoc;

/**
  * Parameter models a parameter in a MethodDoc, ConstructorDoc,
  * or FunctionDoc.
  */
public class Parameter
  extends Description
{

  public Parameter(String name, JavaType type, String doc)
  {
    super(doc);
    this.name = name;
    this.type = type;
  }

  public String name() { return name; }

  public JavaType type() { return type; }

  /**
   * Prints the type first and then the name, as in a Java signature.
   */
  public String toString() { return type + " " + name; }

  protected String name;
  protected JavaType type;

  public static final Parameter[] none = new Parameter[0];
}
