package com.tridium.eas.ui;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.ui.widgets.EasButton;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;

/**
 * Abstract base class for all EasStation application UIs. All EasStation UIs should extend this class in order to be useable
 * in the EasStation application framework. An application is created once and may be activated and deactivated
 * potentially multiple times during its lifetime.
 */
public abstract class EasApplication extends JComponent
    implements ActionListener, NavigationManager, ResourceManager, RootPaneContainer
{

  // Constants for application layout
  public static final int DIVIDER_SIZE = 4;

  // Fields
  private EasSession             session;
  public BEasApplet             easApplet;
  private Map                     params;
  private NavigationManager          nav;
  private StatusDisplay    statusDisplay;

  private JButton homeButton, helpButton;
  private DataCleansingBar dataCleansingBar = null;
  private static boolean lastDataCleanse = false;
  private static int lastDataCleanseWindow = 4;
  private static double lastDataCleansePercentage = 100.0;

  // Bill period fields
  public static int globalBillPeriodMonth = -1;
  public static String globalBillPeriodYear = null;
  public static int globalConsecutiveBillCycles = -1;

  // Baseline related fields
  public static boolean globalShowBaseline = false;
  public static int  globalBaselineBillPeriodMonth = -1;
  public static String globalBaselineBillPeriodYear = null;

  // Resource Manager fields
  private MediaTracker media;
  private Map            icons;

  // clipboard
  private Object appClipboard;

  // Root pane
  protected JRootPane rootPane;
  protected boolean rootPaneCheckingEnabled = false;

  private FocusListener focusListener = null;

  /**
   * The constructor's setLayout call comes before the root pane exists and before checking is
   * enabled, so it lands on this component itself; the BorderLayout is what lets setRootPane put
   * the root pane at CENTER.
   */
  public EasApplication() {
    setLayout(new BorderLayout());
    setRootPane(createRootPane());
    // Checking is switched on only after the root pane is installed; from here on add and
    // setLayout are redirected to the content pane.
    setRootPaneCheckingEnabled(true);
    enableEvents(AWTEvent.KEY_EVENT_MASK);
  }

  protected JRootPane createRootPane() {
    JRootPane rootPane = new JRootPane();
    rootPane.setOpaque(true);
    return rootPane;
  }

  protected boolean isRootPaneCheckingEnabled() {
    return rootPaneCheckingEnabled;
  }

  protected void setRootPaneCheckingEnabled(boolean enabled) {
    rootPaneCheckingEnabled = enabled;
  }

  /**
   * While checking is enabled every add goes to the content pane, so subclasses build their UI
   * inside the root pane rather than beside it.
   */
  protected void addImpl(Component comp, Object constraints, int index) {
    if (isRootPaneCheckingEnabled()) {
      getContentPane().add(comp, constraints, index);
    } else {
      super.addImpl(comp, constraints, index);
    }
  }

  /**
   * Only the root pane itself is removed from this component; every other component is assumed to
   * live in the content pane.
   */
  public void remove(Component comp) {
    if (comp == rootPane) {
      super.remove(comp);
    } else {
      getContentPane().remove(comp);
    }
  }

  public void setLayout(LayoutManager manager) {
    if (isRootPaneCheckingEnabled()) {
      getContentPane().setLayout(manager);
    } else {
      super.setLayout(manager);
    }
  }

  public JRootPane getRootPane() {
    return rootPane;
  }

  /**
   * Checking is turned off around the add so the root pane is attached to this component and not
   * to its own content pane, and the finally block restores the previous setting even if add
   * throws.
   */
  protected void setRootPane(JRootPane root) {
    if (rootPane != null) {
      remove(rootPane);
    }
    rootPane = root;
    if (rootPane != null) {
      boolean checkingEnabled = isRootPaneCheckingEnabled();
      try {
        setRootPaneCheckingEnabled(false);
        add(rootPane, BorderLayout.CENTER);
      } finally {
        setRootPaneCheckingEnabled(checkingEnabled);
      }
    }
  }

  public Container getContentPane() {
    return getRootPane().getContentPane();
  }

  public void setContentPane(Container contentPane) {
    getRootPane().setContentPane(contentPane);
  }

  public JLayeredPane getLayeredPane() {
    return getRootPane().getLayeredPane();
  }

  public void setLayeredPane(JLayeredPane layeredPane) {
    getRootPane().setLayeredPane(layeredPane);
  }

  public Component getGlassPane() {
    return getRootPane().getGlassPane();
  }

  public void setGlassPane(Component glassPane) {
    getRootPane().setGlassPane(glassPane);
  }

  /**
   * Returns a brief name descriptive of the application.
   */
  public abstract String getName();

  /**
   * Returns the unique id of the this application.
   */
  public abstract String getId();

  /**
   * Sets whether or not the application
   * will respond to mouse and key events.
   */
  public void setInputEnabled(boolean enabled) {
    // Enabling only drops a focus restriction; the glass pane is hidden either way, which lets
    // events through to the content again.
    if (enabled) {
      if (focusListener != null) {
        getRootPane().getGlassPane().removeFocusListener(focusListener);
        focusListener = null;
      }
    }
    // A visible glass pane covers the content, so hiding it is what enables input.
    getRootPane().getGlassPane().setVisible(!enabled);
  }

  /**
   * Restricts this applications input to a particular component.
   */
  public void restrictInputToComponent(Component component) {
    // Only one restriction may be active at a time; call setInputEnabled(true) first to clear it.
    if (focusListener != null) {
      throw new IllegalStateException("Input is already restricted to another component");
    }
    setInputEnabled(false);
    // The listener keeps pulling focus back to the given component whenever the glass pane gains
    // or loses focus.
    focusListener = new ComponentFocusListener(component);
    getRootPane().getGlassPane().addFocusListener(focusListener);
  }

  /**
   * Initializes any variables necessary for the application.
   * Does not start the application's execution.
   */
  public final void init(EasSession session, Map params, NavigationManager nav, StatusDisplay statusDisplay,
                   boolean isInitialApplication, BEasApplet applet) {

    this.session       = session;
    this.params        = params;
    this.nav           = nav;
    this.statusDisplay = statusDisplay;
    this.easApplet     = applet;

    // Make all popups heavyweight popups so they don't conflict with awt components
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);

    // The ids here must match the ids passed to EasButton and getIconImage, such as 23 for home
    // and 30 for help. Each image is queued on the MediaTracker under its own id so that later
    // waits block only for that image.
    queueIconImage("/com/tridium/eas/ui/images/help.gif", 30);
    queueIconImage("/com/tridium/eas/ui/images/station.png", 1);
    queueIconImage("/com/tridium/eas/ui/images/folder.png", 4);
    queueIconImage("/com/tridium/eas/ui/images/building.png", 7);
    queueIconImage("/com/tridium/eas/ui/images/trend.png", 10);
    queueIconImage("/com/tridium/eas/ui/images/property.png", 13);
    queueIconImage("/com/tridium/eas/ui/images/delete.png", 16);
    queueIconImage("/com/tridium/eas/ui/images/refresh.png", 17);
    queueIconImage("/com/tridium/eas/ui/images/save.png", 18);
    queueIconImage("/com/tridium/eas/ui/images/tree.png", 19);
    queueIconImage("/com/tridium/eas/ui/images/zoomOut.png", 20);
    queueIconImage("/com/tridium/eas/ui/images/grid.png", 21);
    queueIconImage("/com/tridium/eas/ui/images/table.png", 22);
    queueIconImage("/com/tridium/eas/ui/images/home.gif", 23);
    queueIconImage("/com/tridium/eas/ui/images/meter.png", 26);
    queueIconImage("/com/tridium/eas/ui/images/function.png", 27);
    queueIconImage("/com/tridium/eas/ui/images/print.png", 28);
    queueIconImage("/com/tridium/eas/ui/images/new.png", 29);
    queueIconImage("/com/tridium/eas/ui/images/shortcut.png", 14);

    // Checking is enabled by now, so this sets the layout of the content pane, which the NORTH and
    // CENTER adds below rely on.
    setLayout(new BorderLayout());

    // get the custom content and toolbar for this app
    JComponent content = getApplicationContent();
    JComponent commandsBar = getApplicationToolBar();

    // build Easystation standard bars
    JPanel eastCommands = new JPanel(false);

    eastCommands.setLayout(new BorderLayout());

    JToolBar standardCommands = buildToolBar();
    if (standardCommands != null) {
      eastCommands.add(standardCommands, BorderLayout.WEST);
    }

    if (commandsBar != null) {
      eastCommands.add(commandsBar, BorderLayout.CENTER);
    }

    standardCommands = buildHelpToolBar();
    if (standardCommands != null) {
      eastCommands.add(standardCommands, BorderLayout.EAST);
    }

    JPanel commands = new JPanel(false);
    commands.setLayout(new BorderLayout());
    commands.add(eastCommands, BorderLayout.WEST);

    // The bar must exist before the saved cleansing settings are applied further down, because the
    // setters do nothing while it is null.
    dataCleansingBar = new DataCleansingBar(this);

    commands.add(dataCleansingBar, BorderLayout.CENTER);

    commands.add(new NavigationBar(this), BorderLayout.EAST);

    add(commands, BorderLayout.NORTH);
    add(content, BorderLayout.CENTER);
    setOpaque(true);

    // The glass pane gets empty listeners so that, while it is visible, mouse and key events stop
    // there instead of reaching the components below. The listener waits until a root pane is
    // available and then removes itself so the listeners are added only once.
    if (isInitialApplication) {
      // Once in the component hierarchy, let the glass pane swallow mouse and key events
      addHierarchyListener(new HierarchyListener() {
        public void hierarchyChanged(HierarchyEvent e) {
          if (getRootPane() != null) {
            getRootPane().getGlassPane().addMouseListener(new MouseAdapter() {});
            getRootPane().getGlassPane().addKeyListener(new KeyAdapter() {});
            removeHierarchyListener(this);
          }
        }
      });
    }
    else {
      getRootPane().getGlassPane().addMouseListener(new MouseAdapter() {});
      getRootPane().getGlassPane().addKeyListener(new KeyAdapter() {});
       // Repaint
      repaint();
    }

    // Cleansing settings are static and are carried from the last stopped application into the new
    // one; the first application gets false, 4 and 100.0.
    setDataCleanse(lastDataCleanse);
    setDataCleanseWindow(lastDataCleanseWindow);
    setDataCleansePercentage(lastDataCleansePercentage);

    // Allow the app to init itself
    initApplication(isInitialApplication);
  }

  /**
   * Performs any application specific initialization. Does not start
   * the application's execution.
   */
  public void initApplication(boolean isInitialApplication) {
    // Default does nothing
  }

  /**
   * Returns the session for this applet.
   */
  public EasSession getSession() {
    return session;
  }

  private JToolBar buildToolBar() {
    Lexicon lex = BEasApplet.lex;

    JToolBar bar = new JToolBar();
    bar.setFloatable(false);
    homeButton = new EasButton(this, 23, lex.getText("home"));
    homeButton.addActionListener(this);
    bar.add(homeButton);

    return bar;
  }

  /**
   * Returns the toolbar containing application specified buttons.
   */
  protected JComponent getApplicationToolBar() {
    return null;
  }

  private JToolBar buildHelpToolBar() {
    Lexicon lex = BEasApplet.lex;

    JToolBar bar = new JToolBar();
    bar.setFloatable(false);
    helpButton = new EasButton(this, 30, lex.getText("help"));
    helpButton.addActionListener(this);
    bar.add(helpButton);

    return bar;
  }

  /**
   * Returns the main content panel for this application.
   */
  protected JComponent getApplicationContent() {
    return new JLabel("");
  }

  /**
   * Starts the application's execution.
   */
  public final void start() {
    // Start the application on a new thread so Swing can paint the window
    // before all of the time consuming operations begin running in start()
    new Thread(new Runnable() {
      public void run() {
        // The cursor and repaint calls run on this worker thread, not the event thread. The cursor
        // is reset in finally so it does not stay a wait cursor if startApplication throws.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
          startApplication();
        }
        finally {
          setCursor(Cursor.getDefaultCursor());
        }
        // Now repaint the GUI
        repaint();
      }
    }, "EasApplicationStart").start();
  }

  /**
   * Performs any application specific starting actitivites. This application's Cursor
   * has been set to WAIT_CURSOR (hourglass).
   */
  protected void startApplication() {
    // default does nothing
  }

  /**
   * Stops the applications's execution.
   */
  public final void stop() {
    // Settings are saved before stopApplication runs so the next application inherits the current
    // cleansing state.
    lastDataCleanse = getDataCleanse();
    lastDataCleanseWindow = getDataCleanseWindow();
    lastDataCleansePercentage = getDataCleansePercentage();
    stopApplication();
  }

  /**
   * Performs any application specific stopping activities. Will stop threads
   * and release any application specific resources
   */
  protected void stopApplication() {
    // default does nothing
  }

  /**
   * Gets an applet parameter.
   */
  public String getParameter(String name, String defaultValue) {
    // A missing parameter yields the default. params is the map given to init, so these getters
    // fail if called before init.
    String result = (String)params.get(name);

    if (result == null) {
      return defaultValue;
    } else {
      return result;
    }
  }

  /**
   * Gets an applet parameter.
   */
  public int getIntParameter(String name, int defaultValue) {
    String value  = (String)params.get(name);

    if (value == null) {
      return defaultValue;
    } else {
      try {
        // A value that is not a valid int yields the default instead of throwing.
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }
  }

  /**
   * Gets an applet parameter.
   */
  public long getLongParameter(String name, long defaultValue) {
    String value  = (String)params.get(name);

    if (value == null) {
      return defaultValue;
    } else {
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }
  }

  /**
   * Gets an applet parameter.
   */
  public boolean getBooleanParameter(String name, boolean defaultValue) {
    String value  = (String)params.get(name);

    if (value == null) {
      return defaultValue;
    } else if (value.equals("true")) {
      return true;
    } else if (value.equals("false")) {
      return false;
    } else {
      return defaultValue;
    }
  }

  /**
   * Opens a new application/uri in the current frame.
   */
  public void open(String uri) {
    open(uri, "_self");
  }

  /**
   * Opens a new application/uri in the specified frame.
   */
  public void open(String uri, String frame) {
    nav.open(uri, frame);
  }

  /**
   * Opens new data in a new browser window
   */
  public void open(byte[] data, String mimeType, String disposition, String windowName) {
    nav.open(data, mimeType, disposition, windowName);
  }

  public void help() {

    try {
      // Any failure, including an unknown application id, is printed and otherwise ignored;
      // nothing opens when no help file is found.
      String file = session.getText("/eas/helpFile/" + getId());

      if (file != null) {
          open("/help" + file);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the status of the application on the status display, if there is one.
   */
  public void setStatus(String statusString) {
    if (statusDisplay != null) {
      statusDisplay.setStatus(statusString);
    }
  }

  /**
   * Clears application status.
   */
  public void clearStatus() {
    if (statusDisplay != null) {
      statusDisplay.clearStatus();
    }
  }

  /**
   * Implements ActionListener
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();

    // A JToggleButton is not a JButton, so each source reaches at most one of the two handlers.
    if (source instanceof JButton) {
      buttonPressed((JButton)source);
    }
    if (source instanceof JToggleButton) {
      JToggleButton button = (JToggleButton)source;
      buttonToggled(button, button.isSelected());
    }
  }

  /**
   * Called when a JButton is pressed.
   */
  protected void buttonPressed(JButton button) {
    if (button == homeButton) {
      // hack in a "force" shutdown if the admin ap is home
      if (this.getId().equals("dbconfig")) {
        stop();
      }
      nav.open("/");
    } else if (button == helpButton) {
      // hack in a "force" shutdown if the admin ap is help
      if (this.getId().equals("dbconfig")) {
        stop();
      }
      help();
    }
  }

  /**
   * Called for when toggle buttons are toggled.
   * Only relevant for buttons which actually toggle.
   */
  protected void buttonToggled(JToggleButton button, boolean selected) {
  }

  /**
   * Return the ResourceManager for this application
   */
  public ResourceManager getResourceManager() {
    return this;
  }

  /**
   * Load an image from a resource url. The string passed in should be a resource url, that is
   * bounded like "/images/icon.gif". Waits until the image has loaded; the image is not kept
   * in the mediatracker afterwards.
   */
  public Image loadImage(String resourceURL) {
    try {
      // If the resource is missing, in is null and the read throws; the catch block then returns
      // null.
      InputStream in = getClass().getResourceAsStream(resourceURL);

      ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
      byte[] buffer = new byte[1024];
      int numBytes;
      while ((numBytes = in.read(buffer)) != -1) {
        out.write(buffer, 0, numBytes);
      }
      in.close();
      Image image = Toolkit.getDefaultToolkit().createImage(out.toByteArray());

      if (media == null) {
        media = new MediaTracker(this);
      }
      // The image is waited on with id 0 and then removed, so a later getIconImage(0) does not
      // block on it.
      media.addImage(image, 0);
      media.waitForID(0); // wait for it to load
      media.removeImage(image, 0);

      return image;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Load an image from a resource url. The string passed in should be a resource url, that is
   * bounded like "/images/icon.gif". The image will be added to the mediatracker.
   */
  public void queueIconImage(String resourceURL, int id) {
    try {
      // A missing resource is printed and skipped, and no icon is stored under that id.
      InputStream in = getClass().getResourceAsStream(resourceURL);

      ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
      byte[] buffer = new byte[1024];
      int numBytes;
      while ((numBytes = in.read(buffer)) != -1) {
        out.write(buffer, 0, numBytes);
      }
      in.close();
      Image image = Toolkit.getDefaultToolkit().createImage(out.toByteArray());

      if (media == null) {
        media = new MediaTracker(this);
      }
      media.addImage(image, id);

      if (icons == null) {
        icons = new HashMap();
      }
      icons.put(new Integer(id), image);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the icon image with the given id, waiting for it to load.
   */
  public Image getIconImage(int id) {
    try {
      // Calling this before init throws, because icons and media are still null; the catch then
      // returns null. An id that was never queued also returns null.
      Image image = (Image)icons.get(new Integer(id));

      media.waitForID(id); // wait for it to load

      return image;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // ClipBoard
  ///////////////////////////////////////////////////////////////////////////

  public Object getClipboard() {
    return appClipboard;
  }

  public void setClipboard(Object o) {
    appClipboard = o;
  }

  public void clearClipboard() {
    appClipboard = null;
  }


  /**
  * Implementation for data cleansing state update, derived classes should override
  * and regenerate any graphics data or views based on the change in state.
  */
  public void dataCleansingChanged()
  {
  }

  /**
   * Before init there is no bar, so the getters return the same defaults that the static fields
   * start with.
   */
  public boolean getDataCleanse() {
    if (dataCleansingBar != null)
      return dataCleansingBar.getDataCleanse();
    else
      return false;
  }

  public void setDataCleanse(boolean dataCleanse) {
    if (dataCleansingBar != null)
      dataCleansingBar.setDataCleanse(dataCleanse);
  }

  public int getDataCleanseWindow() {
    if (dataCleansingBar != null)
      return dataCleansingBar.getDataCleanseWindow();
    else
      return 4;
  }

  public void setDataCleanseWindow(int window) {
    if (dataCleansingBar != null)
      dataCleansingBar.setDataCleanseWindow(window);
  }

  public double getDataCleansePercentage() {
    if (dataCleansingBar != null)
      return dataCleansingBar.getDataCleansePercentage();
    else
      return 100;
  }

  public void setDataCleansePercentage(double value) {
    if (dataCleansingBar != null)
      dataCleansingBar.setDataCleansePercentage(value);
  }

  private static class ComponentFocusListener implements FocusListener {
    private Component component;
    public ComponentFocusListener(Component component) {
      this.component = component;
    }
    public void focusGained(FocusEvent e) {
      // Grab focus
      component.requestFocus();
    }
    public void focusLost(FocusEvent e) {
      // Grab focus
      component.requestFocus();
    }
  }

}
