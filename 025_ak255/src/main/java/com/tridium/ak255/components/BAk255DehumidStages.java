/*
 * Mirrors the dehumidification section of an HVAC unit's XML as a child component named
 * "humidity". parseData creates or updates that child: it fills in type, control, target and
 * range, shows or hides the target slots depending on whether a target element is present, and
 * passes any stages element to BAk255DehumidStage. The two actions send a new target or range to
 * the device. post hands them to the network's postAsync, and each do-method sends a write request
 * synchronously and then polls the pollable parent so the stored values are read back from the
 * device. Slot facets and action defaults come from the stored units and current values.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.Ak255MessageConst;
import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255WriteHvacStageTargetRequest;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.enums.BUnitsTypeEnum;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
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

/**
 * Ak255 Dehumidstages child component under the HVAC unit component.
 */
public class BAk255DehumidStages extends BHvacChildComponent implements Ak255MessageConst
{
  ////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////
  public String getDehumidifyType() { return getString(dehumidifyType); }
  public void setDehumidifyType(String v) { setString(dehumidifyType, v, null); }
  /** Slot for the <code>dehumidifyType</code> property. */
  public static final Property dehumidifyType = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public String getControl() { return getString(control); }
  public void setControl(String v) { setString(control, v, null); }
  /** Slot for the <code>control</code> property. */
  public static final Property control = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public BStatusNumeric getTargetValue() { return (BStatusNumeric)get(targetValue); }
  public void setTargetValue(BStatusNumeric v) { set(targetValue, v, null); }
  /** Slot for the <code>targetValue</code> property. */
  public static final Property targetValue = newProperty(Flags.READONLY, new BStatusNumeric(), null);

  public BUnit getTargetUnits() { return (BUnit)get(targetUnits); }
  public void setTargetUnits(BUnit v) { set(targetUnits, v, null); }
  /** Slot for the <code>targetUnits</code> property. */
  public static final Property targetUnits = newProperty(Flags.HIDDEN | Flags.READONLY, BUnit.NULL, null);

  public BStatusNumeric getTargetRange() { return (BStatusNumeric)get(targetRange); }
  public void setTargetRange(BStatusNumeric v) { set(targetRange, v, null); }
  /** Slot for the <code>targetRange</code> property. */
  public static final Property targetRange = newProperty(Flags.READONLY, new BStatusNumeric(), null);

  public BUnit getTargetRangeUnits() { return (BUnit)get(targetRangeUnits); }
  public void setTargetRangeUnits(BUnit v) { set(targetRangeUnits, v, null); }
  /** Slot for the <code>targetRangeUnits</code> property. */
  public static final Property targetRangeUnits = newProperty(Flags.HIDDEN | Flags.READONLY, BUnit.NULL, null);


  ////////////////////////////////////////////////////////////////
  // Action
  ////////////////////////////////////////////////////////////////
  public void modifyTarget(BFloat arg) { invoke(modifyTarget, arg, null); }
  /** Slot for the <code>modifyTarget</code> action. */
  public static final Action modifyTarget = newAction(Flags.ASYNC, BFloat.make(0f),null);

  public void modifyTargetRange(BFloat arg) { invoke(modifyTargetRange, arg, null); }
  /** Slot for the <code>modifyTargetRange</code> action. */
  public static final Action modifyTargetRange = newAction(Flags.ASYNC, BFloat.make(0f),null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  /** Type for this class. */
  public static final Type TYPE = Sys.loadType(BAk255DehumidStages.class);

  @Override
  public BFacets getSlotFacets(Slot slot) {
    // The target value and its action share targetUnits, so the action dialog shows the same unit
    // as the stored value. Precision 0 means no decimal places: a target of 60.0 is displayed as
    // 60 with its unit.
    if (slot.equals(targetValue) || slot.equals(modifyTarget)) {
      return BFacets.makeNumeric(this.getTargetUnits(), 0);
    }
    else if (slot.equals(targetRange) || slot.equals(modifyTargetRange)) {
      return BFacets.makeNumeric(this.getTargetRangeUnits(), 0);
    }
    else {
      return super.getSlotFacets(slot);
    }
  }

  /**
   * Return the current value.
   */
  public BValue getActionParameterDefault(Action action) {
    if (action.equals(modifyTarget)) {
      // Pre-fills the action dialog with the current value narrowed to float, e.g. a stored 60.0
      // gives 60.0f.
      return BFloat.make((float)this.getTargetValue().getValue());
    }
    if (action.equals(modifyTargetRange)) {
      return BFloat.make((float)this.getTargetRange().getValue());
    }
    return super.getActionParameterDefault(action);
  }

  @Override
  public int getIndex() {
    return 0;
  }

  @Override
  public IFuture post(Action action, BValue value, Context cx)
  {
    // Both actions are ASYNC. When a device and its network exist, the call is wrapped in an
    // Invocation and given to the network's postAsync, which later runs the matching do-method.
    // Otherwise it falls back to default posting.
    if (action.equals(modifyTarget) || action.equals(modifyTargetRange)) {
      BAk255Device device = getDevice();
      if (device != null) {
        BAk255Network network = (BAk255Network)device.getNetwork();
        if (network != null) {
          return network.postAsync(new Invocation(this, action, value, cx));
        }
      }
    }
    return super.post(action, value, cx);
  }

  public void doModifyTarget(BFloat offset) {
    BAk255Device device = getDevice();

    if (device != null) {
      BAk255Network network = (BAk255Network)device.getNetwork();
      if (network != null) {
        // Names the "humidity" section with 0 and the float argument as the new value.
        // communicateSync blocks until the exchange with the device finishes.
        BAk255WriteHvacStageTargetRequest req = new BAk255WriteHvacStageTargetRequest(device, this,
            "humidity", 0, offset.getFloat());
        DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
      }
      // The poll runs whenever a device exists, even if the network was null and nothing was
      // written. It re-reads the values so the target reflects what the device holds.
      BStatusPollableComponent poll = getPollableParent();
      if (poll != null) {
        poll.doPoll();
      }
    }
  }

  public void doModifyTargetRange(BFloat offset) {
    BAk255Device device = getDevice();

    if (device != null) {
      BAk255Network network = (BAk255Network)device.getNetwork();
      if (network != null) {
        // Same write as doModifyTarget, but with 3 in place of 0, so the argument goes to the
        // range rather than the target.
        BAk255WriteHvacStageTargetRequest req = new BAk255WriteHvacStageTargetRequest(device, this,
            "humidity", 3, offset.getFloat());
        DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
      }
      BStatusPollableComponent poll = getPollableParent();
      if (poll != null) {
        poll.doPoll();
      }
    }
  }

  public static void parseData(BAk255HvacUnit hvacUnit, XElem elem)
  {
    String name = "humidity";
    // Looked up under the fixed name "humidity", then created and added on the first parse and
    // reused after that, so repeated polls update a single component.
    BAk255DehumidStages dehumidStages = (BAk255DehumidStages)hvacUnit.get(name);

    if (dehumidStages == null) {
      dehumidStages = (BAk255DehumidStages)hvacUnit.get(hvacUnit.add(name, new BAk255DehumidStages()));
    }
    // A missing type attribute or dehumid_control element is stored as "-".
    dehumidStages.setDehumidifyType(elem.get("type", "-"));
    dehumidStages.setControl(ParseUtil.getStringElemValue(elem, "dehumid_control", "-"));

    // target <target unit_index="0" range="1.0">60.000000</target>
    XElem target = elem.elem("target");
    if (target != null) {
      // A target is present, so HIDDEN is cleared on targetValue and modifyTarget to show them.
      // Only these two slots are toggled; the range slots keep their flags.
      dehumidStages.setFlags(BAk255DehumidStages.targetValue,
          dehumidStages.getFlags(BAk255DehumidStages.targetValue) & ~Flags.HIDDEN);
      dehumidStages.setFlags(BAk255DehumidStages.modifyTarget,
          dehumidStages.getFlags(BAk255DehumidStages.modifyTarget) & ~Flags.HIDDEN);
      // From the sample, text 60.000000 gives targetValue 60.0 and range="1.0" gives targetRange
      // 1.0, with the range units copied from the target units. Text that is not a number throws
      // NumberFormatException out of parseData.
      dehumidStages.getTargetValue().setValue(Double.parseDouble(target.text(0).toString()));
      dehumidStages.setTargetUnits(BUnitsTypeEnum.getNigaraUnit(target.geti("unit_index", 0)));

      dehumidStages.getTargetRange().setValue(target.getd("range", 0));
      dehumidStages.setTargetRangeUnits(dehumidStages.getTargetUnits());
    }
    else {
      // With no target element, the target and its action are hidden, but the last stored target
      // value stays in the slot.
      dehumidStages.setFlags(BAk255DehumidStages.targetValue,
          dehumidStages.getFlags(BAk255DehumidStages.targetValue) | Flags.HIDDEN);
      dehumidStages.setFlags(BAk255DehumidStages.modifyTarget,
          dehumidStages.getFlags(BAk255DehumidStages.modifyTarget) | Flags.HIDDEN);
    }

    // stages
    XElem stages = elem.elem("stages");
    if (stages != null) {
      // Runs after the target block, so a stages element overrides the range and units taken from
      // target. A missing range attribute gives "0", i.e. 0.0.
      dehumidStages.getTargetRange().setValue(Double.parseDouble(stages.get("range","0")));
      dehumidStages.setTargetRangeUnits(BUnitsTypeEnum.getNigaraUnit(stages.geti("unit_index",0)));
      // Each stage element is parsed by BAk255DehumidStage into children of this component.
      BAk255DehumidStage.parseStages(dehumidStages, stages);
    }
  }

  static Class classOf(String classname, boolean isArrayWrapper) {
    try {
      Class clazz = Class.forName(classname);
      if (isArrayWrapper) return clazz;
      else return clazz.getComponentType();
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
