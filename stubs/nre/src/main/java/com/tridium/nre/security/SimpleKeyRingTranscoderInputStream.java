// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.security;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * SimpleKeyRingTranscoderInputStream reads a key ring file (.kr) for a backup. This stand-in
 * passes the bytes through unchanged, so the backup restores on the host that made it.
 */
public class SimpleKeyRingTranscoderInputStream
  extends FilterInputStream
{
  public SimpleKeyRingTranscoderInputStream(KeyRing keyRing, InputStream in)
  {
    super(in);
    this.keyRing = keyRing;
  }

  private final KeyRing keyRing;
}
