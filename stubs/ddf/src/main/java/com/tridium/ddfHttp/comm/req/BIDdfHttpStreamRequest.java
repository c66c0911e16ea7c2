// Stands in for a part this project does not ship: the developer driver framework, HTTP variant (com.tridium.ddfHttp.comm.req).
package com.tridium.ddfHttp.comm.req;

import com.tridium.ddf.comm.req.BIDdfRequest;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A request whose HTTP answer is a stream the request keeps (a video stream) rather than a frame.
 */
public interface BIDdfHttpStreamRequest
  extends BIDdfRequest
{
  Type TYPE = Sys.loadType(BIDdfHttpStreamRequest.class);
}
