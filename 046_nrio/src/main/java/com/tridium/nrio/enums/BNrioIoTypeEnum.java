package com.tridium.nrio.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The kinds of io channel of a module.
 */
public final class BNrioIoTypeEnum
  extends BFrozenEnum
{
  /**
   * BUIPointEntry matches relayOutput and analogOutput to their own proxies. Every other kind,
   * digital inputs included, is matched to a universal input proxy.
   */
  public static final int UNIVERSAL_INPUT = 0;
  public static final int DIGITAL_INPUT = 1;
  public static final int SUPERVISED_DIGITAL_INPUT = 2;
  public static final int RELAY_OUTPUT = 3;
  public static final int ANALOG_OUTPUT = 4;
  public static final int CARD_READER_OUTPUT = 5;

  public static final BNrioIoTypeEnum universalInput = new BNrioIoTypeEnum(UNIVERSAL_INPUT);
  public static final BNrioIoTypeEnum digitalInput = new BNrioIoTypeEnum(DIGITAL_INPUT);
  public static final BNrioIoTypeEnum supervisedDigitalInput = new BNrioIoTypeEnum(SUPERVISED_DIGITAL_INPUT);
  public static final BNrioIoTypeEnum relayOutput = new BNrioIoTypeEnum(RELAY_OUTPUT);
  public static final BNrioIoTypeEnum analogOutput = new BNrioIoTypeEnum(ANALOG_OUTPUT);
  public static final BNrioIoTypeEnum cardReaderOutput = new BNrioIoTypeEnum(CARD_READER_OUTPUT);

  /**
   * The false lets get answer for an ordinal outside 0 to 5 without checking.
   */
  public static final BNrioIoTypeEnum make(int ordinal) { return (BNrioIoTypeEnum)universalInput.getRange().get(ordinal, false); }
  public static final BNrioIoTypeEnum make(String key) { return (BNrioIoTypeEnum)universalInput.getRange().get(key); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioIoTypeEnum.class);

  private BNrioIoTypeEnum(int ordinal) { super(ordinal); }
}
