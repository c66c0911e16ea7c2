/*
 * Command that navigates its owner's shell to a fixed ORD as a hyperlink. The mode decides whether
 * the current view is replaced or a new tab opens. BPathBarButton sets it from the ctrl key before
 * each invoke.
 */
package com.tridium.workbench.pathbar;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BIHyperlinkShell;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;

public class PathBarHyperlinkCommand extends Command
{
  public PathBarHyperlinkCommand(BWidget owner, String label, BOrd ord)
  {
    super(owner, label);
    this.ord = ord;
  }

  public PathBarHyperlinkCommand(BWidget owner, BImage img, String label, BOrd ord)
  {
    this(owner, label, ord);
    icon = img;
  }

  /**
   * Defaults to replace and stays at the last value set, since nothing here resets it after an
   * invoke.
   */
  private BHyperlinkMode mode = BHyperlinkMode.replace;

  public void setMode(BHyperlinkMode mode)
  {
    this.mode = mode;
  }

  public CommandArtifact doInvoke()
  {
    // If the shell does not implement the hyperlink interface, invoking does nothing; it returns
    // null either way.
    BWidgetShell shell = getShell();
    if (shell instanceof BIHyperlinkShell)
      ((BIHyperlinkShell) shell).hyperlink(new HyperlinkInfo(ord, mode));
    return null;
  }

  private BOrd ord;
}
