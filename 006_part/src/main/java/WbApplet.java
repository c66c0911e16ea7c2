/*
 * Hosts a shell inside a browser applet. init builds a RemoteWbBootEnv and shows a
 * ProgressIndicator. start copies the browser's cookies for the code base into an in-memory
 * CookieManager and asks the boot env to create the shell asynchronously. mountShellPeer later
 * swaps the progress indicator for the shell's component. stop only stops the shell, while destroy
 * disposes the boot env, drops all references and restores the CookieHandler saved by start; start
 * and stop rely on the bootEnv made in init.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for the Niagara applet.  This sets up a remote
 * boot env and creates the workbench shell - all while
 * showing a progressbar.
 *
 */
public class WbApplet extends Applet implements ShellPanel, RemoteWbBootHost
{
  public void init()
  {    
    // The boot env gets this applet as its host; its id is also the system property key that start
    // checks.
    this.bootEnv = new RemoteWbBootEnv(this);
    bootEnv.init();
    this.envId = bootEnv.getBootEnvId();
    
    String arAllow = getParameter(APPLET_RESTART_PARAM);
    String browserParam = getParameter(BROWSER_PARAM);
    // A missing parameter allows restarts; any value other than exactly "true" forbids them.
    allowRestarts = arAllow != null ? arAllow.equals("true") : true;
    // Defaults to empty so start can compare it without a null check.
    this.browser = browserParam != null ? browserParam : "";
    
    progress = new ProgressIndicator(this.bootEnv);
    
    this.setLayout(new BorderLayout());
    this.add(progress, BorderLayout.CENTER);
  }
  
  public void start()
  {
    // The whole parameter must equal "MSIE", ignoring case; a longer user-agent string does not
    // match.
    final boolean isIe = this.browser.equalsIgnoreCase(IE_USER_AGENT);

    // If restarts are not allowed and a boot env is already registered
    // for this id, don't start again.
    boolean bootAlreadyExists = System.getProperties().get(envId) != null;    
    // All three must hold to skip; with allowRestarts true, start always goes on to create the
    // shell.
    if (!allowRestarts && isIe && bootAlreadyExists)
    {      
      // remove the boot ref so a later start will init the boot and applet
      System.getProperties().remove(envId);
      // Returns before active and appletThread are set, so both keep their previous values.
      return;
    }
    
    this.active = true;
    // Recorded so findMainThreadGroup can start from this thread's group and getAppletThread can
    // return it.
    this.appletThread = Thread.currentThread();
    
    String shellName = this.getParameter("shell");
    if (shellName == null)
    {
      shellName = "workbench:NiagaraWbApplet";
    }
    
    try
    {
      // save off the original CookieHandler
      if (this.origHandler == null)
      {
        // Saved only on the first start, so a later start does not capture the CookieManager
        // installed below; destroy restores this handler.
        this.origHandler = CookieHandler.getDefault();
      }

      // read the cookies held for the code base
      List cookies = (List)this.origHandler.get(this.getCodeBase().toURI(), null).get("Cookie");

      // If NTOKEN cookie exists in browser, remove it.
      Map m = new java.util.HashMap();
      List l = new java.util.ArrayList();
      // An empty value with Max-Age=0 asks the browser's handler to delete the NTOKEN cookie for
      // the code base; the cookie list was read before this, so it can still contain NTOKEN.
      l.add("NTOKEN=;Max-Age=0");
      m.put("Set-Cookie", l);
      origHandler.put(this.getCodeBase().toURI(), m);

      // A null store makes CookieManager use its default in-memory store, and ACCEPT_ALL takes
      // cookies from any domain.
      java.net.CookieManager cm = new java.net.CookieManager(null,
          java.net.CookiePolicy.ACCEPT_ALL);

      // set an in-memory CookieHandler
      java.net.CookieHandler.setDefault(cm);

      if (cookies != null && !cookies.isEmpty())
      {
        URI uri = this.getCodeBase().toURI();
        for (Object cookie : cookies)
        {
          // Each stored cookie line is split on ';' and every piece is replayed as its own
          // Set-Cookie header, e.g. "a=1; b=2" becomes the headers "a=1" and " b=2".
          List<String> list = Arrays.asList(((String)cookie).split(";"));
          Map<String, List<String>> cookieMap = new HashMap<String, List<String>>();
          cookieMap.put("Set-Cookie", list);
          
          try
          {
            // set the CookieManager's java.net.HttpCookie's with the info
            cm.put(uri, cookieMap);
          }
          catch (IOException e)
          {
            // A failure on one cookie is logged and the loop goes on to the next.
            this.log("Unable to set cookies", e);
          }
        }
      }
    }
    catch (IOException e)
    {
      this.log("Unable to set cookies", e);
    }
    catch (URISyntaxException e)
    {
      this.log("Unable to set cookies", e);
    }
    
    // The shell is created with the group found by findMainThreadGroup, not the applet thread's
    // own group.
    this.bootEnv.createShellAsync(this, shellName, findMainThreadGroup(appletThread.getThreadGroup()));
  }
  
  /**
   * Walks up from startingGroup and returns the first group named "main" that still has a parent,
   * so the root group is never matched by name. If there is none, it returns the highest ancestor
   * below the root, or startingGroup when that is the root itself. E.g. applet -> main -> system
   * gives main; applet -> system gives applet.
   */
  private static ThreadGroup findMainThreadGroup(ThreadGroup startingGroup)
  {
    ThreadGroup mainTg = null;
    ThreadGroup parent = startingGroup;
    while (parent.getParent() != null)
    {
      if (parent.getName().equals("main"))
      {
        mainTg = parent;
        break;
      }
      parent = parent.getParent();
    }
    
    if (mainTg == null)
    {
      // no "main" thread group found, use the highest group below the root
      mainTg = startingGroup;
      parent = startingGroup;
      while (parent.getParent() != null)
      {
        mainTg = parent;
        parent = parent.getParent();
      }
    }
    return mainTg;
  }
  
  public void stop()
  {
    this.active = false;
    // bootEnv and the cookie handler stay in place, so start can run again after stop.
    this.bootEnv.stopShell(this.shell);
  }
  
  public void destroy()
  {
    log("destroying old applet...");
    this.bootEnv.dispose();
    this.shell = null;
    this.peer = null;
    this.appletThread = null;
    this.progress = null;
    this.bootEnv = null;
    // Removes whichever of the progress indicator or the shell peer is currently mounted.
    removeAll();
    
    // restore the original CookieHandler
    java.net.CookieHandler.setDefault(this.origHandler);
  }
  
  public void showStatus(String msg)
  {
    try
    {
      // Any exception from the applet context is caught and printed, so a status update never
      // fails its caller.
      super.showStatus(msg);
    }
    catch (Exception e)
    {
      System.out.println("ERROR showStatus(" + msg + ")");
    }
  }
  
  public void log(String msg) { log(msg, null); }
  
  public void log(String msg, Throwable cause)
  {
    // Each line is prefixed with the boot env id, or only "> " before init has set it.
    System.out.println((this.envId != null ? this.envId : "") + "> " + msg);
    if(cause != null)
      cause.printStackTrace();
  }
  
  public Component getRootComponent()
  {
    return this;
  }
  
  public void onJceFilesConfigured()
  {
    // reload page so the new JCE files get loaded
    this.getAppletContext().showDocument(this.getDocumentBase(), "_parent");
  }
  
  public boolean isApplet()
  {
    return true;
  }
  
  public boolean isWebStart()
  {
    return false;
  }
  
  public Object createShell(Class clazz)
    throws Exception
  { 
    // The shell class must declare a public static make(Applet) method; invoking it with a null
    // target works only for a static method.
    Method m = clazz.getMethod("make", new Class[] { Applet.class });
    return m.invoke(null, new Object[] { this });
  }
  
  public void showDocument(URL url)
  {
    this.getAppletContext().showDocument(url);
  }
  
  public void showDocument(URL url, String target)
  {
    this.getAppletContext().showDocument(url, target);
  }
  
  public void mountShellPeer(Object shell, Component peer)
  {
    this.shell = shell;
    this.peer = peer;
    // The shell's peer replaces the progress indicator in the CENTER slot, and invalidate then
    // validate lay out the new child before repaint.
    this.remove(progress);
    this.add(peer, BorderLayout.CENTER);
    this.invalidate();
    this.validate();
    this.repaint();
  }
  
  public Component getProgressComponent()
  {
    return this.progress;
  }
  
  public void shellStarted() {}
  
  /**
   * Paints directly, without the background clear that the inherited update does first.
   */
  public void update(Graphics g)
  {
    this.paint(g);
  }
  
  public Object invoke(Object target, String methodName)
    throws Exception
  {
    // Both invoke overloads delegate unchanged to the boot env.
    return this.bootEnv.invoke(target, methodName);
  }
  
  public Object invoke(Object target, String methodName, Class<?>[] argTypes, Object[] args)
    throws Exception
  {
    return this.bootEnv.invoke(target, methodName, argTypes, args);
  }
  
  public Object getShell()
  {
    return this.shell;
  }
  
  public Thread getAppletThread()
  {
    return this.appletThread;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  RemoteWbBootEnv bootEnv;
  ProgressIndicator progress;
  String envId;
  boolean active;
  Object shell;
  Component peer;
  Thread appletThread;
  private boolean allowRestarts;
  private String browser;
  /**
   * The handler in effect before the first start; destroy puts it back.
   */
  private CookieHandler origHandler;
  /**
   * Applet parameter names read in init.
   */
  private static final String APPLET_RESTART_PARAM = "allowAppletRestart";
  private static final String BROWSER_PARAM = "browser";
  private static final String IE_USER_AGENT = "MSIE";
}
