package com.tridium.ui;

/**
 * The toolkit side of a BDialog.
 */
public interface DialogPeer
  extends WindowPeer
{
  public String getTitle();

  public void setTitle(String title);

  /**
   * A modal dialog blocks input to other windows while it is open.
   */
  public boolean isModal();

  public void setModal(boolean modal);

  public boolean isResizable();

  public void setResizable(boolean resizable);
}
