/*
 * Base for macros with a body that runs to an end macro; the parser collects the elements in
 * between and hands them over through setChildElems.
 */
package com.tridium.nhtml;

public abstract class BlockMacro
  extends MacroElem
{
  protected BlockMacro()
  {
  }

  private static final Class[] terminators = new Class[] { EndMacro.class };

  public Class[] getTerminators()
  {
    return terminators;
  }

  public void setChildElems(Elem[] children)
  {
    this.children = children;
  }

  public Elem[] getChildren()
  {
    return children;
  }

  private Elem[] children;

}
