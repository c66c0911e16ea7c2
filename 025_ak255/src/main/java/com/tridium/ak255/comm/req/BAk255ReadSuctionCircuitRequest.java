/*
 * Builds the AK255 command that reads one suction circuit, picked by rack, suction and circuit id,
 * and turns the reply frame into a response tied to that same circuit. The circuit passed to the
 * constructor is the only state. toByteArray reads its device and ids, and processReceive hands it
 * to the response, so it must be set before either is called. The no-arg constructor leaves it
 * null.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadSuctionCircuitResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255SuctionCircuit;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BAk255ReadSuctionCircuitRequest allows for posession of information relating
 *  to a suction circuit element and its AK255 response
 */
public class BAk255ReadSuctionCircuitRequest extends BAk255ReadRequest
{
////////////////////////////////////////////////////////////////
// BAk255ReadSuctionCircuitRequest
////////////////////////////////////////////////////////////////

  /**
   * Method toByteArray
   * adds the rack id, suction id and circuit id of the circuit to the
   * request string
   */
  public byte[] toByteArray()
  {
    // The text added after this base starts with the command name and then a closing quote. The
    // result is only well formed if the base request ends inside an open quoted value.
    StringBuffer baseRqst = RequestHelper.getBaseRequest((BAk255DeviceId)circuit.getDevice().getDeviceId());
    baseRqst.append(getCmdAction());
    // For rack 1, suction 2 and circuit 3 the added text reads read_circuit" compress="0"
    // rack_id="1" suction_id="2" circuit_id="3" and then "/>" closes the element, so it has no
    // body.
    baseRqst.append(new StringBuffer(" rack_id=\"").append(
      circuit.getRackId()).append('"').toString());
    baseRqst.append(new StringBuffer(" suction_id=\"").append(
      circuit.getSuctionId()).append('"').toString());

    baseRqst.append(new StringBuffer(" circuit_id=\"").append(
      circuit.getCircuitId()).append('"').toString());
    baseRqst.append("/>");

    // getBytes encodes with the platform default charset.
    return (baseRqst.toString()).getBytes();
  }

  /**
   * Method processReceive
   */
  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    byte[] tmpBuf = frame.getFrameBytes();

    // replace the non-ASCII bytes 0xB0 and 0xC2 with '-'
    ParseUtil.replaceBytes(tmpBuf, (byte)-80, (byte)45);
    // Both substitutions change the array before it is wrapped. ByteArrayInputStream reads that
    // same array, so the response parser only ever sees the '-' bytes.
    ParseUtil.replaceBytes(tmpBuf, (byte)-62, (byte)45);

    ByteArrayInputStream inStream = new ByteArrayInputStream(tmpBuf);
    // The circuit is passed along so the parsed values are tied to the element that was requested.
    return new BAk255ReadSuctionCircuitResponse(inStream, circuit);
  }

  public String getCmdAction()
  {
    return CMD_ACTION;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BAk255SuctionCircuit circuit;

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION = "read_circuit\" compress=\"0\"";

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BAk255ReadSuctionCircuitRequest()
  {
  }

  public BAk255ReadSuctionCircuitRequest(BAk255SuctionCircuit circuit)
  {
    this.circuit = circuit;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadSuctionCircuitRequest.class);

}
