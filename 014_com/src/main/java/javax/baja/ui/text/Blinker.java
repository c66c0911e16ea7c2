package javax.baja.ui.text;

/**
 * Blinker turns the caret of the focused text editor on and off on
 * a daemon thread. Only one editor blinks at a time.
 */
public class Blinker
  implements Runnable
{
  /**
   * Start blinking the caret of the editor, stopping any other.
   */
  public static synchronized void startBlinking(BTextEditor editor)
  {
    // The previous editor is left with its caret shown, not frozen in the off phase.
    if (widget != null && widget != editor) widget.blinkCaret(false);
    widget = editor;
    // Makes the next wake of the thread keep the caret on and restart the on/off phase.
    paused = true;
    // The thread is created once and is never ended by stopBlinking, which only clears the widget.
    // It is a daemon so that it never keeps the VM alive.
    if (thread == null)
    {
      thread = new Thread(new Blinker(), "TextEditor:Blinker");
      thread.setDaemon(true);
      thread.start();
    }
    // Wakes the thread so that its period restarts from now.
    Blinker.class.notifyAll();
    editor.blinkCaret(true);
  }

  /**
   * Stop blinking.
   */
  public static synchronized void stopBlinking()
  {
    widget = null;
    Blinker.class.notifyAll();
  }

  /**
   * Keep the caret on through the next blink period, as after a move.
   */
  public static synchronized void pauseBlinking()
  {
    paused = true;
    if (widget != null) widget.blinkCaret(true);
  }

  /**
   * Get the editor whose caret blinks, or null.
   */
  public static synchronized BTextEditor getBlinkingWidget()
  {
    return widget;
  }

  public void run()
  {
    boolean on = true;
    while (true)
    {
      BTextEditor w;
      synchronized (Blinker.class)
      {
        // Waits up to PERIOD milliseconds or until notified, releasing the lock while it waits.
        try { Blinker.class.wait(PERIOD); }
        catch (InterruptedException e) { return; }
        w = widget;
        if (w == null) continue;
        // After a pause the caret stays on for a full period before toggling.
        if (paused) { paused = false; on = true; continue; }
        on = !on;
      }
      // Called outside the lock, so painting never holds up the start, stop or pause calls.
      w.blinkCaret(on);
    }
  }

  /**
   * Milliseconds between toggles, so the caret is on for 500 and off for 500.
   */
  static final long PERIOD = 500;
  static BTextEditor widget;
  static boolean paused;
  static Thread thread;
}
