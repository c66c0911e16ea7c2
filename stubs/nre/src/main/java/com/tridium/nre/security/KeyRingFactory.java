// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.security;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;

/**
 * KeyRingFactory loads the key material file of a security directory,
 * or makes one with 32 fresh random bytes the first time, and builds
 * the KeyRing from it.
 */
public class KeyRingFactory
{
  /**
   * @param dir the security directory (made if missing)
   * @param keyRingName the name the key ring goes by
   * @param keyMaterialName the file in dir that holds the key material
   */
  public static KeyRingFactory getInstance(File dir, String keyRingName, String keyMaterialName)
    throws IOException
  {
    return new KeyRingFactory(dir, keyRingName, keyMaterialName);
  }

  private KeyRingFactory(File dir, String keyRingName, String keyMaterialName)
    throws IOException
  {
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new IOException("Cannot create security directory " + dir);
    File file = new File(dir, keyMaterialName);
    byte[] material;
    if (file.exists())
    {
      material = Files.readAllBytes(file.toPath());
      if (material.length != 32)
        throw new IOException("Key material " + file + " has " + material.length + " bytes, not 32");
    }
    else
    {
      material = new byte[32];
      new SecureRandom().nextBytes(material);
      Files.write(file.toPath(), material, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
      // readable by the owner only, where the file system allows it
      file.setReadable(false, false);
      file.setReadable(true, true);
      file.setWritable(false, false);
      file.setWritable(true, true);
    }
    this.keyRing = new KeyRing(keyRingName, material);
  }

  public KeyRing getKeyRing()
  {
    return keyRing;
  }

  private final KeyRing keyRing;
}
