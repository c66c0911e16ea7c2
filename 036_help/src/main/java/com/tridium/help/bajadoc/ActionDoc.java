/*
 * Holds the documentation of one action slot. The name, modifiers, description and tags go to the
 * SlotDoc base, while the single parameter and the returns entry are kept here and handed back
 * unchanged by the accessors. icon() gives every action the same green square.
 */
package com.tridium.help.bajadoc;

import javax.baja.sys.BIcon;

/**
 * ActionDoc models introspection of a javadoc Action.
 */
public class ActionDoc
  extends SlotDoc
{                     

  static final BIcon ICON = BIcon.std("shapes/squareGreen.png");

  public ActionDoc(String name, int modifiers, Parameter parameter, Returns returns,
                   String description, Tag[] tags)
  {                       
    super(name, modifiers, description, tags);
    // Both values are stored as passed and may be null; nothing here checks them.
    this.parameter = parameter;
    this.returns = returns;
  }

//////////////////////////////////////////////////////////////////
// Icon
//////////////////////////////////////////////////////////////////

  public BIcon icon() { return ICON; }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

  public Parameter parameter()  { return parameter; }

  public Returns returns()  { return returns; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////80

  protected Parameter parameter;
  protected Returns returns;        
}
