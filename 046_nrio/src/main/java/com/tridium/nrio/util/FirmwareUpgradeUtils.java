/*
 * Writes a firmware image, read through IntelHexFile into memory blocks, to one device as download
 * messages. A start message opens the transfer. Blocks based in 0xc000–0xcfff are written first
 * and closed with a stop message. Every other block is then written and a second stop is sent.
 * Progress goes to the job log and the network log, while the device's installed version string
 * tracks the outcome.
 */
package com.tridium.nrio.util;

import com.tridium.nrio.BNrioDevice;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.messages.NrioMessage;
import com.tridium.nrio.messages.NrioMessageConst;
import com.tridium.nrio.messages.WriteDownLoadData;
import com.tridium.nrio.messages.WriteDownLoadStart;
import com.tridium.nrio.messages.WriteDownLoadStop;

import java.util.Vector;

import javax.baja.file.BIFile;
import javax.baja.job.BJob;
import javax.baja.sys.Clock;

public class FirmwareUpgradeUtils implements NrioMessageConst
{
  /**
   * Returns false for a null file, an unreadable hex file, a rejected start, a failed first-pass
   * write or no first-pass block. Once the start has been sent, each of these failures marks the
   * device "upgrade failed".
   */
  public static boolean upgradeFirmware(BNrioNetwork network, BNrioDevice device, BIFile downloadFile, BJob job)
  {
    if (downloadFile == null)
    {
      logMessage(network, job, "downloadFile is null!!");
      return false;
    }
    logMessage(network, job,
      " upgrading device: " + device.getDisplayName(null) + " with file " +
      downloadFile.getFileName());
    IntelHexFile hexFile = IntelHexFile.make(downloadFile);
    if (hexFile == null)
    {
      logMessage(network, job, "hexFile is null!!!!!!!!!!!!!!!!!");
      return false;
    }
    Vector vector = hexFile.readMemoryBlocks();
    if (vector == null)
    {
      logMessage(network, job, "vector is null!!!!!!!!!!!!!!!!!");
      return false;
    }
    WriteDownLoadStop stop;
    IntelHexFile.MemoryBlock block;
    NrioMessage response;
    int x;
    long startTime = Clock.ticks();
    device.setInstalledVersion("upgrading firmware");

    try
    {
      Thread.sleep(100);
    }
    catch(Exception err){}
    response = network.sendDownLoadMessage(new WriteDownLoadStart(device.getAddress()), 0);
    try
    {
      Thread.sleep(100);
    }
    catch(Exception err){}

    // Both a null reply and a nonzero status abort before any data is written.
    if (response == null || response.getStatus() != 0)
    {
      logMessage(network, job, "Aborting - start down load returned error!");
      device.setInstalledVersion("upgrade failed");
      return false;
    }

    // look for 0xc000 memory block
    boolean found = false;
    for(x = 0; x < vector.size(); x++)
    {
      block = (IntelHexFile.MemoryBlock) vector.elementAt(x);
      // For example, a block based at 0xc400 is written here, while blocks at 0x8000 or 0xd000
      // wait for the second pass.
      if (block.baseAddress >= 0xc000 && block.baseAddress < 0xd000)
      {
        found = true;
        if (writeMemoryBlock(network, device.getAddress(), block) == false)
        {
          logMessage(network, job, " WriteDownLoad message returned error!!!");
          device.setInstalledVersion("upgrade failed");
          return false;
        }
        try
        {
          Thread.sleep(100);
        }
        catch(Exception err){}
      }
    }
    stop = new WriteDownLoadStop(device.getAddress());
    // This stop is sent even when no block matched, so the start is closed before returning false.
    network.sendDownLoadMessage(stop, 0);
    if (found == false)
    {
      logMessage(network, job, " Oxc000 block does not exist!!!");
      device.setInstalledVersion("upgrade failed");
      return false;
    }

    for(x = 0; x < vector.size(); x++)
    {
      block = (IntelHexFile.MemoryBlock) vector.elementAt(x);
      if (block.baseAddress < 0xc000 || block.baseAddress >= 0xd000)
      {
        try
        {
          Thread.sleep(100);
        }
        catch(Exception err){}
        // The result is ignored, so a failed block here neither stops the upgrade nor changes the
        // returned true.
        writeMemoryBlock(network, device.getAddress(), block);
        try
        {
          Thread.sleep(100);
        }
        catch(Exception err){}
      }
    }
    stop = new WriteDownLoadStop(device.getAddress());
    network.sendDownLoadMessage(stop, 0);

    // Measured from before the first sleep and start message, so the figure includes all the
    // sleeps.
    long completionTime = Clock.ticks() - startTime;
    logMessage(network, job, device.getDisplayName(null) +
      " - Download completed in " + completionTime + " milliseconds");
    device.setInstalledVersion("upgraded");

    try
    {
      Thread.sleep(1000);
    }
    catch(Exception err){}


    return true;
  }

  /**
   * Reuses one message and moves its offset in 64-byte steps, so a 150-byte block goes out at
   * offsets 0, 64 and 128. It stops at the first null or nonzero-status reply.
   */
  private static final boolean writeMemoryBlock(BNrioNetwork network, int address,
    IntelHexFile.MemoryBlock block)
  {
    byte[] data = block.out.toByteArray(); // get copy
    NrioMessage response;
    int x;

    WriteDownLoadData msg = new WriteDownLoadData(address, data, block.baseAddress, 0);
    for(x = 0; x < data.length; x += 64)
    {
      msg.setOffset(x);
      try
      {
        Thread.sleep(10);
      }
      catch(Exception e){}
      response = network.sendDownLoadMessage(msg, 2);
      if (response == null || response.getStatus() != 0)
      {
        System.out.println("null response or status != 0");
        if (response != null)
        {
          System.out.println("response = \n" + response.toDebugString());
        }
        return false;
      }
    }
    return true;
  }

  private static final void logMessage(BNrioNetwork network, BJob job, String msg)
  {
    // Either log target may be null. The network log's severity is set to 1 for this message and
    // then restored.
    if (job != null) job.log().message(msg);
    if (network != null)
    {
      int x = network.getLog().getSeverity();
      network.getLog().setSeverity(1);
      network.getLog().message("Upgrade Firmware Job:" + msg);
      network.getLog().setSeverity(x);
    }
  }
}
