/*
 * Keeps the report inputs shown by an input list and tells every registered EasDataListener about
 * each insert, change and removal through a DataEditedEvent. The inputs are held in a plain array,
 * and adding or removing one builds a new array and replaces the field. Every removal sends a
 * to-be-removed event while the inputs are still in the model and a removed event after they are
 * gone. Listeners are called in the order they registered. The add and remove methods send their
 * own events, so callers do not notify after using them.
 */
package com.tridium.eas.ui.inputlist;

import com.tridium.eas.ui.reports.InputItemSet;
import com.tridium.eas.ui.reports.ReportInput;
import com.tridium.eas.ui.reports.ReportInputItem;
import com.tridium.eas.ui.widgets.DataEditedEvent;
import com.tridium.eas.ui.widgets.EasDataListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * InputListModel is the data model class for the InputList class.
 * It holds the report inputs and notifies registered listeners when
 * inputs are inserted, changed or removed.
 */
public class InputListModel {
   /**
    * Null means the list is empty; getInputCount reports 0 for both null and a zero-length array.
    * setInputs stores the caller's array itself, not a copy.
    */
   private ReportInput[] inputs;
   
   /**
    * Backed by an ArrayList, so a listener added twice is kept twice and gets every event twice.
    */
   private ArrayList listeners;
   private Lexicon lex;
   
   public InputListModel(Lexicon lex) {
      this.lex = lex;
      listeners = new ArrayList();
   }
   
   public Lexicon getLexicon() {
      return lex;
   }

   /**
    * Only registers the view as a listener; the model keeps no other reference to it.
    */
   public void setInputList(InputList view) {
      addEasDataListener(view);
   }
   
   
/*
// Misc
*/
   public void addEasDataListener(EasDataListener listener) {
      listeners.add(listener);
   }
   public void removeEasDataListener(EasDataListener listener) {
      listeners.remove(listener);
   }

   /**
    * A null input sends nothing; any other input is sent as a one-element change event.
    */
   public void notifyInputHasChanged(ReportInput input) {
      if (input != null)
         fireDataChanged(new ReportInput[] { input });
   }

/*
// Events
*/
   private void fireDataChanged(ReportInput[] e) {
      // Null or empty batches are dropped here, so listeners never get an event with no inputs.
      // The same guard is repeated in the other fire methods.
      if (e == null || e.length == 0)
         return;
      DataEditedEvent ee = new DataEditedEvent(this, e);
      for(Iterator i = listeners.iterator(); i.hasNext(); ) {
         EasDataListener listener  = (EasDataListener)i.next();
         listener.dataChanged(ee);
      }
   }
   private void fireDataInserted(ReportInput i) {
      if (i != null)
         fireDataInserted(new ReportInput[] { i });
   }
   private void fireDataInserted(ReportInput[] e) {
      if (e == null || e.length == 0)
         return;
      DataEditedEvent ee = new DataEditedEvent(this, e);
      for (Iterator i = listeners.iterator(); i.hasNext(); ) {
         EasDataListener listener = (EasDataListener)i.next();
         listener.dataInserted(ee);
      }
   }
   private void fireDataToBeRemoved(ReportInput i) {
      if (i != null)
         fireDataToBeRemoved(new ReportInput[] { i });
   }
   /**
    * Called while the inputs are still in the model, so a listener can still find them with
    * indexOfInput before they go.
    */
   private void fireDataToBeRemoved(ReportInput[] e) {
      if (e == null || e.length == 0)
         return;
      
      DataEditedEvent ee = new DataEditedEvent(this, e);
      for (Iterator i = listeners.iterator(); i.hasNext(); ) {
         EasDataListener listener = (EasDataListener)i.next();
         listener.dataToBeRemoved(ee);
      }
   }
   private void fireDataRemoved(ReportInput i) {
      if (i != null)
         fireDataRemoved(new ReportInput[] { i });
   }
   private void fireDataRemoved(ReportInput[] e) {
      if (e == null || e.length == 0)
         return;
      
      DataEditedEvent ee = new DataEditedEvent(this, e);
      for (Iterator i = listeners.iterator(); i.hasNext(); ) {
         EasDataListener listener = (EasDataListener)i.next();
         listener.dataRemoved(ee);
      }
   }
   
/*
// Change and access inputs
*/

   public int getInputCount() { return inputs == null ? 0 : inputs.length; }
    
   /**
    * No range check is done, so an index outside 0..getInputCount()-1 throws
    * ArrayIndexOutOfBoundsException.
    */
   public ReportInput getInput(int i) { return inputs[i]; }
   /**
    * Matches by identity (==), not equals, and returns the first match, or -1 when the input is
    * absent.
    */
   public int indexOfInput(ReportInput input) {
      for(int i=0; i<inputs.length; i++) {
         if(inputs[i] == input)
            return i;
      }
      return -1;
   }
    
   public ReportInput[] getInputs() {
      return this.inputs;
   }
   
   /**
    * Builds a new array on each call that keeps list order. When no input is enabled it returns an
    * empty array, never null.
    */
   public ReportInput[] getEnabledInputs() {
      ArrayList inputsArray = new ArrayList();
      if (inputs != null)
         for (int i = 0; i < inputs.length; i++) {
            if (inputs[i].isEnabled())
               inputsArray.add(inputs[i]);
         }
      ReportInput[] fin = new ReportInput[inputsArray.size()];
      inputsArray.toArray(fin);
      return fin;
   }
   
   /**
    * The old inputs are first removed with their own events, and then one insert event covers the
    * whole new array. A null or empty array leaves the model empty and sends no insert event.
    */
   public void setInputs(ReportInput[] inputs) {
      removeAllInputs();
      this.inputs = inputs;
      fireDataInserted(inputs);
   }
   
   /**
    * Add input items to an existing input.
    */
   public void addItemsToInput(ReportInput input, ReportInputItem[] items) {
      // A change event follows even when items is empty, because notifyInputHasChanged only skips
      // a null input.
      input.addInputItems(items);
      notifyInputHasChanged(input);
   }
   
   /**
    * Remove an input item from an existing input.
    */
   public ReportInputItem removeItemFromInput(ReportInput input, int index) {
      ReportInputItem item = input.removeInputItem(index);
      notifyInputHasChanged(input);
      return item;
   }
   
   
   /**
    * Add the compatible items of an InputItemSet to the given input.
    * Return true if any item was added.
    */
   public boolean addItemsToInput(ReportInput input, InputItemSet pitems) {
      BUnit unit = input.getUnit();
      boolean addedAny = false;
      if (unit != null) {
         Vector unitSets = pitems.getUnitSets();
         int answCount = unitSets.size();
         for (int i = 0; i < answCount; i++) {
            ReportInputItem[] subItems = (ReportInputItem[])unitSets.elementAt(i);
            // Only the first item of each set is checked, so each set is treated as having one
            // unit; a set whose first unit is null is skipped.
            BUnit setUnit = subItems[0].getUnit();
            if ((setUnit != null) && (unit.isConvertible(setUnit))) {
               input.addInputItems(subItems);
               addedAny = true;
            }
         }
      } else {
          ReportInputItem[] subItems = pitems.getInputItems();
          for (int i = 0; i < subItems.length; i++) {
             // Compares against the input's first item, so the input must already hold at least
             // one item.
             if (subItems[i].isCompatible(input.getInputItem(0))) {
                input.addInputItem(subItems[i]);
                addedAny = true;
             }
          }
      }
      if (addedAny)
         notifyInputHasChanged(input);
      return addedAny;
   }
   
   /**
    * Add an input to the input list.
    */
   public void addInput(ReportInput input) {
      // Grows the array by one: for example, a length-2 list becomes a new length-3 array with the
      // input at index 2.
      if (inputs == null) {
         inputs = new ReportInput[] { input };
      } else {
         ReportInput[] newInputs = new ReportInput[inputs.length + 1];
         System.arraycopy(inputs, 0, newInputs, 0, inputs.length);
         newInputs[inputs.length] = input;
         inputs = newInputs;
      }
      fireDataInserted(input);
   }

   public void addInputItemSet(InputItemSet pset) {
      Vector v = pset.getUnitSets();
      for (int i = 0; i < v.size(); i++) {
         ReportInputItem[] item = (ReportInputItem[])v.elementAt(i);
         BUnit unit = null;
         // If reading the first item's unit fails, the trace is printed and the input is still
         // created with a null unit.
         try { unit = item[0].getUnit(); } catch (Exception e) {e.printStackTrace();}
         // Each unit set becomes its own input named after the set, and each addInput sends its
         // own insert event.
         addInput(new ReportInput(pset.getName(), unit, item, lex));
      }
   }

   /**
    * Remove all inputs.
    */
   public void removeAllInputs() {
      // An empty model returns here without any event.
      if (inputs == null || inputs.length == 0) return;
      // The old array is kept so the removed event can still carry the inputs after the field is
      // cleared.
      ReportInput[] tmp = inputs;
      fireDataToBeRemoved(tmp);
      inputs = null;
      fireDataRemoved(tmp);
   }
   
   /**
    * Removed the given report input. Return true if input found and removed.
    */
   public boolean removeInput(ReportInput input) {
      if (inputs == null) return false;
      
      int count = inputs.length;
      
      // clear any parent pointers that reference this input
      for(int i=0; i<count; i++) {
         // Aggregate parent links that point at the input being removed are cleared first, so no
         // remaining input refers to it.
         if(inputs[i].getAggregateParent() == input)
            inputs[i].setAggregateParent(null);
      }
      
      // remove the input
      for(int i=0; i<count; i++) {
         if(inputs[i] == input) {
            ReportInput next = inputs[i];
            // The parent is read before the removal and told afterwards, so views of the parent
            // update to show it has lost a child.
            ReportInput parent = next.getAggregateParent();
            fireDataToBeRemoved(next);
            // The index overload sends no events, so the two fire calls around it are the only
            // notice listeners get.
            removeInput(i);
            fireDataRemoved(next);
            if(parent != null)
               notifyInputHasChanged(parent);
            return true;
         }
      }
      
      return false;
   }
   
   /**
    * Remove the input at the given index.
    */
   public void removeInput(int index) {
      // Sends no events, and needs a non-null list and a valid index. Example: with length 4 and
      // index 1, element 0 is copied, then elements 2..3 move to 1..2. Removing the last input
      // leaves a zero-length array rather than null.
      ReportInput[] tmp = new ReportInput[inputs.length - 1];
      if (index > 0) System.arraycopy(inputs, 0, tmp, 0, index);
      if (index < inputs.length - 1)
         System.arraycopy(inputs, index + 1, tmp, index, inputs.length - index - 1);
      inputs = tmp;
   }
   
   
   /* **********************************************************
    * Other
    * *********************************************************/
   
   /**
    * Enables all inputs
    */
   public void enableAllInputs() {
      // One change event covers all inputs, and an empty list returns without an event.
      int count = getInputCount();
      if(count == 0) return;
      for(int i=0; i<count; i++) {
         inputs[i].setEnabled(true);
      }
      fireDataChanged(inputs);
   }
   
   /**
    * Disable the input at the given index.
    */
   public void disableInput(int index) {
      // Only the input at this index is reported as changed.
      inputs[index].setEnabled(false);
      notifyInputHasChanged(inputs[index]);
   }
   
   /**
    * Disable the given input, if it is in the list.
    */
   public void disableInput(ReportInput input) {
      // Uses the identity lookup, so an input that is not in the list is ignored without an event.
      int indexInList = indexOfInput(input);
      if (indexInList >= 0)
         disableInput(indexInList);
   }
   
}
