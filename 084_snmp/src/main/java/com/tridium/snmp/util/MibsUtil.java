/*
 * Compiles SNMP MIB files with the Mibble MibLoader. compile searches the MIB's own directory plus
 * any extra directories for imported modules. main is a command-line check that compiles either
 * one file or, recursively, every non-zip file under a directory. It prints loader errors with
 * their line and column, and stack traces for any other failure.
 */
package com.tridium.snmp.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibLoaderLog;

/**
 * Utility methods for SNMP mib files.
 *
 */
public class MibsUtil
{
  public static Mib compile(String[] mibDirs, String mibFile)
    throws Exception
  {
    MibLoader loader = new MibLoader();

    // by default only the mib file directory is used for files to compile

    File mib = new File(mibFile);
    // Searching the MIB's own directory lets modules it imports from sibling files resolve.
    loader.addDir(mib.getParentFile());

    // add the given mib directories, so that files referenced
    // from other directories can be found as well.

    if (mibDirs != null)
      for (int i=0; i<mibDirs.length; i++)
        loader.addDir(new File(mibDirs[i]));

    // Throws MibLoaderException when parsing or import resolution fails; testFile reports these.
    return loader.load(mib);
  }

  public static void main(String[] args) throws Exception
  {
    // A path argument is required; a second argument starting with "/v" also prints each file that
    // compiled.
    String name = args[0];

    boolean verbose = false;
    if (args.length > 1)
      if(args[1].startsWith("/v"))
        verbose=true;

    File fName = new File(name);
    if (fName.isDirectory())
      testDir(fName, verbose);
    else
      testFile(fName, verbose);
  }

  private static void testDir(File dir, boolean verbose)
  {
    //skip compressed files
    FilenameFilter filter = new FilenameFilter()
    { 
      public boolean accept(File dir, String name)
      { //be very generous here
        // Rejects any name ending in "zip" and accepts everything else, including subdirectories,
        // which testDir then recurses into.
        if(name.endsWith("zip"))
          return false;
        else
          return true; 
      }
    };

    System.out.println("\nprocessing "+dir.getAbsolutePath()+"\n");
    File[] files = dir.listFiles(filter);

    for (int i=0; i<files.length; ++i)
      if(files[i].isDirectory())
        testDir(files[i], verbose);
      else
        testFile(files[i], verbose);
  }

  private static void testFile(File fName, boolean verbose)
  {
    try
    {
      // Passing null mibDirs means imports are looked up only in the file's own directory.
      compile(null, fName.getAbsolutePath());
      if(verbose)
        System.out.println("compiled "+fName.getAbsolutePath());
    }
    catch(MibLoaderException ex)
    {
      System.out.println("\nException in " + fName.getAbsolutePath());
      for(Iterator i = ex.getLog().entries(); i.hasNext(); )
      {
        MibLoaderLog.LogEntry entry = (MibLoaderLog.LogEntry)i.next();
        // Only error entries are printed, in the form "message line:column"; warnings are skipped.
        if(entry.isError())
          System.out.println(entry.getMessage() +
                             " " + entry.getLineNumber() +
                             ":" + entry.getColumnNumber());
      }
      System.out.println();
    }
    catch(Throwable ex)
    {
      // Catching every other Throwable keeps one unreadable or non-MIB file from stopping a
      // directory scan.
      System.out.println("Exception in " + fName.getAbsolutePath());
      ex.printStackTrace();
    }
  }
}
