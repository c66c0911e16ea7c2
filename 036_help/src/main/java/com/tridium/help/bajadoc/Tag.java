package com.tridium.help.bajadoc;

/**
 * Tag is one block tag of a doc comment, such as "see" or "since",
 * with its text.
 */
public class Tag
{
  public Tag(String name, String text)
  {
    this.name = name;
    this.text = text;
  }

  public String name() { return name; }

  public String text() { return text; }

  public String toString() { return "@" + name + " " + text; }

  /** The shared empty list of tags. */
  public static final Tag[] none = new Tag[0];

  public final String name;
  public final String text;
}
