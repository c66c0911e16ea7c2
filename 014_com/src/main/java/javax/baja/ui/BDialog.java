package javax.baja.ui;

import com.tridium.ui.BOptionDialog;
import com.tridium.ui.DialogPeer;
import com.tridium.ui.UiEnv;
import com.tridium.util.ThrowableUtil;

import javax.baja.gx.BImage;
import javax.baja.sys.BIcon;
import javax.baja.sys.Localizable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;

/**
 * The BDialog class is a window shell owned by another widget,
 * which may be modal. It also provides static convenience methods
 * to open standard option dialogs.
 */
public class BDialog
  extends BWindow
{

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  /**
   * Ok button constant.
   */
  public static final int OK = 1;

  /**
   * Cancel button constant.
   */
  public static final int CANCEL = 2;

  /**
   * Yes button constant.
   */
  public static final int YES = 4;

  /**
   * No button constant.
   */
  public static final int NO = 8;

  /**
   * Combo for both yes and no button option.
   */
  public static final int YES_NO = YES | NO;

  /**
   * Combo for both ok and cancel button option.
   */
  public static final int OK_CANCEL = OK | CANCEL;

  /** OK and OK_CANCEL under the names the platform views use. */
  public static final int ok = OK;
  public static final int okCancel = OK_CANCEL;

  /**
   * Question icon for use with question box.
   */
  public static final BImage QUESTION_ICON = BImage.make("module://icons/x32/question.png");

  /**
   * Info icon for use with info box.
   */
  public static final BImage INFO_ICON     = BImage.make("module://icons/x32/info.png");

  /**
   * Warning icon for use with warning box.
   */
  public static final BImage WARNING_ICON  = BImage.make("module://icons/x32/warning.png");

  /**
   * Error icon for use with error box.
   */
  public static final BImage ERROR_ICON    = BImage.make("module://icons/x32/error.png");

  /**
   * Default title for confirm dialog.
   */
  public static final String TITLE_CONFIRM = UiLexicon.bajaui.getText("dialog.confirm");

  /**
   * Default title for message dialog.
   */
  public static final String TITLE_MESSAGE = UiLexicon.bajaui.getText("dialog.message");

  /**
   * Default title for info dialog.
   */
  public static final String TITLE_INFO    = UiLexicon.bajaui.getText("dialog.info");

  /**
   * Default title for warning dialog.
   */
  public static final String TITLE_WARNING = UiLexicon.bajaui.getText("dialog.warning");

  /**
   * Default title for error dialog.
   */
  public static final String TITLE_ERROR   = UiLexicon.bajaui.getText("dialog.error");

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Static Convenience
////////////////////////////////////////////////////////////////

  /**
   * Confirm yes/messageBox.
   */
  public static int confirm(BWidget owner, String title, Object content)
  {
    return open(owner, title, content, YES_NO, QUESTION_ICON);
  }

  /**
   * Confirm yes/messageBox with default title.
   */
  public static int confirm(BWidget owner, Object content)
  {
    return open(owner, TITLE_CONFIRM, content, YES_NO, QUESTION_ICON);
  }

  /**
   * Confirm with custom buttons.
   */
  public static int confirm(BWidget owner, String title, Object content, int buttons)
  {
    return open(owner, title, content, buttons, QUESTION_ICON);
  }

  /**
   * Message via ok/messageBox.
   */
  public static int message(BWidget owner, String title, Object content)
  {
    return open(owner, title, content, OK, null);
  }

  /**
   * Message via ok/messageBox with default title.
   */
  public static int message(BWidget owner, Object content)
  {
    return open(owner, TITLE_MESSAGE, content, OK, null);
  }

  /**
   * Show information.
   */
  public static int info(BWidget owner, String title, Object content)
  {
    return open(owner, title, content, OK, INFO_ICON);
  }

  /**
   * Show information with default title.
   */
  public static int info(BWidget owner, Object content)
  {
    return open(owner, TITLE_INFO, content, OK, INFO_ICON);
  }

  /**
   * Show warning.
   */
  public static int warning(BWidget owner, String title, Object content)
  {
    return open(owner, title, content, OK, WARNING_ICON);
  }

  /**
   * Show warning with details.
   */
  public static int warning(BWidget owner, String title, Object content, String details)
  {
    return open(owner, title, content, OK, WARNING_ICON, details);
  }

  /**
   * Show warning with details.
   */
  public static int warning(BWidget owner, String title, Object content, Throwable err)
  {
    return open(owner, title, content, OK, WARNING_ICON, err);
  }

  /**
   * Show error messageBox with default title.
   */
  public static int error(BWidget owner, Object content)
  {
    return open(owner, TITLE_ERROR, content, OK, ERROR_ICON);
  }

  /**
   * Show error messageBox.
   */
  public static int error(BWidget owner, String title, Object content)
  {
    return open(owner, title, content, OK, ERROR_ICON);
  }

  /**
   * Show error messageBox with details.
   */
  public static int error(BWidget owner, String title, Object content, String details)
  {
    return open(owner, title, content, OK, ERROR_ICON, details);
  }

  /**
   * Show error messageBox with details.
   */
  public static int error(BWidget owner, String title, Object content, Throwable err)
  {
    return open(owner, title, content, OK, ERROR_ICON, err);
  }

  /**
   * Prompt for a text value; returns null if cancelled.
   */
  public static String prompt(BWidget owner, String title, String val, int columns)
  {
    BTextField tf = new BTextField(val, columns);

    // Only an explicit CANCEL yields null; any other result, including closing the window, returns
    // the field text.
    if (open(owner, title, tf, OK_CANCEL, QUESTION_ICON) == CANCEL) return null;
    else return tf.getText();
  }

////////////////////////////////////////////////////////////////
// Pop-up
////////////////////////////////////////////////////////////////

  /**
   * Open a dialog.
   */
  public static int open(BWidget owner, String title, Object content, int buttons)
  {
    return open(owner, title, content, buttons, null, (String)null);
  }

  /**
   * Open a dialog using given content widget.
   */
  public static int open(BWidget owner, String title, Object content, int buttons, BImage icon)
  {
    return open(owner, title, content, buttons, icon, (String)null);
  }

  /**
   * Open a dialog using given content widget with Throwable
   */
  public static int open(BWidget owner,
                         String title,
                         Object content,
                         int buttons,
                         BImage icon,
                         Throwable err)
  {
    // Details stay null when no throwable is given, so the dialog shows no details section.
    String stack = null;
    if (err != null)
    {
      // dump stack trace
      stack = ThrowableUtil.dumpToString(err);

      // map localized exception
      Localizable msg = ThrowableUtil.toLocalizable(err);
      // When the throwable maps to a localized message, it is shown under the caller's content
      // instead of replacing it.
      if (msg != null)
      {
        String msgStr = msg.toString(null);
        // String content is wrapped in a label first so it takes the same stacking path as label
        // content below.
        if (content instanceof String)
          content = new BLabel((String)content, BHalign.left);
        // Content that is neither a string nor a label is left as is, and the localized message is
        // then not shown.
        if (content instanceof BLabel)
        {
          BGridPane panel = new BGridPane(1);
          panel.setHalign(BHalign.left);
          panel.add(null, (BWidget)content);
          panel.add(null, new BLabel(msgStr, BHalign.left));
          content = panel;
        }
      }
    }

    // An IllegalArgumentException is logged along with the original throwable's stack, then
    // rethrown unchanged.
    try
    {

      return open(owner, title, content, buttons, icon, stack);
    }
    catch(IllegalArgumentException e)
    {
      System.out.println("ERROR: BDialog.open: " + e);
      if (err != null)
        err.printStackTrace();
      throw e;
    }
  }

  /**
   * Open a dialog with the specified message.
   */
  public static int open(BWidget owner, String title, Object content, int buttons, BImage icon, String details)
  {
    BOptionDialog dialog = make(owner, title, content, buttons, icon, details);
    // Centering happens before open because open blocks until the dialog is closed when it is
    // modal.
    dialog.setBoundsCenteredOnOwner();
    dialog.open();

    // no result but still showing: close as cancelled
    if ((dialog.getResult() == 0) && (dialog.isShowing()))
    {
      dialog.close(CANCEL);
    }

    // detach the content widget from its parent
    if (content instanceof BWidget)
    {
      BWidget temp = (BWidget)content;
      if (temp.getPropertyInParent() != null)
      {
        temp.getParentWidget().set(temp.getPropertyInParent(), new BNullWidget());
      }
    }
    return dialog.getResult();
  }

  /**
   * Make the option dialog.
   */
  private static BOptionDialog make(BWidget owner,
                                    String title,
                                    Object content,
                                    int buttons,
                                    BImage icon,
                                    String details)
  {
    BWidget w = null;
    // Any non-widget content, including null, is shown as its String.valueOf text in a left
    // aligned label.
    if (content instanceof BWidget)
      w = (BWidget)content;
    else
      w = new BLabel(String.valueOf(content), BHalign.left);

    return new BOptionDialog(owner, title, w, buttons, icon, details);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct a dialog window.
   */
  public BDialog(BWidget owner, String title, boolean modal, BWidget content)
  {
    // The owner is kept in a field as well as passed to the peer so getOwner works without asking
    // the peer.
    super(UiEnv.get().makeDialogPeer(owner, title, modal));
    setContent(content);
    this.owner = owner;
  }

  public BDialog(BWidget owner, String title, boolean modal)
  {
    super(UiEnv.get().makeDialogPeer(owner, title, modal));
     this.owner = owner;
  }

  public BDialog()
  {
    // A dialog with no owner, an empty title and non-modal; centering on the owner then falls back
    // to the screen.
    super(UiEnv.get().makeDialogPeer(null,"", false));
    this.owner = null;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Get the owner of this dialog window.
   */
  public BWidget getOwner()
  {
    return owner;
  }

  /**
   * Get the title convenience method.
   */
  public String getTitle()
  {
    // The title, modal and resizable accessors all assume the shell peer is a DialogPeer, as made
    // by the constructors.
    return ((DialogPeer)getShellPeer()).getTitle();
  }

  /**
   * Set the title convenience method.
   */
  public void setTitle(String title)
  {
    ((DialogPeer)getShellPeer()).setTitle(title);
  }

  /**
   * Get whether the dialog is modal.
   */
  public boolean isModal()
  {
    return ((DialogPeer)getShellPeer()).isModal();
  }

  /**
   * Set whether the dialog is modal.
   */
  public void setModal(boolean modal)
  {
    ((DialogPeer)getShellPeer()).setModal(modal);
  }

  /**
   * Get whether the dialog can be sized.
   */
  public boolean isResizable()
  {
    return ((DialogPeer)getShellPeer()).isResizable();
  }

  /**
   * Set whether the dialog can be sized.
   */
  public void setResizable(boolean resizable)
  {
    ((DialogPeer)getShellPeer()).setResizable(resizable);
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  /**
   * Handle escape pressed.
   */
  public void handleEscape() { windowClosing(null); }

  /**
   * Handle window closing events by closing the dialog.
   */
  public void windowClosing(BWindowEvent event) { close(); }

  /**
   * Center the dialog on the owner's shell, or on the screen if that fails.
   */
  public void setBoundsCenteredOnOwner()
  {
    // Any runtime failure, such as a null owner or an owner not yet in a shell, falls back to
    // centering on the screen.
    try
    {
      setBoundsCenteredOn(getOwner().getShell().getShellPeer().getScreenBounds());
    }
    catch (RuntimeException e)
    {
      setBoundsCenteredOnScreen();
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BWidget owner;

  //region Automatically generated code
////////////////////////////////////////////////////////////////
// BDialog
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BDialog.class);

  private final static BIcon icon = BIcon.std("widgets/dialog.png");
  @Override
  public BIcon getIcon() { return icon; }

  //endregion
}
