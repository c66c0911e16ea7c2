package javax.baja.ui.transfer;

import com.tridium.ui.UiEnv;

/**
 * Clipboard models the memory slot which can hold a TransferEnvelope.
 */
public final class Clipboard
{
  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  /**
   * Get the default clip board for the platform.
   */
  public static final Clipboard getDefault()
  {
    return defaultClipboard;
  }

  ////////////////////////////////////////////////////////////////
  // TransferEnvelope
  ////////////////////////////////////////////////////////////////

  /**
   * Get the transfer envelope currently held by the clip board.
   * If the contents are in an unsupported format then return null.
   */
  public final TransferEnvelope getContents()
  {
    // An unsupported format is reported as null here, so callers must check for null instead of
    // catching the exception.
    try
    {
      return manager.getContents();
    }
    catch (UnsupportedFormatException e)
    {
      return null;
    }
  }

  /**
   * Set the envelope currently held by the clip board.
   */
  public final void setContents(TransferEnvelope env)
  {
    manager.setContents(env);
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  private Clipboard(UiEnv.ClipboardManager manager)
  {
    this.manager = manager;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private static Clipboard defaultClipboard = new Clipboard(UiEnv.get().makeDefaultClipboardManager());
  private UiEnv.ClipboardManager manager;
}
