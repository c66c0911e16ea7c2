package com.tridium.util;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BScopedFileSpace;
import javax.baja.file.FilePath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.Array;
import javax.baja.security.BPermissions;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.LexiconText;
import javax.baja.util.PatternFilter;

/**
 * The BRestrictedFileSpace provides access to only limited files within the 
 * user's station.
 */
public final class BRestrictedFileSpace
  extends BScopedFileSpace
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRestrictedFileSpace.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  public static final BRestrictedFileSpace INSTANCE = new BRestrictedFileSpace();
  
  /**
   * Paths with absolute mode 0 or 2 are resolved against "^".
   */
  private static final FilePath STATION_HOME_SCOPE = new FilePath("^");
  
  /** cached canonical path for the sys home directory */
  private static String SYS_HOME_CANONICAL_PATH = null;
  /** cached canonical path for the user station home directory */
  private static String STATION_HOME_CANONICAL_PATH = null;
  /** -1 pending initialization; length of string + 1 for the platform-dependent separator character */
  private static int SYS_HOME_CANONICAL_PATH_LENGTH = -1;
  /** -1 pending initialization; length of string + 1 for the platform-dependent separator character */
  private static int STATION_HOME_CANONICAL_PATH_LENGTH = -1;
  
  /** configurable filename patterns for the remote blacklist */
  private static PatternFilter[] FILE_NAME_BLACKLIST = null;
  /** configurable file paths for the remote blacklist */
  private static Array FILE_PATH_BLACKLIST = null;
  
  static
  {
    // Filename patterns are separated by ";". If parsing fails, the list stays null and no pattern
    // check runs.
    String temp = System.getProperty("niagara.remoteBlacklist.fileNamePatterns", null);
    if (temp != null)
    {
      try
      {
        FILE_NAME_BLACKLIST = PatternFilter.parseList(temp, ";");
      }
      catch (Exception e)
      {
        System.out.println("Could not parse file name patterns for remote blacklist.");
        e.printStackTrace();
      }
    }
    
    // default file paths for the remote blacklist
    FILE_PATH_BLACKLIST = new Array(BRestrictedFileSpace.stringArrayClass != null ? BRestrictedFileSpace.stringArrayClass : (BRestrictedFileSpace.stringArrayClass = classForName("[Ljava.lang.String;", false)));
    // Entries are lowercase bodies because lookups lowercase each path body before calling
    // contains.
    FILE_PATH_BLACKLIST.add("!backups");
    FILE_PATH_BLACKLIST.add("!bin");
    FILE_PATH_BLACKLIST.add("!daemon");
    FILE_PATH_BLACKLIST.add("!files");
    FILE_PATH_BLACKLIST.add("!jre");
    FILE_PATH_BLACKLIST.add("!modules");
    FILE_PATH_BLACKLIST.add("!registry");
    FILE_PATH_BLACKLIST.add("!security");
    FILE_PATH_BLACKLIST.add("!users");
    FILE_PATH_BLACKLIST.add("!workbench");
    
    temp = System.getProperty("niagara.remoteBlacklist.filePaths", null);
    if (temp != null)
    {
      StringTokenizer st = new StringTokenizer(temp, ";");
      while (st.hasMoreTokens())
      {
        try
        {
          // Configured paths are lowercased to match that lookup.
          FILE_PATH_BLACKLIST.add(st.nextToken().toLowerCase());
        }
        catch (Exception e)
        {
          System.out.println("Could not parse file paths for remote blacklist.");
          e.printStackTrace();
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////

  /**
   * Returns true if the specified file path is within scope according to this file space. See BFileSpace.inScope for more information.
   */
  public final boolean inScope(FilePath absPath)
  {
    return super.inScope(absPath);
  }
  
  /**
   * Returns true if the file is blacklisted for remote access.
   */
  public final boolean isBlacklisted(BIFile fileToExport)
  {
    if (fileToExport == null) return false;
    
    FilePath absPath = fileToExport.getFilePath();
    return isBlacklistedFilePath(absPath);
  }
  
  /**
   * Fails closed: any error while resolving or canonicalizing the path counts as blacklisted.
   */
  private final boolean isBlacklistedFilePath(FilePath absPath)
  {
    File localFile = null;
    File canonicalFile = null;
    String filename;
    try
    {
      localFile = BFileSystem.INSTANCE.pathToLocalFile(absPath);
      canonicalFile = localFile.getCanonicalFile();
      filename = canonicalFile.getName();
    }
    catch(Exception e)
    {
      // be safe
      return true;
    }
    
    // config files
    if (filename != null)
    {
      String filenameLower = filename.toLowerCase();
      
      // Catches config.bog and any config*.bog, plus the lock and working files.
      if ((filenameLower.startsWith("config") && filenameLower.endsWith(".bog")) ||
           filenameLower.equals("config.bog.lock") ||
           filenameLower.equals("config.bog.working"))
      {
        return true;
      }
      
      // .properties files should only be accessible under the station home directory
      if (filenameLower.endsWith(".properties"))
      {
        BDirectory stationHome = BFileSystem.INSTANCE.getStationHome();
        if (stationHome == null)
        {
          return true;
        }
        
        // Walks up from the file until a path resolves to the station home. A resolved file
        // continues from its own parent, so a path that reaches the station home only by its text
        // form is not accepted.
        FilePath temp = absPath;
        boolean stationHomeFound = false;
        while (temp != null)
        {
          BIFile resolvedFile = null;
          try
          {
            resolvedFile = BFileSystem.INSTANCE.resolveFile(temp);
          }
          catch (Exception e)
          {
            // if we couldn't resolve the file path for some reason, that path
            // can't be ^; it's relative or too high in the file path to be the home
          }
          
          if (resolvedFile == null)
          {
            // keep going
            temp = temp.getParent();
          }
          else if (stationHome.equals(resolvedFile))
          {
            // success
            stationHomeFound = true;
            break;
          }
          else
          {
            // a file/directory resolved for the path, but it is not the station home; continue with its parent
            temp = resolvedFile.getFilePath().getParent();
          }
        }
        
        if (!stationHomeFound)
        {
          return true;
        }
      }
      
      if (FILE_NAME_BLACKLIST != null)
      {
        for (int i = 0; i < FILE_NAME_BLACKLIST.length; i++)
        {
          if (FILE_NAME_BLACKLIST[i].accept(filename))
          {
            return true;
          }
        }
      }
    }
    
    // blacklist specific file paths and their children
    if (FILE_PATH_BLACKLIST != null)
    {
      FilePath temp = absPath;
      try
      {
        // The canonical path resolves "..", links and case aliases, so a file reached through
        // another route is still matched against the blacklist. Example: home "/s" has length 2 +
        // 1 = 3, and "/s/a/b" becomes "^a/b".
        String canonicalPath = canonicalFile.getCanonicalPath();
        
        if (absPath.isStationHomeAbsolute())
        {
          // The home paths are computed lazily on first use and then cached for the life of the
          // process.
          if (STATION_HOME_CANONICAL_PATH_LENGTH == -1)
          {
            STATION_HOME_CANONICAL_PATH = Sys.getStationHome().getCanonicalPath();
            STATION_HOME_CANONICAL_PATH_LENGTH = STATION_HOME_CANONICAL_PATH.length() + 1;
          }
          // if the canonicalPath is already equal to the Sys.getStationHome() path, then it is the same as "^"
          if (!canonicalPath.equalsIgnoreCase(STATION_HOME_CANONICAL_PATH))
          {
            if (!canonicalPath.regionMatches(true, 0, STATION_HOME_CANONICAL_PATH + File.separator, 0, STATION_HOME_CANONICAL_PATH_LENGTH))
            {
              return true;
            }
            temp = new FilePath(absPath.getScheme(),
                 "^" + canonicalPath.substring(STATION_HOME_CANONICAL_PATH_LENGTH)
                                    .replace(File.separatorChar, '/'));
          }
        }
        else if (absPath.isSysHomeAbsolute())
        {
          if (SYS_HOME_CANONICAL_PATH_LENGTH == -1)
          {
            SYS_HOME_CANONICAL_PATH = Sys.getBajaHome().getCanonicalPath();
            SYS_HOME_CANONICAL_PATH_LENGTH = SYS_HOME_CANONICAL_PATH.length() + 1;
          }
          // if the canonicalPath is already equal to the Sys.getBajaHome() path, then it is the same as "!"
          if (!canonicalPath.equalsIgnoreCase(SYS_HOME_CANONICAL_PATH))
          {
            temp = new FilePath(absPath.getScheme(),
                "!" + canonicalPath.substring(SYS_HOME_CANONICAL_PATH_LENGTH)
                                   .replace(File.separatorChar, '/'));
          }
        }
      }
      catch(Exception e)
      {
        // be safe
        return true;
      }
      
      String previousName = null;
      // Checks the path and every ancestor, so the children of a blacklisted directory are covered
      // too.
      while (temp != null)
      {
        String temporaryBody = temp.getBody().toLowerCase();
        // check for blacklisted parents relative to the ^ or ! one path element at a time
        if (FILE_PATH_BLACKLIST.contains(temporaryBody))
        {
          return true;
        }
        
        // also, don't let remote access stations other than the one the user is attached to
        if (temporaryBody.equals("!stations") &&
            previousName != null &&
            !previousName.equalsIgnoreCase(Sys.getStation().getStationName()))
        {
          return true;
        }
        
        previousName = temp.getName();
        temp = temp.getParent();
      }
    }
    return false;
  }
  
  /**
   * Returns true if the file is restricted for the given user, such as .dist files
   * or provisioning files when the user lacks admin read.
   */
  public final boolean isBlacklistedForUser(BUser user, BIFile fileToExport)
  {
    FilePath absPath = fileToExport.getFilePath();
    File localFile = null;
    File canonicalFile = null;
    String filename;
    try
    {
      localFile = BFileSystem.INSTANCE.pathToLocalFile(absPath);
      canonicalFile = localFile.getCanonicalFile();
      filename = canonicalFile.getName();
    }
    catch(Exception e)
    {
      // be safe
      return true;
    }
    
    // dist files
    if (filename != null &&
        filename.toLowerCase().endsWith(".dist") &&
        !user.getPermissionsFor(fileToExport).hasAdminRead())
    {
      return true;
    }
    
    // provisioning material
    try
    {
      // Only station-home paths can hold provisioning files. Other paths that pass the .dist check
      // are allowed.
      if (!absPath.isStationHomeAbsolute())
      {
        return false;
      }
      String canonicalPath = canonicalFile.getCanonicalPath();
      if (STATION_HOME_CANONICAL_PATH_LENGTH < 0)
      {
        STATION_HOME_CANONICAL_PATH = Sys.getStationHome().getCanonicalPath();
        STATION_HOME_CANONICAL_PATH_LENGTH = STATION_HOME_CANONICAL_PATH.length() + 1;
      }
      // if the canonicalPath is already equal to the Sys.getStationHome() path, then it is the same as "^"
      if (!canonicalPath.equalsIgnoreCase(STATION_HOME_CANONICAL_PATH))
      {
        absPath = new FilePath(absPath.getScheme(),
             "^" + canonicalPath.substring(STATION_HOME_CANONICAL_PATH_LENGTH)
                                .replace(File.separatorChar, '/'));
      }
    }
    catch(Exception e)
    {
      // be safe
      return true;
    }

    // The nearest "^provisioningNiagara" ancestor decides, and it requires admin read.
    FilePath temp = absPath;
    while (temp != null)
    {
      String temporaryBody = temp.getBody().toLowerCase();
      // check for blacklisted parents relative to the ^ one path element at a time
      if (temporaryBody.equals("^provisioningniagara"))
      {
       if (!user.getPermissionsFor(fileToExport).hasAdminRead())
       {
         return true;
       }
       return false;
      }
      
      temp = temp.getParent();
    }

    return false;
  }
  
  public final BPermissions getPermissionsFor(FilePath filePath, Context cx)
  {
    // Paths outside the scope get no permissions at all, not the superclass default.
    if (!inScope(filePath))
    {
      return BPermissions.none;
    }
    return super.getPermissionsFor(filePath, cx);
  }
  
  protected final FilePath scopedPathToAbsPath(FilePath scopedPath)
  {
    // Absolute modes 3 and 4 pass through only when in scope. Every other mode except 0 and 2
    // yields null.
    switch(scopedPath.getAbsoluteMode())
    {
      case 0:
        return STATION_HOME_SCOPE.merge(scopedPath);
      
      case 2:
        // drop the leading character and resolve against the station home
        return STATION_HOME_SCOPE.merge(new FilePath(scopedPath.getScheme(), scopedPath.getBody().substring(1)));

      case 3:
      case 4:
        if (inScope(scopedPath))
        {
          return scopedPath;
        }
        return null;
      default:
        return null;
    }
  }

  /**
   * Creates the file unless its path is blacklisted.
   * @throws IOException thrown if the file cannot be created.
   */
  public final BIFile makeFile(FilePath filePath, Context cx)
    throws IOException
  {
    // The path is checked in its absolute form. Blacklisted targets are refused before anything is created.
    FilePath absPath = scopedPathToAbsPath(filePath);
    if (absPath != null && isBlacklistedFilePath(absPath))
    {
      throw new UnresolvedException("File path is out of scope: " + filePath.getBody());
    }
    
    return super.makeFile(filePath, cx);
  }
  
  /**
   * This method is an internal system method.
   */
  static Class classForName(String className, boolean preserveArray)
  {
    try
    {
      Class cls = Class.forName(className);
      if (!preserveArray) cls = cls.getComponentType();
      return cls;
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

//////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////
  
  private BRestrictedFileSpace()
  {
    // The space is rooted at "!" while relative paths resolve against "^".
    super(new FilePath("!"), "remoteFileSpace", 
          LexiconText.make("baja", "nav.stationHome"));
  }

//////////////////////////////////////////////////////////////
// Reflection
//////////////////////////////////////////////////////////////
  
  static Class stringArrayClass;

}
