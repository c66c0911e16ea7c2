package com.tridium.videoDriver.ui.multistream;

import com.tridium.videoDriver.ui.BIVideoPlayer;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Special multistream pane whose video players aren't children of this class.
 * Instead a list of players is handed over through setVideoPlayersForView,
 * and this class uses it as a video player manager.
 */
public class BVideoMultistreamPaneForView 
  extends BVideoMultistreamPane 
{
  protected BIVideoPlayer[] videoPlayersForView;

////////////////////////////////////////////////////////////////
// Public Methods
//////////////////////////////////////////////////////////////// 

/**
 * Sets the video players managed by this pane.
 */
public void setVideoPlayersForView(BIVideoPlayer[] videoPlayersForView)
{
  // This is not deep copied... so if these videoPlayers are being worked on or changed, 
  // so is this list
  this.videoPlayersForView = videoPlayersForView;
  
  // Copies the handed-over array into the base field, since the base class reads players only from
  // there.
  loadVideoPlayers(); // Update the videoPlayers field
}

protected void loadVideoPlayers()
{
  // Overrides the child-widget search, so started() keeps the list handed over instead of scanning
  // children.
  super.videoPlayers = videoPlayersForView;
}

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoMultistreamPaneForView.class);
  
} // end class
