/*
 * Loads classes for a synthetic module, one with no real bytecode, by compiling or delegating
 * instead of reading class files. Names starting with "auto." use the base lookup first, and on
 * NoClassDefFoundError try each synthetic, non-system dependency. Other names try the parent
 * loader first. If that fails and the module lists the short type name, bytecode is compiled from
 * registry type info; otherwise non-system dependencies are tried. Dependencies must already be
 * resolved, as ModuleManager.doLoad does before it creates this loader.
 */
package com.tridium.sys.module;

import com.tridium.asm.Buffer;
import com.tridium.sys.schema.SyntheticCompiler;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.util.BTypeSpec;

public class SyntheticModuleClassLoader extends ModuleClassLoader
{

  public Class loadAutoClass(String name, Buffer buf)
    throws ClassNotFoundException
  {
    return super.loadAutoClass(name, buf);
  }

  public Class ndefineClass(String name, byte[] buf, int offset, int length)
  {
    return super.defineClass(name, buf, offset, length, this.codeSource);
  }

  protected Class nfind(String name, boolean resolve)
  {
    if (name.startsWith("auto."))
    {
      try
      {
        return super.nfind(name, resolve);
      }
      catch(NoClassDefFoundError e)
      {
        if (this.module.depends != null)
          for (int i=0; i<this.module.depends.length; ++i)
          {
            // resolution is filled in by ModuleManager.resolve, so this relies on the module
            // having gone through doLoad.
            NModule mod = this.module.depends[i].resolution;
            if (mod.isSynthetic() && !mod.isSystemJar())
            {
              Class result = mod.classLoader.nload(name, resolve);
              if (result != null) return result;
            }
          }
        throw e;
      }
    }
    else
    {
      try
      {
        return getParent().loadClass(name);
      }
      catch(ClassNotFoundException e)
      {
        // Skips the last dot and one more character, so "a.b.BPoint" gives "Point".
        String shortName = name.substring(name.lastIndexOf('.')+2);
        if (module.getTypeClassName(shortName)!=null)
        {
          BTypeSpec tSpec = BTypeSpec.make(module.getModuleName(), name.substring(name.lastIndexOf('.')+2));
          TypeInfo typeInfo = Sys.getRegistry().getType(tSpec.toString());
          TypeInfo[] interfaces = typeInfo.getInterfaces();
          boolean isAbstract = typeInfo.isAbstract();
          boolean isFinal = typeInfo.isFinal();

          Buffer buf = SyntheticCompiler.compile(tSpec, typeInfo.getSuperType(), interfaces, isAbstract, isFinal, false);

          // add class to Classes spy so we can look later
          addClassToSpy(this.module.name, name, buf.count);

          Class result = defineClass(name, buf.bytes, 0, buf.count, this.codeSource);

          // Initializing the class runs its static initializer now rather than on first use.
          try { Class.forName(result.getName(), true, result.getClassLoader()); }
          catch(ClassNotFoundException cnfe) {}

          return result;
        }
        else if (this.module.depends != null)
          for (int i=0; i<this.module.depends.length; ++i)
          {
            NModule mod = this.module.depends[i].resolution;
            if (!mod.isSystemJar())
            {
              Class result = mod.classLoader.nload(name, resolve);
              if (result != null) return result;
            }
          }
        // Null rather than an exception reports that neither the parent, this module nor any
        // dependency could supply the class.
        return null;
      }
    }
  }

  public SyntheticModuleClassLoader(NModule module)
  {
    super(module);
  }
}
