/*
 * Hosts one EasApplication, named by the container's "app" parameter, inside a remote shell
 * container that wraps either an applet or a web start application. The constructor loads the
 * merged "eas"/"baja" lexicon for the "lang" parameter, opens the client session and registers it
 * with Manager. widgetSupport then builds and initializes the application on a helper thread
 * through run, appletStart starts it, and appletStop stops it and closes the session. The
 * application gets this object back for page navigation and status text, and a ParameterMap for
 * reading container parameters.
 */
package com.tridium.eas.ui;

import com.tridium.eas.BEasService;
import com.tridium.eas.api.EasClientSession;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Manager;
import com.tridium.eas.util.MergedLexicon;
import com.tridium.eas.xml.XmlMessage;
import com.tridium.workbench.shell.RemoteShellContainer;

import java.applet.Applet;
import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class BEasApplet extends BObject implements NavigationManager, StatusDisplay, Runnable
{
  /*-
   class BEasApplet
   {
     properties
     {
     }
   }
   -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEasApplet.class);

  
  public static BEasApplet make(Applet applet)
  {
    return new BEasApplet(RemoteShellContainer.makeForApplet(applet));
  }
  
  public static BEasApplet make(Object webStartApp)
    throws Exception
  {
    return new BEasApplet(RemoteShellContainer.makeForWebStart(webStartApp));
  }

  /**
   * An exception while building the lexicon or opening the session returns before Manager.set, so
   * nothing is registered in that case; with no document base the session stays null and null is
   * registered.
   */
  protected BEasApplet(RemoteShellContainer c)
  {
    shellContainer = c;
    lang = shellContainer.getParameter("lang");
    try
    {       
       lex = MergedLexicon.make(Lexicon.make("eas", lang), Lexicon.make("baja", lang));
       URL documentBase = shellContainer.getDocumentBase();

       if (documentBase != null)
       {
         session = new EasClientSession(documentBase, lang);
         session.open();
       }
    }
    catch(Exception err)
    {
      err.printStackTrace();
      return;
    }
    Manager.set(session);
  }

  public Applet getApplet() { return shellContainer.getApplet(); }
  public RemoteShellContainer getContainer() { return shellContainer; }
  public void showDocument(URL url) {shellContainer.showDocument(url);}
  public void showDocument(URL url, String target) { shellContainer.showDocument(url, target); }

  public Component getApp() { return app; }

  ////////////////////////////////////////////////////////////////
  // Applet
  ////////////////////////////////////////////////////////////////

  public void appletStart()
  {
    try
    {
      // Holding startComplete before the helper thread starts makes the helper block on the same
      // monitor until wait() releases it, so its notify cannot fire before this thread is waiting.
      // appletThreadGroup is set only by widgetSupport; without it the application is started
      // directly on the calling thread.
      synchronized(startComplete)
      {
        if (appletThreadGroup != null)
        {
          new Thread(appletThreadGroup, new Runnable() {
            public void run()
            {
              synchronized(startComplete)
              {
                // app.start runs on the Swing event thread; notify sits in finally so the waiting
                // caller is released even if start throws.
                try { SwingUtilities.invokeAndWait(new Runnable() {
                  public void run()
                  {
                    app.start();
                  }
                }); } catch(Exception ce) { ce.printStackTrace(); }
                finally { startComplete.notify(); }
              }
            }
          }, "EasAppletStart").start();

          startComplete.wait();
        }
        else app.start();
      }
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  public void appletStop()
  {
    if (app != null) app.stop();
    if (session != null) session.close();
  }

  /**
   * Builds the application by running run() on a new "EasAppletInit" thread and blocks until that
   * thread signals initComplete. The thread group is the caller's or, when the container holds an
   * applet, the group of the thread returned by its reflectively called getAppletThread method;
   * appletStart reuses it. Returning from finally means the caller always gets a component: the
   * application, or a label naming the class that failed.
   */
  public Object widgetSupport(Object obj)
  {
    try
    {
      synchronized(initComplete)
      {
        appletThreadGroup = Thread.currentThread().getThreadGroup();

        Applet thisApplet = shellContainer.getApplet();

        if (thisApplet != null)
          appletThreadGroup = ((Thread)thisApplet.getClass().getMethod("getAppletThread").invoke(thisApplet)).getThreadGroup();

        // Same lock ordering as appletStart: run() blocks on initComplete until wait() releases
        // it, so its notify always reaches this waiter.
        new Thread(appletThreadGroup, this, "EasAppletInit").start();
        initComplete.wait();
      }

    }
    catch(Exception e) { e.printStackTrace(); }
    finally
    {
      if (app != null) return app;
      return new JLabel("Cannot load application class: "+ appClassName);
    }
  }

  public void run()
  {
    synchronized(initComplete)
    {
      // Try to set the local look and feel to the system one specified
      // for this platform.
      try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
      catch(Exception ex) {}

      try
      {
        // "unknown" is what widgetSupport's fallback label shows if reading the "app" parameter
        // throws.
        appClassName = "unknown";

        appClassName = shellContainer.getParameter("app");

        // The named class is loaded and built with its no-argument constructor on the Swing event
        // thread, then initialized with the session, a parameter view and this object; a load or
        // construction failure leaves app null, which widgetSupport turns into the error label.
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run()
          {
            try
            {
              Class appClass = Class.forName(appClassName);
              app = (EasApplication)appClass.newInstance();
              app.init(session, new ParameterMap(shellContainer), BEasApplet.this, BEasApplet.this, true, BEasApplet.this);
            }
            catch (Exception e) { e.printStackTrace(); }
          }
        });
      }
      catch(Exception e) { e.printStackTrace(); }
      finally { initComplete.notify(); }
    }
  }
  
  /**
   * Read-only Map view over the container's parameters: get and containsKey look up String keys
   * through getParameter, any other key type counts as absent, and containsKey is true only for a
   * non-null value.
   */
  private class ParameterMap implements Map
  {
    public ParameterMap(RemoteShellContainer c) { shellContainer = c; }
    private RemoteShellContainer shellContainer;

    public boolean containsKey(Object obj)
    {
      if (obj instanceof String) return shellContainer.getParameter((String)obj) != null;
      return false;
    }

    public Object get(Object obj)
    {
      if (obj instanceof String) return shellContainer.getParameter((String)obj);
      return null;
    }

    // these methods aren't required and are only here to satisfy the Map contract
    public void clear() { throw new UnsupportedOperationException(); }
    public boolean containsValue(Object obj) { throw new UnsupportedOperationException(); }
    public Set entrySet() { throw new UnsupportedOperationException(); }
    public boolean isEmpty() { throw new UnsupportedOperationException(); }
    public Set keySet() { throw new UnsupportedOperationException(); }
    public Object put(Object obj, Object obj1) { throw new UnsupportedOperationException(); }
    public void putAll(Map map) { throw new UnsupportedOperationException(); }
    public Object remove(Object obj) { throw new UnsupportedOperationException(); }
    public int size() { throw new UnsupportedOperationException(); }
    public Collection values() { throw new UnsupportedOperationException(); }
  }
  
  ////////////////////////////////////////////////////////////////
  // NavigationManager
  ////////////////////////////////////////////////////////////////

  public void open(String appName) { open(appName, "_self"); }
  
  /**
   * Resolves an application path under /eas against the document base and shows it in the target
   * frame, or the default window when target is null. appName must be non-empty since its first
   * character decides the join: "reports" and "/reports" both become "/eas/reports". If the URL
   * cannot be built, the error is printed and nothing is shown.
   */
  public void open(String appName, String target)
  {
    if(appName.charAt(0) == '/')
    {
      appName = "/eas" + appName;
    }
    else
    {
      appName = "/eas/" + appName;
    }
    URL url = null;
    
    try
    {
      url = new URL(shellContainer.getDocumentBase(), appName);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return;
    }
    if(target == null)
    {
      shellContainer.showDocument(url);
    }
    else
    {
      shellContainer.showDocument(url, target);
    }
  }

  /**
   * Uploads the bytes as a "storeFile" request, then opens the reply's fileName as
   * "download/<fileName>", which open turns into "/eas/download/<fileName>". A null reply shows a
   * localized error dialog instead.
   */
  public void open(byte[] data, String mimeType, String extension, String target)
  {
    XmlMessage m = new XmlMessage("storeFile");
    m.add("request", "eas");
    m.add("command", "storeFile");
    m.add("mimeType", mimeType);
    m.add("extension", extension);
    m.add("data", data);

    XmlMessage reply = session.sendRequest(m);
    if(reply == null)
    {
      JOptionPane.showMessageDialog(null, lex.getText("dataTransferErrorNewWin"), lex.getText("errorOccurred"), JOptionPane.ERROR_MESSAGE);
    }
    else
    {
      try
      {
        String fileName = reply.getString("fileName");
        open("download/" + fileName, target);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public URL getUrl(String loc) throws MalformedURLException
  {
    try
    {
      URL url = new URL(loc);

      if (!url.getHost().equals("relative")) return url;

      URL codeBase = shellContainer.getDocumentBase();
      String file = url.getFile();
      String ref = url.getRef();

      // getFile does not include the fragment, so it is re-appended here or it would be lost.
      if(ref != null) file = file + "#" + ref;

      return new URL(url.getProtocol(), codeBase.getHost(), url.getPort(), file);
    }
    catch(MalformedURLException mue)
    {
      return new URL(shellContainer.getDocumentBase(), loc);
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Status
  ////////////////////////////////////////////////////////////////

  public void setStatus(String msg) { shellContainer.showStatus(msg); }
  public void clearStatus() { shellContainer.showStatus("Powered By Niagara"); }
  
  private RemoteShellContainer shellContainer;

  private EasSession session;

  private EasApplication app;
  private URL navBase;
  public String lang;
  private String appClassName;

  /**
   * Hand-off monitors: each is waited on by the calling thread and notified by the init or start
   * helper thread.
   */
  private Object initComplete = new Object();
  private Object startComplete = new Object();

  private ThreadGroup appletThreadGroup = null;

  /**
   * Shared static lexicon assigned during construction; DataCleansingBar reads it directly, so an
   * instance must be built first.
   */
  public static Lexicon lex;

  private static final BUnit EAS_MULTI_STATE = BEasService.MULTISTATE;
}
