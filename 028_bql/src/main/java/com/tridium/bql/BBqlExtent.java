package com.tridium.bql;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBqlExtent is the from clause of a select: a type spec, or the name of an extent that the
 * queried object resolves itself (such as "openAlarms"), kept as written.
 */
public class BBqlExtent
  extends BObject
{
  /**
   * Null is kept as "", so getUnparsed and toString never return null, and isNull reports it.
   */
  public BBqlExtent(String unparsed) { this.unparsed = unparsed == null ? "" : unparsed; }

  public BBqlExtent() { this(""); }

  /**
   * The context in force on this thread while a relation of an extent is resolved (set by the
   * resolver, read by the relational objects it asks), or null.
   */
  public static final ThreadLocal relationContext = new ThreadLocal();

  public String getUnparsed() { return unparsed; }

  /**
   * Empty text means the select has no from clause.
   */
  public boolean isNull() { return unparsed.length() == 0; }

  public String toString() { return unparsed; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBqlExtent.class);

  private final String unparsed;
}
