import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;

import javafx.scene.Scene;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Frame container used to manage JavaFx WebView. Handles custom title and icon.
 */
public class WbWebStartFrame extends JFrame
{
  /** The default size of the container. */
  protected static final Dimension DEFAULT_DIMENSION = new Dimension(800, 600);

  private static final long serialVersionUID = 3810100001L;

  private WbWebStartContentView view;
  private String appTitle;
  private ImageIcon icon;
  /**
   * The registry is static, so named windows are shared by every frame and can be reused from any
   * of them.
   */
  private static HashMap<String, WbWebStartFrame> nameToWindowHash = new HashMap<>();

  /**
   * @param title is the title used as the base of all page titles.
   * @param icon the image icon to use. If null, a custom default icon will
   *          be used.
   */
  WbWebStartFrame(String title, ImageIcon icon)
  {
    this.appTitle = title;
    this.icon = icon;
  }

  /**
   * Initialize this frame
   */
  void init(String url) throws Exception
  {
    setPreferredSize(WbWebStartFrame.DEFAULT_DIMENSION);
    setLayout(new BorderLayout());
    configureFrameIcon();

    // set the title
    this.setTitle(appTitle);

    createInitialView(url);

    // arrange
    this.pack();
  }

  /**
   * Set the icon to what's in icon. Use a generic icon if there is none.
   */
  private void configureFrameIcon()
  {
    if (icon != null)
      setIconImage(icon.getImage());
    else
      setDefaultIcon();
  }

  /**
   * Sets the default Niagara icon (16x16)
   */
  private void setDefaultIcon()
  {
    ClassLoader loader = this.getClass().getClassLoader();
    URL imgURL = loader.getResource("x16/workbench.png");
    Toolkit kit = Toolkit.getDefaultToolkit();
    setIconImage(kit.createImage(imgURL));
  }

  /**
   * Creates the main view which contains the JavaFx WebView.
   */
  private void createInitialView(String url)
  {
    view = new WbWebStartContentView(this);
    view.initView(url);
    add(view, BorderLayout.CENTER);
  }

  void updateTitle(WbWebStartContentView viewRef)
  {
    // Don't do anything if Title is null
    if (viewRef.getTitle() == null)
      return;

    String localTitle = viewRef.getTitle();
    if (localTitle != null && !localTitle.isEmpty())
      this.setTitle(appTitle + " - " + localTitle);
    else
      this.setTitle(appTitle);
  }

  void openInTarget(URL url, String target)
  {
    try
    {
      // "_blank" and names not seen before open a new window; "_blank" windows are never reused
      if (target == null || target.isEmpty()) target = "_blank";
      // A null or empty target is treated as "_blank".
      if ("_blank".equals(target) || !nameToWindowHash.containsKey(target))
      {
        WbWebStartFrame newFrame = new WbWebStartFrame(appTitle, icon);
        newFrame.init(url.toExternalForm());
        // The preferred size is set after init, whose pack has already sized the frame, so this
        // only affects a later pack.
        newFrame.setPreferredSize(DEFAULT_DIMENSION);
        newFrame.setLocationRelativeTo(null);
        setWindowListenerForNewFrame(newFrame);
        if (!"_blank".equals(target)) { // "_blank" is not remembered since it is always new
            newFrame.setName(target);
            // A named window stays registered until its close handler removes it, so later loads
            // to that name reuse it.
            nameToWindowHash.put(target, newFrame);
        }
        newFrame.bringToFront();
      }
      else 
      {
          // Treat the target as name of a previously opened window and load the URL in it
          WbWebStartFrame currentFrame = nameToWindowHash.get(target);
          currentFrame.view.loadURL(url);
          currentFrame.bringToFront();
      }
      
    }
    catch (Exception e)
    {
      // ignore for now
      e.printStackTrace();
    }
  }

  void openPopup(WebView popupView, WebEngine engine, WebHistory history, Scene scene, PopupFeatures features)
  {
    // create a new view and frame for each popup
    WbWebStartFrame newFrame = new WbWebStartFrame(appTitle, icon);
    WbWebStartContentView newView = new WbWebStartContentView(newFrame);
    newFrame.setPreferredSize(DEFAULT_DIMENSION);
    newFrame.setLayout(new BorderLayout());
    newFrame.configureFrameIcon();
    // The new view has no page loaded yet, so this usually leaves the title as appTitle.
    newFrame.updateTitle(newView);
    
    // attach the new view to the new frame
    newFrame.view = newView;
    newFrame.view.initPopupView(popupView, engine, history, scene, features);
    
    newFrame.add(newView, BorderLayout.CENTER);
    newFrame.pack();
    setWindowListenerForNewFrame(newFrame);
    newFrame.setLocationRelativeTo(null);
    newFrame.bringToFront();
  }
  
  // set Listener for popup window
  private void setWindowListenerForNewFrame(WbWebStartFrame newFrame)
  {
    newFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    newFrame.addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        String name = newFrame.getName();
        // Only named windows are in the registry; "_blank" and popup frames have no name and skip
        // removal.
        if (name != null && nameToWindowHash.containsKey(name))
        {
            nameToWindowHash.remove(name);
        }
        newFrame.closeViewAndFrame();
      }
    });
  }
  
  // close the view and thus the frame
  void closeViewAndFrame()
  {
    // The view disposes the frame; a frame whose view was never set would throw here.
    this.view.closeViewAndFrame();
  }
  
  private void bringToFront()
  {
    // run in Swing thread to make sure to properly bring forward if previous
    // Swing event was in progress
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        setVisible(true);
        toFront();
      }
    });
  }
}
