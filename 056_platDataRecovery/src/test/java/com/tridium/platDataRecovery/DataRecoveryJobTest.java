package com.tridium.platDataRecovery;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

/**
 * The data recovery service records what a station's source gives it in the blocks of its active
 * store; after the runtime ends without a save and starts again, it replays the blocks and gives
 * the records back to the source. Two runtimes (JVMs) run one after the other on one home, with
 * the store's folders and geometry file that the test made (settings of the service on Linux).
 */
public class DataRecoveryJobTest
{
  @Test(timeout = 180000) public void recordsWrittenBeforeARestartAreGivenBackAfterIt()
    throws Exception
  {
    File dir = Files.createTempDirectory("datarecovery").toFile();
    File home = ModuleTestHome.make(new File(dir, "home"));
    File store = new File(dir, "store");
    new File(store, "active").mkdirs();
    File geom = new File(store, "geom");
    Files.write(geom.toPath(), "deviceSize=65536\nnumFiles=2\nchunkSize=512\nnumChunks=64\n".getBytes("UTF-8"));
    String[] settings = {
      "-Dniagara.platDataRecovery.mountPath=" + store,
      "-Dniagara.platDataRecovery.activeDirectoryPath=" + new File(store, "active"),
      "-Dniagara.platDataRecovery.persistentDirectoryPath=" + new File(store, "persist"),
      "-Dniagara.platDataRecovery.geomPath=" + geom };
    String main = "platDataRecoveryTest:com.tridium.platDataRecoveryTest.DataRecoveryRun";

    String write = ModuleTestHome.launch(home, dir, settings, main, "write", "setpoint=21.5", "mode=heat", "setpoint=22.0");
    assertTrue(write, write.contains("start: Fault") && write.contains("FeatureNotLicensedException: tridium:datarecovery"));
    assertTrue(write, write.contains("config: blocks=2 active=active"));
    assertTrue(write, write.contains("behind the check: Ready"));
    assertTrue(write, write.contains("append setpoint: true\nappend mode: true\nappend setpoint: true"));
    assertTrue(write, write.contains("block 0: Active used="));

    String read = ModuleTestHome.launch(home, dir, settings, main, "read");
    assertTrue(read, read.contains("Recovery data detected, replaying"));
    assertTrue(read, read.contains("restored:\nsetpoint=21.5\nmode=heat\nsetpoint=22.0\ncomplete\n"));

    // a store that fills under the save station policy refuses the record instead of retrying forever
    String big = new String(new char[12000]).replace('\0', 'x');
    String full = ModuleTestHome.launch(home, dir, settings, main, "saveStation", "a=" + big, "b=" + big, "c=" + big);
    assertTrue(full, full.contains("append c: false"));
  }
}
