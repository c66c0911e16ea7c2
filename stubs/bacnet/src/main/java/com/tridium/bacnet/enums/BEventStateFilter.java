// Stands in for a part this project does not ship (com.tridium.bacnet.enums).
package com.tridium.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEventStateFilter selects enrollments by event state (its ordinal the value on the wire).
 */
public final class BEventStateFilter
  extends BFrozenEnum
{
  public static final BEventStateFilter offnormal = new BEventStateFilter(0);
  public static final BEventStateFilter fault = new BEventStateFilter(1);
  public static final BEventStateFilter normal = new BEventStateFilter(2);
  public static final BEventStateFilter all = new BEventStateFilter(3);
  public static final BEventStateFilter active = new BEventStateFilter(4);

  private BEventStateFilter(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEventStateFilter.class);
}
