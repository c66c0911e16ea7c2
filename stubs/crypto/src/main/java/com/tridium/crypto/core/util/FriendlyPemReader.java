// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * FriendlyPemReader reads PEM text as files made by hand or on other systems have it: each
 * line without its surrounding white space (indented blocks, trailing blanks and carriage
 * returns), so that a PEM parser reading lines finds its BEGIN and END markers.
 */
public class FriendlyPemReader
  extends BufferedReader
{
  public FriendlyPemReader(Reader in)
  {
    super(in);
  }

  public String readLine()
    throws IOException
  {
    String line = super.readLine();
    return line == null ? null : line.trim();
  }
}
