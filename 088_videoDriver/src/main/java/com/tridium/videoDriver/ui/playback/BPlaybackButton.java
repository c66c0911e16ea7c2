/*
 * A toggle button that counts how many times in a row its already-selected command is invoked.
 * When that command belongs to a PlaybackGroup, a repeat press also notifies the group. Every
 * constructor calls init, so each button starts at intensity 0.
 */
package com.tridium.videoDriver.ui.playback;

import javax.baja.gx.BImage;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.Command;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;

/**
 * BPlaybackButton
 */
public class BPlaybackButton extends BToggleButton
{
  /*-
   class BPlaybackButton
   {
   properties
   {
   }
   }
   -*/

//region Class, Local and Protected Variables

  ///////////////////////////////////////////////////////////////////////////
  // Class, Local and Protected Variables
  ///////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPlaybackButton.class);
  
  /**
   * Compared by identity in changed; passing this context skips the inherited change handling.
   */
  public static final Context BYPASS_CHANGED_PROCESSING = new BasicContext();
  
  /**
   * Number of consecutive presses while this button's command stays selected.
   */
  protected int intensity;
  
//endregion Class, Local and Protected Variables

//region Constructor

  public BPlaybackButton()
  {
    init();
  }

  private final void init()
  {
    intensity = 0;
  }
  
//endregion Constructor

//region Type and Icon

  public Type getType() { return TYPE; }
 
//endregion Type and Icon

//region Overrides

  public void doInvokeAction(final CommandEvent cevent)
  {
    final Command command = getCommand();

    // The selection is checked before super.doInvokeAction, so it shows the state before this
    // click. Example: the first click on an unselected button sets 1, and two more clicks give 2
    // and 3. Clicking another button does not reset this one, and a button whose command is not a
    // ToggleCommand never changes its intensity.
    if (command != null && command instanceof ToggleCommand)
    {
      final ToggleCommandGroup group = ((ToggleCommand)command).getGroup();

      if (group != null && group.getSelected() == command)
      {
        intensity++;
        
        // The group is told only on a repeat press, not on the first selection.
        if( group instanceof PlaybackGroup )
        {
          ((PlaybackGroup)group).selected( (ToggleCommand)command );
        }
      }
      else
        intensity = 1;
    }
    
    super.doInvokeAction( cevent );
  }
  
//endregion Overrides

//region Widget API

  public int getIntensity()
  {
    return intensity;
  }
  
//endregion Widget API
  
//region Properties and Parent/child

  public void changed(final Property p, final Context cx)
  {
  	// Any other context, including null, goes through to the inherited handling.
  	if( cx != BYPASS_CHANGED_PROCESSING )
  	{
      super.changed(p, cx);
  	}
  }

  public BPlaybackButton(BImage icon, String text, boolean selected)
  {
    super(icon, text, selected);
    init();
  }

  public BPlaybackButton(BImage icon, String text)
  {
    super(icon, text);
    init();
  }

  public BPlaybackButton(Command cmd)
  {
    super(cmd);
    init();
  }

  public BPlaybackButton(String text, boolean selected)
  {
    super(text, selected);
    init();
  }

  public BPlaybackButton(String label)
  {
    super(label);
    init();
  }
  
  public BPlaybackButton(ToggleCommand cmd, boolean on, boolean single)
  {
    super(cmd, on, single);
    init();
  }
  
//endregion Properties and Parent/Child

}
