package com.tridium.sys.transfer;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.space.Mark;
import javax.baja.sys.Sys;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tridium.sys.TestHome;

/**
 * File transfers between folders of the file system, as a copy and paste does them.
 */
public class FileTransferTest
{
  @BeforeClass public static void boot() throws Exception { TestHome.boot(); }

  @Test public void aFolderIsNotCopiedIntoItsOwnSubfolder() throws Exception
  {
    // The folder is made under the home so that "!" file paths built from its name reach it.
    String dir = Files.createTempDirectory(Sys.getBajaHome().toPath(), "transfer").toFile().getName();
    File b = new File(Sys.getBajaHome(), dir + "/a/b");
    b.mkdirs();
    BDirectory from = (BDirectory)BFileSystem.INSTANCE.findFile(new FilePath("!" + dir + "/a"));
    BDirectory into = (BDirectory)BFileSystem.INSTANCE.findFile(new FilePath("!" + dir + "/a/b"));
    try
    {
      // Copying a into its own child b must be refused with an IllegalStateException.
      TransferStrategy.make(TransferStrategy.ACTION_COPY, new Mark(from), into, null, null).transfer();
      fail();
    }
    catch (IllegalStateException e) { assertTrue(e.getMessage(), e.getMessage().startsWith("Source contains destination")); }
    // b is still empty, so nothing was copied before the refusal.
    assertEquals(0, b.list().length);
  }
}
