/*
 * Wraps a registry TypeInfo with a label and icon image computed once at construction; toString
 * returns the label for display.
 */
package com.tridium.workbench.util;

import javax.baja.gx.BImage;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIcon;

public class TypeInfoSpec
{
  public TypeInfo info;
  public String label;
  public BImage icon;

  public TypeInfoSpec(TypeInfo info)
  {
    this.info = info;
    this.label = info.getDisplayName(null);
    // Falls back to the type name when no display name exists.
    if (label == null)  label = info.getTypeName();

    BIcon icon = info.getIcon(null);
    if (icon != null)   this.icon = BImage.make(icon);
  }

  public String toString() { return label; }
}
