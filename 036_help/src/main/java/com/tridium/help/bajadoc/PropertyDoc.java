/*
 * Describes a property slot in a BComponent: the slot name, flags, documentation and the JavaType
 * of its value, with a blue square icon.
 */
package com.tridium.help.bajadoc;

import javax.baja.sys.BIcon;

/**
  * PropertyDoc models properties in BComponents.
  */
public class PropertyDoc
  extends SlotDoc
{

  public PropertyDoc(String name, int flags, JavaType type, String doc, Tag[] tags)
  {
    super(name, flags, doc, tags);
    this.type = type;
  }

  public BIcon icon() { return ICON; }

  public JavaType type() { return type; }

  protected JavaType type;
  static final BIcon ICON = BIcon.std("shapes/squareBlue.png");
}
