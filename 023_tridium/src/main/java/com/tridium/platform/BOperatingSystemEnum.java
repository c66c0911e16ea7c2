package com.tridium.platform;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOperatingSystemEnum names the operating system families a host
 * runs; getOS() is the one of this host, from the "os.name" system
 * property.
 */
public final class BOperatingSystemEnum
  extends BFrozenEnum
{
  public static final int WINDOWS = 0;
  public static final int QNX = 1;
  public static final int LINUX = 2;
  public static final int OTHER = 3;

  public static final BOperatingSystemEnum windows = new BOperatingSystemEnum(WINDOWS);
  public static final BOperatingSystemEnum qnx = new BOperatingSystemEnum(QNX);
  public static final BOperatingSystemEnum linux = new BOperatingSystemEnum(LINUX);
  public static final BOperatingSystemEnum other = new BOperatingSystemEnum(OTHER);

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOperatingSystemEnum.class);

  public static final BOperatingSystemEnum make(int ordinal) { return (BOperatingSystemEnum)windows.getRange().get(ordinal, false); }
  public static final BOperatingSystemEnum make(String tag) { return (BOperatingSystemEnum)windows.getRange().get(tag); }

  public static final BOperatingSystemEnum DEFAULT = windows;

  private BOperatingSystemEnum(int ordinal) { super(ordinal); }

  /**
   * The operating system family of this host.
   */
  public static BOperatingSystemEnum getOS()
  {
    String name = System.getProperty("os.name", "").toLowerCase();
    if (name.startsWith("windows")) return windows;
    if (name.startsWith("qnx")) return qnx;
    if (name.startsWith("linux")) return linux;
    return other;
  }

  /**
   * Is this host's operating system of the family os?
   */
  public static boolean isOS(BOperatingSystemEnum os)
  {
    return getOS() == os;
  }
}
