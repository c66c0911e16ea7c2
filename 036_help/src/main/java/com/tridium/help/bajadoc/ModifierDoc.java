package com.tridium.help.bajadoc;

import java.lang.reflect.Modifier;

/**
 * ModifierDoc is the base class for docs of things declared with java
 * modifiers (java.lang.reflect.Modifier bits): classes and their members.
 */
public abstract class ModifierDoc
  extends Doc
{
  protected ModifierDoc(int modifiers, String description, Tag[] tags)
  {
    super(description, tags);
    this.modifiers = modifiers;
  }

  public int modifiers() { return modifiers; }

  public boolean isPublic() { return Modifier.isPublic(modifiers); }

  public boolean isProtected() { return Modifier.isProtected(modifiers); }

  public boolean isPrivate() { return Modifier.isPrivate(modifiers); }

  public boolean isStatic() { return Modifier.isStatic(modifiers); }

  public boolean isAbstract() { return Modifier.isAbstract(modifiers); }

  public boolean isFinal() { return Modifier.isFinal(modifiers); }

  /**
   * The modifiers as java writes them, each followed by a space, for example
   * "public static final "; "" when there are none. The interface bit is left
   * to the caller, which names the kind of class itself.
   */
  public String modifiersToString()
  {
    // The interface bit is masked out so Modifier.toString never writes "interface". For example,
    // bits 0x201 (public, interface) become 0x1 and give "public".
    String s = Modifier.toString(modifiers & ~Modifier.INTERFACE);
    // The trailing space lets callers put the result straight before a type or name. An empty
    // result stays empty, so no stray space is written.
    return s.length() == 0 ? "" : s + " ";
  }

  protected int modifiers;
}
