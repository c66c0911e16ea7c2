/*
 * Base for the text editor commands. It keeps the editor they act on, takes the display text from
 * the UI lexicon under commands.<name>, and reads the accelerator from the editor's key bindings.
 * A static flag, shared by all such commands, lets only one modal dialog be open at a time.
 */
package javax.baja.ui.text.commands;

import javax.baja.sys.Property;
import javax.baja.ui.BAccelerator;
import javax.baja.ui.Command;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.util.UiLexicon;

/**
 * TextEditorCommand is the base class for all BEditCommands that
 * interact directly with a BEditorModel and assume a caret cursor
 * is focused in the view.
 *
 */
public abstract class TextEditorCommand
  extends Command
{

  public TextEditorCommand(BTextEditor editor, String name)
  {
    super(editor, UiLexicon.bajaui().module, "commands." +name);
    this.editor = editor;
  }

  public TextEditorCommand(BTextEditor editor, Property key)
  {
    this(editor, key.getName());
    this.accelerator = (BAccelerator)editor.getOptions().getKeyBindings().get(key);
  }

  public BAccelerator getAccelerator()
  {
    return accelerator;
  }

  protected boolean isBusyForInvoke() { return false; }

  /**
   * Checks the flag without the lock, then again under it. Only the caller that sets it gets true,
   * and that caller must later call unlockModal.
   */
  protected boolean tryLockModal()
  {
    if (!dialogOpen)
    {
      synchronized (dialogLock)
      {
        if (dialogOpen) return false;
        dialogOpen = true;
        return true;
      }
    }
    return false;
  }

  protected void unlockModal()
  {
    if (dialogOpen)
    {
      synchronized (dialogLock)
      {
        if (dialogOpen) dialogOpen = false;
      }
    }
  }

  BTextEditor editor;
  BAccelerator accelerator;

  protected static boolean dialogOpen = false;
  protected static Object dialogLock = new Object();


}
