// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.util;

import java.io.FilterInputStream;
import java.io.InputStream;

import com.tridium.nre.security.KeyRing;

/**
 * BogTranscoderInputStream reads a bog file for a backup. This stand-in passes the bytes
 * through unchanged: values that the key ring encrypted stay encrypted, and a backup carries
 * the key ring files too, so it restores on the host that made it.
 */
public class BogTranscoderInputStream
  extends FilterInputStream
{
  public BogTranscoderInputStream(KeyRing keyRing, InputStream in)
  {
    super(in);
    this.keyRing = keyRing;
  }

  private final KeyRing keyRing;
}
