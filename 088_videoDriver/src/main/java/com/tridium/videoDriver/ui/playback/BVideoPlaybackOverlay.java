/*
 * Shows two overlay labels over the video, laid out in equal-width columns, and can blank them ten
 * seconds after clearSoon is called. clearSoon stores a deadline in clearTicks. Each animate call
 * compares that deadline with Clock.ticks and, once it has passed, doClearMessages empties both
 * labels and sets clearTicks back to zero, which animate treats as no clear pending.
 */
package com.tridium.videoDriver.ui.playback;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * BVideoPlaybackOverlay shows playback information and other
 * messages overlaying the video.
 *
 */
public class BVideoPlaybackOverlay
  extends BPane
{

  /*-
  class BVideoPlaybackOverlay
  {

    properties
    {
      message1 : BVideoOverlayLabel
      default {[ new BVideoOverlayLabel() ]}

      message2 : BVideoOverlayLabel
      default {[ new BVideoOverlayLabel() ]}
    }
  }
  -*/
  public static final Property message1 = newProperty(0, new BVideoOverlayLabel(), null);
  public static final Property message2 = newProperty(0, new BVideoOverlayLabel(), null);

  /////////////////////////////////////////////////////////////////
  // Property accessors for message1 & message2
  /////////////////////////////////////////////////////////////////

  public BVideoOverlayLabel getMessage1() { return (BVideoOverlayLabel)get(message1); }
  public void setMessage1(BVideoOverlayLabel v) { set(message1, v, null); }

  public BVideoOverlayLabel getMessage2() { return (BVideoOverlayLabel)get(message2); }
  public void setMessage2(BVideoOverlayLabel v) { set(message2, v, null); }

  
  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  /* This class must be non-abstract. */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoPlaybackOverlay.class);

  /**
   * Clock tick after which animate clears the messages; zero means no clear is scheduled.
   */
  protected long clearTicks;
  
  protected Clock.Ticket clearSoonTicket;

  /**
   * Preferred size places all children side by side,
   * each as wide as the widest child.
   */
  public void computePreferredSize()
  {
    BWidget[] kids = getChildWidgets();
    double preferredWidth = 0;
    double preferredHeight = 0;
    
    int numberOfKids = kids.length;
    for (int i = 0; i < numberOfKids; i++)
    {
      kids[i].computePreferredSize();
      if (kids[i].getPreferredWidth() > preferredWidth) preferredWidth = kids[i].getPreferredWidth();
      if (kids[i].getPreferredHeight() > preferredHeight) preferredHeight = kids[i].getPreferredHeight();
    }

    // Account for liner/padding
    preferredWidth = preferredWidth + 6;
    preferredHeight = preferredHeight +6;
     
    // Combine widths
    setPreferredSize( preferredWidth * numberOfKids,  preferredHeight);
  }

  public void doLayout(BWidget[] kids)
  {
    double width = getWidth();
    double height = getHeight();
    // With width 300 and two children, each gets 150 and is placed at x 3 and 153, inset 3 from
    // the top but given the full height. With no children the loop never runs, so the quotient is
    // never used.
    double avail = width / kids.length;
    
    int numberOfKids = kids.length;
    for (int i = 0; i < numberOfKids; i++)
    {
      kids[i].setBounds(3 + (avail * i), 3, avail, height);
    }
  }
  
  public void doClearMessages()
  {
    getMessage1().setImage(BImage.NULL);
    getMessage1().setText("");
    
    getMessage2().setImage(BImage.NULL);
    getMessage2().setText("");
    
    // Resetting here stops animate from clearing again on every later call until clearSoon sets a
    // new deadline.
    resetClearTicks();
  }
  
  private final void resetClearTicks() {
   clearTicks=0;
 }
  
  public void animate()
  {
    // The zero check keeps a never-scheduled overlay from being cleared, since any real tick count
    // would exceed zero.
    if (clearTicks!=0 && Clock.ticks() > clearTicks)
    {
      doClearMessages();
    }
  }
  
  /**
   * A later call replaces the deadline, so the messages clear 10 seconds after the most recent
   * call.
   */
  public void clearSoon()
  {
    // In 10 seconds clear overlays
    clearTicks = Clock.ticks() + 10000;

  }
  
  public BVideoPlaybackOverlay()
  {
    super();
    resetClearTicks();

    getMessage1().setFont(BFont.make( "Times New Roman", 18, 3));
    getMessage2().setFont(BFont.make( "Times New Roman", 18, 3));

    getMessage1().setForeground(BBrush.makeSolid(BColor.blueViolet));
    getMessage2().setForeground(BBrush.makeSolid(BColor.blueViolet));
  }

}
