// Stands in for a part this project does not ship (com.tridium.lonworks.netmessages).
package com.tridium.lonworks.netmessages;

import javax.baja.lonworks.LonMessage;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * QueryStatusResponse is the successful answer (0x31) to a query status request: error
 * counters (kept at zero here), reset cause, node state, version, error log and model number.
 */
public class QueryStatusResponse
  extends LonMessage
{
  public QueryStatusResponse() { setMessageCode(0x31); }

  public void toOutputStream(LonOutputStream out)
  {
    for (int i=0; i<5; ++i) out.writeUnsigned16(0);
    out.writeUnsigned8(resetCause);
    out.writeUnsigned8(nodeState);
    out.writeUnsigned8(version);
    out.writeUnsigned8(errorLog);
    out.writeUnsigned8(modelNumber);
  }

  public void fromInputStream(LonInputStream in)
  {
    in.readByteArray(10);
    resetCause = in.readUnsigned8();
    nodeState = in.readUnsigned8();
    version = in.readUnsigned8();
    errorLog = in.readUnsigned8();
    modelNumber = in.readUnsigned8();
  }

  public int resetCause;
  public int nodeState;
  public int version;
  public int errorLog;
  public int modelNumber;
}
