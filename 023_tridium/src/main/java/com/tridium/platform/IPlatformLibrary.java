package com.tridium.platform;

/**
 * IPlatformLibrary is the set of host calls that a platform library answers.
 */
public interface IPlatformLibrary
{
  public String getLastErrorMessage();
  public void log(int level, String msg);
  public int setSystemTime(long millis);
  public String[] getAllFileSystemNames();
  public long getFreeBytes(String volID);
  public long getTotalBytes(String volID);
  public int getBlockSize(String volID);
  public long getMaxFileCount(String volID);
  public long getCurrentFileCount(String volID);
  public boolean isFlash(String volID);
  public long getTotalPhysicalMemoryBytes();
  public long getFreePhysicalMemoryBytes();
  public int getCurrentCPUUtilization();
  public int getOverallCPUUtilization();
  public int getNumberCPUs();
  public void updateWatchdog(String cmd, int upTime, int delay, int strikes);
  public long getProcessId();
}
