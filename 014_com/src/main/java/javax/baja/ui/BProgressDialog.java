package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.commands.ReflectCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.util.UiLexicon;

/**
 * BProgressDialog displays a progress dialog.
 * It is designed to by invoked asynchronously with open().
 */
public class BProgressDialog extends BDialog
{

/////////////////////////////////////////////////////////////////
// Open
/////////////////////////////////////////////////////////////////

  /**
   * Open the dialog and invoke a worker to do the work.
   */
  public static void open(BWidget owner, String title, Worker worker, BImage icon, int min, int max)
  {
    // The dialog must exist and be linked to the worker before the thread starts, since the
    // worker's updates and completion reach it through worker.dialog.
    BProgressDialog dialog = new BProgressDialog(owner, title, worker, icon, min, max);
    dialog.setBoundsCenteredOnOwner();
    worker.dialog = dialog;
    // The worker is started before open() because the dialog is modal and open() may block until
    // it closes.
    worker.start();
    dialog.open();
  }

  public static void open(BWidget owner, String title, Worker worker, BImage icon)
  {
    open(owner, title, worker, icon, 0, 100);
  }

  public static void open(BWidget owner, String title, Worker worker)
  {
    open(owner, title, worker, BImage.NULL, 0, 100);
  }

/////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////

  private BProgressDialog(BWidget owner, String title, Worker worker, BImage image, double min, double max)
  {
    // The final argument requests a modal dialog.
    super(owner, title, true);
    this.worker = worker;
    this.icon = new BLabel(image);
    this.message.setHalign(BHalign.left);
    this.progress.setMin(min);
    this.progress.setMax(max);

    add("icon", this.icon);
    add("message", this.message);
    add("progress", this.progress);
    add("button", this.button);
  }

  public BLabel getMessageLabel() { return message; }
  public BProgressBar getProgressBar() { return progress; }

/////////////////////////////////////////////////////////////////
// Dialog
/////////////////////////////////////////////////////////////////

  public BProgressDialog() {}

  public Type getType() { return TYPE; }

/////////////////////////////////////////////////////////////////
// Callbacks
/////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    this.icon.computePreferredSize();
    this.message.computePreferredSize();
    this.progress.computePreferredSize();
    this.button.computePreferredSize();

    double iw = this.icon.getPreferredWidth();
    double ih = this.icon.getPreferredHeight();
    double mw = this.message.getPreferredWidth();
    double mh = this.message.getPreferredHeight();
    double pw = this.progress.getPreferredWidth();
    double ph = this.progress.getPreferredHeight();
    double bw = this.button.getPreferredWidth();
    double bh = this.button.getPreferredHeight();

    // to fit the 32x32 images always show at least this much baby!
    if (ih < 32+13) ih = 32+13;
    // Message heights below 45 are replaced with 18, not raised to 45, so a short message reserves
    // a single line of 18 pixels.
    if (mh < 45) mh = 18;

    // border + max(icon, message + spacing + progress) + spacing + button + border
    double h = 5 + Math.max(ih, mh + 5 + ph) + 5 + bh + 5;

    // border + icon + spacing + progress + border
    double w = 5 + iw + 5 + pw + 5;

    setPreferredSize(w, h);
  }

  public void doLayout(BWidget[] children)
  {
    double w = getWidth();
    double h = getHeight();

    // Preferred sizes are recomputed on each layout so a message changed by the worker is measured
    // before positioning.
    computePreferredSize();

    double iw = this.icon.getPreferredWidth();
    double ih = this.icon.getPreferredHeight();
    double mw = this.message.getPreferredWidth();
    double mh = this.message.getPreferredHeight();
    double pw = this.progress.getPreferredWidth();
    double ph = this.progress.getPreferredHeight();
    double bw = this.button.getPreferredWidth();
    double bh = this.button.getPreferredHeight();

    // to fit the 32x32 images always show at least this much baby!
    if (ih < 32+13) ih = 32+13;
    if (mh < 45) mh = 18;

    double qx = 5 + iw + 5;
    // Vertically centres the message and bar stack against the icon height; a stack taller than
    // the icon gives a qy below 5.
    double qy = 5 + (ih-(mh+5+ph))/2;

    this.message.setBounds(qx,qy, w-qx-5, mh); qy+=mh+5;
    this.progress.setBounds(qx,qy, w-qx-5, ph);
    this.icon.setBounds(5,5, iw, ih);
    this.button.setBounds((w-bw)/2, h-bh-5, bw, bh);
  }

/////////////////////////////////////////////////////////////////
// Callbacks
/////////////////////////////////////////////////////////////////

  public void windowClosing(BWindowEvent event)
  {
    cancel();
  }

  public void cancel()
  {
    // Skips doCancel once the worker has finished, though close still runs.
    if (!this.worker.done) this.worker.cancel();
    close();
  }

  public void paint(Graphics g)
  {
    // A finished worker only triggers repaint, so the dialog closes itself on the next paint after
    // done is set.
    if (this.worker.done) close();
    super.paint(g);
  }

/////////////////////////////////////////////////////////////////
// Worker
/////////////////////////////////////////////////////////////////

  /**
   * Worker defined the abstract workload to be run in a separate
   * thread by the ProgressDialog.
   */
  public static abstract class Worker extends Thread
  {
    public Worker()
    {
      super("ProgressDialog.Worker");
    }

    public BProgressDialog getDialog()
    {
      return dialog;
    }

    /**
     * Run the worker.
     */
    public final void run()
    {
      try
      {
        doRun();
      }
      catch(Throwable e)
      {
        // Any failure, including errors, is reported to the user and still falls through to mark
        // the worker done so the dialog closes.
        e.printStackTrace();
        BDialog.error(dialog, "Worker failed", e);
      }
      // done is set after doRun returns or fails, then repaint makes the dialog notice and close.
      done = true;
      dialog.repaint();
    }

    /**
     * Request the worker be cancelled.  This method is called from the
     * user interface thread so make sure the work can halt promptly.
     */
    public final void cancel()
    {
      try
      {
        doCancel();
      }
      catch(Throwable e)
      {
        e.printStackTrace();
      }
      // done is set even if doCancel throws, so a cancel always ends with the dialog closing.
      done = true;
      dialog.repaint();
    }

    public abstract void doRun() throws Exception;

    public abstract void doCancel() throws Exception;

    /**
     * Update the progress message and then update the progress.
     */
    public void updateProgress(int percentComplete, String msg)
    {
      updateProgress(msg);
      // The message is set first so both changes show in the repaint triggered by the progress
      // update.
      updateProgress(percentComplete);
    }

    /**
     * Update the progress status message.
     */
    public void updateProgress(String msg)
    {
      dialog.message.setText(msg);
      dialog.message.relayout();
    }

    /**
     * Update the amount of progress through the work complete.
     */
    public void updateProgress(int percentComplete)
    {
      // The value is clamped to the bar's range, which open() sets from min and max, 0 to 100 by
      // default.
      dialog.progress.setValue(percentComplete);
      dialog.repaint();
    }

    BProgressDialog dialog;
    boolean done = false;
  }

/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  final UiLexicon lex = UiLexicon.bajaui();
  Worker worker;
  BLabel icon;
  BLabel message = new BLabel("");
  BProgressBar progress = new BProgressBar();
  /**
   * The cancel button invokes cancel() by reflection on this dialog, the same path used when the
   * window is closed.
   */
  BButton button = new BButton(new ReflectCommand(this,lex.getText("dialog.cancel"),"cancel"));

/////////////////////////////////////////////////////////////////
// Class
/////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BProgressDialog.class);
}
