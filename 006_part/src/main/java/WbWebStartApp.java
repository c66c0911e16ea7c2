import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javafx.application.Platform;

import javax.baja.nre.util.Base64;
import javax.jnlp.BasicService;
import javax.jnlp.IntegrationService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Main WebStart application. Creates the Swing frame which hosts the JavaFx
 * WebView.
 */
public class WbWebStartApp
{
  private String title = "Niagara Web Start";
  private WbWebStartFrame mainFrame;
  private Properties props;
  private Properties lex;
  private boolean fetchBrandIcon;
  private String initialPath;
  
  private static WbWebStartApp instance;
  private static BasicService jnlpBasicService;
  private static IntegrationService jnlpIntegrationService;
 
  private static final String DEFAULT_TITLE = "Niagara Web Start";
  private static final String TITLE_ARG = "-title ";
  private static final String ICON_ARG = "-icon";
  
  private static final String UNLIMITED_STRENGTH_TITLE = "Unlimited Strength Policy Files Configured";
  private static final String UNLIMITED_STRENGTH_MSG =
    "The policy files are configured and this application will now close.\n" +
    "Please restart the application for the changes to take effect.";  
  private static final String CANNOT_START_MSG = "The application cannot start.\n" +
    "Either Web Start is disabled or the station is not licensed for Workbench.";

  /**
   * Constructor
   */
  private WbWebStartApp()
  {
    // The static instance is set here so instance() returns this object once the constructor has
    // run; only main creates one.
    instance = this;
    props = new Properties();
  }

  /**
   * Entry point
   */
  public static void main(String[] args)
  {
    try
    {
      // ServiceManager.lookup throws UnavailableServiceException outside Web Start, which skips to
      // the message below and starts nothing.
      jnlpBasicService = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
      jnlpIntegrationService = (IntegrationService)ServiceManager.lookup("javax.jnlp.IntegrationService");
      WbWebStartApp app = new WbWebStartApp();
      
      // read and clear the initial path cookie, then remove the default cookie handler
      try
      {
        app.checkCookies();
        // The default handler is dropped only after checkCookies has read and deleted the path
        // cookie through it; a failure here is logged and startup continues.
        CookieHandler.setDefault(null);
      }
      catch (Exception e)
      {
        System.err.println("ERROR: failed to update default cookie handler");
        e.printStackTrace();
      }
      app.run(args);
    }
    catch (UnavailableServiceException ex)
    {
      System.err.println("ERROR: javax.jnlp.BasicService not available.");
      System.err.println("This application must be started by Java Web Start.");
    }
  }

  /**
   * Run the initialization sequence.
   */
  private void run(String[] args)
  {
    // Order matters: the title and icon flag must be set before the frame is built, and the stream
    // handler factory must be in place before toUrl opens connections.
    processArguments(args);
    configureFx();
    configureSwing();
    // URL.setURLStreamHandlerFactory may be called once per JVM; a second call throws an Error, so
    // this runs once per start.
    registerStreamHandlerFactory();
    getInitialParameters();
    final URL url = getInitialURL();

    // The frame is built on the Swing event thread; the URL is computed first on the calling
    // thread so the lambda sees a final value.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        try
        {          
          ImageIcon icon = fetchBrandIcon ? getBrandedFrameIcon() : null;
          mainFrame = new WbWebStartFrame(title, icon);
          mainFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
          
          // we want to close the view (dispose) before closing the frame so we will do both at the same time
          mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
          mainFrame.addWindowListener(new WindowAdapter() 
          {
            @Override
            public void windowClosing(WindowEvent e)
            {
              mainFrame.closeViewAndFrame();
              // The process exits after the main frame closes, even while other frames opened from
              // it are still showing.
              System.exit(0);
            }
          });
          
          mainFrame.init(url.toExternalForm());
          mainFrame.setVisible(true);
        }
        catch(Exception e)
        {
          e.printStackTrace();          
        }
      }
    });
  }

  /**
   * Returns the startup URL. If the initialPath has been set, use that;
   * otherwise the WebStart codebase URL is used.
   */
  private URL getInitialURL()
  {
    // A cookie path is resolved through toUrl, so a path starting with "/" gets the tunnel path
    // added and anything else is relative to the codebase.
    return (initialPath != null) ? toUrl(initialPath) : jnlpBasicService.getCodeBase();
  }

  /**
   * Register a custom protocol handler factory.
   */
  private void registerStreamHandlerFactory()
  {
    WbAppStreamHandlerFactory factory = new WbAppStreamHandlerFactory();
    URL.setURLStreamHandlerFactory(factory);
  }

  /**
   * Returns a branded image icon to use for the Swing frame icon.
   * 
   * @return image icon, or null if it could not be obtained
   */
  private ImageIcon getBrandedFrameIcon()
  {
    try
    {
      log("getting brand icon");
      // ImageIcon does not throw on a missing image, so a bad response usually gives an empty icon
      // rather than null.
      return new ImageIcon(toUrl("/webstart/app-icon"));
    }
    catch (Exception e)
    {
      log("failed to get brand icon: " + e.getMessage());
      return null;
    }
  }

  /**
   * Use the system default look and feel.
   */
  private void configureSwing()
  {
    try
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) 
    { 
      // keep the current look and feel
    }
  }

  /**
   * Configure JavaFX.
   */
  private void configureFx()
  {
    // Don't exit the JavaFx Platform when the last Stage is removed - 
    // let the Swing frame close normally
    Platform.setImplicitExit(false);
  }

  /**
   * Get and process the command-line arguments
   */
  private void processArguments(String[] args)
  {
    for (int i = 0; i < args.length; ++i)
    {
      String arg = args[i];
      // TITLE_ARG ends with a space, so the title value must follow in the same argument, Base64
      // encoded as UTF-8 text.
      if (arg.startsWith(TITLE_ARG))
      {
        try
        {
          byte[] bytes = Base64.decode(arg.substring(TITLE_ARG.length()));
          this.title = new String(bytes, "UTF-8");
        }
        catch (Exception e)
        {
          // A title that fails to decode falls back to DEFAULT_TITLE below, as does an empty one.
          this.title = null;
        }
      }
      else if (arg.startsWith(ICON_ARG))
        fetchBrandIcon = true;
    }

    if (title == null || title.length() == 0)
      title = DEFAULT_TITLE;
  }

  /**
   * Get the servlet parameters. If access is forbidden, a dialog stating that
   * the application cannot start is displayed and the application exits.
   */
  private void getInitialParameters()
  {
    try
    {
      URL url = toUrl("/webstart/webstartparams");
      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      int responseCode = conn.getResponseCode();
      // Only 403 is handled here; other error codes make getInputStream throw, which is logged and
      // leaves the parameters empty.
      if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
      {
        // display message to user and exit
        final String message = tryReadMessageFromErrorStream(conn);
        // invokeAndWait keeps exit(1) from running until the user dismisses the dialog.
        SwingUtilities.invokeAndWait(new Runnable()
        {
          public void run()
          {
            JOptionPane.showMessageDialog(null,
              message != null ? message : CANNOT_START_MSG,
              title != null ? 
                title : DEFAULT_TITLE,
                JOptionPane.ERROR_MESSAGE);
          }
        });
        System.exit(1);
      }
      else
      {
        InputStream inputStream = conn.getInputStream();
        props.load(inputStream);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Check for a cookie that indicates a stored initial path. This path
   * will be used when the frame is loaded.
   */
  private void checkCookies()
  {
    try
    {
      CookieHandler handler = CookieHandler.getDefault();
      
      URI uri = getCodeBase().toURI(); 
      // Cookie header values are split on ';' because one value may hold several name=value pairs.
      Map<String, List<String>> map = handler.get(uri, new HashMap<String, List<String>>());
      
      HttpCookie foundCookie = null;
      for (List<String> list : map.values())
        for (String s : list)
        {
          StringTokenizer tokenizer = new StringTokenizer(s,";");
          while (tokenizer.hasMoreTokens())
          {
            String trimmed = tokenizer.nextToken().trim();
            for (HttpCookie acookie : HttpCookie.parse(trimmed))
            {
              // Any cookie whose name starts with this prefix matches; if several do, the last one
              // seen wins.
              if (acookie.getName().startsWith("niagara_webstart_path"))
                foundCookie = acookie;
            }
          }
        }

      // clear and store the initial path
      if (foundCookie != null)
      {
        Map<String, List<String>> newMap = new HashMap<String, List<String>>();
        List<String> newList = new ArrayList<String>();
        newList.add(WebStartUtil.formatDeleteCookieString(foundCookie));
        newMap.put("Set-Cookie", newList);

        // Writing a Set-Cookie with max-age=0 back to the handler deletes the cookie so the path
        // is used for one start only.
        handler.put(uri, newMap);

        // will load this relative to the codebase url if not null        
        initialPath = foundCookie.getValue();
      }
    }
    catch (Exception e)
    {
      System.err.println("ERROR: failed to get initial cookies");
      e.printStackTrace();
    }
  }
  
  private String tryReadMessageFromErrorStream(HttpURLConnection conn)
  {
    try
    {
      InputStream eis = conn.getErrorStream();
      if (eis == null)
        return null;
      StringBuilder sb = new StringBuilder();
      BufferedReader reader = new BufferedReader(new InputStreamReader(eis));
      String str = null;
      while((str = reader.readLine()) != null)
      {
        if (sb.length() > 0)
          sb.append("\n");
        sb.append(str);
      }
      // An empty error body returns null so the caller shows CANNOT_START_MSG instead.
      return sb.length() > 0 ? sb.toString() : null;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    
    return null;
  }

  /**
   * Get a parameter value.
   */
  String getParameter(String name)
  {
    return props.getProperty(name);
  }

  /**
   * Get a parameter value, or a default value if the current value is null.
   */
  String getParameter(String name, String defaultValue)
  {
    String value = props.getProperty(name);
    return value != null ? value : defaultValue;
  }

  /**
   * Get the lexicon value associated with the given key. Retrieves lexicon
   * values from station if not obtained previously.
   */
  synchronized String getLexString(String key, String defaultValue)
  {
    // The lexicon is fetched once; on failure the empty Properties stays cached and every key
    // returns its default.
    if (lex == null)
    {
      lex = new Properties();
      try
      {
        URL url = toUrl("/wb/webstartlex");
        InputStream is = url.openConnection().getInputStream();
        lex.load(is);
      }
      catch (IOException e)
      {
        System.err.println("ERROR: Failed to get lexicon strings.");
        e.printStackTrace();
      }
    }
    String value = lex.getProperty(key);
    return value != null ? value : defaultValue;
  }

  /**
   * Convenience method to get the singleton instance.
   */
  static WbWebStartApp instance()
  {
    return instance;
  }

  /**
   * Gets the BasicService instance.
   */
  static BasicService getJnlpBasicService()
  {
    return jnlpBasicService;
  }

  /**
   * Log a message.
   */
  void log(String message)
  {
    log(message, null);
  }

  /**
   * Log a message.
   */
  public void log(String message, Throwable e)
  {
    // use standard out for now
    System.out.println(message);
    if (e != null)
      e.printStackTrace();
  }

  /**
   * Gets the URL codebase.
   */
  URL getCodeBase()
  {
    return jnlpBasicService.getCodeBase();
  }

  /**
   * Converts the given relative path to a URL. 
   * 
   * @param path should start with a /, unless building a URL relative to the codebase
   * @return the URL
   */
  URL toUrl(String path)
  {
    try
    {
      URL codeBase = getCodeBase();
      // if path starts with /, check if we're tunneling, if so add the tunnel path to the codebase
      String tunnelPath = path.startsWith("/") ? RemoteWbBootEnv.parseTunnelPath(codeBase) : "";
      return new URL(codeBase, tunnelPath + path);
    }
    catch (MalformedURLException e)
    {
      // A malformed URL is turned into an unchecked exception, so callers need not declare it.
      throw new RuntimeException(e);
    }
  }

  /**
   * Compares a URL against this application's codebase URL to see whether or not
   * they match.
   * 
   * @param checkTunnel whether to take the tunneling part into account or not
   * @return whether the given URL matches the codebase URL
   */
  boolean matchesCodeBaseURL(URL url, boolean checkTunnel)
  {
    URL codeBase = getCodeBase();
    if (!url.getProtocol().equals(codeBase.getProtocol()))
      return false;
    
    if (!url.getHost().equals(codeBase.getHost()))
      return false;
  
    if (checkTunnel)
    {
      if (!RemoteWbBootEnv.parseTunnelPath(codeBase).equals(RemoteWbBootEnv.parseTunnelPath(url)))
        return false;
    }
    
    int port = url.getPort();
    int codeBasePort = codeBase.getPort();
    
    if (port == -1)
      port = url.getDefaultPort();
    if (codeBasePort == -1)
      codeBasePort = codeBase.getDefaultPort();

    return port == codeBasePort;
  }
  
  /**
   * Notify the user that the unlimited strength policy files have been configured
   * successfully and that the application will now close and must be restarted.
   */
  void onJceFilesConfigured()
  {
    // Runs on the Swing thread so the dialog is modal to the main frame before the process exits.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        JOptionPane.showMessageDialog(mainFrame, UNLIMITED_STRENGTH_MSG, UNLIMITED_STRENGTH_TITLE,
          JOptionPane.INFORMATION_MESSAGE);
        mainFrame.setVisible(false);
        mainFrame.dispose();
        System.exit(0);
      }
    });
  }
}
