/*
 * Describes one exception type that a method, constructor or function throws, along with its
 * description text.
 */
package com.tridium.help.bajadoc;

/**
  * Throws models exceptions in MethodDoc, ConstructorDoc, FunctionDoc.
  */
public class Throws
  extends Description
{

  public Throws(JavaType type, String doc)
  {
    super(doc);
    this.type = type;
  }

  public JavaType type() { return type; }

  /**
   * Prints just the exception type.
   */
  public String toString() { return type.toString(); }

  protected JavaType type;

  public static final Throws[] none = new Throws[0];
}
