/*
 * Builds a top-level window with rounded corners and a title by asking UiEnv for a rounded frame
 * peer, handing that peer to BRoundedWindow's peer constructor and then installing the given
 * content. Title reads and writes go straight to the peer, cast to FramePeer. Title and arc sizes
 * reach only the peer; constructors that omit them pass an empty title and the inherited default
 * arc size of 10 by 10.
 */
package javax.baja.ui;

import com.tridium.ui.FramePeer;
import com.tridium.ui.UiEnv;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRoundedFrame is a Frame with rounded edges.
 */
public class BRoundedFrame
    extends BRoundedWindow
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  public BRoundedFrame(BWidget content, String title, float arcWidth, float arcHeight)
  {
    super(UiEnv.get().makeRoundedFramePeer(title, arcWidth, arcHeight));
    setContent(content);
  }

  public BRoundedFrame(BWidget content, float arcWidth, float arcHeight)
  {
    super(UiEnv.get().makeRoundedFramePeer("", arcWidth, arcHeight));
    setContent(content);
  }
  
  public BRoundedFrame(BWidget content)
  {
    super(UiEnv.get().makeRoundedFramePeer("", DEFAULT_ARC_WIDTH, DEFAULT_ARC_HEIGHT));
    setContent(content);
  }
  
  public BRoundedFrame(BWidget content, String title)
  {
    super(UiEnv.get().makeRoundedFramePeer(title, DEFAULT_ARC_WIDTH, DEFAULT_ARC_HEIGHT));
    setContent(content);
  }
                              
  public BRoundedFrame()
  {
    // No content is installed here, unlike the other constructors.
    super(UiEnv.get().makeRoundedFramePeer("", DEFAULT_ARC_WIDTH, DEFAULT_ARC_HEIGHT));
  }
  

////////////////////////////////////////////////////////////////
// BIFrame
////////////////////////////////////////////////////////////////

  public String getTitle() { return ((FramePeer)getShellPeer()).getTitle(); }
  /**
   * The title lives only in the peer; this object keeps no copy of it.
   */
  public void   setTitle(String t) { ((FramePeer)getShellPeer()).setTitle(t); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The type is registered with Sys at class load.
   */
  public static final Type TYPE = Sys.loadType(BRoundedFrame.class);

}
