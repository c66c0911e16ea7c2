/*
 * Describes one Java method for bajadoc: the executable data from the superclass plus a return
 * description, with a green diamond icon.
 */
package com.tridium.help.bajadoc;

import javax.baja.sys.BIcon;

/**
  * MethodDoc models a single java Method.
  */
public class MethodDoc
  extends ExecutableDoc
{

  public MethodDoc(String name, int modifiers,
                   Parameter[] parameters,
                   Throws[] exceptions,
                   Returns returns,
                   String doc, Tag[] tags)
  {
    super(name, modifiers, parameters, exceptions, doc, tags);
    this.returns = returns;
  }

  public BIcon icon() { return ICON; }

  public Returns returns() { return returns; }

  public String toString()
  {
    // Builds a signature-like line from the modifiers, return type, name, parameters and throws
    // clause, using the helpers it inherits.
    return modifiersToString() + returns + " " +
           name + parametersToString() + exceptionsToString();
  }

  protected Returns returns;
  static final BIcon ICON = BIcon.std("shapes/diamondGreen.png");
}
