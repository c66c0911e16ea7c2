package com.tridium.ak255.comm.rsp;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BDdfResponse;
import com.tridium.ddf.comm.rsp.BIDdfDiscoverResponse;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Discover response that yields no discovery objects; any data frame passed in is ignored.
 */
public class BAk255PointDiscoverResponse
  extends BDdfResponse
  implements BIDdfDiscoverResponse
{

//region /*+ ----------- BEGIN BAJA AUTO GENERATED CODE -----------   +!!*/
//@formatter:off

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255PointDiscoverResponse.class);


  public BAk255PointDiscoverResponse() { super(); }

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BIDdfDiscoveryObject[] parseDiscoveryObjects(Context context) {
    // Returns null rather than an empty array, so callers must handle null as the no-objects
    // result.
    return null;
  }

  /**
   * The data frame argument is not read or stored; this builds the same object as the no-argument
   * constructor.
   */
  public BAk255PointDiscoverResponse(IDdfDataFrame dataFrame) {
    super();
  }
}
