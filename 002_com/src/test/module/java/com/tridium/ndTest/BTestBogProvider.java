package com.tridium.ndTest;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.nd.sysdef.BBogProvider;

/**
 * A second system definition provider type for the tests (the part ships one, the bog provider):
 * the bog provider under a type of its own, so the provider wizard has another type to offer.
 */
public class BTestBogProvider
  extends BBogProvider
{
  public Type getType() { return TYPE; }
  /**
   * A type loaded for this class, so the provider wizard sees it as distinct from BBogProvider's
   * type.
   */
  public static final Type TYPE = Sys.loadType(BTestBogProvider.class);
}
