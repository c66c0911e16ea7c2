package com.tridium.ui;

import javax.baja.gx.BImage;

/**
 * The toolkit side of a BFrame.
 */
public interface FramePeer
  extends WindowPeer
{
  public String getTitle();

  public void setTitle(String title);

  /**
   * The frame's icon as a gx image.
   */
  public BImage getIconGxImage();

  public void setIconGxImage(BImage icon);

  /**
   * true drops the toolkit's window border and title bar.
   */
  public void setUndecorated(boolean undecorated);
}
