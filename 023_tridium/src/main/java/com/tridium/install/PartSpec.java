package com.tridium.install;

/**
 * PartSpec names a part of a platform by its kind (the type spec of its part type, e.g.
 * "platform:ModulePart") and its name: the key under which installed parts, installables and
 * dependencies of one part meet.
 */
public final class PartSpec
  implements Comparable
{
  public PartSpec(String typeSpec, String name)
  {
    // Null becomes the empty string, so compareTo, equals and hashCode never meet null.
    this.typeSpec = typeSpec == null ? "" : typeSpec;
    this.name = name == null ? "" : name;
  }

  public String getTypeSpec() { return typeSpec; }

  public String getName() { return name; }

  public String getPartName() { return name; }

  /** The part type's spec. */
  public javax.baja.util.BTypeSpec getPartType() { return javax.baja.util.BTypeSpec.make(typeSpec); }

  public int compareTo(Object o)
  {
    PartSpec that = (PartSpec)o;
    int c = typeSpec.compareTo(that.typeSpec);
    // Orders by type spec first, then by name; two specs are equal only when both match.
    return c != 0 ? c : name.compareTo(that.name);
  }

  public boolean equals(Object o) { return o instanceof PartSpec && compareTo(o) == 0; }

  public int hashCode() { return typeSpec.hashCode() * 31 + name.hashCode(); }

  /**
   * Only the name shows, so specs of different part types can print alike.
   */
  public String toString() { return name; }

  private final String typeSpec;
  private final String name;
}
