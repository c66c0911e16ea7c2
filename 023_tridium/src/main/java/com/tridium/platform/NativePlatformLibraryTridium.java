package com.tridium.platform;

/**
 * NativePlatformLibraryTridium is the native platform library of this maker's hosts; load()
 * tells whether the library "platform" could be loaded.
 */
public class NativePlatformLibraryTridium
  extends NativePlatformLibrary
{
}
