/*
 * An AwtFramePeer whose window is created without native decorations.
 */
package com.tridium.ui.awt.se;

import com.tridium.ui.awt.AwtFramePeer;

public class AwtShapedFramePeer
  extends AwtFramePeer
{
  public AwtShapedFramePeer(String title)
  {
    super(title);

    this.setUndecorated(true);
  }
}
