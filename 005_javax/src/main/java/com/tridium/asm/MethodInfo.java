package com.tridium.asm;

import java.util.ArrayList;

/**
 * MethodInfo declares a method of the class being assembled, with its
 * Code (null for abstract and native methods).  max_stack and max_locals
 * are worked out from the code when the class is compiled.
 */
public class MethodInfo
  implements OpCodes
{
  /**
   * @param name index of the UTF8 constant of the method name
   */
  public MethodInfo(Assembler asm, int name, String desc, int access, Code code)
  {
    this.asm = asm;
    // The index is resolved to its string here. compile calls utf(name) again and gets the same
    // index back.
    this.name = asm.cp.getUtf(name);
    this.desc = desc;
    this.access = access;
    this.code = code;
    asm.cp.utf(desc);
    // Code must be present exactly when the method is neither abstract nor native.
    if (code == null && (access & (ABSTRACT|NATIVE)) == 0)
      throw new IllegalArgumentException("method " + this.name + " needs code");
    if (code != null && (access & (ABSTRACT|NATIVE)) != 0)
      throw new IllegalArgumentException("abstract or native method " + this.name + " cannot have code");
  }

  public MethodInfo(Assembler asm, String name, String desc, int access, Code code)
  {
    this(asm, asm.cp.utf(name), desc, access, code);
  }

  public void addAttribute(AttributeInfo attr)
  {
    attributes.add(attr);
  }

  /**
   * Write the method_info structure, with its Code attribute.
   */
  public void compile(Buffer out)
  {
    ConstantPool cp = asm.cp;
    out.u2(access);
    out.u2(cp.utf(name));
    out.u2(cp.utf(desc));
    // The Code attribute is counted on top of the attributes added by addAttribute.
    out.u2(attributes.size() + (code == null ? 0 : 1));
    if (code != null)
    {
      // STATIC tells analyze whether local 0 holds this.
      int[] max = code.analyze(desc, (access & STATIC) != 0);
      // The 32 spare bytes cover the 12 bytes of max_stack, max_locals, code_length and the two
      // empty counts.
      Buffer body = new Buffer(code.code.count + 32);
      body.u2(max[0]);
      body.u2(max[1]);
      body.u4(code.code.count);
      body.append(code.code);
      body.u2(0); // exception table
      body.u2(0); // attributes
      out.u2(cp.utf("Code"));
      // attribute_length counts only the body, not the name index or the length itself.
      out.u4(body.count);
      out.append(body);
    }
    for (AttributeInfo a : attributes) a.compile(out);
  }

  public final Assembler asm;
  public final String name;
  public final String desc;
  public final int access;
  public final Code code;
  private final ArrayList<AttributeInfo> attributes = new ArrayList<AttributeInfo>();
}
