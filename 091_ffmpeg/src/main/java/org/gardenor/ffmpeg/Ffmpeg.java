package org.gardenor.ffmpeg;

/**
 * Base of the classes that call into the ffmpeg native libraries. Initializing it initializes
 * ClientSideNativeLibraryLoader, which extracts the libraries from this module and loads them, so
 * that they are in the process before any native method of a subclass runs. Where the libraries
 * cannot be had, the loader's failure is the failure of this class's initialization.
 */
public abstract class Ffmpeg
{
  static
  {
    try
    {
      // Passing true runs the loader's static initializer now, so the libraries are loaded before
      // any subclass's native method.
      Class.forName(ClientSideNativeLibraryLoader.class.getName(), true, Ffmpeg.class.getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      // A static initializer cannot throw a checked exception, so a missing loader class becomes
      // an error when this class initializes.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
