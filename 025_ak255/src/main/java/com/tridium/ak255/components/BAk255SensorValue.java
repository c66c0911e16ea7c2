/*
 * Shows one sensor reading of an AK255 suction circuit, with its units and four alarm limits. Each
 * limit component is paired with an action, limit or duration, and doModifyAlarmLimit maps that
 * pair to an XML tag. It then wraps the new value with the sensor number in an alarm fragment,
 * writes it through a suction circuit request, and polls the circuit. getSlotFacets formats the
 * reading with the stored units and two decimals. The parent must be a BAk255SuctionCircuit,
 * because the write casts it.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255WriteSuctionCircuitRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

public class BAk255SensorValue
  extends BStatusComponent
  implements BIAlarmLimitParent
{



/*- Class Properties -*/
  public static final Property   sensorName      = newProperty(Flags.READONLY, "", null );
  public static final Property   sensorNumber    = newProperty(Flags.READONLY, 0, null );
  /**
   * Transient, so the live reading is not saved and comes back from the circuit after a restart.
   */
  public static final Property   value           = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusNumeric(), null );
  /**
   * Hidden; its only use here is to build the display facets of value in getSlotFacets.
   */
  public static final Property   valueUnits      = newProperty(Flags.READONLY | Flags.HIDDEN, BUnit.NULL, null );
  public static final Property   alarmHiLimit    = newProperty(Flags.READONLY, new BAk255AlarmLimit(), null );
  public static final Property   alarmLoLimit    = newProperty(Flags.READONLY, new BAk255AlarmLimit(), null );
  public static final Property   alarmHiLimit2   = newProperty(Flags.READONLY, new BAk255AlarmLimit(), null );
  public static final Property   alarmLoLimit2   = newProperty(Flags.READONLY, new BAk255AlarmLimit(), null );



////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////
  public String getSensorName() { return getString(sensorName); }
  public void setSensorName(String v) { setString(sensorName, v, null); }

  public int getSensorNumber() { return getInt(sensorNumber); }
  public void setSensorNumber(int v) { setInt(sensorNumber, v, null); }

  public BStatusNumeric getValue() { return (BStatusNumeric)get(value); }
  public void setValue(BStatusNumeric v) { set(value, v, null); }

  public BUnit getValueUnits() { return (BUnit)get(valueUnits); }
  public void setValueUnits(BUnit v) { set(valueUnits, v, null); }

  public BAk255AlarmLimit getAlarmHiLimit() { return (BAk255AlarmLimit)get(alarmHiLimit); }
  public void setAlarmHiLimit(BAk255AlarmLimit v) { set(alarmHiLimit, v, null); }

  public BAk255AlarmLimit getAlarmLoLimit() { return (BAk255AlarmLimit)get(alarmLoLimit); }
  public void setAlarmLoLimit(BAk255AlarmLimit v) { set(alarmLoLimit, v, null); }

  public BAk255AlarmLimit getAlarmHiLimit2() { return (BAk255AlarmLimit)get(alarmHiLimit2); }
  public void setAlarmHiLimit2(BAk255AlarmLimit v) { set(alarmHiLimit2, v, null); }

  public BAk255AlarmLimit getAlarmLoLimit2() { return (BAk255AlarmLimit)get(alarmLoLimit2); }
  public void setAlarmLoLimit2(BAk255AlarmLimit v) { set(alarmLoLimit2, v, null); }


/* -- BAk255SensorValue methods -- */

  /**
   * Perform the actual modify alarm value call.
   */
  public void doModifyAlarmLimit(Slot parent, Action action, BValue argument)
  {
    // Does nothing when no device is found, so no write and no poll.
    BAk255Device d = getDevice();
    if (d != null)
    {
      String  tag = null;
      // The slot picks the tag prefix and the action picks the suffix; for example, alarmLoLimit
      // with modifyDuration gives "almlo_dur".
      if (parent.equals(alarmHiLimit))
      {
        if (action.equals(BAk255AlarmLimit.modifyLimit))
          tag = "almhi_limit";
        else if (action.equals(BAk255AlarmLimit.modifyDuration))
          tag = "almhi_dur";
      }
      else if (parent.equals(alarmLoLimit))
      {
        if (action.equals(BAk255AlarmLimit.modifyLimit))
          tag = "almlo_limit";
        else if (action.equals(BAk255AlarmLimit.modifyDuration))
          tag = "almlo_dur";
      }
      else if (parent.equals(alarmHiLimit2))
      {
        // The second high and low limits send the "_dual" tags that the circuit reads them from.
        if (action.equals(BAk255AlarmLimit.modifyLimit))
          tag = "almhi_limit_dual";
        else if (action.equals(BAk255AlarmLimit.modifyDuration))
          tag = "almhi_dur_dual";
      }
      else if (parent.equals(alarmLoLimit2))
      {
        if (action.equals(BAk255AlarmLimit.modifyLimit))
          tag = "almlo_limit_dual";
        else if (action.equals(BAk255AlarmLimit.modifyDuration))
          tag = "almlo_dur_dual";
      }
      StringBuffer outbuf = new StringBuffer();
      // For sensor 3, a high limit and an argument printing as 45.0, this builds <alarm
      // sensor_num="3"><almhi_limit>45.0</almhi_limit></alarm>.
      outbuf.append("<alarm sensor_num=\"").append(this.getSensorNumber()).append("\"><").append(tag).append(">").append(argument.toString()).append("</").append(tag).append("></alarm>");

      BAk255Network net = (BAk255Network)d.getNetwork();
      // The direct parent is cast to the suction circuit that the write addresses and that is
      // polled afterwards.
      BAk255SuctionCircuit circ = (BAk255SuctionCircuit)getParent();

      if (net != null) {
        // The fragment is sent under the "alarms" name of the circuit request.
        BAk255WriteSuctionCircuitRequest wcr = new BAk255WriteSuctionCircuitRequest(d, circ, "alarms", outbuf.toString());
        DdfRequestUtil.communicateSync(d.getDdfCommunicator(), wcr);
      }
      // Polls whether or not the write was sent, so the displayed limits are refreshed from the
      // circuit.
      circ.doPoll();
    }
  }



////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255SensorValue.class);


////////////////////////////////////////////////////////////////
// Component overloads
////////////////////////////////////////////////////////////////
  public BFacets getSlotFacets(Slot s)
  {
    // Only value gets special facets: the stored units and two decimal places; other slots keep
    // the default.
    if (s.equals(value) )
      return BFacets.makeNumeric(getValueUnits(), 2 );

    return super.getSlotFacets(s);
  }

}
