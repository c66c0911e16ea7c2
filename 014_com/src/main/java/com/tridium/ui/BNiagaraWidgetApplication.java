package com.tridium.ui;

import com.tridium.gx.GxEnv;
import com.tridium.gx.GxEnvListener;
import com.tridium.sys.Nre;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.baja.log.Log;
import javax.baja.spy.Spy;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetApplication;
import javax.baja.ui.BWidgetShell;

/**
 * This is a Niagara specific extension to BWidgetApplication.
 * Among other things, this class provides for the running
 * of the Garbage Collector when there is no input activity.
 */
public abstract class BNiagaraWidgetApplication
  extends BWidgetApplication
  implements GxEnvListener
{
  /*-
  class BNiagaraWidgetApplication
  {
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ui.BNiagaraWidgetApplication(2998094736)1.0$ @*/


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * The static initializer below starts the animate thread and registers the spy node once, when
   * the class loads.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraWidgetApplication.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Implementations may override this method to use
   * anti-alias for graphics.
   * By default this value is false.
   */
  public boolean useAntiAlias()
  {
    return false;
  }

  /**
   * This method is called by a thread which periodically
   * wakes up and asks all of the Widget Shells to animate
   * themselves.  This is where any updates should be done.
   */
  void animate()
  {
    BWidgetShell[] shells = getShells();
    for(int i=0; i<shells.length; ++i)
    {
      try
      {
        // Each shell is isolated, so one failing shell does not stop the others from animating.
        shells[i].animate();
      }
      catch(Throwable e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * This method is called periodically by the animate thread
   * and is used for doing things like forcing the
   * Garbage Collector to run when there is no input
   * activity for more than 1 minute.
   */
  void inactivityCheck()
  {
    // Gc runs at most once per idle period. needGc is set again only by new input, so a long idle
    // spell triggers a single collection.
    long idleTicks = Clock.ticks() - lastInputTicks;
    // The value 60000 is ticks, which are milliseconds, so this is one minute without input.
    if (idleTicks > 60000L && needGc && runGc)
    {
      inputMonitorLog.message("System.gc()");
      System.gc();
      needGc = false;
    }

    // Listeners are notified on every check, even before the one minute mark, and get the raw idle
    // time.
    checkInputActivity(idleTicks);
  }
  
  public static void inputActivity()
  {
    lastInputTicks = Clock.ticks();
    needGc = true;
  }

  ////////////////////////////////////////////////////////////////
  // Inactivity Checking
  ////////////////////////////////////////////////////////////////
  
  public void checkInputActivity(long idleTicks)
  {
    // The listener set is created lazily, so a null set means nothing is registered.
    if (inactivityListeners == null || inactivityListeners.isEmpty()) return;
    
    // The set is not synchronized. Listeners are invoked from the animate thread while add and
    // remove may come from other threads.
    for(Iterator<InactivityListener> it=inactivityListeners.iterator(); it.hasNext(); )
    {
      it.next().onInactivity(idleTicks);
    }
  }
  
  /**
   * Add an input inactivity listener.
   */
  public boolean addInactivityListener(InactivityListener listener)
  {
    // The set is created lazily. A listener already present is not added twice and the call
    // returns false.
    if (inactivityListeners==null) inactivityListeners = new HashSet<InactivityListener>();
    return inactivityListeners.add(listener);
  }
  
  /**
   * Remove an input inactivity listener.
   */
  public boolean removeInactivityListener(InactivityListener listener)
  {
    if (inactivityListeners==null) return false;
    return inactivityListeners.remove(listener);
  }

  public static interface InactivityListener
  {
    public abstract void onInactivity(long ticks);
  }

  ////////////////////////////////////////////////////////////////
  // Repaint
  ////////////////////////////////////////////////////////////////

  /**
   * Repaint all the shells.
   */
  public void repaintAll()
  {
    BWidgetShell[] shells = getShells();
    for(int i=0; i<shells.length; ++i)
    {
      shells[i].repaint();
    }
  }

  ////////////////////////////////////////////////////////////////
  // AnimateThread
  ////////////////////////////////////////////////////////////////

  static class AnimateThread extends Thread
  {
    AnimateThread()
    {
      super(Nre.mainThreadGroup, "Ui:AnimateThread");
      // As a daemon, this thread never keeps the VM alive.
      setDaemon(true);
    }

    public void run()
    {
      // This assumes the installed application is a BNiagaraWidgetApplication, otherwise the cast
      // fails once here and the thread ends.
      BNiagaraWidgetApplication app = (BNiagaraWidgetApplication)BWidget.getApplication();
      int count = 0;
      while(true)
      {
        try
        {
          Thread.sleep(animateDelay);
          ++count;
          app.animate();
          // The inactivity check runs every 100 animate ticks, which is about every 10 seconds
          // with the default 100 ms delay.
          if (count%100 == 0) app.inactivityCheck();
        }
        catch(Throwable e)
        {
          // Errors are logged and the loop continues, so animation never stops.
          e.printStackTrace();
        }
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public BNiagaraWidgetApplication()
  {
    // Registers this application to receive GxEnv callbacks.
    GxEnv.get().setGxEnvListener(this);
  }
  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  static long lastInputTicks = Clock.ticks();
  /**
   * These are static, so all applications in the VM share one idle clock and gc flag.
   */
  static boolean needGc = true;

  // log
  public static Log inputMonitorLog = Log.getLog("inputMonitor");

  // threads
  public static long animateDelay = new Long(System.getProperty("bajaui.animateDelay", "100")).longValue();
  /**
   * Both values are read once at class load. A non-numeric bajaui.animateDelay makes the class
   * fail to initialize.
   */
  public static boolean runGc = new Boolean(System.getProperty("bajaui.runGc", "true")).booleanValue();

  static
  {
    // link ui into spy
    Spy.ROOT.add("userInterface", new UiSpy());
    
    // start the animate thread
    new AnimateThread().start();
  }
  
  private Set<InactivityListener> inactivityListeners;
}
