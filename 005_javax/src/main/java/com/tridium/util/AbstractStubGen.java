/*
 * Turns an abstract class or an interface into a concrete class that can be loaded, by building
 * bytecode for a stub type at run time. getConcreteClass hands back concrete classes unchanged.
 * For other classes it builds a stub through generate() and caches it. generate() sets up the
 * assembler and constant pool, then genConstants and genConstructor fill them in that order,
 * because the constructor uses the index that genConstants stores.
 */
package com.tridium.util;

import com.tridium.asm.Assembler;
import com.tridium.asm.Code;
import com.tridium.asm.ConstantPool;
import com.tridium.asm.MethodInfo;
import com.tridium.asm.OpCodes;
import com.tridium.sys.module.AutoClassLoader;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class AbstractStubGen implements OpCodes
{

  public static Class getConcreteClass(Class cls)
    throws Exception
  {

    // if it's concrete, just return it
    if (!isAbstract(cls) && !cls.isInterface()) return cls;

    // synchronized for static cache
    synchronized(cache)
    {
      // The check and the insert happen under one lock, so each abstract type gets at most one
      // stub class.
      Class c = (Class)cache.get(cls);
      if (c == null)
      {
        c = new AbstractStubGen(cls).generate();
        cache.put(cls, c);
      }
      return c;
    }
  }


  public Class generate()
    throws Exception
  {
    String mangledName = null;

    if (!cls.isInterface())
    {
      String className = (cls).getName().replace('.', '/');
      // For example, a.b.C becomes auto/a/b/CStub, which extends a.b.C.
      mangledName = "auto/" + className + "Stub";
      // access flags 33: public + super
      asm = new Assembler(mangledName, className, 33, null);
      cp = asm.cp;
    }
    else
    {
      Class superClass = bObjectArrayClass;
      // Passing false gives the component type of the array name, so the stub's superclass is
      // BObject. The lazy static cache is guarded by the cache lock held in getConcreteClass.
      if (superClass == null) { superClass = classForName("[Ljavax.baja.sys.BObject;", false); bObjectArrayClass = superClass; }
      String superClassName = superClass.getName().replace('.', '/');
      mangledName = "auto/" + cls.getName().replace('.', '/') + "BObjectStub";
      // The interface is implemented directly, while BObject supplies the base behaviour.
      String[] ifaces = { cls.getName().replace('.', '/') };
      // access flags 33: public + super
      asm = new Assembler(mangledName, superClassName, 33, ifaces);
      cp = asm.cp;
    }

    genConstants();
    genConstructor();

    // use a classloader for this class' package
    return AutoClassLoader.load(cls, mangledName.replace('/', '.'), asm.compile());
  }

  ///////////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////////

  private final void genConstants()
  {
    initName  = cp.utf("<init>");
  }
  int initName;

  ///////////////////////////////////////////////////////////////
  // Constructor Generation
  ///////////////////////////////////////////////////////////////

  private final void genConstructor()
  {
    Code code = new Code(asm);
    code.add(OpCodes.ALOAD_0);
    // The only generated body chains to the superclass no-arg constructor, so the superclass must
    // declare one.
    code.add(OpCodes.INVOKESPECIAL, code.cp.method(asm.superClass, initName, "()V"));
    code.add(OpCodes.RETURN);
    asm.addMethod(new MethodInfo(asm, initName, "()V", ACC_PUBLIC, code));
  }

  ///////////////////////////////////////////////////////////////
  // Utilities
  ///////////////////////////////////////////////////////////////

  public static boolean isAbstract(Class cls)
  {
    return Modifier.isAbstract(cls.getModifiers());
  }

  public static boolean isAbstract(Method method)
  {
    return Modifier.isAbstract(method.getModifiers());
  }

  ///////////////////////////////////////////////////////////////
    // Utils
    ///////////////////////////////////////////////////////////////
    
    /**
     * This method is an internal system method.
     */
    static Class classForName(String className, boolean preserveArray)
    {
      try
      {
        Class cls = Class.forName(className);
        // For example, "[Ljava.lang.String;" with false returns String.class instead of
        // String[].class.
        if (!preserveArray) cls = cls.getComponentType();
        return cls;
      }
      catch(ClassNotFoundException e)
      {
        String msg = e.getMessage();
        // The checked exception is rethrown as an Error, so callers do not have to declare it.
        throw new NoClassDefFoundError(msg);
      }
    }

    ////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////

  public AbstractStubGen(Class cls)
  {
    this.cls = cls;
  }

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  Class cls;
  Assembler asm;
  ConstantPool cp;

  /**
   * Maps each requested class to its generated stub and is shared across all callers.
   */
  public static final HashMap cache = new HashMap();

  static Class bObjectArrayClass;

}
