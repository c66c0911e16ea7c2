package com.tridium.platform;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilesystemAttributes is the size and use of one file system of a host (sizes in KB).
 */
public class BFilesystemAttributes
  extends BStruct
{
  public static final Property totalSpace = newProperty(0, -1L, null);
  public long getTotalSpace() { return getLong(totalSpace); }
  public void setTotalSpace(long v) { setLong(totalSpace, v, null); }

  public static final Property freeSpace = newProperty(0, -1L, null);
  public long getFreeSpace() { return getLong(freeSpace); }
  public void setFreeSpace(long v) { setLong(freeSpace, v, null); }

  public static final Property blockSize = newProperty(0, -1, null);
  public int getBlockSize() { return getInt(blockSize); }
  public void setBlockSize(int v) { setInt(blockSize, v, null); }

  public static final Property maxFileCount = newProperty(0, -1L, null);
  public long getMaxFileCount() { return getLong(maxFileCount); }
  public void setMaxFileCount(long v) { setLong(maxFileCount, v, null); }

  public static final Property currentFileCount = newProperty(0, -1L, null);
  public long getCurrentFileCount() { return getLong(currentFileCount); }
  public void setCurrentFileCount(long v) { setLong(currentFileCount, v, null); }

  public static final Property isFlash = newProperty(0, false, null);
  public boolean getIsFlash() { return getBoolean(isFlash); }
  public void setIsFlash(boolean v) { setBoolean(isFlash, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilesystemAttributes.class);

  public BFilesystemAttributes() {}

  public BFilesystemAttributes(long totalSpace, long freeSpace, int blockSize, long maxFileCount, long currentFileCount, boolean isFlash)
  {
    setTotalSpace(totalSpace);
    setFreeSpace(freeSpace);
    setBlockSize(blockSize);
    setMaxFileCount(maxFileCount);
    setCurrentFileCount(currentFileCount);
    setIsFlash(isFlash);
  }
}
