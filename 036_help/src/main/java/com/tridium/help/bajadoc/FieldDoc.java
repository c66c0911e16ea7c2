/*
 * Documents one field. The name, modifiers, description and tags go to the MemberDoc base, and
 * this class keeps the field's declared type, a fixed purple diamond icon and a declaration-style
 * string.
 */
package com.tridium.help.bajadoc;

import javax.baja.sys.BIcon;

/**
 * FieldDoc models introspection of a javadoc Field.
 */
public class FieldDoc
  extends MemberDoc
{                     

  static final BIcon ICON = BIcon.std("shapes/diamondPurple.png");

  public FieldDoc(String name, int modifiers, JavaType type, 
                  String description, Tag[] tags)
  {                       
    super(name, modifiers, description, tags);
    this.type = type;
  }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

  public JavaType type() { return type; }

//////////////////////////////////////////////////////////////////
// Icon
//////////////////////////////////////////////////////////////////

  public BIcon icon() { return ICON; }

  /**
   * The anchor is just the field name; Java forbids two fields of one class from sharing a name,
   * so it is unique within the class.
   */
  public String anchor() { return name; }

//////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////

  public String toString()
  {
    // No space is added after the modifiers, so any separator there comes from
    // modifiersToString().
    return modifiersToString() + type + " " + name;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////80

  protected JavaType type;

}
