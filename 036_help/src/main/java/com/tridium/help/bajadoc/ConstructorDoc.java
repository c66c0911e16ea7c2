/*
 * Documents one constructor. The name, modifiers, parameters, declared throwables, description and
 * tags all go to the ExecutableDoc base, and this class adds only a fixed red diamond icon and a
 * one-line signature for toString.
 */
package com.tridium.help.bajadoc;

import javax.baja.sys.BIcon;

/**
 * ConstructorDoc models introspection of a javadoc Constructor.
 */
public class ConstructorDoc
  extends ExecutableDoc
{                     

  static final BIcon ICON = BIcon.std("shapes/diamondRed.png");

  public ConstructorDoc(String name, int modifiers, Parameter[] params, Throws[] throwables,
                        String description, Tag[] tags)
  {                       
    super(name, modifiers, params, throwables, description, tags);
  }

//////////////////////////////////////////////////////////////////
// Icon
//////////////////////////////////////////////////////////////////

  public BIcon icon() { return ICON; }

//////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////

  public String toString()
  {
    // The signature is the modifiers, name, parameter list and throws clause joined with no
    // separator added here.
    return modifiersToString() + name + parametersToString() + exceptionsToString();
  }
}
