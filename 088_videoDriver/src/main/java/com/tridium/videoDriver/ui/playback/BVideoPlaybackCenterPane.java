package com.tridium.videoDriver.ui.playback;

import com.tridium.videoDriver.ui.BVideoPlayer;
import com.tridium.videoDriver.ui.camera.BVideoLayerPane;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BVideoPlaybackCenterPane
 */
public class BVideoPlaybackCenterPane extends BVideoLayerPane
{
  /*-
   class BVideoPlaybackCenterPane
   {
   properties
   {
   videoPlayer : BVideoPlayer;
   statusOverlayTop : BVideoPlaybackOverlay;
   statusOverlayBottom : BVideoPlaybackOverlay;
   }
   }
   -*/

  //region Property "videoPlayer"

  /**
   * Slot for the <code>videoPlayer</code> property.
   * 
   * {@include.property}
   * 
   */
  public static final Property videoPlayer = newProperty(0, new BVideoPlayer(), null);

  /**
   * Get the <code>videoPlayer</code> property.
   * 
   * {@see #videoPlayer}
   */
  public BVideoPlayer getVideoPlayer()
  {
    return (BVideoPlayer) get(videoPlayer);
  }

  /**
   * Set the <code>videoPlayer</code> property.
   * 
   * {@see #videoPlayer}
   */
  public void setVideoPlayer(BVideoPlayer v)
  {
    set(videoPlayer, v, null);
  }

  //endregion

  //region Property "statusOverlayTop"

  /**
   * Slot for the <code>statusOverlayTop</code> property.
   * 
   * {@include.property}
   * 
   */
  public static final Property statusOverlayTop = newProperty(0, new BVideoPlaybackOverlay(), null);

  /**
   * Get the <code>statusOverlayTop</code> property.
   * 
   * {@see #statusOverlayTop}
   */
  public BVideoPlaybackOverlay getStatusOverlayTop()
  {
    return (BVideoPlaybackOverlay) get(statusOverlayTop);
  }

  /**
   * Set the <code>statusOverlayTop</code> property.
   * 
   * {@see #statusOverlayTop}
   */
  public void setStatusOverlayTop(BVideoPlaybackOverlay v)
  {
    set(statusOverlayTop, v, null);
  }

  //endregion

  //region Property "statusOverlayBottom"

  /**
   * Slot for the <code>statusOverlayBottom</code> property.
   * 
   * {@include.property}
   * 
   */
  public static final Property statusOverlayBottom = newProperty(0, new BVideoPlaybackOverlay(), null);

  /**
   * Get the <code>statusOverlayBottom</code> property.
   * 
   * {@see #statusOverlayBottom}
   */
  public BVideoPlaybackOverlay getStatusOverlayBottom()
  {
    return (BVideoPlaybackOverlay) get(statusOverlayBottom);
  }

  /**
   * Set the <code>statusOverlayBottom</code> property.
   * 
   * {@see #statusOverlayBottom}
   */
  public void setStatusOverlayBottom(BVideoPlaybackOverlay v)
  {
    set(statusOverlayBottom, v, null);
  }

//endregion Property "statusOverlayBottom"

//region Class, Local and Protected Variables

  ///////////////////////////////////////////////////////////////////////////
  // Class, Local and Protected Variables
  ///////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BVideoPlaybackCenterPane.class);

//endregion Class, Local and Protected Variables

//region Type and Icon

  public Type getType() { return TYPE; }
 
//endregion Type and Icon

//region Overrides

  public void doLayout(final BWidget[] children)
  {
    // Lay out everything except the two overlays first.
    BWidget[] nonOverlayChildren = new BWidget[children.length - 2];
    
    int offsetIndex = 0;
    for( int i = 0; i < children.length; i++ )
    {
      if( !(children[i] instanceof BVideoPlaybackOverlay) )
      {
        nonOverlayChildren[offsetIndex++] = children[i];
      }
    }
    
    super.doLayout( nonOverlayChildren );
    
    // Compute children first so they have an appropriate preferred height.
    getStatusOverlayTop().computePreferredSize();
    // Preferred sizes are computed before the bounds below read the preferred heights.
    getStatusOverlayBottom().computePreferredSize();
    
    // Locate the VideoPlayer's location and drawing. It may not be 100% of component area.
    BVideoPlayer videoPlayer = getVideoPlayer();
    // The player is laid out first so its y and height are current; the player may not fill the
    // whole pane.
    videoPlayer.layout();
    // The top overlay starts 5% down the player's height and the bottom one ends 95% down; for a
    // player at y 0 and 400 high with a 20 px overlay, the top is at 20 and the bottom at 360.
    getStatusOverlayTop().setBounds( 0, videoPlayer.getY() + (videoPlayer.getHeight() * 0.05), getWidth(), getStatusOverlayTop().getPreferredHeight() );
    getStatusOverlayBottom().setBounds( 0, videoPlayer.getY() + (videoPlayer.getHeight() * 0.95) - getStatusOverlayBottom().getPreferredHeight(), getWidth(), getStatusOverlayBottom().getPreferredHeight() );
  }

//endregion Overrides

}
