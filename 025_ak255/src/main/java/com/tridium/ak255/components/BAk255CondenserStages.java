/*
 * Holds a condenser's stage pressure setpoints as status-numeric children whose names start with
 * "stage", and lets an operator rewrite them all through one asynchronous action. The action's
 * default argument is a folder of the current values. Invoking the action queues the call on the
 * network. The handler turns the folder into stage markup, sends it to the device in one
 * synchronous write request, then polls the parent condenser so the new values are read back.
 * Whether cut-in or cut-out setpoints are written depends only on the name this component has in
 * its parent.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255WriteCondenserRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BFloat;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

public class BAk255CondenserStages
    extends BStatusComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>ModifyPressureSetpoints</code> action.
   * @see com.tridium.ak255.components.BAk255CondenserStages#modifyPressureSetpoints(BFolder modList)
   */
  public static final Action modifyPressureSetpoints = newAction(Flags.ASYNC, new BFolder(), null);
  
  public void modifyPressureSetpoints(BFolder modList) { invoke(modifyPressureSetpoints, modList, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255CondenserStages.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Modify Pressure Setpoints
////////////////////////////////////////////////////////////////    
  

  @Override
  public BValue getActionParameterDefault(Action action)
  {
    // Builds the default argument from live values, so the dialog opens with the setpoints
    // currently held.
    if (action.equals(modifyPressureSetpoints))
    {
      BFolder folder = new BFolder();
      BStatusNumeric[] sns = (BStatusNumeric[])getChildren(BStatusNumeric.class);
      for (int i = 0; i < sns.length; ++i)
      {
        // Only children whose names begin with "stage" go into the folder; other status-numeric
        // children are skipped.
        if (sns[i].getName().startsWith("stage"))
        {
          // The double value is narrowed to float, which is what the handler later reads back with
          // getFloat.
          BFloat stageVal = BFloat.make((float)sns[i].getValue());
          folder.add(sns[i].getName(), stageVal);
        }
      }
      return folder;
    } 
    return super.getActionParameterDefault(action);
  }

  @Override
  public String getDisplayName(Slot slot, Context cx)
  {
    if (slot.equals(modifyPressureSetpoints))
    {
      // With this component stored in its parent as CutinStages, the action is shown as
      // modifyCutinStages.
      String name = getPropertyInParent().getName();
      return ("modify" + name);
    }
    
    return super.getDisplayName(slot, cx);
  }
  
  @Override
  public IFuture post(Action action, BValue direction, Context cx)
  {
    // The parent must be a BStatusComponent, otherwise this cast throws before anything is posted.
    BAk255Network network = ((BStatusComponent)getParent()).getNetwork();
    if ((network != null) && action.equals(modifyPressureSetpoints))
    {
      return network.postAsync(new Invocation(this, action, direction, cx));
    }
    else
    {
      return super.post(action, direction, cx);
    }
  }

  public void doModifyPressureSetpoints(BFolder folder)
  {
    System.out.println("doModifyPressureSetpoints");
    String cmdString = "stage_cutout";
    String stageDesc = getPropertyInParent().getName();
    // Only the exact name CutinStages selects the cut-in command; every other name writes cut-out
    // setpoints.
    if (stageDesc.equals("CutinStages"))
    {
      cmdString = "stage_cutin";
    }
        
    System.out.println("stage1=" + folder.get("stage1"));
    BFloat[] stages = (BFloat[])folder.getChildren(BFloat.class);
    System.out.println("stages.length = " + stages.length);
    StringBuffer sb = new StringBuffer();

    // Stage numbers come from position in the folder, not from the child names: stage1=10.0 then
    // stage2=12.5 gives <stage num="1">10.0</stage><stage num="2">12.5</stage>. An empty folder
    // yields an empty string.
    for (int i = 0; i < stages.length; ++i)
    {
      sb.append("<stage num=\"");
      sb.append(i+1);
      sb.append("\">");
      sb.append(stages[i].getFloat());
      sb.append("</stage>");
    }
    BString modStages = BString.make(sb.toString());
    
    BAk255Device device = getDevice();
    BAk255Network network = (BAk255Network)device.getNetwork();
    BAk255Condenser condenser = (BAk255Condenser)this.getParent();
    if (network != null) {
      BAk255WriteCondenserRequest writeCmd =
          new BAk255WriteCondenserRequest(device, condenser, cmdString, modStages);
      // Blocks until the communicator returns from this request.
      DdfRequestUtil.communicateSync(device.getDdfCommunicator(), writeCmd);
    }
    
    // Polls even when no network was found and nothing was sent.
    condenser.doPoll();
  }
}
