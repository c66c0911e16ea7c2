package javax.baja.ui;

import java.util.ArrayList;
import java.util.Properties;

import javax.baja.gx.BImage;
import javax.baja.sys.BModule;
import javax.baja.util.Lexicon;

/**
 * A Command is a user action with a label, icon, accelerator and
 * description, shown by the buttons and menu items registered to
 * it.  Enabling or disabling the command enables or disables every
 * registered widget.  Invoking it runs doInvoke(); a returned
 * CommandArtifact goes to the owner's UndoManager.
 *
 * The lexicon, module and properties constructors read the texts
 * under the key base: "key.label", "key.icon", "key.accelerator"
 * and "key.description".
 */
public class Command
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public Command(BWidget owner, BModule module, String keyBase)
  {
    this(owner, Lexicon.make(module), keyBase);
  }

  public Command(BWidget owner, Lexicon lex, String keyBase)
  {
    this.owner = owner;
    this.keyBase = keyBase;
    // With no lexicon every text stays null; with one, a missing label falls back to keyBase.
    if (lex != null)
      load(lex.get(keyBase + ".label"), lex.get(keyBase + ".icon"),
           lex.get(keyBase + ".accelerator"), lex.get(keyBase + ".description"));
  }

  public Command(BWidget owner, Properties props, String keyBase)
  {
    this.owner = owner;
    this.keyBase = keyBase;
    if (props != null)
      load(props.getProperty(keyBase + ".label"), props.getProperty(keyBase + ".icon"),
           props.getProperty(keyBase + ".accelerator"), props.getProperty(keyBase + ".description"));
  }

  public Command(BWidget owner, String label, BImage icon, BAccelerator accelerator, String description)
  {
    this.owner = owner;
    this.label = label;
    this.icon = icon;
    this.accelerator = accelerator;
    this.description = description;
  }

  public Command(BWidget owner, String label)
  {
    this.owner = owner;
    this.label = label;
  }

  private void load(String label, String icon, String acc, String description)
  {
    // Only a missing label falls back to keyBase; an empty label is kept.
    this.label = (label != null) ? label : keyBase;
    // A missing or empty icon or accelerator leaves the field null.
    if (icon != null && icon.length() > 0) this.icon = BImage.make(icon);
    if (acc != null && acc.length() > 0) this.accelerator = BAccelerator.make(acc);
    this.description = description;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public BWidget getOwner() { return owner; }

  public BWidgetShell getShell()
  {
    return owner == null ? null : owner.getShell();
  }

  public String getKeyBase() { return keyBase; }

  public String getLabel() { return label; }

  public void setLabel(String label) { this.label = label; }

  public BImage getIcon() { return icon; }

  public void setIcon(BImage icon) { this.icon = icon; }

  public BAccelerator getAccelerator() { return accelerator; }

  public void setAccelerator(BAccelerator accelerator) { this.accelerator = accelerator; }

  public String getDescription() { return description; }

  public void setDescription(String description) { this.description = description; }

  public String toString() { return getLabel(); }

////////////////////////////////////////////////////////////////
// Enabled
////////////////////////////////////////////////////////////////

  public boolean isEnabled() { return enabled; }

  /**
   * Enable or disable the command and every widget registered to it.
   */
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
    // Loops over a copy of the registry, so widgets registered or unregistered meanwhile do not
    // change this pass.
    BWidget[] widgets = getRegistry();
    for(int i=0; i<widgets.length; ++i)
      if (widgets[i].getEnabled() != enabled)
        widgets[i].setEnabled(enabled);
  }

////////////////////////////////////////////////////////////////
// Registry
////////////////////////////////////////////////////////////////

  /**
   * Register a widget which shows this command: it takes on the
   * command's enabled state from now on.
   */
  public synchronized void register(BWidget widget)
  {
    // A widget is listed only once; contains compares with equals.
    if (!registry.contains(widget)) registry.add(widget);
    // A newly registered widget takes on the command's current enabled state at once.
    if (widget.getEnabled() != enabled) widget.setEnabled(enabled);
  }

  public synchronized void unregister(BWidget widget)
  {
    registry.remove(widget);
  }

  public synchronized BWidget[] getRegistry()
  {
    // A copy; an empty array when nothing is registered.
    return (BWidget[])registry.toArray(new BWidget[registry.size()]);
  }

////////////////////////////////////////////////////////////////
// Invoke
////////////////////////////////////////////////////////////////

  public final CommandArtifact invoke()
  {
    return invoke(null);
  }

  /**
   * Run the command if it is enabled.  An artifact it returns is
   * added to the owner's UndoManager.  A failure is shown in an
   * error dialog and null is returned.
   */
  public final CommandArtifact invoke(CommandEvent event)
  {
    // A disabled or busy command returns null without running doInvoke, the same as a command that
    // returns no artifact.
    if (!enabled || isBusyForInvoke()) return null;
    try
    {
      CommandArtifact artifact = doInvoke(event);
      // The artifact goes to undo only when there is an owner with an UndoManager. It is returned
      // either way.
      if (artifact != null && owner != null)
      {
        UndoManager um = owner.getUndoManager();
        if (um != null) um.addArtifact(artifact);
      }
      return artifact;
    }
    catch(Throwable e)
    {
      // Any Throwable, Errors included, is printed and shown titled with the label; a null label
      // shows as "null".
      e.printStackTrace();
      BDialog.error(owner, BDialog.TITLE_ERROR, String.valueOf(getLabel()), e);
      return null;
    }
  }

  /**
   * Invoked with the input event which triggered the command, or
   * null.  Calls doInvoke() by default.
   */
  public CommandArtifact doInvoke(CommandEvent event)
    throws Exception
  {
    // Subclasses override this to use the event, or doInvoke() when they do not need it.
    return doInvoke();
  }

  /**
   * Do the work of the command; return an artifact to make it
   * undoable, or null.
   */
  public CommandArtifact doInvoke()
    throws Exception
  {
    return null;
  }

  /**
   * Return true to skip an invoke while the command is busy.
   */
  protected boolean isBusyForInvoke()
  {
    return false;
  }

  /**
   * Called when a popup menu showing this command closes without
   * invoking it.
   */
  public void popupCanceled()
  {
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected BWidget owner;
  protected String keyBase;
  protected String label;
  protected BImage icon;
  protected BAccelerator accelerator;
  protected String description;
  private boolean enabled = true;
  /**
   * Guarded by the synchronized register, unregister and getRegistry.
   */
  private ArrayList registry = new ArrayList();
}
