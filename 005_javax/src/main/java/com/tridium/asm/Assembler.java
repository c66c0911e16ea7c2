package com.tridium.asm;

import java.util.ArrayList;

/**
 * Assembler builds one class file.  Names are internal names with '/'
 * ("java/lang/Object").  Add fields, methods and attributes, then
 * compile() gives the class file bytes.  The class file is version 49.0,
 * which needs no stack map frames.
 */
public class Assembler
  implements OpCodes
{
  /**
   * Class files of version 50 and later can carry StackMapTable frames, which are required from
   * 51. Nothing here writes them.
   */
  public static final int MAJOR_VERSION = 49;
  public static final int MINOR_VERSION = 0;

  /**
   * @param thisName internal name of the new class
   * @param superName internal name of its superclass
   * @param access class access flags, such as PUBLIC|SUPER
   * @param interfaces internal names of its interfaces, or null
   */
  public Assembler(String thisName, String superName, int access, String[] interfaces)
  {
    this.cp = new ConstantPool(this);
    // Dotted class names are turned into internal form, but interface names are not converted and
    // must already use '/'.
    this.thisName = thisName.replace('.', '/');
    this.superName = superName.replace('.', '/');
    this.access = access;
    // Both class constants enter the pool at construction, before any member.
    this.thisClass = cp.cls(this.thisName);
    this.superClass = cp.cls(this.superName);
    if (interfaces == null) interfaces = new String[0];
    this.interfaces = new int[interfaces.length];
    for (int i=0; i<interfaces.length; ++i) this.interfaces[i] = cp.cls(interfaces[i]);
  }

  public void addField(FieldInfo f)
  {
    // Field names must be unique. Methods need only differ in name or descriptor, so overloads are
    // allowed.
    for (FieldInfo x : fields)
      if (x.name.equals(f.name)) throw new IllegalArgumentException("duplicate field " + f.name);
    fields.add(f);
  }

  public void addMethod(MethodInfo m)
  {
    for (MethodInfo x : methods)
      if (x.name.equals(m.name) && x.desc.equals(m.desc))
        throw new IllegalArgumentException("duplicate method " + m.name + m.desc);
    methods.add(m);
  }

  public void addAttribute(AttributeInfo a)
  {
    // Class attributes are not checked for duplicates.
    attributes.add(a);
  }

  /**
   * Return the class file.
   */
  public Buffer compile()
  {
    // members first, so every constant they need is in the pool
    Buffer members = new Buffer(1024);
    members.u2(fields.size());
    for (FieldInfo f : fields) f.compile(members);
    members.u2(methods.size());
    for (MethodInfo m : methods) m.compile(members);
    members.u2(attributes.size());
    for (AttributeInfo a : attributes) a.compile(members);

    // The initial size leaves 1024 spare bytes for the header, pool and interfaces.
    Buffer out = new Buffer(members.count + 1024);
    out.u4(0xCAFEBABE);
    out.u2(MINOR_VERSION);
    out.u2(MAJOR_VERSION);
    // The pool is written once here, and any constant added after this point is missing from the
    // file.
    cp.compile(out);
    out.u2(access);
    out.u2(thisClass);
    out.u2(superClass);
    out.u2(interfaces.length);
    for (int i=0; i<interfaces.length; ++i) out.u2(interfaces[i]);
    // The members buffer already holds the field, method and attribute counts in class file order.
    out.append(members);
    return out;
  }

  public final ConstantPool cp;
  public final String thisName;
  public final String superName;
  public final int thisClass;
  public final int superClass;
  public final int[] interfaces;
  public int access;

  private final ArrayList<FieldInfo> fields = new ArrayList<FieldInfo>();
  private final ArrayList<MethodInfo> methods = new ArrayList<MethodInfo>();
  private final ArrayList<AttributeInfo> attributes = new ArrayList<AttributeInfo>();
}
