package com.tridium.chart;

import javax.baja.chart.BChartPane;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * Base widget that forwards zoom and pan actions to a chart pane; subclasses are expected to
 * assign the chart field before the actions have any effect.
 */
public abstract class BAbstractPanControl extends BWidget {

   //region Actions
   
   /**
    * Slot for the <code>zoomOut</code> action.
    */
   public static final Action zoomOut = newAction(0, null);
   
   /**
    * Slot for the <code>noZoom</code> action.
    */
   public static final Action noZoom = newAction(0, null);
   
   /**
    * Slot for the <code>panLeft</code> action.
    */
   public static final Action panLeft = newAction(0, null);
   
   /**
    * Slot for the <code>panRight</code> action.
    */
   public static final Action panRight = newAction(0, null);
   
   /**
    * Slot for the <code>panUp</code> action.
    */
   public static final Action panUp = newAction(0, null);
   
   /**
    * Slot for the <code>panDown</code> action.
    */
   public static final Action panDown = newAction(0, null);
   
   /**
    * Invoke the <code>zoomOut</code> action.
    */
   public void zoomOut() { invoke(zoomOut, null, null); }
   
   /**
    * Invoke the <code>noZoom</code> action.
    */
   public void noZoom() { invoke(noZoom, null, null); }
   
   /**
    * Invoke the <code>panLeft</code> action.
    */
   public void panLeft() { invoke(panLeft, null, null); }
   
   /**
    * Invoke the <code>panRight</code> action.
    */
   public void panRight() { invoke(panRight, null, null); }
   
   /**
    * Invoke the <code>panUp</code> action.
    */
   public void panUp() { invoke(panUp, null, null); }
   
   /**
    * Invoke the <code>panDown</code> action.
    */
   public void panDown() { invoke(panDown, null, null); }
   
   //endregion
    
   //region Type
   
   @Override 
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BAbstractPanControl.class);

   //endregion
   
   public void doZoomOut()
   {
       // Every action handler is a no-op while no chart has been attached, so invoking an action
       // early never throws.
       if (chart != null)
           chart.zoomOut();
   }

   
   /**
    * Each doXxx method is the handler the action framework calls for the matching action slot, so
    * renaming one breaks that action.
    */
   public void doNoZoom()
   {
       if (chart != null)
           chart.noZoom();
   }

   
   public void doPanLeft()
   {
       if (chart != null)
           chart.panLeft();
   }

   
   public void doPanRight()
   {
       if (chart != null)
           chart.panRight();
   }

   
   public void doPanUp()
   {
       if (chart != null)
           chart.panUp();
   }

   
   public void doPanDown()
   {
       if (chart != null)
           chart.panDown();
   }

   //   Attributes
   
   protected BChartPane chart;
   
}
