package com.tridium.workbench.shell;

import java.applet.Applet;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * The page a remote shell runs in: an applet, or the panel of the web-start shell (which has the
 * same calls, found by name since it lives outside the runtime's class loader).
 */
public interface RemoteShellContainer
{
  /** The applet hosting the shell, or null under web start. */
  public Applet getApplet();

  public String getParameter(String name);

  public URL getDocumentBase();

  public void showDocument(URL url);

  public void showDocument(URL url, String target);

  public void showStatus(String msg);

  public static RemoteShellContainer makeForApplet(final Applet applet)
  {
    return new RemoteShellContainer()
    {
      public Applet getApplet() { return applet; }
      public String getParameter(String name) { return applet.getParameter(name); }
      public URL getDocumentBase() { return applet.getDocumentBase(); }
      public void showDocument(URL url) { applet.getAppletContext().showDocument(url); }
      public void showDocument(URL url, String target) { applet.getAppletContext().showDocument(url, target); }
      public void showStatus(String msg) { applet.showStatus(msg); }
    };
  }

  public static RemoteShellContainer makeForWebStart(final Object panel)
    throws Exception
  {
    final Method getParameter = panel.getClass().getMethod("getParameter", String.class);
    final Method getDocumentBase = panel.getClass().getMethod("getDocumentBase");
    final Method showDocument = panel.getClass().getMethod("showDocument", URL.class, String.class);
    final Method showStatus = panel.getClass().getMethod("showStatus", String.class);
    return new RemoteShellContainer()
    {
      public Applet getApplet() { return null; }
      public String getParameter(String name) { return (String)call(getParameter, name); }
      public URL getDocumentBase() { return (URL)call(getDocumentBase); }
      public void showDocument(URL url) { call(showDocument, url, "_self"); }
      public void showDocument(URL url, String target) { call(showDocument, url, target); }
      public void showStatus(String msg) { call(showStatus, msg); }

      private Object call(Method m, Object... args)
      {
        try
        {
          return m.invoke(panel, args);
        }
        catch (Exception e)
        {
          throw new IllegalStateException(m.getName(), e);
        }
      }
    };
  }
}
