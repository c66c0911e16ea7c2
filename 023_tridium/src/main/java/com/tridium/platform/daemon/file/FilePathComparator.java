package com.tridium.platform.daemon.file;

import java.util.Comparator;

import javax.baja.file.FilePath;

/**
 * FilePathComparator orders file paths by their text, so that a set of them finds a path equal
 * to one it holds.
 */
public final class FilePathComparator
  implements Comparator
{
  public static final FilePathComparator INSTANCE = new FilePathComparator();

  public int compare(Object a, Object b)
  {
    // Plain case-sensitive String order; paths with equal bodies compare as 0.
    return ((FilePath)a).getBody().compareTo(((FilePath)b).getBody());
  }

  private FilePathComparator() {}
}
