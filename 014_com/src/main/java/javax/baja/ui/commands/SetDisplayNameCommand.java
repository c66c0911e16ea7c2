package javax.baja.ui.commands;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;

/**
 * Asks for a new display name of a component and sets it in its
 * parent (an empty name removes it).  Undoable.
 */
public class SetDisplayNameCommand
  extends Command
{
  public SetDisplayNameCommand(BWidget owner, BComponent component)
  {
    super(owner, UiLexicon.bajaui().module, "commands.setDisplayName");
    this.component = component;
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    BComponent parent = (BComponent)component.getParent();
    Property prop = component.getPropertyInParent();
    // Without a parent and a slot in it there is no display name to set; null leaves nothing to
    // undo.
    if (parent == null || prop == null) return null;

    BFormat old = parent.getDisplayNameFormat(prop);
    // With no format set in the parent, the prompt starts from the name shown now.
    String current = (old == null) ? component.getDisplayName(null) : old.getFormat();
    String name = BDialog.prompt(getOwner(), getLabel(), current, 30);
    // A null answer changes nothing and records nothing.
    if (name == null) return null;

    BFormat now = BFormat.make(name);
    parent.setDisplayName(prop, now, null);
    // Both formats are kept, so undo and redo can run without asking again.
    return new Artifact(parent, prop, old, now);
  }

  static class Artifact
    implements CommandArtifact
  {
    Artifact(BComponent parent, Property prop, BFormat old, BFormat now)
    {
      this.parent = parent;
      this.prop = prop;
      this.old = old;
      this.now = now;
    }

    public void undo() { parent.setDisplayName(prop, old, null); }

    public void redo() { parent.setDisplayName(prop, now, null); }

    final BComponent parent;
    final Property prop;
    final BFormat old, now;
  }

  private final BComponent component;
}
