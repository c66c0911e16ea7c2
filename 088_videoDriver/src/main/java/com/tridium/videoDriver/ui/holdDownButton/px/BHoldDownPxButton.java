package com.tridium.videoDriver.ui.holdDownButton.px;

import com.tridium.videoDriver.ui.holdDownButton.BHoldDownButton;

import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BLayout;

/**
 * BHoldDownPxButton is a hold down button which fires its mouse
 * events on the mouseActivity topic.
 *
 */
public class BHoldDownPxButton extends BHoldDownButton
{

  /**
   * Shared topic passed to the base class, so every press, repeat and release is fired on
   * mouseActivity.
   */
  public static final Topic mouseActivity = 
    newTopic(0, null);

  public BHoldDownPxButton()
  {
    // A null manager widget makes the button fire on itself.
    super(null, // manager widget
          mouseActivity, // mouse activity topic
          MOUSE_DOWN_EVENT, // MouseDown event
          MOUSE_RELEASE_EVENT); // MouseRelease Event
    // Default layout places the button at 1,1 with an 80 by 24 size.
    setLayout(BLayout.make(1.0, 0, 1.0, 0, 80.0, 0, 24.0, 0));
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHoldDownPxButton.class);
  /**
   * Bindings compare event values to these instances by identity, so fired values must be these
   * exact objects.
   */
  public static final BString MOUSE_DOWN_EVENT = BString.make("MouseDown");
  public static final BString MOUSE_RELEASE_EVENT = BString.make("MouseReleased");
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Topic: mouseActivity
////////////////////////////////////////////////////////////////
  
  public void fireMouseActivity(BString value)
  {
    this.fire(mouseActivity, value, null);
  }

}
