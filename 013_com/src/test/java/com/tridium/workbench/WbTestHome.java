package com.tridium.workbench;

import java.io.File;
import java.lang.reflect.Method;

import javax.baja.sys.Sys;

import com.tridium.sys.Nre;
import com.tridium.util.CommandLineArguments;

/**
 * Boots the runtime for the workbench tests on an assembled home that holds
 * modules/workbench.jar (system property wb.test.home), behind the launcher's licence
 * check as the core's tests do; the tests reach the module's classes through
 * Sys.loadClass, as the launcher would.  main runs a workbench job on that home:
 * "shell [ord ...]" opens the shell frame (WbMain.boot and openFrame), "main
 * module:class [args]" runs a module's main.
 */
public final class WbTestHome
{
  private static boolean booted;

  public static File home()
  {
    String h = System.getProperty("wb.test.home");
    return h == null ? null : new File(h);
  }

  public static synchronized void boot() throws Exception
  {
    if (booted) return;
    File h = home();
    // the reactor assembles the home after this part: run with -Dwb.test.home=<home> (README)
    org.junit.Assume.assumeTrue("wb.test.home names no home with modules/workbench.jar",
      h != null && new File(h, "modules/workbench.jar").isFile());
    System.setProperty("baja.home", h.getPath());
    Nre.args = new CommandLineArguments(new String[] { "test" });
    Nre.boot();
    booted = true;
  }

  public static Class<?> wb(String className) throws Exception
  {
    boot();
    return Sys.loadClass("workbench", className);
  }

  public static Object call(Object target, String name, Object... args) throws Exception
  {
    Class<?> c = target instanceof Class ? (Class<?>)target : target.getClass();
    for (Class<?> k = c; k != null; k = k.getSuperclass())
      for (Method m : k.getDeclaredMethods())
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length && fits(m.getParameterTypes(), args))
        {
          m.setAccessible(true);
          return m.invoke(target instanceof Class ? null : target, args);
        }
    throw new NoSuchMethodException(c.getName() + "." + name);
  }

  static boolean fits(Class<?>[] types, Object[] args)
  {
    for (int i = 0; i < types.length; ++i)
    {
      if (args[i] == null) { if (types[i].isPrimitive()) return false; continue; }
      Class<?> t = types[i];
      if (t == int.class) t = Integer.class;
      else if (t == boolean.class) t = Boolean.class;
      else if (t == double.class) t = Double.class;
      if (!t.isInstance(args[i])) return false;
    }
    return true;
  }

  public static void main(String[] args) throws Exception
  {
    boot();
    if (args[0].equals("shell"))
    {
      Class<?> main = wb("com.tridium.workbench.shell.WbMain");
      call(main, "boot");
      Class<?> ordList = Class.forName("javax.baja.naming.BOrdList");
      Object list = null;
      if (args.length > 1)
      {
        StringBuilder s = new StringBuilder();
        for (int i = 1; i < args.length; ++i) s.append(i > 1 ? "\n" : "").append(args[i]);
        list = ordList.getMethod("make", String.class).invoke(null, s.toString());
      }
      Object type = main.getField("defaultProfileType").get(null);
      Class<?> frame = wb("com.tridium.workbench.shell.BNiagaraWbFrame");
      main.getMethod("openFrame", frame, ordList, Class.forName("javax.baja.sys.Type")).invoke(null, null, list, type);
    }
    else if (args[0].equals("console"))
    {
      // a console in its own frame; each further argument is a command typed into it
      Object console = wb("com.tridium.workbench.console.BConsole").getConstructor().newInstance();
      Class<?> frameClass = Sys.loadClass("bajaui", "javax.baja.ui.BFrame");
      Class<?> widget = Sys.loadClass("bajaui", "javax.baja.ui.BWidget");
      Object frame = frameClass.getConstructor(String.class, widget).newInstance("Console", console);
      call(frame, "setScreenBounds", 20.0, 20.0, 900.0, 500.0);
      call(frame, "open");
      for (int i = 1; i < args.length; ++i)
      {
        System.out.println("console> " + args[i] + "  [id " + call(console, "exec", args[i]) + "]");
        Thread.sleep(1500);
      }
    }
    else if (args[0].equals("main"))
    {
      String spec = args[1];
      int colon = spec.indexOf(':');
      Class<?> c = Sys.loadClass(spec.substring(0, colon), spec.substring(colon + 1));
      String[] rest = new String[args.length - 2];
      System.arraycopy(args, 2, rest, 0, rest.length);
      c.getMethod("main", String[].class).invoke(null, (Object)rest);
    }
  }
}
