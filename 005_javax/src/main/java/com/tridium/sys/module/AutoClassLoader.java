package com.tridium.sys.module;

import com.tridium.asm.Buffer;

/**
 * AutoClassLoader is used to define dynamically created classes.
 * The class name must begin with "auto.".  If the caller was
 * loaded by a module class loader, then that class loader is
 * used; otherwise a sys class loader is used.
 */
public class AutoClassLoader
{
/** Load the auto class. */
  public static Class load(Class caller, String autoName, Buffer code)
    throws ClassNotFoundException
  {
    // The prefix check keeps SysClassLoader.loadClass from defining bytes under a name it would
    // otherwise delegate to the parent.
    if (!autoName.startsWith("auto."))
      throw new IllegalStateException("class name must begin with auto");

    // use the caller's module class loader if it has one
    ClassLoader cl = caller.getClassLoader();
    if (cl instanceof ModuleClassLoader)
      return ((ModuleClassLoader)cl).loadAutoClass(autoName, code);
    else
      return sysClassLoader.loadAutoClass(autoName, code);
  }

/** Local class loader used when the caller has no module class loader. */
  public static final SysClassLoader sysClassLoader = new SysClassLoader();

/** Local class loader */
  static class SysClassLoader
    extends ClassLoader
  {
    SysClassLoader()
    {
      super(parentLoader());
    }

    synchronized Class loadAutoClass(String autoName, Buffer code)
      throws ClassNotFoundException
    {
      // Code is handed over through a field because loadClass has a fixed signature; callers are
      // serialized so each buffer is used by its own request.
      this.code = code;
      return loadClass(autoName);
    }

    public Class loadClass(String autoName, boolean resolve)
      throws ClassNotFoundException
    {
      if (!autoName.startsWith("auto."))
        return super.loadClass(autoName, resolve);

      // The buffer is defined once per request; defining the same auto name twice in this loader
      // throws LinkageError.
      Class c = defineClass(autoName, code.bytes, 0, code.count);
      if (resolve) resolveClass(c);
      // Dropping the buffer lets it be collected, and a second loadClass without a new
      // loadAutoClass call fails on null.
      code = null;
      return c;
    }

    private static ClassLoader parentLoader()
    {
      // the parent is the class loader which loaded this class
      Class type = cachedClass;
      if (type == null)
        cachedClass = type = classForName("[Lcom.tridium.sys.module.AutoClassLoader$SysClassLoader;", false);
      return type.getClassLoader();
    }

    static Class classForName(String sig, boolean array)
    {
      try
      {
        Class type = Class.forName(sig);
        // With array false the array class is unwrapped to its element type, so "[Lx;" gives x.
        if (!array) type = type.getComponentType();
        return type;
      }
      catch (ClassNotFoundException e)
      {
        // this is impossible
        String msg = e.getMessage();
        // The named class is this one, so lookup cannot fail; the error only covers a broken class
        // path.
        throw new NoClassDefFoundError(msg);
      }
    }

    private Buffer code;
    static Class cachedClass;
  }
}
