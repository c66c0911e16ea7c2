package com.tridium.asm;

/**
 * AttributeInfo is a class, field or method attribute: a name and the
 * bytes of its body.
 */
public class AttributeInfo
{
  /**
   * An attribute whose body is the constant pool index of the UTF8
   * value, as for "SourceFile".
   */
  public AttributeInfo(Assembler asm, String name, String value)
  {
    this.asm = asm;
    // The name enters the constant pool at construction, so an attribute must exist before
    // compile() writes the pool.
    this.name = asm.cp.utf(name);
    this.info = new Buffer(2);
    // The body is a two-byte pool index, so attribute_length is 2.
    this.info.u2(asm.cp.utf(value));
  }

  /**
   * An attribute with the given raw body.
   */
  public AttributeInfo(Assembler asm, String name, byte[] info)
  {
    this.asm = asm;
    this.name = asm.cp.utf(name);
    this.info = new Buffer(info.length);
    this.info.append(info);
  }

  /**
   * An attribute with the given raw body.
   */
  public AttributeInfo(Assembler asm, String name, Buffer info)
  {
    this.asm = asm;
    this.name = asm.cp.utf(name);
    // The buffer is kept, not copied, so later writes to it change the body.
    this.info = info;
  }

  /**
   * Write attribute_name_index, attribute_length and the body.
   */
  public void compile(Buffer out)
  {
    out.u2(name);
    // attribute_length is info.count, the number of bytes written to the body.
    out.u4(info.count);
    out.append(info);
  }

  public final Assembler asm;
  public final int name;
  public final Buffer info;
}
