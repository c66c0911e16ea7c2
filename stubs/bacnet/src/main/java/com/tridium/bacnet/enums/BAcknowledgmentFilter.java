// Stands in for a part this project does not ship (com.tridium.bacnet.enums).
package com.tridium.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAcknowledgmentFilter selects enrollments by acknowledgment (its ordinal the value on the wire).
 */
public final class BAcknowledgmentFilter
  extends BFrozenEnum
{
  public static final BAcknowledgmentFilter all = new BAcknowledgmentFilter(0);
  public static final BAcknowledgmentFilter acked = new BAcknowledgmentFilter(1);
  public static final BAcknowledgmentFilter notAcked = new BAcknowledgmentFilter(2);

  private BAcknowledgmentFilter(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAcknowledgmentFilter.class);
}
