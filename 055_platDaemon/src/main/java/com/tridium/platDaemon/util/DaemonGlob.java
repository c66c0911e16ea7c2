package com.tridium.platDaemon.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.util.PatternFilter;

/**
 * DaemonGlob expands the wildcards ('*' and '?') of the names of a file path string against the
 * files of a file space, as the platform's file commands take their paths.
 */
public class DaemonGlob
{
  /**
   * The paths of the files of the space that the path string matches: the path itself when it has
   * no wildcard, none when a wildcard matches nothing.
   */
  public static FilePath[] expandPathString(BFileSpace space, String pathString)
  {
    String base;
    if (pathString.startsWith("//"))
    {
      int slash = pathString.indexOf('/', 2);
      base = slash < 0 ? pathString + "/" : pathString.substring(0, slash + 1);
    }
    else if (pathString.startsWith("/")) base = "/";
    else if (pathString.startsWith("!") || pathString.startsWith("^")) base = pathString.substring(0, 1);
    else base = "";
    // A path without wildcards is returned as it is, even when no such file exists.
    if (!new PatternFilter(pathString).hasWildChars())
      return new FilePath[] { new FilePath(pathString) };

    List<String> paths = new ArrayList<>();
    paths.add(base);
    // Math.min covers a base longer than the string, since "//h" gives the 4-character base
    // "//h/".
    for (String name : pathString.substring(Math.min(base.length(), pathString.length())).split("/"))
    {
      // Empty names from leading or doubled slashes are skipped.
      if (name.length() == 0) continue;
      PatternFilter filter = new PatternFilter(name);
      List<String> next = new ArrayList<>();
      for (String p : paths)
      {
        // No '/' is added after "", "/", "!" or "^": "!" and "shared" give "!shared".
        String prefix = p.length() == 0 || p.endsWith("/") || p.equals("!") || p.equals("^") ? p : p + "/";
        // A name without wildcards is appended without checking that it exists.
        if (!filter.hasWildChars()) { next.add(prefix + name); continue; }
        // An empty base is looked up as ".".
        BIFile dir = space.findFile(new FilePath(p.length() == 0 ? "." : p));
        // A path that is missing or is not a folder drops out, so a wildcard under it matches
        // nothing.
        if (dir == null || !dir.isDirectory()) continue;
        for (BIFile f : space.getChildren(dir))
          if (filter.accept(f.getFileName())) next.add(prefix + f.getFileName());
      }
      paths = next;
    }
    FilePath[] r = new FilePath[paths.size()];
    for (int i = 0; i < r.length; ++i) r[i] = new FilePath(paths.get(i));
    return r;
  }

  /** The file path string of a path on this computer (absolute, with '/' separators). */
  public static String makeFilePathString(String localPath)
  {
    String p = new File(localPath).getAbsolutePath().replace(File.separatorChar, '/');
    return p.startsWith("/") ? p : "/" + p;
  }
}
