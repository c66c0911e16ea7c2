// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req).
package com.tridium.ddf.comm.req;

import javax.baja.status.BStatusValue;

/** What a read request gives the value read (a proxy point). */
public interface IDdfReadable
{
  void readOk(BStatusValue value);

  void readFail(String cause);
}
