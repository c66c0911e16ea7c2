package com.tridium.platform.ui.util;

import javax.baja.sys.BModule;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 * AsyncCommand is a command whose work (doInvokeAsync) runs on a thread of its own, so that
 * the shell stays responsive; while it runs, the members of its group are inactive.
 */
public abstract class AsyncCommand
  extends Command
  implements AsyncGroup.AsyncGroupMember
{
  public AsyncCommand(BWidget owner, Lexicon lex, String keyBase)
  {
    super(owner, lex, keyBase);
  }

  public AsyncCommand(BWidget owner, BModule module, String keyBase)
  {
    super(owner, module, keyBase);
  }

  public AsyncCommand(BWidget owner, String label, javax.baja.gx.BImage icon, javax.baja.ui.BAccelerator accelerator, String description)
  {
    super(owner, label, icon, accelerator, description);
  }

  /** The work of the command, on its own thread. */
  public abstract void doInvokeAsync();

  public CommandArtifact doInvoke()
  {
    Thread t = new Thread(getClass().getName())
    {
      public void run()
      {
        // In a group, the group tells every member, this command included once added. Alone, the
        // command disables only itself.
        if (group != null) group.startActive(); else startActive();
        try
        {
          doInvokeAsync();
        }
        finally
        {
          // In finally, so the command and its group are re-enabled even when the work throws.
          if (group != null) group.stopActive(); else stopActive();
        }
      }
    };
    t.start();
    // Returns at once, before the work is done.
    return null;
  }

  /** The command is disabled while it or a member of its group works. */
  public synchronized void startActive()
  {
    // Starts nest: only the first start saves the enabled state and disables. E.g. two starts and
    // then two stops restore the state once.
    if (active++ == 0) { wasEnabled = isEnabled(); setEnabled(false); }
  }

  public synchronized void stopActive()
  {
    // A stop with no start pending is ignored, so the count never goes below zero.
    if (active > 0 && --active == 0) setEnabled(wasEnabled);
  }

  void setGroup(AsyncGroup group) { this.group = group; }

  private AsyncGroup group;
  private int active;
  private boolean wasEnabled;
}
