package com.tridium.help.bajadoc;

/**
  * SlotDoc is the base class for PropertyDoc and TopicDoc.
  */
public abstract class SlotDoc
  extends MemberDoc
{

  public SlotDoc(String name, int flags, String doc, Tag[] tags)
  {
    // Slots pass 0 as modifiers; their flags are kept apart in flags.
    super(name, 0, doc, tags);
    this.flags = flags;
  }

  public int flags() { return flags; }

  /**
   * The slot name is used as the anchor.
   */
  public String anchor() { return name; }

  protected int flags;
}
