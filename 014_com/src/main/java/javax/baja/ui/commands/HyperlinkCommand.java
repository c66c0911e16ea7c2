package javax.baja.ui.commands;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.ui.BIHyperlinkShell;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.event.BInputEvent;

/**
 * Command that hyperlinks the owner's shell to an ord.
 */
public class HyperlinkCommand
  extends Command
{

  public HyperlinkCommand(BWidget owner, String name, BOrd ord)
  {
    super(owner, name);
    this.ord = ord;
  }

  /**
   * This icon is set after the shared constructor, so the three-argument form leaves the icon
   * unset.
   */
  public HyperlinkCommand(BWidget owner, BImage icon, String name, BOrd ord)
  {
    this(owner, name, ord);
    this.icon = icon;
  }

  private BOrd ord;


////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public CommandArtifact doInvoke(CommandEvent event)
  {
    // get the input event for the last input; null if we weren't invoked from an input event
    BInputEvent input = null;
    // A null event still hyperlinks, only without input event details.
    if (event != null)
      input = event.getInputEvent();
    
    // get the parent shell
    BWidgetShell shell = getShell();

    // if the owner's shell is a hyperlink shell then hyperlink it to our ord
    if (shell instanceof BIHyperlinkShell)
      ((BIHyperlinkShell)shell).hyperlink(new HyperlinkInfo(ord, input));
    
    // Hyperlinking is not undoable, so no artifact is returned.
    return null;
  }
}
