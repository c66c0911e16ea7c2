/*
 * Moves files to another folder of the same file space by having the space move each path, rather
 * than copying the content and deleting the source. It reuses the inherited init and name steps to
 * check the sources and pick names that do not collide. The factory picks this strategy only for
 * moves whose mark has no directory.
 */
package com.tridium.sys.transfer;

import javax.baja.file.BFileSpace;
import javax.baja.file.FilePath;

/**
 * IntraFileSpaceMove moves files within a single file space.
 *
 */
public class IntraFileSpaceMove extends FileToFile
{ 

//////////////////////////////////////////////////////////////////////////
// Initialization
//////////////////////////////////////////////////////////////////////////

  public TransferResult transfer() throws Exception
  {
    init();
    name();
    move();
    return null;
  }

//////////////////////////////////////////////////////////////////////////
// Move
//////////////////////////////////////////////////////////////////////////


  public void move() throws Exception
  {
    if (isDebugOn()) debug("IntraFileSpaceMove.move");
    BFileSpace fs = targetDir.getFileSpace();
    FilePath targetFp = targetDir.getFilePath();
    for(int i=0; i<sourceFiles.length; ++i)
    {
      FilePath sourceFp = sourceFiles[i].getFilePath();
      FilePath destFp = targetFp.merge(insertNames[i]);
      if (isDebugOn()) debug(" " + sourceFp + " -> " + destFp );

      // A target of file:!trash, or any folder under it, is reported as a deletion.
      if (targetDir.toString(null).equals("file:!trash") || targetDir.toString(null).startsWith("file:!trash/"))
      {
        updateStatus(lexDeleting + " \"" + sourceFp.getName() + "\"...");
      }
      else
      {
        updateStatus(lexMoving + " \"" + sourceFp.getName() + "\"...");
      }
      // Each path is moved by the space itself; no content is piped.
      fs.move(sourceFp, destFp, context);
    }
  }  
}
