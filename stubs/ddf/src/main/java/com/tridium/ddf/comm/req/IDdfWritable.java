// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req).
package com.tridium.ddf.comm.req;

import javax.baja.status.BStatusValue;

/** What a write request writes the value of (a proxy point). */
public interface IDdfWritable
{
  BStatusValue getWriteValue();

  void writeOk(BStatusValue value);

  void writeFail(String cause);
}
