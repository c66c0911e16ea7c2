package com.tridium.platform.daemon.task;

import javax.baja.util.Lexicon;

/**
 * DaemonSessionTask is one piece of work done on a platform (fetching a module list, sending a
 * file): its title and message for the user, and its progress out of a total (a total of -1
 * or less: no measure). An immediate task is shown at once rather than after a delay.
 */
public class DaemonSessionTask
{
  public DaemonSessionTask(String title, String message, int total)
  {
    this.title = title;
    this.message = message;
    this.total = total;
  }

  public DaemonSessionTask(String title, String message)
  {
    // A total of -1 means there is no measure of progress.
    this(title, message, -1);
  }

  /** The title and message are the texts of the lexicon's keys. */
  public DaemonSessionTask(Lexicon lex, String titleKey, String messageKey, int total)
  {
    this(text(lex, titleKey), text(lex, messageKey), total);
  }

  public DaemonSessionTask(Lexicon lex, String titleKey, String messageKey)
  {
    this(lex, titleKey, messageKey, -1);
  }

  /** The message is the lexicon's text of its key formatted with the arguments. */
  public DaemonSessionTask(Lexicon lex, String titleKey, String messageKey, Object[] messageArgs)
  {
    // Falls back to the key itself when there is no lexicon or it lacks the key, and the arguments
    // are then dropped. The title goes through text().
    this(text(lex, titleKey), lex == null || lex.get(messageKey) == null ? messageKey : lex.getText(messageKey, messageArgs), -1);
  }

  static String text(Lexicon lex, String key)
  {
    // A null or empty key gives an empty text, never the key.
    if (key == null || key.length() == 0) return "";
    String s = lex == null ? null : lex.get(key);
    // A key the lexicon lacks is shown as itself, e.g. "task.copy" stays "task.copy".
    return s == null ? key : s;
  }

  public String getTitle() { return title; }
  public String getMessage() { return message; }
  public void setMessage(String message) { this.message = message; }
  public int getProgress() { return progress; }
  /**
   * Progress is not bounded by the total; any number is accepted.
   */
  public void setProgress(int progress) { this.progress = progress; }
  public int getTotal() { return total; }
  public void setTotal(int total) { this.total = total; }
  public boolean isImmediate() { return immediate; }
  public void setImmediate(boolean immediate) { this.immediate = immediate; }

  public String toString() { return title + ": " + message; }

  private final String title;
  private String message;
  private int progress;
  private int total;
  private boolean immediate;
}
