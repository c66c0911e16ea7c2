package com.tridium.help.bajadoc;

/**
  * MemberDoc models the common structure of a field, method, or constructor.
  */
public abstract class MemberDoc
  extends ModifierDoc
{

  protected MemberDoc(String name, int modifiers, String doc, Tag[] tags)
  {
    super(modifiers, doc, tags);
    this.name = name;
  }

  public String name() { return name; }

  public ClassDoc declaringClass() { return declaringClass; }

  /**
   * Slots return their name here.
   */
  public abstract String anchor();

  protected String name;
  /**
   * Package-private; this constructor never sets it, so it stays null until code in this package
   * does.
   */
  ClassDoc declaringClass;
}
