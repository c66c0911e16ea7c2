// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.file;

import javax.baja.file.BFileSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BFoxFileSpace is the file space of a remote host reached over a fox
 * session; its files are BFoxFileStores.  The session side that lists
 * and moves the remote files is left to the concrete space.
 */
public abstract class BFoxFileSpace
  extends BFileSpace
{
  public BFoxFileSpace(String name, LexiconText lexText)
  {
    super(name, lexText);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxFileSpace.class);
}
