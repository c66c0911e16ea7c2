/*
 * Common base type for elements built from an nhtml comment macro.
 */
package com.tridium.nhtml;

public abstract class MacroElem
  extends Elem
{
  protected MacroElem()
  {
  }

}
