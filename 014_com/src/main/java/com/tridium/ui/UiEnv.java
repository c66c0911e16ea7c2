/*
 * Hides the platform UI toolkit behind one lazily created instance. get loads a standard or micro
 * AWT implementation by reflection according to system properties and falls back to NullUiEnv.
 * Subclasses supply peers for frames, dialogs, windows and shells, plus popups, bubble help, file
 * choosers, cursors and a clipboard manager. The base class keeps input-device flags read from
 * system properties. It also offers an on-screen keyboard dialog that edits a copy of a text
 * editor and writes back only on confirmation.
 */
package com.tridium.ui;

import javax.baja.gx.BInsets;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Insets;
import javax.baja.log.Log;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetApplication;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.BWindow;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.PasswordRenderer;
import javax.baja.ui.text.TextController;
import javax.baja.ui.transfer.TransferEnvelope;

/**
 * UiEnv is a platform specific environment class
 * which abstracts the underlying UI toolkit.
 */
public abstract class UiEnv
{  

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  /**
   * Get the one true UiEnv.
   */
  public static UiEnv get()
  {
    // Created on the first call and reused afterwards. With forceNull set and forceMicro unset,
    // neither reflective attempt runs and NullUiEnv is used. With forceMicro set, the micro class
    // is tried even if forceNull is also set. If the chosen class cannot load, env stays null and
    // NullUiEnv is used as well.
    if (env == null)
    {
      boolean forceMicro = Boolean.getBoolean("niagara.ui.env.forceMicro");
      if (!forceMicro)
        forceMicro = Boolean.getBoolean("niagara.ui.env.forceMicroStation") &&
          Sys.getStation() != null;

      boolean forceNull  = Boolean.getBoolean("niagara.ui.env.forceNull");

      // standard edition, unless micro or null is forced
      try
        {
          // A load failure is logged at trace level and swallowed, leaving env null for the later
          // fallback.
          if (!forceMicro && !forceNull) 
            env = (UiEnv)Sys.newInstance("bajaui", "com.tridium.ui.awt.se.AwtSeUiEnv");
        }
        catch(Throwable e)
        { 
          LOG.trace("Unable to instantiate AwtSeUiEnv", e); 
        }
        
        // force micro
        try
        {
          // When forceMicro is set, env is still null here because the standard attempt was
          // skipped.
          if (forceMicro)
            env = (UiEnv)Sys.newInstance("bajaui", "com.tridium.ui.awt.me.AwtMeUiEnv");
        }
      catch(Throwable e)
        { 
          LOG.trace("Unable to instantiate AwtMeUiEnv", e); 
        }
    
      // default to using just null
      if (env == null)
        env = new NullUiEnv();
        
      LOG.trace("UiEnv: " + env.getClass());
    }
    return env;
  }
  
  public static Object appLock = new Object();
  public static BWidgetApplication app = null;
  
  ////////////////////////////////////////////////////////////////
  // Capabilities
  ////////////////////////////////////////////////////////////////
  
  /**
   * Return if we are in a micro edition of Java.
   */
  public abstract boolean isMicroEdition();                               
                                 
  /**
   * Does the device Baja is running on have a keyboard?
   */
   public boolean hasKeyboard()
   {
   	return hasKeyboard;
   }

  /**
   * Does the device Baja is running on have a mouse?
   */  
  public boolean hasMouse()
  {
  	return hasMouse;
  }

  /**
   * Does the device Baja is running on have a touchscreen?
   */
  public boolean hasTouchscreen()
  {
  	return hasTouchscreen;
  }
  
  /**
   * Set the default keyboard availability setting.
   */
  public void setHasKeyboard(boolean hasKeyboard)
  {
  	this.hasKeyboard = hasKeyboard;
  }
  
  /**
   * Set the default mouse availability setting.
   */  
  public void setHasMouse(boolean hasMouse)
  {
  	this.hasMouse = hasMouse;
  }
  
  /**
   * Set the default touchscreen availability setting.
   */  
  public void setHasTouchscreen(boolean hasTouchscreen)
  {
  	this.hasTouchscreen = hasTouchscreen;
  }

  /**
   * Open a modal dialog with a copy of the editor and an on-screen
   * keyboard. On OK the entered text is copied back to the editor.
   */
  public void input(BTextEditor editor)
  {
    // Passes a null layout, leaving the key arrangement to BKeyboard.
    input(editor, null);
  }

  /**
   * Open a modal dialog with a copy of the editor and an on-screen
   * keyboard using the given layout. On OK the entered text is
   * copied back to the editor.
   */
  public void input(final BTextEditor editor, KeyboardLayout layout)  
  {  
    BWidget innerWidget;
    final BTextEditor textEditor;
    
    // A text field is copied with its text and visible column count, and masked input stays masked
    // when the original uses a PasswordRenderer. Any other editor is copied into a BTextEditorPane
    // sized 4 by 80.
    if (editor instanceof BTextField)
    {
      BTextField textField = (BTextField)editor;

      textEditor = new BTextField(textField.getText(), textField.getVisibleColumns());

      if (editor.getRenderer() instanceof PasswordRenderer)
        textEditor.setRenderer(new PasswordRenderer());

      innerWidget = textEditor;
    }
    else
    {
      textEditor = new BTextEditor(editor.getText(), true);
      innerWidget = new BTextEditorPane(textEditor, 4, 80);
    }  

    // make sure the mouse release doesn't trigger a caret move
    // since it might be off in the distance 
    textEditor.setController(new TextController()
    {
      public final void mouseReleased(BMouseEvent event) {}
    });    
    
    // The keyboard types into the copy, never into the original editor.
    BWidget keyboard = new BKeyboard(textEditor, layout);

    // A single-column grid puts the editor above the keyboard, with a bottom inset of 5 separating
    // them.
    BGridPane form = new BGridPane();
    form.setColumnCount(1);
    form.add("editor", innerWidget);

    BEdgePane content = new BEdgePane();
    content.setTop(new BBorderPane(form, BInsets.make(0.0, 0.0, 5, 0.0)));
    content.setCenter(keyboard);

    // Only a return of 1 copies the text back; any other result discards the copy and leaves the
    // editor as it was.
    if (BDialog.open(editor, "Text Input", new BBorderPane(content, BInsets.make(10.0)), 3) != 1)
      return;

    editor.setText(textEditor.getText());
  }  

  ////////////////////////////////////////////////////////////////
  // Abstract Methods
  ////////////////////////////////////////////////////////////////

  public abstract void setKiosk(BWidgetShell shell);

  public abstract IRectGeom getScreenBounds(BWidget w);
                
  public abstract IRectGeom getScreenBounds(double x, double y);

  public abstract Insets getWindowInsets(BWindow w);
  
  public abstract ShellManager makeShellManager(BWidgetShell shell);

  public abstract ShellManager makeShellManager(BWidgetShell shell, ShellPeer peer);

  public abstract FramePeer makeFramePeer(String title);
                                             
  public abstract DialogPeer makeDialogPeer(BWidget owner, String title, boolean modal);
                                                     
  public abstract WindowPeer makeWindowPeer(BWidget owner);

  public abstract WindowPeer makeRoundedWindowPeer(BWidget owner, float arcWidth, float arcHeight);

  public abstract FramePeer makeRoundedFramePeer(String title, float arcWidth, float arcHeight);

  public abstract DialogPeer makeRoundedDialogPeer(BWidget owner, String title, boolean modal, float arcWidth, float arcHeight);

  /**
   * cursorType is one of the CURSOR_ constants declared below.
   */
  public abstract MouseCursor makeCursor(int cursorType);

  public abstract void invokeLater(Runnable r);

  public abstract boolean isPopupOpen(BWidget content);

  public abstract void openPopup(BWidget content,
                                 BWidget owner,
                                 double x, double y);

  public abstract void openPopup(BWidget content,
                                 BWidget owner,
                                 double x, double y,
                                 double height,
                                 double width);

  public abstract void closePopup(BWidget content);

  public abstract void setPopupOpacity(BWidget content, float opacity);

  public abstract void openBubbleHelp(
    BWidget  owner,
    double x,
    double y,
    String content);

  public abstract void updateBubbleHelp(
    BWidget  owner,
    double x,
    double y,
    String content);

  public abstract void closeBubbleHelp();

////////////////////////////////////////////////////////////////
// Dialogs
////////////////////////////////////////////////////////////////

  public abstract BFileChooser makeOpenFileChooser(BWidget owner);

  public abstract BFileChooser makeSaveFileChooser(BWidget owner);

  public abstract BDirectoryChooser makeDirectoryChooser(BWidget owner);

////////////////////////////////////////////////////////////////
// Clip
////////////////////////////////////////////////////////////////

  public static interface ClipboardManager
  {
    /**
     * Moves TransferEnvelope data into and out of a clipboard; implementations come from
     * makeDefaultClipboardManager.
     */
    public TransferEnvelope getContents();
    public void setContents(TransferEnvelope te);
  }

  public abstract ClipboardManager makeDefaultClipboardManager();

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static UiEnv env;  
  
  /**
   * Cursor type codes for makeCursor, numbered 0 through 25 without gaps.
   */
  public static final int CURSOR_DEFAULT       = 0;
  public static final int CURSOR_CROSSHAIR     = 1;
  public static final int CURSOR_HAND          = 2;
  public static final int CURSOR_MOVE          = 3;
  public static final int CURSOR_TEXT          = 4;
  public static final int CURSOR_WAIT          = 5;
  public static final int CURSOR_E_RESIZE      = 6;
  public static final int CURSOR_W_RESIZE      = 7;
  public static final int CURSOR_N_RESIZE      = 8;
  public static final int CURSOR_S_RESIZE      = 9;
  public static final int CURSOR_NE_RESIZE     = 10;
  public static final int CURSOR_NW_RESIZE     = 11;
  public static final int CURSOR_SE_RESIZE     = 12;
  public static final int CURSOR_SW_RESIZE     = 13;
  public static final int CURSOR_GRAB_HAND     = 14;
  public static final int CURSOR_OPEN_HAND     = 15;
  public static final int CURSOR_DO_NOT_ENTER  = 16;
  public static final int CURSOR_STACK         = 17;
  public static final int CURSOR_DROP_LEFT     = 18;
  public static final int CURSOR_DROP_RIGHT    = 19;
  public static final int CURSOR_DROP_TOP      = 20;
  public static final int CURSOR_DROP_BOTTOM   = 21;
  public static final int CURSOR_DROPPER       = 22;
  public static final int CURSOR_LINK_LEFT     = 23;
  public static final int CURSOR_LINK_RIGHT    = 24;
  public static final int CURSOR_MAGNIFY       = 25;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public UiEnv()
  {
    // pre-load the default cursor
    makeCursor(CURSOR_DEFAULT);
  }
  
////////////////////////////////////////////////////////////////
// Capabilities
////////////////////////////////////////////////////////////////
  
  private static final Log LOG = Log.getLog("bajaui");

  /**
   * new Boolean yields true only for the text true in any case. So when the property is unset the
   * flag is true, while values such as yes or 1 make it false.
   */
  private boolean hasKeyboard   = new Boolean(System.getProperty("bajaui.hasKeyboard", "true")).booleanValue();
  private boolean hasMouse      = new Boolean(System.getProperty("bajaui.hasMouse", "true")).booleanValue();
  /**
   * Unlike the other two flags, this one is false when its property is unset.
   */
  private boolean hasTouchscreen = new Boolean(System.getProperty("bajaui.hasTouchscreen", "false")).booleanValue();
}
