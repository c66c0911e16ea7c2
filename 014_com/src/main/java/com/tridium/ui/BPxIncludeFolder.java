/*
 * A folder component that accepts only px include components and nested folders of its own type.
 * As a directory, it lists its files by resolving each direct include child's ord to the file that
 * ord points to. It also moves the directory thumbnails agent to the top of its agent list.
 */
package com.tridium.ui;

import javax.baja.agent.AgentList;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.px.BPxInclude;
import javax.baja.util.BFolder;

/**
 * BPxIncludeFolder is a folder of px include files.
 *
 */
public class BPxIncludeFolder extends BFolder  implements BIDirectory 
{
  public Type getType() { return TYPE; }  
  public static final Type TYPE = Sys.loadType(BPxIncludeFolder.class);

////////////////////////////////////////////////////////////////
// Override
////////////////////////////////////////////////////////////////

  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);    
    // Moves that agent id to the front of the list the superclass built.
    list.toTop("raster:DirectoryThumbnails");
    return list;
  }
  
////////////////////////////////////////////////////////////////
// BPxIncludeFolder
////////////////////////////////////////////////////////////////

  public boolean isChildLegal(BComponent child)
  {
    // Any child that is neither a BPxInclude nor a BPxIncludeFolder is refused.
    boolean ok = false;
    
    if (child instanceof BPxInclude) ok = true;  
    if (child instanceof BPxIncludeFolder) ok = true;
    
    return ok;    
  }  
  
////////////////////////////////////////////////////////////////
// Directory
////////////////////////////////////////////////////////////////

  public BIFile[] listFiles()
  {
    // Only direct BPxInclude children are listed. Nested folders contribute no entries.
    BPxInclude[] children = (BPxInclude[])getChildren(BPxInclude.class);
    BIFile[] files = new BIFile[children.length];
    for(int i=0; i<children.length; ++i)    
    {
       BPxInclude include = children[i];
       // Each ord is resolved at call time, and its target is cast to BIFile.
       files[i] = (BIFile)include.getOrd().resolve().get();
    }
    return files;
  }
  
}
