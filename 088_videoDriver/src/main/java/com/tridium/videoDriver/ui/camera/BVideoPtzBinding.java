/*
 * Sends pan/tilt, zoom, focus and iris values fired on a widget to the bound target, but only when
 * the target implements the matching control interface and the value is the matching enum.
 * Pan/tilt and zoom commands each run on their own thread, chained through lastCommand so they
 * arrive in the order fired. Focus and iris run directly on the firing thread.
 */
package com.tridium.videoDriver.ui.camera;

import com.tridium.videoDriver.camera.control.BIVideoFocusControl;
import com.tridium.videoDriver.camera.control.BIVideoIrisControl;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.camera.control.BIVideoZoomControl;
import com.tridium.videoDriver.enums.BVideoFocusEnum;
import com.tridium.videoDriver.enums.BVideoIrisEnum;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;
import com.tridium.videoDriver.enums.BVideoZoomEnum;

import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.UnboundException;

@SuppressWarnings("serial") 
public class BVideoPtzBinding extends BBinding
{
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Runs the command on a new thread that first waits for the previous command's thread, so
   * commands keep their order.
   */
  private void runAfterLast( final Runnable command )
  {
    // The new thread captures the current tail before replacing it, so it joins the command queued
    // just before it. The first command sees null and runs at once.
    final Thread previous = lastCommand;
    lastCommand = new Thread()
      {
        private Thread prior = previous;
        public final void run()
        {
          // If the wait is interrupted, the flag is restored and the command runs without further
          // waiting.
          try { if( prior != null ) prior.join(); }
          catch( InterruptedException e ) { Thread.currentThread().interrupt(); }
          // Dropping the reference after the wait stops every queued thread from keeping all
          // earlier threads reachable.
          prior = null;
          command.run();
        }
      };
    lastCommand.start();
  }

  /**
   * Tail of the command chain; transient, so it is not serialized.
   */
  private transient Thread lastCommand;

  public boolean firedOnWidget( Topic topic, final BValue value, Context cx )
  {
    try
    {
      // get the bound target
      final BObject comp = (BObject) get();

      if( comp != null )
      {
        // Only a branch whose interface and enum both match is taken. Any other pairing falls
        // through to super.
        if( comp instanceof BIVideoPanTiltControl && value instanceof BVideoPanTiltEnum )
        {
          final BIVideoPanTiltControl control = (BIVideoPanTiltControl) comp;
          
          runAfterLast( new Runnable() { public void run() { control.move((BVideoPanTiltEnum) value); } } );
          
          return true;
        }
        else if( comp instanceof BIVideoZoomControl && value instanceof BVideoZoomEnum )
        {
          final BIVideoZoomControl control = (BIVideoZoomControl) comp;
          
          runAfterLast( new Runnable() { public void run() { control.zoom((BVideoZoomEnum) value); } } );
          
          return true;
        }
        else if( comp instanceof BIVideoFocusControl && value instanceof BVideoFocusEnum )
        {
          ((BIVideoFocusControl) comp).focusControl((BVideoFocusEnum) value);
          
          return true;
        }
        else if( comp instanceof BIVideoIrisControl && value instanceof BVideoIrisEnum )
        {
          ((BIVideoIrisControl) comp).irisControl((BVideoIrisEnum) value);
          
          return true;
        }
      }
    }
    catch( UnboundException e )
    {
    }
    
    // Reached when the binding is unbound, the target is null or no branch matched.
    return super.firedOnWidget(topic, value, cx);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BVideoPtzBinding.class);
}
