/*
 * Reuses the inherited transfer steps (load, name, annotate, remap handles, relink, insert,
 * remove, result) but writes the copied values into a new zipped bog file in a target directory
 * instead of adding them to a component. Handles come from a throwaway space, and the file is
 * named after the first transferred value.
 */
package com.tridium.sys.transfer;

import java.io.OutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.io.ValueDocEncoder;
import javax.baja.space.BComponentSpace;
import javax.baja.util.BUnrestrictedFolder;

/**
 * Transfer strategy that moves a community of components to a Bog file.
 *
 */
public class CompToBog
  extends CompToComp
{

  protected void name() throws Exception
  {
    if (isDebugOn()) debug("CompToBog.name");
    // Names are copied as suggested, with no uniqueness check against target slots, because the
    // values go into a fresh folder rather than the target.
    insertNames = suggestedNames.clone();
  }

  protected BComponentSpace getTargetSpace()
  {
    // this is a dummy space, used only to allocate handles
    return new BComponentSpace(null, null, null);
  }

  protected void insert() throws Exception
  {
    if (isDebugOn()) debug("CompToBog.insert");
    BDirectory dir = (BDirectory)target;
    BFileSpace fs = dir.getFileSpace();

    // For example, a first name "Ramp" gives "Ramp.bog", passed through getUniqueFilename against
    // the directory's existing files.
    filename = FileToFile.getUniqueFilename(dir, insertNames[0] + ".bog");
    BIFile file = fs.makeFile(dir.getFilePath().merge(filename), getContext());
    // The folder lets one document hold every value under its insert name.
    BUnrestrictedFolder f = new BUnrestrictedFolder();
    for(int i=0; i<insertValues.length; ++i)
      f.add(insertNames[i], insertValues[i]);

    OutputStream out = file.getOutputStream();
    ValueDocEncoder enc = new ValueDocEncoder(out);
    enc.setZipped(true);
    enc.encodeDocument(f);
    enc.close();
  }

  public TransferResult makeResult()
  {
    // The result lists only the written file name, and its undo throws.
    return new TransferResult(new String[] { filename })
      {
        public final void undo() { throw new UnsupportedOperationException(); }
      };
  }

  /**
   * Set by insert, so makeResult must run after insert, as the transfer sequence does.
   */
  String filename;

}
