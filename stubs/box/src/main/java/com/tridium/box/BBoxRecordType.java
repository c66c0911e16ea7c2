// Stands in for a part this project does not ship (the box service, com.tridium.box).
package com.tridium.box;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBoxRecordType is the kind of a frame the box service handled: a client's request, the
 * response to it, an error, or a status frame.
 */
public final class BBoxRecordType
  extends BFrozenEnum
{
  public static final int REQUEST  = 0;
  public static final int RESPONSE = 1;
  public static final int ERROR    = 2;
  public static final int STATUS   = 3;

  public static final BBoxRecordType request  = new BBoxRecordType(REQUEST);
  public static final BBoxRecordType response = new BBoxRecordType(RESPONSE);
  public static final BBoxRecordType error    = new BBoxRecordType(ERROR);
  public static final BBoxRecordType status   = new BBoxRecordType(STATUS);

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxRecordType.class);

  private BBoxRecordType(int ordinal) { super(ordinal); }

  public static final BBoxRecordType DEFAULT = request;

  public static final BBoxRecordType make(int ordinal) { return (BBoxRecordType)request.getRange().get(ordinal, false); }
  public static final BBoxRecordType make(String tag)  { return (BBoxRecordType)request.getRange().get(tag); }
}
