package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.Period;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

/**
 * An abstract base class for all period editors.
 */
public abstract class PeriodEditor extends JComponent
{
   /**
    * Adds a listener that will be notified of
    * changes to the period value.
    *
    * @param listener the listener for period change events
    */
   public void addActionListener(ActionListener listener)
   {
      // The same listener can be added twice and is then notified twice.
      listeners.add(listener);
   }

   /**
    * Removes a listener that will no longer be notified of changes to the period value.
    *
    * @param listener the listener for period change events
    */
   public void removeActionListener(ActionListener listener)
   {
      listeners.remove(listener);
   }

   /**
    * Notifies listeners of changes to the period.
    */
   protected void fireActionPerformed()
   {
      // Listeners are called in the order they were added, on the calling thread. All of them
      // receive the command "PeriodChanged".
      ActionEvent ae = new ActionEvent(this, 0, "PeriodChanged");
      Iterator it = listeners.iterator();
      while (it.hasNext())
      {
         ((ActionListener)it.next()).actionPerformed(ae);
      }
   }

   /**
    * Returns which days of the week are set in the period of this gui.
    * The returned value is an or'ing of MONDAY_BIT, TUESDAY_BIT, ...
    */
   public int getDaysOfWeek()
   {
      // -1 sets every bit, which means all days; subclasses return their own mask.
      return -1;
   }

   /**
    * Returns the value of the GUI as a period object.
    *
    * @return the period object represented by this GUI
    */
   public Period getValue()
   {
      // The no-argument form allows an invalid period.
      return getValue(true);
   }

   /**
    * Returns the value of the GUI as a period object.
    *
    * @param allowInvalid true if the period can be invalid.
    * @return the period object represented by this GUI
    */
   public abstract Period getValue(boolean allowInvalid);

   /**
    * Sets the value of the GUI panel.
    *
    * @param period the period represented by the
    * values in this GUI
    */
   public abstract void setValue(Period period);

   private ArrayList listeners = new ArrayList();
}
