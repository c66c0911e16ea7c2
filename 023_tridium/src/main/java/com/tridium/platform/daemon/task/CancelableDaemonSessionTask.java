package com.tridium.platform.daemon.task;

import javax.baja.platform.ICancelHint;
import javax.baja.util.Lexicon;

/**
 * CancelableDaemonSessionTask is a task that the user may cancel; it is canceled once cancel()
 * is called or the cancel hint it was given is.
 */
public class CancelableDaemonSessionTask
  extends DaemonSessionTask
  implements ICancelHint
{
  public CancelableDaemonSessionTask(Lexicon lex, String titleKey, String messageKey, int total, ICancelHint hint)
  {
    super(lex, titleKey, messageKey, total);
    this.hint = hint;
  }

  public CancelableDaemonSessionTask(Lexicon lex, String titleKey, String messageKey, int total)
  {
    this(lex, titleKey, messageKey, total, null);
  }

  public CancelableDaemonSessionTask(Lexicon lex, String titleKey, String messageKey)
  {
    // A total of -1 means there is no measure of progress.
    this(lex, titleKey, messageKey, -1, null);
  }

  public boolean isCancelEnabled() { return cancelEnabled; }
  public void setCancelEnabled(boolean enabled) { this.cancelEnabled = enabled; }

  public void cancel() { canceled = true; }

  /**
   * A task given no hint is canceled only by cancel(). With a hint, either one is enough, and
   * cancel() never touches the hint.
   */
  public boolean isCanceled() { return canceled || (hint != null && hint.isCanceled()); }

  /** Throws CanceledException once the task is canceled. */
  public void checkCanceled()
  {
    if (isCanceled()) throw new ICancelHint.CanceledException();
  }

  /** The text of the cancel button: the default given. */
  public String getCancelLabel(String def) { return def; }

  private final ICancelHint hint;
  /**
   * Volatile, so a cancel() made on one thread is seen by the work checking on another.
   */
  private volatile boolean canceled;
  private boolean cancelEnabled = true;
}
