package com.tridium.platform.qnx;

import com.tridium.platform.NativePlatformLibraryTridium;

/**
 * QnxNativeUtil reaches the QNX host's processes through the native platform library; where
 * the library is absent its calls fail with an UnsupportedOperationException.
 */
public final class QnxNativeUtil
{
  /** Sends the signal to every process of the given name. */
  public static void slay(String processName, int signal)
  {
    // Checked on every call, so the native method is never reached unlinked, which would throw
    // UnsatisfiedLinkError instead.
    if (!NativePlatformLibraryTridium.load())
      throw new UnsupportedOperationException("No native platform library to signal " + processName);
    slay0(processName, signal);
  }

  private static native void slay0(String processName, int signal);

  private QnxNativeUtil() {}
}
