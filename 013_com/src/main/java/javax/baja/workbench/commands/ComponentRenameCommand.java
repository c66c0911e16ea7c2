package javax.baja.workbench.commands;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/**
 * ComponentRenameCommand renames component properties (each in its
 * parent); with no new names it prompts for them.  Undo gives the old
 * names back.
 */
public class ComponentRenameCommand
  extends Command
{
  public ComponentRenameCommand(BWidget owner, BComponent[] parents, Property[] slots, String[] newNames)
  {
    super(owner, "Rename");
    // The arrays run in parallel: entry i of parents, slots and newNames all refer to the same
    // property.
    if (parents.length != slots.length) throw new IllegalArgumentException();
    if (newNames != null && newNames.length != slots.length) throw new IllegalArgumentException();
    this.parents = parents;
    this.slots = slots;
    this.newNames = newNames;
  }

  /**
   * Rename the component in its parent; the new name is asked for.
   */
  public ComponentRenameCommand(BWidget owner, BComponent component)
  {
    this(owner, new BComponent[] { (BComponent)component.getParent() },
      new Property[] { component.getPropertyInParent() }, null);
  }

  public CommandArtifact doInvoke() throws Exception
  {
    int n = slots.length;
    final String[] oldNames = new String[n];
    // The old names are read before any rename, so undo can give them back.
    for(int i=0; i<n; ++i) oldNames[i] = slots[i].getName();
    String[] names = newNames;
    if (names == null)
    {
      names = new String[n];
      for(int i=0; i<n; ++i)
      {
        String s = BDialog.prompt(getOwner(), getLabel(), SlotPath.unescape(oldNames[i]), 30);
        // Cancelling any one prompt abandons the whole command: nothing is renamed, and names
        // already typed are dropped.
        if (s == null) return null;
        // The prompt shows and takes the unescaped name, which is trimmed and then escaped back
        // into a slot name.
        names[i] = SlotPath.escape(s.trim());
      }
    }
    // Every name is checked before the first rename, so one invalid name leaves all properties
    // unchanged.
    for(int i=0; i<n; ++i) SlotPath.verifyValidName(names[i]);
    rename(names);
    final String[] done = names;
    return new CommandArtifact()
    {
      public void undo() throws Exception { rename(oldNames); }
      public void redo() throws Exception { rename(done); }
    };
  }

  void rename(String[] names)
  {
    for(int i=0; i<slots.length; ++i)
    {
      // The property is looked up again in the parent by the held slot's name; if it is not found
      // there, the held slot itself is passed.
      Property p = parents[i].getProperty(slots[i].getName());
      if (p == null) p = slots[i];
      parents[i].rename(p, names[i]);
      // The slot is replaced by the property under its new name, so the next undo or redo finds
      // it.
      slots[i] = parents[i].getProperty(names[i]);
    }
  }

  final BComponent[] parents;
  final Property[] slots;
  final String[] newNames;
}
