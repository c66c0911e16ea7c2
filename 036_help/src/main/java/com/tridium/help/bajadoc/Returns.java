package com.tridium.help.bajadoc;

/**
  * Returns models returns in MethodDoc and FunctionDoc.
  */
public class Returns
  extends Description
{

  public Returns(JavaType type, String doc)
  {
    super(doc);
    this.type = type;
  }

  public JavaType type() { return type; }

  /**
   * Delegates to the type, so a null type throws here.
   */
  public String toString() { return type.toString(); }

  protected JavaType type;
}
