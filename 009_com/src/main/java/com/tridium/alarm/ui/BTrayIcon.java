package com.tridium.alarm.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTrayIcon is a component that can be displayed in the platform
 * notification area (system tray).
 *
 *
 */
public class BTrayIcon extends BComponent
{
  static { try { System.loadLibrary("trayIcon"); } catch (Throwable e) { System.out.println("ERROR: Cannot load trayIcon native library"); System.out.println("  " + e); } }

public static final Type TYPE = Sys.loadType(BTrayIcon.class);

  public Type getType()
  {
         return TYPE;
  }

   public BTrayIcon make()
   {
         return new BTrayIcon();
   }

      private boolean isShowing = false;
      int nativePeer;
      int nativeImage;
      String toolTip;
    private Vector listeners = new Vector();
    private Thread thread;

    public static int YELLOW_ICON = 0;
    public static int GRAY_ICON = 1;
    public static int GREEN_ICON = 2;
    public static int RED_ICON = 3;
    public static int WHITE_ICON = 4;

    public BTrayIcon()
    {
        String libName  = System.mapLibraryName("trayIcon");
        // Loads the image from the native library file itself; if that library is absent,
        // loadImage gives -1 and the icon has no image.
        nativeImage = loadImage(libName);
        toolTip = "Niagara Alarms";
    }

    public BTrayIcon(int nativeImage, String toolTip)
    {
        this.nativeImage = nativeImage;
        this.toolTip = toolTip;
    }

    /**
     * Check if this tray icon is currently enabled
     */
    public boolean isShowing()
    {
        return isShowing;
    }

    /**
     * Get the icon image constant
     */
    public int getImage()
    {
        return nativeImage;
    }

    /**
     * Get the tool tip
     */
    public String getToolTip()
    {
        return toolTip;
    }

    /**
     * Set the icon image constant
     * (omits updating current image on screen)
     */
    public void setImage(int image)
    {
        nativeImage = image;
    }

    /**
     * Set the icon tool tip
     * (omits updating current tip on screen)
     */
    public void setToolTip(String toolTip)
    {
        this.toolTip = toolTip;
    }

    /**
     * Show the icon in the system tray
     */
    public void show()
    {
        // Set after doShow, whose hide of an icon already shown clears it.
        doShow();
        isShowing = true;
    }

    /**
     * Update the current screen display of the tray icon and tool tip (if visible)
     */
    public void updateTrayIcon()
    {
        updateTrayIcon(nativeImage, toolTip);
    }

    /**
     * Update the current screen display of the tray icon and tool tip (if visible),
     * with new tool tip (also updates internal tip)
     */
    public void updateTrayIcon(String toolTip)
    {
        updateTrayIcon(nativeImage, toolTip);
    }

    /**
     * Update the current screen display of the tray icon and tool tip (if visible),
     * with new image (also updates internal image)
     */
    public void updateTrayIcon(int image)
    {
        updateTrayIcon(image, toolTip);
    }

    /**
     * Update the current screen display of the tray icon and tool tip (if visible),
     * with new image and tip IDs (updates internal tip and image)
     */
    public void updateTrayIcon(int image, String tip)
    {
        nativeImage = image;
        toolTip = tip;
        // The peer from the native layer is stored back, since an update may replace the handle;
        // nothing reaches the screen while hidden.
        // Without the native library (not shipped) the icon keeps its image and tip but shows nowhere.
        try { if (isShowing) nativePeer = nativeUpdate(nativeImage, toolTip, nativePeer); }
        catch (UnsatisfiedLinkError e) {}
    }

    /**
     * Hide the icon from the system tray
     */
    public void hide()
    {
        // Calling hide when not showing is allowed and only resets the peer to zero.
        if(isShowing)
        {
            isShowing = false;
            try { nativeHide(nativePeer); } catch (UnsatisfiedLinkError e) {}
            thread = null;
        }
        // Clear the native peer
        nativePeer = 0;
    }

    /**
     * Show the icon by adding it to the system tray
     */
    private void doShow()
    {
        // A previous show thread means the icon may already be in the tray, so it is removed
        // before being added again.
        if (thread != null)
            hide();
        // add the icon on a separate thread
        thread = new Thread()
        {
            public void run()
            {
                // The peer is written from this thread without synchronization, so a caller
                // reading nativePeer right after show may still see the old value.
                try { nativePeer = nativeShow(nativeImage, toolTip, nativePeer); } catch (UnsatisfiedLinkError e) {}
            }
        };
        thread.start();
    }

    /**
     * notify tray icon listener of left click on tray icon
     */
    public void fireClicked()
    {
        // Iterates over a copy so a listener may add or remove listeners while being notified
        // without disturbing this loop.
        Enumeration enume = ((Vector)listeners.clone()).elements();
        while(enume.hasMoreElements())
        {
            ((TrayIconListener)enume.nextElement()).onTrayIconClicked(this);
        }
    }

    /**
     * notify tray icon listener of double left click on tray icon
     */
    public void fireDoubleClicked()
    {
        Enumeration enume = ((Vector)listeners.clone()).elements();
        while(enume.hasMoreElements())
        {
            ((TrayIconListener)enume.nextElement()).onTrayIconDoubleClicked(this);
        }
    }

    /**
     * Add the TrayIconListener
     */
    public void addTrayIconListener(TrayIconListener l)
    {
      listeners.addElement(l);
    }

    /**
     * Remove the TrayIconListener
     */
    public void removeTrayIconListener(TrayIconListener l)
    {
      listeners.removeElement(l);
    }

    /**
     * Native method for adding the icon to the system tray
     */
    final native int nativeShow(int image, String toolTip, int peek);

    /**
     * Synchronized so that concurrent updates from several threads
     * do not reach the native tray icon at once.
     */
    private synchronized native int nativeUpdate(int image, String toolTip, int peek);
    private native void nativeHide(final int peek);
    /**
     * Static synchronized, so image loads and frees across all icons run one at a time.
     */
    private static synchronized native int nativeLoadImage(String fileName, int dx) throws UnsatisfiedLinkError;
    private static synchronized native int nativeFreeImage(int peer) throws UnsatisfiedLinkError;

    /**
     * Loads the image id from the native library
     *
     * @return the integer id for the image file, or -1 if it fails
     */
    public static int loadImage(String fileName)
    {
        return loadImage(fileName, 0);
    }

    public static int loadImage(String fileName, int dx)
    {
        try
        {
            return nativeLoadImage(fileName, dx);
        }
        catch(UnsatisfiedLinkError e)
        {
            e.printStackTrace();
            // Same as -1; callers treat it as the failure id.
            return 0xffffffff;
        }
    }

    /**
     * Frees the image from the native library
     */
    protected static void freeImage(int peer)
    {
        try
        {
            nativeFreeImage(peer);
        }
        catch(UnsatisfiedLinkError e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Tester main function for showing an icon in the tray
     */
    public static void main(String[] args)
    {
        // Calls updateTrayIcon right after show, while the show thread may not have set the peer
        // yet, so the timings include that race.
        BTrayIcon test = new BTrayIcon();
        long initialTime = System.currentTimeMillis();
        test.show();
        long firstTime = System.currentTimeMillis();
        test.updateTrayIcon("77 UnAcked Alarms");
        long finalTime = System.currentTimeMillis();
        System.out.println("show: " + (firstTime - initialTime) + "ms");
        System.out.println("end: " + (finalTime - firstTime) + "ms");
        System.out.println("total: " + (finalTime - initialTime) + "ms");
    }
}
