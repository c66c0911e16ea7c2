// Stands in for a part this project does not ship (com.tridium.lonworks.netmessages).
package com.tridium.lonworks.netmessages;

import javax.baja.lonworks.LonMessage;
import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.lonworks.datatypes.BProgramId;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * ServicePin is the message (0x7F) a node broadcasts when its service pin is pressed: its
 * neuron id and program id.
 */
public class ServicePin
  extends LonMessage
{
  public ServicePin() { setMessageCode(0x7F); }

  public void toOutputStream(LonOutputStream out)
  {
    out.writeByteArray(neuronId.getByteArray());
    out.writeByteArray(programId.getByteArray());
  }

  public void fromInputStream(LonInputStream in)
  {
    neuronId = BNeuronId.make(in.readByteArray(6));
    programId = BProgramId.make(in.readByteArray(8));
  }

  public BNeuronId neuronId = BNeuronId.DEFAULT;
  public BProgramId programId = BProgramId.DEFAULT;
}
