package javax.baja.ui;

import com.tridium.ui.DialogPeer;
import com.tridium.ui.UiEnv;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A dialog with rounded corners: its shell draws the outline.
 */
public class BRoundedDialog
  extends BRoundedWindow
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRoundedDialog.class);

  public BRoundedDialog(BWidget owner, String title, boolean modal, BWidget content,
                        float arcWidth, float arcHeight)
  {
    // Arcs, title and modality are given to the shell peer. The getters below read them back from
    // it.
    super(UiEnv.get().makeRoundedDialogPeer(owner, title, modal, arcWidth, arcHeight));
    this.dialogOwner = owner;
    this.arcWidth = arcWidth;
    this.arcHeight = arcHeight;
    // A null content leaves the dialog empty.
    if (content != null) setContent(content);
  }

  public BRoundedDialog()
  {
    // No owner, an empty title, not modal and the default arcs.
    this(null, "", false, null, DEFAULT_ARC_WIDTH, DEFAULT_ARC_HEIGHT);
  }

  public BRoundedDialog(BWidget owner, String title, boolean modal)
  {
    this(owner, title, modal, null, DEFAULT_ARC_WIDTH, DEFAULT_ARC_HEIGHT);
  }

  public BWidget getOwner() { return dialogOwner; }

  /**
   * The shell peer made in the constructor is a DialogPeer, so this cast holds.
   */
  public String getTitle() { return ((DialogPeer)getShellPeer()).getTitle(); }

  public void setTitle(String title) { ((DialogPeer)getShellPeer()).setTitle(title); }

  public boolean isModal() { return ((DialogPeer)getShellPeer()).isModal(); }

  public void setModal(boolean modal) { ((DialogPeer)getShellPeer()).setModal(modal); }

  private BWidget dialogOwner;
}
