/*
 * Represents one dehumidification stage, created and refreshed from device markup by parseStages
 * and kept as a stage_<index> child of a BAk255DehumidStages container. Its properties are
 * read-only copies of what the device reported. The only way to change the target is the
 * asynchronous modifyTarget action. Invoking that action is queued on the device's network; the
 * handler sends a humidity stage-target write request synchronously, then polls the nearest
 * pollable ancestor so the new target is read back. The target's display facets are borrowed from
 * the container's targetRange slot, so range and units are set in one place for every stage.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.Ak255MessageConst;
import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255WriteHvacStageTargetRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

public class BAk255DehumidStage
    extends BHvacChildComponent implements Ak255MessageConst
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "index"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>index</code> property.
   * @see com.tridium.ak255.components.BAk255DehumidStage#getIndex
   * @see com.tridium.ak255.components.BAk255DehumidStage#setIndex
   */
  public static final Property index = newProperty(Flags.READONLY, 0, null);

  /**
   * Get the <code>index</code> property.
   * @see com.tridium.ak255.components.BAk255DehumidStage#index
   */
  public int getIndex() { return getInt(index); }

  /**
   * Set the <code>index</code> property.
   * @see com.tridium.ak255.components.BAk255DehumidStage#index
   */
  public void setIndex(int v) { setInt(index, v, null); }

////////////////////////////////////////////////////////////////
// Property "targetValue"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>targetValue</code> property.
   * @see com.tridium.ak255.components.BAk255DehumidStage#getTargetValue
   * @see com.tridium.ak255.components.BAk255DehumidStage#setTargetValue
   */
  public static final Property targetValue = newProperty(Flags.READONLY, new BStatusNumeric(), null);

  /**
   * Get the <code>targetValue</code> property.
   * @see com.tridium.ak255.components.BAk255DehumidStage#targetValue
   */
  public BStatusNumeric getTargetValue() { return (BStatusNumeric)get(targetValue); }

  /**
   * Set the <code>targetValue</code> property.
   * @see com.tridium.ak255.components.BAk255DehumidStage#targetValue
   */
  public void setTargetValue(BStatusNumeric v) { set(targetValue, v, null); }

////////////////////////////////////////////////////////////////
// Property "preDelay"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>preDelay</code> property.
   * @see com.tridium.ak255.components.BAk255DehumidStage#getPreDelay
   * @see com.tridium.ak255.components.BAk255DehumidStage#setPreDelay
   */
  public static final Property preDelay = newProperty(Flags.READONLY, 0, BFacets.makeInt(BUnit.getUnit("minute")));

  /**
   * Get the <code>preDelay</code> property.
   * @see com.tridium.ak255.components.BAk255DehumidStage#preDelay
   */
  public int getPreDelay() { return getInt(preDelay); }

  /**
   * Set the <code>preDelay</code> property.
   * @see com.tridium.ak255.components.BAk255DehumidStage#preDelay
   */
  public void setPreDelay(int v) { setInt(preDelay, v, null); }

////////////////////////////////////////////////////////////////
// Property "postDelay"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>postDelay</code> property.
   * @see com.tridium.ak255.components.BAk255DehumidStage#getPostDelay
   * @see com.tridium.ak255.components.BAk255DehumidStage#setPostDelay
   */
  public static final Property postDelay = newProperty(Flags.READONLY, 0, BFacets.makeInt(BUnit.getUnit("minute")));

  /**
   * Get the <code>postDelay</code> property.
   * @see com.tridium.ak255.components.BAk255DehumidStage#postDelay
   */
  public int getPostDelay() { return getInt(postDelay); }

  /**
   * Set the <code>postDelay</code> property.
   * @see com.tridium.ak255.components.BAk255DehumidStage#postDelay
   */
  public void setPostDelay(int v) { setInt(postDelay, v, null); }

////////////////////////////////////////////////////////////////
// Action "modifyTarget"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>modifyTarget</code> action.
   * @see com.tridium.ak255.components.BAk255DehumidStage#modifyTarget(BFloat newTarget)
   */
  public static final Action modifyTarget = newAction(Flags.ASYNC, BFloat.make(0.0F), null);
  
  /**
   * Invoke the <code>modifyTarget</code> action.
   * @see com.tridium.ak255.components.BAk255DehumidStage#modifyTarget
   */
  public void modifyTarget(BFloat a) { invoke(modifyTarget, a, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255DehumidStage.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////
  
  @Override
  public BValue getActionParameterDefault(Action action)
  {
    if (action.equals(modifyTarget))
    {
      // Prefills the action dialog with the current target narrowed to float; a stage parsed from
      // markup without a target attribute offers NaN.
      return BFloat.make((float)getTargetValue().getValue());
    }
    return super.getActionParameterDefault(action);
  }
  
  @Override
  public BFacets getSlotFacets(Slot slot)
  {
    // The property and the action's argument share the container's facets, so the editor shows the
    // same range for both.
    if (slot.equals(targetValue) || slot.equals(modifyTarget))
    {
      BAk255DehumidStages stages = getDehumidStages();
      if  (stages != null)
      {
        return stages.getSlotFacets(BAk255DehumidStages.targetRange);
      }
    }
    
    // Reached for any other slot, or when no BAk255DehumidStages ancestor exists.
    return super.getSlotFacets(slot);
  } 

  @Override
  public IFuture post(Action action, BValue direction, Context cx)
  {
    // Only modifyTarget is rerouted; without a device or a network it falls through to the default
    // posting below.
    if (action.equals(modifyTarget))
    {
      BAk255Device device = getDevice();
      if (device != null)
      {
        BAk255Network network = (BAk255Network)device.getNetwork();
        if (network != null)
        {
          // Queues the invocation with the network; the returned future is what the caller
          // receives.
          return network.postAsync(new Invocation(this, action, direction, cx));
        }
      }
    }
    
    return super.post(action, direction, cx);
  }

  public void doModifyTarget(BFloat newTarget)
  {
    BAk255Device device = getDevice();
    if (device != null)
    {
      BAk255Network network = (BAk255Network)device.getNetwork();
      if (network != null)
      {
        // Sends the new target for this stage under the humidity kind, with 0 as the fourth
        // argument. The stage's own properties are not changed here, only by the poll that
        // follows.
        BAk255WriteHvacStageTargetRequest writeCmd =
            new BAk255WriteHvacStageTargetRequest(device, this, "humidity", 0,
                                                  newTarget.getFloat());
        // Synchronous, so the poll below starts only after this call returns.
        DdfRequestUtil.communicateSync(device.getDdfCommunicator(), writeCmd);
      }
      // The poll still runs when the device has no network, as long as a device was found.
      BStatusPollableComponent pollableParent = getPollableParent();
      if (pollableParent != null)
      {
        pollableParent.doPoll();
      }
    }
  }
////////////////////////////////////////////////////////////////
// Implementation Methods
////////////////////////////////////////////////////////////////  
  
  public BAk255DehumidStages getDehumidStages()
  {
    // Walks up every ancestor, not only the direct parent, and returns the nearest container;
    // returns null when there is none.
    for (BComplex c = this.getParent(); c != null; c = c.getParent())
    {
      if (c instanceof BAk255DehumidStages)
      {
        return (BAk255DehumidStages)c;
      }
    }
    return null;
  }
  
  public static void parseStages(BAk255DehumidStages hvacStages,
                                 XElem stagesXElem)
  {
    BAk255DehumidStage stage;
    // Only direct child elements are examined, and of those only the ones named stage.
    XElem[] stageXElems = stagesXElem.elems();
    for (int i = 0; i < stageXElems.length; ++i)
    {
      if (stageXElems[i].name().equals("stage"))
      {
        try
        {
          // A missing index attribute gives -1, so such a stage is stored as stage_-1.
          int index = stageXElems[i].geti("index", -1);
          String stageName = "stage_" + index;
          // Looks up an existing child first, so repeated parses update the same stages in place
          // instead of adding duplicates. A same-named child of another type makes this cast
          // throw.
          stage = (BAk255DehumidStage)hvacStages.get(stageName);
          if (stage == null)
          {
            stage = new BAk255DehumidStage();
            Property stageSlot = hvacStages.add(stageName, stage);
            // Re-reads the child through the slot that add returned, so the setters below act on
            // the instance the container holds.
            stage = (BAk255DehumidStage)hvacStages.get(stageSlot);
          }
          stage.setIndex(stageXElems[i].geti("index", -1));
          // The nested status value is set in place. A missing target attribute leaves NaN, and
          // missing delay attributes give 0 minutes.
          stage.getTargetValue().setValue(stageXElems[i].getd("target", Double.NaN));
          stage.setPreDelay(stageXElems[i].geti("pre_delay", 0));
          stage.setPostDelay(stageXElems[i].geti("post_delay", 0));
        }
        catch(Exception ex)
        {
          // A failure on one stage element is printed and the loop moves on to the next element,
          // so stages updated earlier keep their new values.
          ex.printStackTrace();
        }
      }
    }

  }
}
