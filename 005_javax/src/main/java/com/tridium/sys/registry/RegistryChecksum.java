package com.tridium.sys.registry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.registry.RegistryException;

/**
 * RegistryChecksum is used to determine if the registry
 * is in synch with the currently installed jar files.
 */
public class RegistryChecksum
{

////////////////////////////////////////////////////////////////
// Checksum
////////////////////////////////////////////////////////////////

  /**
   * Check if the database is up-to-date with the installed module
   * file.  Raise an exception when the check fails.
   */
  void checkUpToDate(File jar)
  {
    // get module name from jar file name
    String filename = jar.getName();
    String module = null;
    // Only .jar and .sjar files map to modules, with the extension stripped, as in "baja.jar"
    // giving "baja".
    if (filename.endsWith(".jar"))
      module = filename.substring(0, filename.length()-".jar".length());
    else if (filename.endsWith(".sjar"))
      module = filename.substring(0, filename.length()-".sjar".length());
    else
      return;

    // look up snapshot, if no snapshot then this
    // module has been added since database is out-of-date
    ModuleSnapshot snap = (ModuleSnapshot)modules.get(module);
    if (snap == null)
      throw new RegistryException("Module added \"" + module + '"');

    // if timestamp or size has changed the module is out-of-date
    if (snap.size != jar.length() ||
        snap.timestamp != jar.lastModified())
      throw new RegistryException("Module changed \"" + module + '"');

    // otherwise assume the module is up-to-date and remove
    // it from the module map
    modules.remove(module);
  }

////////////////////////////////////////////////////////////////
// Read/Write
////////////////////////////////////////////////////////////////

  void read(File f) throws Exception
  {
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
    try
    {
      // check magic & version
      if (in.readLong() != magic) throw new IOException("Invalid magic");
      if (in.readInt() != version) throw new IOException("Invalid version");

      // read modules
      int count = in.readInt();
      // The map is sized at three times the count to avoid rehashing while the entries are loaded.
      modules = new HashMap(count * 3);
      for(int i=0; i<count; ++i)
      {
        ModuleSnapshot snap = new ModuleSnapshot();
        snap.name       = in.readUTF();
        snap.timestamp  = in.readLong();
        snap.size       = in.readLong();
        modules.put(snap.name, snap);
      }
    }
    finally
    {
      in.close();
    }
  }

  void write(File f) throws Exception
  {
    // The stream is not closed if a write fails part way.
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));

    // magic & version
    out.writeLong(magic);
    out.writeInt(version);

    // modules
    out.writeInt(modules.size());
    Iterator it = modules.values().iterator();
    while(it.hasNext())
    {
      ModuleSnapshot snap = (ModuleSnapshot)it.next();
      out.writeUTF(snap.name);
      out.writeLong(snap.timestamp);
      out.writeLong(snap.size);
    }

    // finish
    out.close();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final long magic = 7958534986241635693L;
  public static final int version = 3;

  /**
   * Keys are module names without the file extension.
   */
  HashMap modules; // String -> ModuleSnapshot

  static class ModuleSnapshot
  {
    String name;
    long timestamp;
    long size;
  }

}
