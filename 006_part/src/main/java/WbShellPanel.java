/*
 * Hosts a shell in a web-start content view as an AWT panel using a CardLayout. init creates a
 * RemoteWbBootEnv and shows a progress card, and makeWbShellAsync asks the boot env to build the
 * shell. mountShellPeer adds the shell's component as a second card, and shellStarted switches to
 * it and notifies the parent view. Parameters, status text, navigation and logging go to the
 * parent view or the WbWebStartApp singleton, with page parameters taking precedence. The
 * constructor turns width and height attributes into pixel sizes, where -1 means no fixed size.
 */
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * The WbShellPanel manages shell creation and access to the components
 * created by the shell.  This is where we can set the shell parameters.
 * You call showDocument() to create and show new pages.
 *
 */
public class WbShellPanel extends Panel implements ShellPanel, RemoteWbBootHost
{
  WbShellPanel(WbWebStartContentView parentView, HashMap<String, String> params, String widthParam, String heightParam)
  {
      this.parentView = parentView;
      this.parameters = params;
      // The parent view's page location serves as the document base.
      this.docBase = parentView.getPageLocation();
      this.cards = new CardLayout();
      // these are in pixels, on percent values we use
      // default size
      if (widthParam != null)
      {
        parseAppletWidthAttributePx(widthParam);
      }
      if (heightParam != null)
      {
        parseAppletHeightAttributePx(heightParam);
      }
    setBackground(Color.white);
    setLayout(this.cards);
  }

  public void showStatus(String msg)
  {
    this.parentView.updateStatusText(msg);
  }
  
  public String getParameter(String name)
  {
    String value = this.parameters.get(name);
    // Falls back to the application-wide parameter when the page does not set one.
    return value != null ? value : WbWebStartApp.instance().getParameter(name);
  }
  
  public URL getCodeBase()
  {
    return WbWebStartApp.instance().getCodeBase();
  }
  
  public URL getDocumentBase()
  {
    return this.docBase;
  }
  
  public void showDocument(URL url)
  {
    showDocument(url, "_self");
  }
  
  public void showDocument(URL url, String target)
  {
    this.parentView.showDocument(url, target);
  }

  public boolean isApplet()
  {
    return false;
  }

  public boolean isWebStart()
  {
    return true;
  }

  public void log(String msg)
  {
    WbWebStartApp.instance().log(msg);
  }
  
  public void log(String msg, Throwable cause)
  {
    WbWebStartApp.instance().log(msg, cause);
  }
  
  public Component getRootComponent()
  {
    return this.parentView.getTopLevelAncestor();
  }
  
  public void onJceFilesConfigured()
  {
    WbWebStartApp.instance().onJceFilesConfigured();
  }
  
  public Image getImage(URL imageUrl)
  {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Image image = toolkit.createImage(imageUrl);
    return image;
  }
  
  public void init()
  {
    this.bootEnv = new RemoteWbBootEnv(this);
    bootEnv.init();
    
    this.progress = new ProgressIndicator(bootEnv);
    // The progress card shows while the shell is built; the shell card is added later by
    // mountShellPeer.
    add(this.progress, PROGRESS_CARD_NAME);
    this.cards.show(this, PROGRESS_CARD_NAME);
    
    active = true;
  }
  
  public boolean isActive()
  {
    return active;
  }
  
  public void stop()
  {
    try
    {
      this.active = false;
      // Without a shell, the boot env is neither stopped nor disposed but is still dropped in the
      // finally block.
      if (this.shell != null)
      {
        if (bootEnv != null)
        {
          bootEnv.stopShell(shell);
          bootEnv.dispose();
        }
        removeAll();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Cleared even when stopping fails, so init must run again before makeWbShellAsync can be
      // called.
      this.bootEnv = null;
      this.shell = null;
    }
  }
  
  public Object createShell(Class clazz)
    throws Exception
  { 
    // Unlike in the applet host, the shell class here must have a public static make(Object)
    // method.
    Method m = clazz.getMethod("make", new Class[] { Object.class });
    return m.invoke(null, new Object[] { this });
  }
  
  public void mountShellPeer(Object shell, final Component peer)
  {
    this.shell = shell;
    // add the peer on the event thread
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // The card is added but not yet shown, because shellStarted switches to it. Both steps go
        // through invokeLater, so when mountShellPeer is called first, the add is queued ahead of
        // the switch.
        WbShellPanel.this.add(peer, WB_SHELL_CARD_NAME);
        WbShellPanel.this.revalidate();
      }
    });
  }
  
  public Component getProgressComponent()
  {
    return this.progress;
  }
  
  public void shellStarted()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        WbShellPanel.this.cards.show(WbShellPanel.this, WB_SHELL_CARD_NAME);
        WbShellPanel.this.parentView.shellStarted();
      }
    });
  }
  
  void makeWbShellAsync()
  {
    String shellName = this.getParameter("shell");
    if (shellName == null)
    {
      shellName = "workbench:NiagaraWbWebStartShell";
    }
    
    // Uses the current thread's own group, unlike the applet host, which looks for the main group.
    bootEnv.createShellAsync(this, shellName, Thread.currentThread().getThreadGroup());
  }
  
  boolean shellProfileHasAddressBar()
  {
    try
    {
      if (this.shell == null)
      {
        return false;
      }
      // The method is looked up by name on the shell's runtime class; any reflection failure is
      // printed and treated as false.
      Method hasAddr = this.shell.getClass().getMethod("hasWebStartAddressBar");
      return ((Boolean)hasAddr.invoke(this.shell)).booleanValue();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  boolean shellProfileHasStatusBar()
  {
    try
    {
      if (this.shell == null)
      {
        return false;
      }
      // The same reflective lookup as the address bar check, with any failure treated as false.
      Method hasStatus = this.shell.getClass().getMethod("hasWebStartStatusBar");
      return ((Boolean)hasStatus.invoke(this.shell)).booleanValue();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }  
  
  boolean isZeroSized()
  {
    // True only when both attributes parsed to 0; -1 for a missing or percent size does not count.
    return this.appletHeightPx == 0 && this.appletWidthPx == 0;
  }
  
  int getAppletHeightPixels()
  {
    return appletHeightPx;
  }
  
  int getAppletWidthPixels()
  {
    return appletWidthPx;
  }

  private void parseAppletWidthAttributePx(String widthParam)
  {
    appletWidthPx = parseSizeAttributePx(widthParam);
  }
  
  private void parseAppletHeightAttributePx(String heightParam)
  {
    appletHeightPx = parseSizeAttributePx(heightParam);
  }
  
  /**
   * The value must be digits with an optional unit and surrounding blanks. A number with any unit
   * other than percent is returned as is, and zero is returned in any unit. It gives -1 for
   * non-matching text, a percent or an int overflow. E.g. " 300px " gives 300, "50%" gives -1,
   * "0%" gives 0 and "auto" gives -1.
   */
  private int parseSizeAttributePx(String val)
  {
    int parsed;
    try
    {
      Matcher m = APPLET_SIZE_ATTR_PATTERN.matcher(val);
      if (!m.matches())
      {
        return -1;
      }
      parsed = Integer.parseInt(m.group(1));
      String unit = m.group(2).toLowerCase();
      if (parsed == 0)
      {
        return parsed;
      }
      // if percent return -1
      if (unit.equals("%"))
      {
        return -1;
      }
      // either pixels or relative pixels
      return parsed;
    }
    catch(NumberFormatException ex)
    {
      System.err.println("ERROR: Could not parse number from applet size attribute - \"" + val + "\"");
      ex.printStackTrace();
      return -1;
    }
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private WbWebStartContentView parentView;
  private boolean active;
  private URL docBase;
  private volatile CardLayout cards;
  private volatile Object shell;
  private ProgressIndicator progress;
  private RemoteWbBootEnv bootEnv;
  private HashMap<String, String> parameters;
  /**
   * -1 means no pixel size was given or the size was a percent.
   */
  private int appletWidthPx = -1;
  private int appletHeightPx = -1;
  private static final String PROGRESS_CARD_NAME = "progress";
  private static final String WB_SHELL_CARD_NAME = "shell";
  private static final Pattern APPLET_SIZE_ATTR_PATTERN = Pattern.compile("\\s*(\\d+)\\s*(\\S*)\\s*");
  private static final long serialVersionUID = 3810100001L;
}
