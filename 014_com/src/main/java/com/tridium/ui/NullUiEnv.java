/*
 * Supplies a UiEnv with no screen behind it. It reports itself as a micro edition and hands out a
 * cursor with no behavior and a clipboard manager whose methods throw. Every other operation shown
 * throws UnsupportedOperationException, including popups, peers, bubble help, file choosers and
 * invokeLater.
 */
package com.tridium.ui;

import javax.baja.gx.IRectGeom;
import javax.baja.gx.Insets;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.BWindow;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.transfer.TransferEnvelope;

/**
 * NullUiEnv is a UiEnv in which most operations
 * throw UnsupportedOperationException.
 *
 */
public class NullUiEnv
  extends UiEnv
{

  public boolean isMicroEdition()
  {
    // Always true, regardless of the platform the code runs on.
    return true;
  }

  public IRectGeom getScreenBounds(BWidget widget)
  { throw err(); }

  public IRectGeom getScreenBounds(double x, double y)
  { throw err(); }

  public Insets getWindowInsets(BWindow frame)
  { throw err(); }

  public void setKiosk(BWidgetShell shell)
  { throw err(); }

  public ShellManager makeShellManager(BWidgetShell shell)
  { throw err(); }

  public ShellManager makeShellManager(BWidgetShell shell, ShellPeer peer)
  { throw err(); }

  public FramePeer makeFramePeer(String title)
  { throw err(); }

  public DialogPeer makeDialogPeer(BWidget widget, String title, boolean modal)
  { throw err(); }

  public WindowPeer makeWindowPeer(BWidget frame)
  { throw err(); }

  public DialogPeer makeRoundedDialogPeer(BWidget widget, String title, boolean modal, float arcWidth, float arcHeight)
  { throw err(); }

  public FramePeer makeRoundedFramePeer(String title, float arcWidth, float arcHeight)
  { throw err(); }

  public WindowPeer makeRoundedWindowPeer(BWidget frame, float arcWidth, float arcHeight)
  { throw err(); }

  public MouseCursor makeCursor(int id)
  {
    // Cursor requests succeed for any id, so code that only sets cursors keeps working; the id is
    // ignored.
    return new MouseCursor() {};   // dummy cursor
  }

  public void invokeLater(Runnable runnable)
  { throw err(); }

  public boolean isPopupOpen(BWidget mainWidget)
  { throw err(); }

  public void openPopup(BWidget mainWidget, BWidget popupWidget, double x, double y)
  { throw err(); } 

  public void openPopup(BWidget mainWidget, BWidget popupWidget, double x, double y, double width, double height)
  { throw err(); } 

  public void closePopup(BWidget mainWidget)
  { throw err(); }

  public void setPopupOpacity(BWidget mainWidget, float opacity)
   { throw err(); }

  public void openBubbleHelp(BWidget widget, double x, double y, String text)
  { throw err(); }

  public void updateBubbleHelp(BWidget widget, double x, double y, String text)
  { throw err(); }

  public void closeBubbleHelp()
  { throw err(); }

  public BFileChooser makeOpenFileChooser(BWidget parent)
  { throw err(); }

  public BFileChooser makeSaveFileChooser(BWidget parent)
  { throw err(); }

  public BDirectoryChooser makeDirectoryChooser(BWidget parent)
  { throw err(); }

  public ClipboardManager makeDefaultClipboardManager()
  {
    // Creating the manager succeeds, but both of its methods throw, so the failure shows only when
    // the clipboard is read or written.
    return new ClipboardManager()
    {
      public final TransferEnvelope getContents()
      { throw err(); }

      public final void setContents(TransferEnvelope te)
      { throw err(); }
    };
  }

  /**
   * Returns the exception rather than throwing it so each method can write "throw err()", which
   * the compiler accepts as ending a method that must return a value.
   */
  public static UnsupportedOperationException err()
  {
    return new UnsupportedOperationException();
  }

}
