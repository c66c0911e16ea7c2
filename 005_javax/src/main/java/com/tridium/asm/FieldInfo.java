package com.tridium.asm;

import java.util.ArrayList;

/**
 * FieldInfo declares a field of the class being assembled.
 */
public class FieldInfo
{
  public FieldInfo(Assembler asm, String name, String desc, int access)
  {
    this.asm = asm;
    this.name = name;
    this.desc = desc;
    this.access = access;
    // Adding these now places them early in the pool. compile asks for them again and gets the
    // same indexes back.
    asm.cp.utf(name);
    asm.cp.utf(desc);
  }

  public void addAttribute(AttributeInfo attr)
  {
    attributes.add(attr);
  }

  /**
   * Write the field_info structure.
   */
  public void compile(Buffer out)
  {
    out.u2(access);
    out.u2(asm.cp.utf(name));
    out.u2(asm.cp.utf(desc));
    out.u2(attributes.size());
    for (AttributeInfo a : attributes) a.compile(out);
  }

  public final Assembler asm;
  public final String name;
  public final String desc;
  public final int access;
  private final ArrayList<AttributeInfo> attributes = new ArrayList<AttributeInfo>();
}
